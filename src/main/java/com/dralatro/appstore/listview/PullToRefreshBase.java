package com.dralatro.appstore.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralatro.appstore.R;

/**
 * A vertical layout of header, refreshable view and footer. Pulling down while the view is at its
 * top shows the header and calls OnRefreshListener.onRefresh on release; pulling up at its end
 * shows the footer and calls OnLoadingListener.onLoading. A started refresh or load runs until
 * onRefreshComplete, and setPullToRefreshEnabled(false) stops both from starting.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {
		void onRefresh();
	}

	public static interface OnLoadingListener {
		void onLoading();
	}

	/** Pull distance in dp that turns "pull" into "release" */
	private static final int RELEASE_DISTANCE = 60;

	T mRefreshableView;
	private View mHeader;
	private View mFooter;
	private OnRefreshListener mOnRefreshListener;
	private OnLoadingListener mOnLoadingListener;
	private boolean mPullEnabled = true;
	/** A refresh or load has started and onRefreshComplete has not come yet */
	private boolean mBusy = false;
	/** 1: pulling the header down, -1: pulling the footer up, 0: no pull */
	private int mPullDirection = 0;
	private float mDownX;
	private float mDownY;
	private final int mTouchSlop;
	private final float mReleaseDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// For example, 60 dp is 180 px at density 3.
		mReleaseDistance = RELEASE_DISTANCE * getResources().getDisplayMetrics().density;

		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		// The footer reuses the header layout. Both stay GONE until a pull or load shows them.
		mFooter = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooter);
		mHeader.setVisibility(View.GONE);
		mFooter.setVisibility(View.GONE);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** The refreshable view shows its first item from the top */
	protected abstract boolean isReadyForPullDown();

	/** The refreshable view holds data and shows its last item */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLoadingListener(OnLoadingListener listener) {
		mOnLoadingListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		mPullEnabled = enabled;
	}

	/** Ends a running refresh or load and hides header and footer */
	public void onRefreshComplete() {
		mBusy = false;
		mHeader.setVisibility(View.GONE);
		mFooter.setVisibility(View.GONE);
	}

	/** Starts a load when the refreshable view has been scrolled to its end */
	protected void onReachEnd() {
		if (mPullEnabled && !mBusy && mOnLoadingListener != null) {
			// Set before posting, so further scroll events during layout cannot start a second
			// load.
			mBusy = true;
			showState(mFooter, R.string.pull_to_refresh_loading_label, 0);
			// Posted, because the end is found while the list lays out or scrolls.
			post(new Runnable() {
				@Override
				public void run() {
					mOnLoadingListener.onLoading();
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While busy or disabled, every touch goes to the children, so the list scrolls normally.
		if (!mPullEnabled || mBusy) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPullDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			// A pull starts only once the vertical travel passes the slop and exceeds the
			// horizontal. From then on, this returns true and onTouchEvent takes the gesture.
			if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
				if (dy > 0 && mOnRefreshListener != null && isReadyForPullDown()) {
					mPullDirection = 1;
				} else if (dy < 0 && mOnLoadingListener != null && isReadyForPullUp()) {
					mPullDirection = -1;
				}
			}
			break;
		}
		return mPullDirection != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPullDirection == 0) {
			return false;
		}
		boolean down = mPullDirection > 0;
		View layout = down ? mHeader : mFooter;
		// Measured from the down point, with the sign set by direction. For example, pulling the
		// footer up by 200 px gives (-200) * (-1) = 200 > mReleaseDistance.
		boolean release = (ev.getY() - mDownY) * mPullDirection > mReleaseDistance;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (release) {
				showState(layout, down ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_load_label,
						down ? R.drawable.pull_to_refresh_up_arrow : R.drawable.pull_to_refresh_down_arrow);
			} else {
				showState(layout, down ? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_push_label,
						down ? R.drawable.pull_to_refresh_down_arrow : R.drawable.pull_to_refresh_up_arrow);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset first, so the next gesture must be recognised again by onInterceptTouchEvent.
			mPullDirection = 0;
			// Rechecks mPullEnabled, since it may have been turned off during the gesture. Unlike
			// onReachEnd, the listener is called directly.
			if (ev.getAction() == MotionEvent.ACTION_UP && release && mPullEnabled && !mBusy) {
				mBusy = true;
				if (down) {
					showState(layout, R.string.pull_to_refresh_refreshing_label, 0);
					mOnRefreshListener.onRefresh();
				} else {
					showState(layout, R.string.pull_to_refresh_loading_label, 0);
					mOnLoadingListener.onLoading();
				}
			} else {
				// A cancel or a short pull only hides the layout.
				layout.setVisibility(View.GONE);
			}
			break;
		}
		return true;
	}

	/** Shows header or footer with a label and the arrow, or with the progress when arrow is 0 */
	private void showState(View layout, int label, int arrow) {
		((TextView) layout.findViewById(R.id.pull_to_refresh_text)).setText(label);
		ImageView image = (ImageView) layout.findViewById(R.id.pull_to_refresh_image);
		if (arrow != 0) {
			image.setImageResource(arrow);
		}
		image.setVisibility(arrow != 0 ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.pull_to_refresh_progress).setVisibility(arrow != 0 ? View.GONE : View.VISIBLE);
		layout.setVisibility(View.VISIBLE);
	}
}
