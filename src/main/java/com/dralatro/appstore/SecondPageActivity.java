/*
 * Shows one secondary app-list page of the store, chosen by the "curpage" extra, and fetches its
 * rows a page at a time on worker threads through UrlConnect. Each reply is appended to mAppsList
 * and reported through mHandler, which either updates the shared SecondPageAdapter or shows the
 * reload view. The classification page first loads its category list, builds rows of category
 * labels in mTypeLayout, and then loads the apps of the selected category. The shared mApp.mFace
 * stack records which layer is on top (this page, the search overlay or the app-info overlay);
 * back handling and adapter refreshes read it. A broadcast receiver keeps the rows, the update
 * badge and the downloader in step with package and network changes.
 */
package com.dralatro.appstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatro.appstore.adapter.SecondPageAdapter;
import com.dralatro.appstore.fragment.main.AppInfoFragment;
import com.dralatro.appstore.fragment.main.SearchFragment;
import com.dralatro.appstore.http.UrlConnect;
import com.dralatro.appstore.listview.PullToRefreshBase;
import com.dralatro.appstore.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses lint warnings for inflating rows with a null parent in addTypes and for the anonymous
 * Handler subclass in onCreate.
 */
@SuppressLint({"InflateParams", "HandlerLeak" })
public class SecondPageActivity extends Activity implements View.OnClickListener {
	// Prefix for the System.out log lines of this activity.
	private final String TAG = "com.dralatro.appstore.SecondPageActivity__";
	// Message codes handled by mHandler; the two TYPES codes are only sent by get_fl on the
	// classification page.
	private final int MSG_GET_TYPES_SUCCESS = 0x1000;
	private final int MSG_GET_TYPES_FAIL = 0x1001;
	private final int MSG_GET_APPS_SUCCESS = 0x1002;
	private final int MSG_GET_APPS_FAIL = 0x1003;
	private Handler mHandler;
	CustomApplication mApp;
	// Intent extra keys read in onCreate: CURPAGE picks the page, TYPE is passed to the server as
	// the type or parent id, GROUP as the group for get_apps.
	public static final String CURPAGE = "curpage";
	public static final String TYPE = "type";
	public static final String GROUP = "group";
	private long mCurrentTime = 0;
	
	// Header titles indexed by mCurPage; its 11 entries line up with PAGE_XBYC (0) through
	// PAGE_MORE_ZXYX (10).
	private final String[] TITLE = new String[] {
			"学霸养成", "必备应用", "排行", "热门", "精品推荐", "必备应用", "热门下载", "热门应用", "分类", "最新应用", "最新乐教"
	};

	public static final int PAGE_XBYC = 0;                   ///<学霸养成页面
	public static final int PAGE_BBYY = PAGE_XBYC + 1;       ///<必备应用页面
	public static final int PAGE_PH = PAGE_BBYY + 1;         ///<排行页面
	public static final int PAGE_RMXZ = PAGE_PH + 1;         ///<热门下载页面
	public static final int PAGE_MORE_JPTJ = PAGE_RMXZ + 1;  ///<更多应用页面中的精品推荐列表
	public static final int PAGE_MORE_BBYY = PAGE_MORE_JPTJ + 1; ///<更多应用页面中的必备应用列表
	public static final int PAGE_MORE_RMXZ = PAGE_MORE_BBYY + 1; ///<更多应用页面中的热门下载列表
	public static final int PAGE_MORE_RMYY = PAGE_MORE_RMXZ + 1; ///<更多应用页面中的热门应用列表
	public static final int PAGE_FL = PAGE_MORE_RMYY + 1; ///<更多应用页面中的分类列表
	public static final int PAGE_MORE_ZXYY = PAGE_FL + 1;///<更多应用页面中的最新应用列表
	public static final int PAGE_MORE_ZXYX = PAGE_MORE_ZXYY + 1;///<更多应用页面中的最新乐教列表
	
	// Header images indexed by mCurPage; it has 8 entries, so onCreate reads it only when mCurPage
	// is below PAGE_FL (8).
	private final int[] IMAGEIDS = new int[] {
			R.drawable.xbyc, R.drawable.bbyy, R.drawable.bqrmph, R.drawable.rmrj, R.drawable.more_jptj, R.drawable.more_bbyy,
			R.drawable.more_rmxz, R.drawable.more_rmyy
	};
	
	// The six label slots of one inflated category row, so each row holds at most six categories.
	private final int[] TYPEROWTEXTIDS = new int[] {
			R.id.type1, R.id.type2, R.id.type3, R.id.type4, R.id.type5, R.id.type6
	};
	// Rows shown by the list; the adapter and mApp.mSecondPageAppsList hold this same list object,
	// and its size is the offset of the next page request.
	private ArrayList<Map<String, Object>> mAppsList = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> mAppsTypes = new ArrayList<Map<String, Object>>();
	// Defaults here match the fallback values given to getIntExtra in onCreate.
	private int mCurPage = 0;
	private int mTypes = 0;
	private int mGroups = 2;
	
	TextView mBack;
	ImageView mImage;
	public RelativeLayout mRoot;
	ImageView mBG;
	TextView mUpdateNumber;
	public RelativeLayout mType;
	public RelativeLayout mSearchingLayout;
	public RelativeLayout mReloadLayout;
	LinearLayout mTypeLayout;
	PullToRefreshListView mPL;
	SecondPageAdapter mAdapter;
	public RelativeLayout mAppInfoLayout;
	SearchFragment mSearchFragment;
	public AppInfoFragment mAppInfoFragment;
	// cat_id of the currently selected category; replies for any other id are dropped.
	private int mPreAppTypeId;
	// Labels made by the latest addTypes call, searched in onClick to re-enable the previously
	// selected category.
	private Stack<TextView> mTypeTextViews = new Stack<TextView>();
	BroadcastReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = CustomApplication.getInstance(this);
		mApp.addActivity(this);
		setContentView(R.layout.activity_second_page);
		// A missing extra gives page 0, type 0 and group 2.
		mCurPage = getIntent().getIntExtra(CURPAGE, 0);
		mTypes = getIntent().getIntExtra(TYPE, 0);
		mGroups = getIntent().getIntExtra(GROUP, 2);
		
		// handleMessage runs on whichever thread calls sendMessage, because sendMessage uses
		// dispatchMessage rather than posting to the queue.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Categories are loaded; addTypes(false, true) draws them collapsed and starts
				// loading the first category's apps.
				case MSG_GET_TYPES_SUCCESS:
					addTypes(false, true);
					break;
				// Without categories there is nothing to select, so only the reload view is
				// offered; reload calls getContent, which retries get_fl while mAppsTypes is
				// empty.
				case MSG_GET_TYPES_FAIL:
					CustomApplication.loadingAnimationStop(mRoot);
					mReloadLayout.setVisibility(View.VISIBLE);
					break;
				// The reference is shared, not copied, so later pages appended to mAppsList are
				// seen through mApp as well.
				case MSG_GET_APPS_SUCCESS:
					mApp.mSecondPageAppsList = mAppsList;
					listviewUpdate();
					break;
				// The reload view appears only if nothing has been shown yet; with rows already
				// listed, pull-to-refresh is re-enabled so the user can pull again to retry.
				case MSG_GET_APPS_FAIL:
					CustomApplication.loadingAnimationStop(mRoot);
					if (mAppsList.size() == 0) {
						mReloadLayout.setVisibility(View.VISIBLE);
					}
					mPL.setPullToRefreshEnabled(true);
					mPL.onRefreshComplete();
					break;
				}
			}
		};
		
		System.out.println("mCurPage = " + mCurPage);
		
		mRoot = (RelativeLayout) findViewById(R.id.root);
		
		mBack = (TextView) findViewById(R.id.back);
		mBack.setText(TITLE[mCurPage]);
		mImage = (ImageView) findViewById(R.id.image);
		mTypeLayout = (LinearLayout) findViewById(R.id.type_layout);
		mType = (RelativeLayout) findViewById(R.id.type);
		mBG = (ImageView) findViewById(R.id.bg);
		mUpdateNumber = (TextView) findViewById(R.id.update_number);
		mPL = (PullToRefreshListView) findViewById(R.id.app_list);
		// Published on mApp so code outside this activity can reach the list view.
		mApp.mSecondPageListView = mPL.getRefreshableView();
		// The list stays hidden until listviewUpdate runs after the first successful reply.
		mPL.setVisibility(View.GONE);
		
		// Reaching the loading end of the list asks for the next page; getContent uses the current
		// list size as the offset.
		mPL.setOnLoadingListener(new PullToRefreshBase.OnLoadingListener() {

			@Override
			public void onLoading() {
				getContent();
			}
			
		});
		// push this page's face id (32) onto the shared face stack
		mApp.mFace.add(Integer.valueOf(CustomApplication.FACE_SECONDPAGE));
		
		// The search and app-info overlays live in this layout as fragments; faceInSearchPageAnim
		// and faceInAppInfoPage show them.
		mSearchingLayout = (RelativeLayout) findViewById(R.id.searching_layout);
		mSearchFragment = (SearchFragment) getFragmentManager().findFragmentById(R.id.search_fragment);
		
		mReloadLayout = (RelativeLayout) findViewById(R.id.reload_layout);
		
		mAppInfoLayout = (RelativeLayout) findViewById(R.id.app_info_layout);
		mAppInfoFragment = (AppInfoFragment) getFragmentManager().findFragmentById(R.id.appinfo_fragment);
		
		// Pages 0 to 7 have a header image; page PAGE_FL swaps it for the category rows, and pages
		// after it hide the header block.
		if (mCurPage < PAGE_FL) {
			mImage.setBackgroundResource(IMAGEIDS[mCurPage]);
			// The ranking page gets a coloured header with its background image, and the list is
			// pulled up by ten divider heights so it overlaps the bottom of the header.
			if (mCurPage == PAGE_PH) {
				mType.setBackgroundColor(0xFF30498B);
				mBG.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				int top = getResources().getDimensionPixelSize(R.dimen.divider_height) * 10;
				lp.setMargins(0, -top, 0, 0);
				lp.addRule(RelativeLayout.BELOW, R.id.type);
				mPL.setLayoutParams(lp);
			}
		} else {
			if (mCurPage == PAGE_FL) {
				mImage.setVisibility(View.GONE);
				mTypeLayout.setVisibility(View.VISIBLE);
				ImageView divider2 = (ImageView) findViewById(R.id.divider2);
				divider2.setVisibility(View.VISIBLE);
			} else {
				mType.setVisibility(View.GONE);
			}
		}
		// The receiver is registered and the first fetch started only after every view used by the
		// handler and getContent has been looked up.
		initBroadcastReceiver();
		getContent();
	}
	
	// Sets the update badge from mApp.mManageAppUpdateList: for example 150 entries show "99+", 7
	// show "7", and 0 hides the badge.
	public void setUpdateAppsNumber() {
		System.out.println(TAG+"setUpdateAppsNumber__mApp.mManageAppUpdateList.size() = " + mApp.mManageAppUpdateList.size());
		if (mUpdateNumber != null) {
			String number;
			if (mApp.mManageAppUpdateList.size() > 99) {
				number = "99+";
			} else {
				number = mApp.mManageAppUpdateList.size()+"";
			}
			mUpdateNumber.setText(number);
			mUpdateNumber.setVisibility(mApp.mManageAppUpdateList.size() > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	private void initBroadcastReceiver() {
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Package events change install state, so the rows and the update count are
				// refreshed.
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || 
						intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) ||
						intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED) ||
						intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
					adapterNotify();
					setUpdateAppsNumber();
				} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

					// No network puts all downloads into waiting; Wi-Fi first clears the
					// mobile-download restriction flags and then reschedules; mobile only
					// reschedules.
					if (CustomApplication.whichNetworkAvailable(SecondPageActivity.this) == CustomApplication.NETWORK_NULL) {
						mApp.mDownloder.allWaitting(true);
					} else if (CustomApplication.whichNetworkAvailable(SecondPageActivity.this) == CustomApplication.NETWORK_WIFI) {
						mApp.mDownloder.changAllFlagCannotDownloadByMobile();
						mApp.mDownloder.schedule();
					} else if (CustomApplication.whichNetworkAvailable(SecondPageActivity.this) == CustomApplication.NETWORK_MOBILE) {
						mApp.mDownloder.schedule();
					}
					adapterNotify();
				} else if (intent.getAction().equals("com.dralatro.appstore.adapternotify")) {
					adapterNotify();
				} else if (intent.getAction().equals("com.dralatro.action.PACKAGE_INSTALL_SLIENT_STAR") ||
						intent.getAction().equals("com.dralatro.action.PACKAGE_INSTALL_SLIENT_END")) {
					adapterNotify();
				} else if (intent.getAction().equals("com.dralatro.appstore.getupdateapklist")) {
					setUpdateAppsNumber();
				}
			}
			
		};
		
		// Package broadcasts carry a "package:" data URI, and an IntentFilter with a data scheme
		// matches only intents that carry such data. The connectivity and in-app actions carry
		// none, so they need filters without a scheme; all three filters register the same
		// receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		intentFilter.addDataScheme("package");
		registerReceiver(mReceiver, intentFilter);
		
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, intentFilter2);
		
		IntentFilter intentFilter3 = new IntentFilter();
		intentFilter3.addAction("com.dralatro.appstore.adapternotify");
		intentFilter3.addAction("com.dralatro.action.PACKAGE_INSTALL_SLIENT_STAR");
		intentFilter3.addAction("com.dralatro.action.PACKAGE_INSTALL_SLIENT_END");
		intentFilter3.addAction("com.dralatro.appstore.getupdateapklist");
		
		registerReceiver(mReceiver, intentFilter3);
	}
	
	// Starts the fetch that suits mCurPage; the loaders read mAppsList.size() as the offset, so a
	// call made after 24 rows asks for rows from 24 on.
	private void getContent() {
		// The full-screen loading animation only covers the first load; later pages load under the
		// rows already shown.
		if (mAppsList.size() == 0) {
			CustomApplication.loadingAnimationStar(mRoot);
		}
		mReloadLayout.setVisibility(View.GONE);
		// Pull-to-refresh stays off while a request is running, so no second request with the same
		// offset starts; the reply or failure turns it back on.
		mPL.setPullToRefreshEnabled(false);
		// Subject ids and rank types are passed to the server as they stand; PAGE_RMXZ and
		// PAGE_MORE_RMXZ issue the same ranking request.
		if (mCurPage == PAGE_XBYC) {
			get_subject_apps(24, 4);
		} else if (mCurPage == PAGE_BBYY) {
			get_subject_apps(24, 34);
		} else if (mCurPage == PAGE_PH) {
			get_rank(24, 1);
		} else if (mCurPage == PAGE_RMXZ) {
			get_rank(24, 0);
		} else if (mCurPage == PAGE_MORE_RMXZ) {
			get_rank(24, 0);
		} else if (mCurPage == PAGE_FL) {
			// The classification page needs its category list before it can ask for a category's
			// apps.
			if (mAppsTypes.size() == 0) {
				get_fl();
			} else {
				get_category_applist(mPreAppTypeId, 24, mTypes);
			}
		} else {
			// Any other page, for example PAGE_MORE_JPTJ, asks for 18 apps per page by group and
			// type.
			get_apps(18);
		}
	}
	
	// The adapter is created on the first success around mAppsList itself, so later pages only
	// need notifyDataSetChanged.
	private void listviewUpdate() {
		if (mAdapter == null) {
			mAdapter = new SecondPageAdapter(this, mAppsList);
			ListView lv = mPL.getRefreshableView();
			lv.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
		mPL.setVisibility(View.VISIBLE);
		
		CustomApplication.loadingAnimationStop(mRoot);
	}
	
	// UrlConnect calls back on the main thread; the message is handled at once, so the adapter
	// hears of rows added to mAppsList before the list view lays them out.
	private void sendMessage(int what) {
		if (mHandler != null) {
			Message message = new Message();
			message.what = what;
			mHandler.dispatchMessage(message);
		}
	}
	
	// Runs the request on a new thread; count is the page size, and a reply shorter than count
	// marks the last page.
	private void get_apps(final int count) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UrlConnect urlConnect = UrlConnect.getInstance(SecondPageActivity.this);
				urlConnect.getList(mGroups, mTypes, count, mAppsList.size(), new UrlConnect.UrlListener() {

					@Override
					public void onResult(Object result) {
						System.out.println(TAG+"get_apps__onResult = " + result);
						mPL.onRefreshComplete();
						try {
							JSONObject json = (JSONObject) result;
							// Only status 1 is treated as success. Any other status, or a reply
							// that can't be read, sends the fail message.
							int status = (Integer) json.opt("status");
							if (status == 1) {
								JSONArray jsonarray = (JSONArray) json.opt("data");
								APKInfos.AddAPKSList(mAppsList, jsonarray, false);
								// For example, asking for 18 and getting 10 means no more pages,
								// so loading more is turned off; exactly 18 leaves it on.
								if (jsonarray.length() < count) {
									mPL.setPullToRefreshEnabled(false);
								} else {
									mPL.setPullToRefreshEnabled(true);
								}
								sendMessage(MSG_GET_APPS_SUCCESS);
							} else {
								sendMessage(MSG_GET_APPS_FAIL);
							}
						} catch (Exception e) {
							mPL.setPullToRefreshEnabled(true);
							sendMessage(MSG_GET_APPS_FAIL);
						}
					}

					@Override
					public void onError(String msg) {
						System.out.println(TAG+"get_apps__onError = " + msg);
						sendMessage(MSG_GET_APPS_FAIL);
					}
					
				});
				
			}
		}).start();
	}
	
	// Same paging and status handling as get_apps, but for the subject list given by subject_id.
	private void get_subject_apps(final int count, final int subject_id) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UrlConnect urlConnect = UrlConnect.getInstance(SecondPageActivity.this);
				urlConnect.getSubjectAppList(subject_id, count, mAppsList.size(), new UrlConnect.UrlListener() {

					@Override
					public void onResult(Object result) {
						System.out.println(TAG+"get_subject_apps__onResult = " + result);
						mPL.onRefreshComplete();
						try {
							JSONObject json = (JSONObject) result;
							int status = (Integer) json.opt("status");
							if (status == 1) {
								JSONArray jsonarray = (JSONArray) json.opt("data");
								APKInfos.AddAPKSList(mAppsList, jsonarray, false);
								if (jsonarray.length() < count) {
									mPL.setPullToRefreshEnabled(false);
								} else {
									mPL.setPullToRefreshEnabled(true);
								}
								sendMessage(MSG_GET_APPS_SUCCESS);
							} else {
								sendMessage(MSG_GET_APPS_FAIL);
							}
						} catch (Exception e) {
							mPL.setPullToRefreshEnabled(true);
							sendMessage(MSG_GET_APPS_FAIL);
						}
					}

					@Override
					public void onError(String msg) {
						System.out.println(TAG+"get_subject_apps__onError = " + msg);
						sendMessage(MSG_GET_APPS_FAIL);
					}
					
				});
				
			}
		}).start();
	}
	
	// Same paging and status handling as get_apps; rankType selects which ranking the server
	// returns.
	private void get_rank(final int count, final int rankType) {
		System.out.println(TAG+"get_rank");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UrlConnect urlConnect = UrlConnect.getInstance(SecondPageActivity.this);
				urlConnect.getRank(mTypes, count, mAppsList.size(), rankType, new UrlConnect.UrlListener() {

					@Override
					public void onResult(Object result) {
						System.out.println(TAG+"get_rank__onResult = " + result);
						mPL.onRefreshComplete();
						try {
							JSONObject json = (JSONObject) result;
							int status = (Integer) json.opt("status");
							if (status == 1) {
								JSONArray jsonarray = (JSONArray) json.opt("data");
								APKInfos.AddAPKSList(mAppsList, jsonarray, false);
								if (jsonarray.length() < count) {
									mPL.setPullToRefreshEnabled(false);
								} else {
									mPL.setPullToRefreshEnabled(true);
								}
								sendMessage(MSG_GET_APPS_SUCCESS);
								System.out.println(TAG+"get_rank__onResult__jsonarray.length() = " + jsonarray.length());
							} else {
								sendMessage(MSG_GET_APPS_FAIL);
							}
						} catch (Exception e) {
							mPL.setPullToRefreshEnabled(true);
							sendMessage(MSG_GET_APPS_FAIL);
						}
					}

					@Override
					public void onError(String msg) {
						System.out.println(TAG+"get_rank__onError = " + msg);
						sendMessage(MSG_GET_APPS_FAIL);
					}
					
				});
				
			}
		}).start();
	}
	
	// Loads one category's apps; cat_id is captured so a reply can be checked against the
	// selection current when it arrives.
	private void get_category_applist(final int cat_id, final int count, final int pid) {
		System.out.println(TAG+"get_category_applist");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UrlConnect urlConnect = UrlConnect.getInstance(SecondPageActivity.this);
				urlConnect.getCategoryApplist(cat_id, count, mAppsList.size(), pid, new UrlConnect.UrlListener() {

					@Override
					public void onResult(Object result) {
						System.out.println(TAG+"get_category_applist__onResult = " + result);
						if (cat_id != mPreAppTypeId) {
							return; // an earlier category's reply
						}
						mPL.onRefreshComplete();
						try {
							JSONObject json = (JSONObject) result;
							int status = (Integer) json.opt("status");
							if (status == 1) {
								JSONArray jsonarray = (JSONArray) json.opt("data");
								APKInfos.AddAPKSList(mAppsList, jsonarray, false);
								if (jsonarray.length() < count) {
									mPL.setPullToRefreshEnabled(false);
								} else {
									mPL.setPullToRefreshEnabled(true);
								}
								sendMessage(MSG_GET_APPS_SUCCESS);
								System.out.println(TAG+"get_rank__onResult__jsonarray.length() = " + jsonarray.length());
							} else {
								sendMessage(MSG_GET_APPS_FAIL);
							}
						} catch (Exception e) {
							mPL.setPullToRefreshEnabled(true);
							sendMessage(MSG_GET_APPS_FAIL);
						}
					}

					@Override
					public void onError(String msg) {
						System.out.println(TAG+"get_category_applist__onError = " + msg);
						// Errors of an abandoned category are dropped too, so they do not show the
						// reload view over the new category's list.
						if (cat_id != mPreAppTypeId) {
							return;
						}
						sendMessage(MSG_GET_APPS_FAIL);
					}
					
				});
				
			}
		}).start();
	}

	// Loads the categories under mTypes into mAppsTypes; status is read with optInt, so a missing
	// status counts as 0 and is a failure.
	private void get_fl() {
		System.out.println(TAG+"get_fl");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UrlConnect urlConnect = UrlConnect.getInstance(SecondPageActivity.this);
				urlConnect.getSecondaryCategory(mTypes, new UrlConnect.UrlListener() {

					@Override
					public void onResult(Object result) {
						System.out.println(TAG+"get_fl__onResult = " + result);
						JSONObject json = (JSONObject) result;
						int status = json.optInt("status");
						if (status == 1) {
							JSONArray jsonarray = (JSONArray) json.opt("data");
							APKInfos.addAppTypesList(mAppsTypes, jsonarray, true);
							System.out.println(TAG+"get_fl__onResult__jsonarray.length() = " + jsonarray.length());
							sendMessage(MSG_GET_TYPES_SUCCESS);
						} else {
							sendMessage(MSG_GET_TYPES_FAIL);
						}
					}

					@Override
					public void onError(String msg) {
						sendMessage(MSG_GET_TYPES_FAIL);
						System.out.println(TAG+"get_fl__onError = " + msg);
					}
					
				});
				
			}
		}).start();
	}
	
	// Rebuilds the category rows. Collapsed with more than 12 categories, two rows show 11 labels
	// plus an expand button; expanded, they show every category plus a retract button. isFirst
	// selects and loads the first category.
	private void addTypes(boolean isExpand, boolean isFirst) {
		// Rows needed at six per row, rounded up: 14 categories give 3 rows, 12 give 2.
		int typeRow = mAppsTypes.size() / 6 + (mAppsTypes.size() % 6 == 0 ? 0 : 1);
		ViewGroup.LayoutParams lp = mTypeLayout.getLayoutParams();
		// Collapsed with more than 12 categories, the view is capped at two rows.
		if (!isExpand && mAppsTypes.size() > 12) {
			typeRow = 2;
		}
		// When the expanded count fills its last row exactly, an extra row holds only the retract
		// button: 18 categories give 4 rows.
		if (isExpand && mAppsTypes.size() > 12) {
			if (mAppsTypes.size() % 6 == 0) {
				typeRow++;
			}
		}
		lp.height = getResources().getDimensionPixelSize(R.dimen.type_row_height) * typeRow;
		mTypeLayout.setLayoutParams(lp);
		mTypeLayout.requestLayout();
		mTypeLayout.removeAllViews();
		mTypeTextViews.clear();
		// Full rows hold six labels; leftCount is how many categories go on the last row.
		for (int index = 0; index < typeRow; index++) {
			View row = getLayoutInflater().inflate(R.layout.app_type_layout, null);
			int leftCount;
			// Expanded over 12: 14 categories leave 2 on the last row, and 18 leave 0 (the
			// button-only row). Otherwise a full last row keeps 6.
			if (index < typeRow - 1) {
				leftCount = 6;
			} else {
				if (isExpand && mAppsTypes.size() > 12) {
					if (mAppsTypes.size() % 6 == 0) {
						leftCount = 0;
					} else {
						leftCount = mAppsTypes.size() % 6;
					}
				} else {
					if (mAppsTypes.size() % 6 == 0) {
						leftCount = 6;
					} else {
						leftCount = mAppsTypes.size() % 6;
					}
				}
			}

			// Expanded view: each category of the row is labelled, tagged with its cat_id and
			// disabled if it is the current selection.
			if (isExpand) {
				for (int count = 0; count < leftCount; count++) {
					TextView type = (TextView) row.findViewById(TYPEROWTEXTIDS[count]);
					type.setText((String) mAppsTypes.get(index * 6 + count).get("name"));
					type.setVisibility(View.VISIBLE);
					mTypeTextViews.add(type);
					type.setOnClickListener(this);
					int typeId = (Integer) mAppsTypes.get(index * 6 + count).get("cat_id");
					type.setTag(typeId);
					if (typeId == mPreAppTypeId) {
						type.setEnabled(false);
					}
				}
				// On the last expanded row, label slots from leftCount up to the fifth are hidden
				// and the retract button redraws the collapsed view.
				if (mAppsTypes.size() > 12 && index == typeRow - 1) {
					for (int i = leftCount; i < 5; i++) {
						TextView type = (TextView) row.findViewById(TYPEROWTEXTIDS[i]);
						type.setVisibility(View.GONE);
					}
					
					TextView expand = (TextView) row.findViewById(R.id.expand);
					Drawable drawable = getResources().getDrawable(R.drawable.retract);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					expand.setCompoundDrawables(null, null, drawable, null);
					expand.setText(R.string.retract);
					expand.setVisibility(View.VISIBLE);
					expand.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							addTypes(false, false);
						}
					});
				}
			} else {
				// Collapsed with 12 or fewer categories, every category fits in the rows counted
				// above.
				if (!isExpand && mAppsTypes.size() <= 12) {
					for (int count = 0; count < leftCount; count++) {
						TextView type = (TextView) row.findViewById(TYPEROWTEXTIDS[count]);
						type.setText((String) mAppsTypes.get(index * 6 + count).get("name"));
						type.setVisibility(View.VISIBLE);
						mTypeTextViews.add(type);
						type.setOnClickListener(this);
						int typeId = (Integer) mAppsTypes.get(index * 6 + count).get("cat_id");
						type.setTag(typeId);
						// On the first build, category 0 becomes the selection and its app list is
						// requested right away; on rebuilds, only the current selection is
						// disabled.
						if (isFirst) {
							if ((index * 6 + count) == 0) {
								type.setEnabled(false);
								mPreAppTypeId = typeId;
								get_category_applist(typeId, 24, mTypes);
							}
						} else {
							if (typeId == mPreAppTypeId) {
								type.setEnabled(false);
							}
						}
					}
				} else {
					// Collapsed with more than 12 categories, the loop fills all six slots of both
					// rows rather than using leftCount.
					if (!isExpand && mAppsTypes.size() > 12) {
						for (int count = 0; count < 6; count++) {
							TextView type = (TextView) row.findViewById(TYPEROWTEXTIDS[count]);
							// The sixth slot of the second row becomes the expand button, so
							// categories 0 to 10 are the ones shown.
							if (index == 1 && count == 5) {
								type.setVisibility(View.GONE);
								TextView expand = (TextView) row.findViewById(R.id.expand);
								Drawable drawable = getResources().getDrawable(R.drawable.expand);
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
								expand.setCompoundDrawables(null, null, drawable, null);
								expand.setText(R.string.expand);
								expand.setVisibility(View.VISIBLE);
								expand.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										addTypes(true, false);
									}
								});
							} else {
								type.setText((String) mAppsTypes.get(index * 6 + count).get("name"));
								type.setVisibility(View.VISIBLE);
								mTypeTextViews.add(type);
								type.setOnClickListener(this);
								int typeId = (Integer) mAppsTypes.get(index * 6 + count).get("cat_id");
								type.setTag(typeId);
								if (isFirst) {
									if ((index * 6 + count) == 0) {
										type.setEnabled(false);
										mPreAppTypeId = typeId;
										get_category_applist(typeId, 24, mTypes);
									}
								} else {
									if (typeId == mPreAppTypeId) {
										type.setEnabled(false);
									}
								}
							}
						}
					}
				}
			}
			mTypeLayout.addView(row);
		}
	}
	
	// Opens the search overlay and pushes FACE_SEARCH, unless search is already the top layer.
	public void faceInSearchPageAnim(View v) {
		if (mApp.mFace.peek() != CustomApplication.FACE_SEARCH) {
			mSearchFragment.enterSearchAppPage(true);
			v.setVisibility(View.VISIBLE);
			if (mApp.mFace.peek() != CustomApplication.FACE_SEARCH) {
				mApp.mFace.add(Integer.valueOf(CustomApplication.FACE_SEARCH));
			}
		}
	}
	
	// Closes the search overlay, ignoring calls that come within 1000 ms of the previous close,
	// measured in either direction.
	public void faceOutSearchPageAnim(View v) {
		if (Math.abs(System.currentTimeMillis() - mCurrentTime) >= 1000) {
			CustomApplication.hideSoftInput(this);
			v.setVisibility(View.GONE);
			System.out.println("current time start = " + System.currentTimeMillis());
			mCurrentTime = System.currentTimeMillis();
			// Passing an Integer selects remove(Object), so the id is removed by value and not
			// taken as an index.
			mApp.mFace.remove(Integer.valueOf(CustomApplication.FACE_SEARCH));
			adapterNotify();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manage:
			Intent intent = new Intent();
			intent.setClassName(this, "com.dralatro.appstore.ManageActivity");
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.search:
			faceInSearchPageAnim(mSearchingLayout);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.reload:
			getContent();
			break;
		case R.id.type1:
		case R.id.type2:
		case R.id.type3:
		case R.id.type4:
		case R.id.type5:
		case R.id.type6:
			// Re-enables the label of the old selection, matched by the cat_id tag set in
			// addTypes.
			for (int index = 0; index < mTypeTextViews.size(); index++) {
				if ((Integer) mTypeTextViews.get(index).getTag() == mPreAppTypeId) {
					mTypeTextViews.get(index).setEnabled(true);
				}
			}
			v.setEnabled(false);
			mPreAppTypeId = (Integer) v.getTag();
			// The rows of the old category are cleared and the adapter told, so the next request
			// starts at offset 0 with the new mPreAppTypeId.
			mAppsList.clear();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			getContent();
			break;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		mApp.mFace.remove(Integer.valueOf(CustomApplication.FACE_SECONDPAGE));
		mApp.removeActivity(this);
	}
	
	// Closes the top layer named by mApp.mFace: the search overlay, the app-info overlay, or else
	// the whole activity.
	public void back() {
		if (!mApp.mFace.isEmpty()) {
			int face = mApp.mFace.peek();
			if (face == CustomApplication.FACE_SEARCH) {
				faceOutSearchPageAnim(mSearchingLayout);
			} else if (face == CustomApplication.FACE_APPINFO) {
				faceOutAppInfoPage();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setUpdateAppsNumber();
		while (mApp.mFace.size() > 0 && mApp.mFace.peek() >= CustomApplication.FACE_MANAGE_APPS_UPDATE) {
			mApp.mFace.pop();
		}
		adapterNotify();
	}
	
	// Shows the app-info overlay for the given app; FACE_APPINFO is pushed only once even if the
	// overlay is opened again.
	public void faceInAppInfoPage(HashMap<String, Object> map) {
		mAppInfoLayout.setVisibility(View.VISIBLE);
		if (!mApp.mFace.contains(CustomApplication.FACE_APPINFO)) {
			mApp.mFace.add(Integer.valueOf(CustomApplication.FACE_APPINFO));
		}
		mAppInfoFragment.setAppInfo(map);
		System.out.println(TAG+"faceInAppInfoPage__mApp.mFace = " + mApp.mFace);
	}
	
	public void faceOutAppInfoPage() {
		mAppInfoLayout.setVisibility(View.GONE);
		mApp.mFace.remove(Integer.valueOf(CustomApplication.FACE_APPINFO));
		adapterNotify();
		System.out.println(TAG+"faceInAppInfoPage__mApp.mFace = " + mApp.mFace);
	}
	
	// Refreshes whichever lists can be seen, judged by mApp.mFace.
	private void adapterNotify() {
		// This page's rows are refreshed while it is on the stack and the top id is below
		// FACE_MANAGE_APPS_UPDATE.
		if (mApp.mFace.contains(CustomApplication.FACE_SECONDPAGE)) {
			if (mAdapter != null && mApp.mFace.peek() < CustomApplication.FACE_MANAGE_APPS_UPDATE) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
		// With search on top, only the search results are refreshed here.
		if (mApp.mFace.peek() == CustomApplication.FACE_SEARCH) {
			if (mSearchFragment != null && mSearchFragment.mAdapter != null) {
				mSearchFragment.mAdapter.notifyDataSetChanged();
			}
		}
		
		// With app info on top, the search results beneath it, if any, and the download status
		// shown in app info are refreshed.
		if (mApp.mFace.peek() == CustomApplication.FACE_APPINFO) {
			if (mApp.mFace.contains(CustomApplication.FACE_SEARCH)) {
				if (mSearchFragment != null && mSearchFragment.mAdapter != null) {
					mSearchFragment.mAdapter.notifyDataSetChanged();
				}
			}
			if (mAppInfoFragment != null) {
				mAppInfoFragment.setDownloadStatus();
			}
		}
	}
	
	// Refreshes the list directly below the top layer: for the stack SECONDPAGE, SEARCH, APPINFO,
	// the entry at size minus 2 is SEARCH, so the search adapter is refreshed. With fewer than two
	// entries it does nothing.
	public void adapterNotifyForAppInfo() {
		if (mApp.mFace.size() > 1) {
			switch (mApp.mFace.get(mApp.mFace.size() - 2)) {
			case CustomApplication.FACE_SEARCH:
				if (mSearchFragment.mAdapter != null) {
					mSearchFragment.mAdapter.notifyDataSetChanged();
				}
				break;
			case CustomApplication.FACE_SECONDPAGE:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			// One unregisterReceiver call removes all three registrations of the receiver;
			// clearing the field keeps a repeated call from unregistering again.
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
