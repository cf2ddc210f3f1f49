package com.dralatro.appstore.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable pages of framework fragments. The tabs themselves are drawn by the activity, which
 * follows the pages through MyTableSelect and turns them with setCurrentItem.
 */
public class AbBottomTabView extends LinearLayout {

	public static interface MyTableSelect {
		void onTableSelect(int tabindex);
	}

	private ViewPager mViewPager;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentPages mPages;
	private MyTableSelect mTableSelect;

	public AbBottomTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewPager = new ViewPager(context);
		// The fragments are added to the pager by its id, so it needs one of its own.
		mViewPager.setId(View.generateViewId());
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPages = new FragmentPages(((Activity) context).getFragmentManager());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mTableSelect != null) {
					mTableSelect.onTableSelect(position);
				}
			}
		});
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void addItemViews(List<Fragment> fragments) {
		mFragments.addAll(fragments);
		mViewPager.setAdapter(mPages);
	}

	public void setOnTableChangeListener(MyTableSelect listener) {
		mTableSelect = listener;
	}

	public void setCurrentItem(int index) {
		mViewPager.setCurrentItem(index);
	}

	public int getCurrentIndex() {
		return mViewPager.getCurrentItem();
	}

	/** Pages of mFragments: added to the pager once, then detached and attached again */
	private class FragmentPages extends PagerAdapter {
		private final FragmentManager mFragmentManager;
		private FragmentTransaction mTransaction;

		FragmentPages(FragmentManager fm) {
			mFragmentManager = fm;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (mTransaction == null) {
				mTransaction = mFragmentManager.beginTransaction();
			}
			Fragment fragment = mFragments.get(position);
			if (fragment.isAdded()) {
				mTransaction.attach(fragment);
			} else {
				mTransaction.add(container.getId(), fragment);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (mTransaction == null) {
				mTransaction = mFragmentManager.beginTransaction();
			}
			mTransaction.detach((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (mTransaction != null) {
				mTransaction.commitAllowingStateLoss();
				mTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment) object).getView() == view;
		}
	}
}
