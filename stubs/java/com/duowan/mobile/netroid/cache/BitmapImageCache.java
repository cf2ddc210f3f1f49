// Replaces the modified Netroid library's cache.BitmapImageCache (com.duowan.mobile.netroid.cache): own code written from the app's callers.
package com.duowan.mobile.netroid.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.duowan.mobile.netroid.toolbox.ImageLoader;

/** The image loader's memory cache, limited by the bitmaps' byte size. */
public class BitmapImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapImageCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
