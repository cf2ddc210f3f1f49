package com.dralatro.appstore.http;

import android.content.Context;

import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.DiskCache;

/**
 * Builds the request queue shared by the file downloader and the image loader.
 */
public class Netroid {

	/** Two threads for the two parallel downloads, two for images. */
	private static final int THREAD_POOL_SIZE = 4;

	public static RequestQueue newRequestQueue(Context context, DiskCache cache) {
		// Started before being returned, so requests added to it run immediately.
		RequestQueue queue = new RequestQueue(THREAD_POOL_SIZE, cache);
		queue.start();
		return queue;
	}
}
