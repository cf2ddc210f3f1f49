// Replaces the modified Netroid library's Listener (com.duowan.mobile.netroid): own code written from the app's callers.
package com.duowan.mobile.netroid;

/**
 * Callbacks of one request, all run on the main looper. The first argument is the tag the request was
 * added with.
 */
public abstract class Listener<T> {

	/** The request has started on a worker. */
	public void onPreExecute(Object tag) {
	}

	public abstract void onSuccess(Object tag, T response);

	public void onError(Object tag, NetroidError error) {
	}

	/** The request has ended: after success, error or cancel. */
	public void onFinish(Object tag) {
	}

	/** The request was cancelled (paused or discarded). */
	public void onCancel(Object tag) {
	}

	/** fileSize is the total size in bytes, downloadedSize the bytes done so far. */
	public void onProgressChange(Object tag, long fileSize, long downloadedSize) {
	}
}
