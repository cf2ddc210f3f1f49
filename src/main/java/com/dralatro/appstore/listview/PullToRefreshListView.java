package com.dralatro.appstore.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * PullToRefreshBase over a ListView. Besides the pull-up gesture, scrolling the list to its last
 * item starts a load (infinite scroll).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/** The last item was shown at the previous scroll, so staying there loads only once */
	private boolean mWasAtEnd;
	/** Height of the list at the previous scroll */
	private int mCheckedHeight;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				// AbsListView calls this on every item scroll and after each layout.
				super.onScrollChanged(l, t, oldl, oldt);
				// getChildAt(0) is safe here because isReadyForPullUp already required a child.
				// The second condition keeps a list whose items all fit on screen from loading on
				// layout alone.
				boolean atEnd = isReadyForPullUp()
						&& (getFirstVisiblePosition() > 0 || getChildAt(0).getTop() < getPaddingTop());
				// A new height (the footer shown or hidden) is no scroll and loads nothing.
				if (atEnd && !mWasAtEnd && getHeight() == mCheckedHeight) {
					onReachEnd();
				}
				mWasAtEnd = atEnd;
				mCheckedHeight = getHeight();
			}
		};
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = mRefreshableView;
		// An empty list counts as being at its top.
		return lv.getFirstVisiblePosition() == 0
				&& (lv.getChildCount() == 0 || lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = mRefreshableView;
		int count = lv.getCount();
		// There must be at least one data row besides the list's own header and footer views. The
		// last row must be fully visible above the bottom padding.
		return count > lv.getHeaderViewsCount() + lv.getFooterViewsCount()
				&& lv.getChildCount() > 0
				&& lv.getLastVisiblePosition() == count - 1
				&& lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}
}
