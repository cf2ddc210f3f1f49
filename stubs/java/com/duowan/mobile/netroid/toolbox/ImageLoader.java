// Replaces the modified Netroid library's toolbox.ImageLoader (com.duowan.mobile.netroid.toolbox): own code written from the app's callers.
package com.duowan.mobile.netroid.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.DiskCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads images by URL: memory cache, then the queue's disk cache, then {@link #fetch} on a worker thread.
 * Bitmaps are decoded on the worker and handed out on the main looper. get() is called on the main thread.
 */
public abstract class ImageLoader {

	public interface ImageCache {
		Bitmap getBitmap(String url);

		void putBitmap(String url, Bitmap bitmap);
	}

	public interface ImageListener {
		/** bitmap is null when the image could not be had. */
		void onResponse(String url, Bitmap bitmap);
	}

	protected final RequestQueue mRequestQueue;
	private final ImageCache mCache;
	/** Listeners of the URLs being fetched; only touched on the main thread. */
	private final HashMap<String, List<ImageListener>> mWaiting = new HashMap<String, List<ImageListener>>();

	public ImageLoader(RequestQueue queue, ImageCache cache) {
		mRequestQueue = queue;
		mCache = cache;
	}

	/** Reads the image's bytes; runs on a worker thread. */
	protected abstract byte[] fetch(String url) throws IOException;

	public void get(final String url, ImageListener listener) {
		Bitmap cached = mCache.getBitmap(url);
		if (cached != null) {
			listener.onResponse(url, cached);
			return;
		}
		List<ImageListener> listeners = mWaiting.get(url);
		if (listeners != null) {
			listeners.add(listener);
			return;
		}
		listeners = new ArrayList<ImageListener>();
		listeners.add(listener);
		mWaiting.put(url, listeners);
		mRequestQueue.add(() -> {
			Bitmap bitmap = null;
			try {
				DiskCache disk = mRequestQueue.getCache();
				byte[] data = disk.get(url);
				if (data == null) {
					data = fetch(url);
					disk.put(url, data);
				}
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
			final Bitmap result = bitmap;
			mRequestQueue.deliver(() -> {
				if (result != null) {
					mCache.putBitmap(url, result);
				}
				for (ImageListener l : mWaiting.remove(url)) {
					l.onResponse(url, result);
				}
			});
		});
	}
}
