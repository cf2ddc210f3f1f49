// Replaces the modified Netroid library's request.FileDownloadRequest (com.duowan.mobile.netroid.request): own code written from the app's callers.
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads url into storeFilePath + ".tmp", resuming from what that file holds, and renames it to
 * storeFilePath when complete.
 */
public class FileDownloadRequest {

	private final String mStoreFilePath;
	private final String mUrl;
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private volatile boolean mCanceled;

	public FileDownloadRequest(String storeFilePath, String url) {
		mStoreFilePath = storeFilePath;
		mUrl = url;
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/** Called just before the request goes out; asks for the rest of a partly downloaded file. */
	public void prepare() {
		File tmp = new File(mStoreFilePath + ".tmp");
		if (tmp.exists()) {
			addHeader("Range", "bytes=" + tmp.length() + "-");
		}
	}

	public void cancel() {
		mCanceled = true;
	}

	/**
	 * Runs the download on the calling worker thread, reporting progress to the listener from this thread.
	 * Returns false when cancelled before the file was complete.
	 */
	public boolean perform(Object tag, Listener<Void> progress) throws NetroidError {
		prepare();
		File tmp = new File(mStoreFilePath + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			for (Map.Entry<String, String> header : mHeaders.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new NetroidError(new NetworkResponse(code));
			}
			// only a partial answer to our Range continues the file; anything else starts it over
			boolean append = code == HttpURLConnection.HTTP_PARTIAL && conn.getHeaderField("Content-Range") != null;
			long done = append ? tmp.length() : 0;
			long total = done + conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp, append);
			try {
				byte[] buffer = new byte[8192];
				long lastReport = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (mCanceled) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					if (System.currentTimeMillis() - lastReport >= 200) {
						lastReport = System.currentTimeMillis();
						progress.onProgressChange(tag, total, done);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (mCanceled) {
				return false;
			}
			progress.onProgressChange(tag, total, done);
			File file = new File(mStoreFilePath);
			file.delete();
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot rename " + tmp + " to " + file);
			}
			return true;
		} catch (IOException e) {
			throw new NetroidError(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
