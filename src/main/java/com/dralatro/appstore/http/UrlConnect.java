/*
 * Sends each request to the server on a pool of four daemon threads. Query arguments are built
 * into the path, and a JSON body, when given, turns the request into a POST. The reply text must
 * parse as a JSONObject. The outcome is posted to the main looper as onResult or onError. The
 * single instance is shared, and so is mIsGetPrivateKey, which getPrivateKey sets and the
 * main-thread callback clears. The static helpers build the download auth suffix, percent-encoded
 * paths and local apk names, all based on lowercase hex MD5.
 */
package com.dralatro.appstore.http;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP client of the store's server, whose base address is the system property appstore.server.
 * Each request runs on a small worker pool and answers exactly once, on the main looper: onResult
 * with the reply's JSONObject, or onError with a readable message.
 */
public class UrlConnect {

	/**
	 * onResult always receives the parsed JSONObject, passed as Object.
	 */
	public interface UrlListener {
		void onResult(Object data);

		void onError(String msg);
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile UrlConnect mInstance;

	/** true while a getPrivateKey request runs */
	public volatile boolean mIsGetPrivateKey = false;

	/**
	 * At most four requests run at once, and later ones wait in the pool's queue. Daemon threads
	 * do not keep the process alive.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "UrlConnect");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static UrlConnect getInstance(Context context) {
		if (mInstance == null) {
			// The second null check inside the lock stops two threads from each creating an
			// instance.
			synchronized (UrlConnect.class) {
				if (mInstance == null) {
					mInstance = new UrlConnect();
				}
			}
		}
		return mInstance;
	}

	/** download-signing triple: data[0] = {timestamp, domain, privateKey} */
	public void getPrivateKey(UrlListener l) {
		mIsGetPrivateKey = true;
		// isKey makes the callback clear mIsGetPrivateKey.
		request("/key", null, l, true);
	}

	/** appListJson = {"app_list":[{pkg_name, version_code}, ...]}, posted as the body */
	public void getAllAppsUpdate(String appListJson, UrlListener l) {
		// A non-null body makes fetch send a POST with a JSON content type.
		request("/update", appListJson, l, false);
	}

	public void getList(int group, int type, int count, int offset, UrlListener l) {
		// Integer arguments need no encoding and are appended as they are.
		request("/list?group=" + group + "&type=" + type + "&count=" + count + "&offset=" + offset, null, l, false);
	}

	public void getRank(int type, int count, int offset, int rankType, UrlListener l) {
		request("/rank?type=" + type + "&count=" + count + "&offset=" + offset + "&rank_type=" + rankType, null, l, false);
	}

	public void getAds(int adType, UrlListener l) {
		request("/ads?type=" + adType, null, l, false);
	}

	public void getSubjectAppList(int subjectId, int count, int offset, UrlListener l) {
		request("/subject?subject_id=" + subjectId + "&count=" + count + "&offset=" + offset, null, l, false);
	}

	public void getSecondaryCategory(int parentType, UrlListener l) {
		request("/category?parent_type=" + parentType, null, l, false);
	}

	/** catId -1: all sub-categories of parentType */
	public void getCategoryApplist(int catId, int count, int offset, int parentType, UrlListener l) {
		request("/category/apps?cat_id=" + catId + "&count=" + count + "&offset=" + offset + "&parent_type=" + parentType,
				null, l, false);
	}

	public void searchApp(String keyword, UrlListener l) {
		// Free text is URL-encoded, and null becomes an empty value.
		request("/search?keyword=" + encode(keyword), null, l, false);
	}

	public void getAppDetails(int appId, int verId, UrlListener l) {
		request("/detail?app_id=" + appId + "&ver_id=" + verId, null, l, false);
	}

	/** comment page: data[0] = {comment_list, evaluations}; arg2 (always 1) is not sent */
	public void getAPKPL(int appId, int arg2, int count, UrlListener l, int offset, int verId, int userId, String userName) {
		request("/comments?app_id=" + appId + "&ver_id=" + verId + "&count=" + count + "&offset=" + offset
				+ "&user_id=" + userId + "&user_name=" + encode(userName), null, l, false);
	}

	/** posts a comment: data[0] = the stored comment with avg_score; arg5 and arg7 (always 0) are not sent */
	public void addAPKPL(int appId, int verId, int userId, String userName, int arg5, int score, int arg7,
			String content, UrlListener l) {
		request("/comment/add?app_id=" + appId + "&ver_id=" + verId + "&user_id=" + userId + "&user_name="
				+ encode(userName) + "&score=" + score + "&content=" + encode(content), null, l, false);
	}

	public void recordDownload(int appId, int verId, UrlListener l) {
		request("/download/record?app_id=" + appId + "&ver_id=" + verId, null, l, false);
	}

	/** "?auth_key=timestamp-0-0-md5(download_url-timestamp-0-0-privateKey)", appended to the download url */
	public static String getIdentifyAuthority(long timestamp, String privateKey, String download_url) {
		// With timestamp 100, url "u" and key "k", the result is "?auth_key=100-0-0-" followed by
		// md5("u-100-0-0-k").
		return "?auth_key=" + timestamp + "-0-0-" + md5(download_url + "-" + timestamp + "-0-0-" + privateKey);
	}

	/** percent-encodes (UTF-8) every byte that is not printable ASCII; plain paths stay as they are */
	public static String formatUTF8(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(UTF8)) {
			// Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative and
			// gets encoded. "é" becomes "%C3%A9", a space becomes "%20", and "/" stays as it is.
			if (b > 0x20 && b < 0x7f) {
				sb.append((char) b);
			} else {
				sb.append(String.format("%%%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	/** folder of the downloaded apks */
	public static File getFileStoreDir(Context context) {
		// mkdirs runs on every call, and its result is not checked.
		File dir = new File(Environment.getExternalStorageDirectory(), "appstore/download");
		dir.mkdirs();
		return dir;
	}

	/** local apk name of one url and version */
	public static String getNameByUrl(String url, String name) {
		// The MD5 of the url gives a fixed 32-hex-character prefix per url, followed by "_", name
		// and ".apk".
		return md5(url) + "_" + name + ".apk";
	}

	private void request(final String path, final String body, final UrlListener l, final boolean isKey) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				String error = null;
				try {
					// A reply that is not a JSON object throws JSONException and gets the
					// parse-error message.
					json = new JSONObject(fetch(path, body));
				} catch (JSONException e) {
					error = "服务器返回的数据无法解析";
				} catch (Exception e) {
					error = "网络连接失败：" + e.getMessage();
				}
				final JSONObject result = json;
				final String msg = error;
				// The callback is posted to the main looper, so listeners run on the UI thread
				// whichever worker ran the request.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (isKey) {
							// The flag is cleared before the listener runs, on both success and
							// error.
							mIsGetPrivateKey = false;
						}
						// A null message means parsing succeeded, so exactly one of the two
						// callbacks runs.
						if (msg == null) {
							l.onResult(result);
						} else {
							l.onError(msg);
						}
					}
				});
			}
		});
	}

	private static String fetch(String path, String body) throws IOException {
		// The base address comes from the system property, and path is appended to it without a
		// separator.
		HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("appstore.server") + path).openConnection();
		// Allows 10 s to connect and 20 s to read.
		con.setConnectTimeout(10000);
		con.setReadTimeout(20000);
		try {
			// setDoOutput turns the request into a POST. The body is written before the response
			// code is read.
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes(UTF8));
				out.close();
			}
			// Any status other than 200 becomes an IOException, which request reports as a network
			// failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode());
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads until read returns -1. It also stops on a 0 return.
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			// The reply is always decoded as UTF-8, whatever charset the server declares.
			return new String(bytes.toByteArray(), UTF8);
		} finally {
			con.disconnect();
		}
	}

	private static String encode(String s) {
		try {
			// Null is sent as an empty string.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not expected to run.
			throw new RuntimeException(e);
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, 32 characters in all.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
