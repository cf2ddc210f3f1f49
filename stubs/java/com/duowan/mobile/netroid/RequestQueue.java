// Replaces the modified Netroid library's RequestQueue (com.duowan.mobile.netroid): own code written from the app's callers.
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.cache.DiskCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs (downloads, image fetches) on a fixed number of worker threads and delivers their results on
 * the main looper.
 */
public class RequestQueue {

	private final int mThreadPoolSize;
	private final DiskCache mCache;
	private final Handler mDelivery = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor;

	public RequestQueue(int threadPoolSize, DiskCache cache) {
		mThreadPoolSize = threadPoolSize;
		mCache = cache;
	}

	public void start() {
		mExecutor = Executors.newFixedThreadPool(mThreadPoolSize, r -> {
			Thread t = new Thread(r, "netroid-worker");
			t.setDaemon(true);
			return t;
		});
	}

	/** Runs the job on a worker thread. */
	public void add(Runnable job) {
		mExecutor.execute(job);
	}

	/** Runs the action on the main looper. */
	public void deliver(Runnable action) {
		mDelivery.post(action);
	}

	public DiskCache getCache() {
		return mCache;
	}
}
