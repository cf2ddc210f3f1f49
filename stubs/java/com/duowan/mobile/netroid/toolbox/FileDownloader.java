// Replaces the modified Netroid library's toolbox.FileDownloader (com.duowan.mobile.netroid.toolbox): own code written from the app's callers.
package com.duowan.mobile.netroid.toolbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.FileDownloadRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Queue of file downloads, of which at most parallelTaskCount run at a time. A waiting task starts only on
 * Wi-Fi, or on mobile data when its controller allows it. Listener callbacks run on the main looper.
 * The methods may be called from any thread.
 */
public class FileDownloader {

	private final Context mContext;
	private final RequestQueue mRequestQueue;
	private final int mParallelTaskCount;
	/** Tasks not yet finished nor discarded, in the order they were added. */
	public final LinkedList<DownloadController> mTaskQueue = new LinkedList<DownloadController>();

	public FileDownloader(Context context, RequestQueue queue, int parallelTaskCount) {
		mContext = context.getApplicationContext();
		mRequestQueue = queue;
		mParallelTaskCount = parallelTaskCount;
	}

	public FileDownloadRequest buildRequest(String storeFilePath, String url) {
		return new FileDownloadRequest(storeFilePath, url);
	}

	public DownloadController add(Object tag, String storeFilePath, String url, Listener<Void> listener,
			boolean canDownloadByMobile, boolean hasAuthority) {
		return add(tag, storeFilePath, url, listener, canDownloadByMobile, hasAuthority, DownloadController.STATUS_WAITING);
	}

	/**
	 * status: the state the task starts in, waiting (0) or paused (2). A waiting task starts at the next
	 * schedule(), which the app runs every 200 ms except while it fetches a new signing key.
	 */
	public DownloadController add(Object tag, String storeFilePath, String url, Listener<Void> listener,
			boolean canDownloadByMobile, boolean hasAuthority, int status) {
		DownloadController controller = new DownloadController(tag, storeFilePath, url, listener);
		controller.mCanDownloadByMobile = canDownloadByMobile;
		controller.mStatus = status;
		synchronized (this) {
			// a second task for the same file replaces the first, so two never write it at once
			for (DownloadController old : new ArrayList<DownloadController>(mTaskQueue)) {
				if (old.mStoreFilePath.equals(storeFilePath)) {
					old.discard();
				}
			}
			mTaskQueue.add(controller);
		}
		return controller;
	}

	/** The URLs of the queued tasks. */
	public synchronized Stack<String> getUrl() {
		Stack<String> urls = new Stack<String>();
		for (DownloadController controller : mTaskQueue) {
			urls.add(controller.mUrl);
		}
		return urls;
	}

	/** Starts waiting tasks while fewer than parallelTaskCount run and the network allows. */
	public synchronized void schedule() {
		int running = 0;
		for (DownloadController controller : mTaskQueue) {
			if (controller.mStatus == DownloadController.STATUS_DOWNLOADING) {
				running++;
			}
		}
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = isConnected(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		boolean mobile = isConnected(manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		for (DownloadController controller : mTaskQueue) {
			if (running >= mParallelTaskCount) {
				break;
			}
			if (controller.mStatus == DownloadController.STATUS_WAITING && !controller.mFailed
					&& (wifi || (mobile && controller.mCanDownloadByMobile))) {
				controller.start();
				running++;
			}
		}
	}

	private static boolean isConnected(NetworkInfo info) {
		return info != null && info.isAvailable() && info.isConnected();
	}

	/**
	 * The network is gone: running tasks stop and wait again, and so do failed ones. With
	 * clearMobileFlag every task also loses its permission to use mobile data.
	 */
	public synchronized void allWaitting(boolean clearMobileFlag) {
		for (DownloadController controller : mTaskQueue) {
			if (controller.mStatus == DownloadController.STATUS_DOWNLOADING) {
				controller.stop();
				controller.mStatus = DownloadController.STATUS_WAITING;
			}
			controller.mFailed = false;
			if (clearMobileFlag) {
				controller.mCanDownloadByMobile = false;
			}
		}
	}

	public synchronized void changAllFlagCannotDownloadByMobile() {
		for (DownloadController controller : mTaskQueue) {
			controller.mCanDownloadByMobile = false;
		}
	}

	public synchronized void clearAll() {
		for (DownloadController controller : new ArrayList<DownloadController>(mTaskQueue)) {
			controller.discard();
		}
	}

	public class DownloadController {

		static final int STATUS_WAITING = 0;
		static final int STATUS_DOWNLOADING = 1;
		static final int STATUS_PAUSE = 2;
		static final int STATUS_SUCCESS = 3;
		static final int STATUS_DISCARD = 4;

		private final Object mTag;
		private final String mStoreFilePath;
		private final String mUrl;
		private final Listener<Void> mListener;
		private volatile int mStatus;
		/** The last run failed; the task waits (status 0) but is not restarted until resumed or re-added. */
		private boolean mFailed;
		/** The running request; callbacks of any other request of this task are dropped. */
		private volatile FileDownloadRequest mRequest;
		public boolean mCanDownloadByMobile;

		DownloadController(Object tag, String storeFilePath, String url, Listener<Void> listener) {
			mTag = tag;
			mStoreFilePath = storeFilePath;
			mUrl = url;
			mListener = listener;
		}

		/** 0 waiting, 1 downloading, 2 paused, 3 done, 4 discarded. */
		public int getStatus() {
			return mStatus;
		}

		public boolean isDownloading() {
			return mStatus == STATUS_DOWNLOADING;
		}

		/** Pauses a running or waiting task. */
		public void pause() {
			synchronized (FileDownloader.this) {
				if (mStatus == STATUS_WAITING || mStatus == STATUS_DOWNLOADING) {
					stop();
					mStatus = STATUS_PAUSE;
				}
			}
			schedule();
		}

		/** Records whether mobile data may be used; a paused or failed task waits again. */
		public void resume(boolean canDownloadByMobile) {
			synchronized (FileDownloader.this) {
				mCanDownloadByMobile = canDownloadByMobile;
				if (mStatus == STATUS_PAUSE) {
					mStatus = STATUS_WAITING;
				}
				mFailed = false;
			}
			schedule();
		}

		/** Stops the task and removes it from the queue. */
		public void discard() {
			synchronized (FileDownloader.this) {
				stop();
				mStatus = STATUS_DISCARD;
				mTaskQueue.remove(this);
			}
			schedule();
		}

		/** Cancels the running request, if any; its listener hears onCancel and onFinish. */
		void stop() {
			if (mStatus == STATUS_DOWNLOADING && mRequest != null) {
				mRequest.cancel();
				mRequest = null;
				mRequestQueue.deliver(() -> {
					mListener.onCancel(mTag);
					mListener.onFinish(mTag);
				});
			}
		}

		void start() {
			mStatus = STATUS_DOWNLOADING;
			final FileDownloadRequest request = buildRequest(mStoreFilePath, mUrl);
			mRequest = request;
			mRequestQueue.add(() -> {
				deliver(request, () -> mListener.onPreExecute(mTag));
				try {
					boolean complete = request.perform(mTag, new Listener<Void>() {
						@Override
						public void onSuccess(Object tag, Void response) {
						}

						@Override
						public void onProgressChange(Object tag, long fileSize, long downloadedSize) {
							deliver(request, () -> mListener.onProgressChange(tag, fileSize, downloadedSize));
						}
					});
					if (complete) {
						deliver(request, () -> end(request, STATUS_SUCCESS, null));
					}
				} catch (NetroidError error) {
					deliver(request, () -> end(request, STATUS_WAITING, error));
				}
			});
		}

		/** On the main looper: the request has ended with success (error null) or failure. */
		private void end(FileDownloadRequest request, int status, NetroidError error) {
			synchronized (FileDownloader.this) {
				if (mRequest != request) {
					return;
				}
				mRequest = null;
				mStatus = status;
				if (error == null) {
					mTaskQueue.remove(this);
				} else {
					mFailed = true;
				}
			}
			if (error == null) {
				mListener.onSuccess(mTag, null);
			} else {
				mListener.onError(mTag, error);
			}
			mListener.onFinish(mTag);
			schedule();
		}

		/** Runs the action on the main looper if the request is still this task's running one. */
		private void deliver(final FileDownloadRequest request, final Runnable action) {
			mRequestQueue.deliver(() -> {
				if (mRequest == request) {
					action.run();
				}
			});
		}
	}
}
