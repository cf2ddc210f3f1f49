package com.dralatro.appstore.http;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image loader of the app's icons, screenshots, ads and avatars. The server gives them as http URLs;
 * resources and assets are taken for local images, which the app does not use.
 */
public class SelfImageLoader extends ImageLoader {

	/**
	 * The resources and asset manager are accepted but not kept.
	 */
	public SelfImageLoader(RequestQueue queue, ImageCache cache, Resources resources, AssetManager assetManager) {
		super(queue, cache);
	}

	@Override
	protected byte[] fetch(String url) throws IOException {
		// Reads the whole body into memory. The finally block disconnects even when the read
		// throws.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
