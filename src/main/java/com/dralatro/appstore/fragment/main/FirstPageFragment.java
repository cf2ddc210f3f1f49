/*
 * Fills the first page of an app store with a list header and adapter, six app sections and two
 * kinds of ads, all loaded in the background. onCreateView builds the view and the header, then
 * getPageInfo starts one thread per section. Each thread calls UrlConnect, parses a JSON reply
 * whose status must be 1, fills a list owned by this fragment and posts a message to a Handler
 * made on the UI thread. The handler gives each list to the CustomApplication instance and the
 * adapter, then refreshes the list; failures are posted again after Constant.RETRYDELAY to restart
 * the fetch. Type-0 ads fill a ViewPager in the header, with one indicator image per ad and a
 * thread that moves to the next page every few seconds.
 */
package com.dralatro.appstore.fragment.main;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dralatro.appstore.APKInfos;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.MainActivity;
import com.dralatro.appstore.R;
import com.dralatro.appstore.SecondPageActivity;
import com.dralatro.appstore.adapter.Ads0Adapter;
import com.dralatro.appstore.adapter.FirstPageListAdapter;
import com.dralatro.appstore.http.UrlConnect;
import com.dralatro.appstore.utils.Constant;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class FirstPageFragment extends Fragment implements View.OnClickListener {
	protected static final String TAG = "FirstPageFragment__";
	CustomApplication mApp;
	public FirstPageListAdapter mAdapter;
	ListView mListView;
	public View mV;
	MainActivity mActivity;
	
//	=============handler constants===============================
	private final int MSG_GET_JPTJ_SUCCESS = 0x1000;
	// Each code is the one before plus one, so all are distinct for the handler's switch; counting
	// from 0x1000, ZXYY fail is 0x1009, the +7 step makes ZXYX success 0x1010, and
	// MSG_CHANGE_NEXT_AD ends at 0x1016.
	private final int MSG_GET_JPTJ_FAIL = MSG_GET_JPTJ_SUCCESS + 1;
	
	private final int MSG_GET_BBYY_SUCCESS = MSG_GET_JPTJ_FAIL + 1;
	private final int MSG_GET_BBYY_FAIL = MSG_GET_BBYY_SUCCESS + 1;
	
	private final int MSG_GET_RMXZ_SUCCESS = MSG_GET_BBYY_FAIL + 1;
	private final int MSG_GET_RMXZ_FAIL = MSG_GET_RMXZ_SUCCESS + 1;
	
	private final int MSG_GET_RMYY_SUCCESS = MSG_GET_RMXZ_FAIL + 1;
	private final int MSG_GET_RMYY_FAIL = MSG_GET_RMYY_SUCCESS + 1;
	
	private final int MSG_GET_ZXYY_SUCCESS = MSG_GET_RMYY_FAIL + 1;
	private final int MSG_GET_ZXYY_FAIL = MSG_GET_ZXYY_SUCCESS + 1;
	
	private final int MSG_GET_ZXYX_SUCCESS = MSG_GET_ZXYY_FAIL + 7;
	private final int MSG_GET_ZXYX_FAIL = MSG_GET_ZXYX_SUCCESS + 1;
	
	private final int MSG_GET_AD_TYPE0_SUCCESS = MSG_GET_ZXYX_FAIL + 1;
	private final int MSG_GET_AD_TYPE0_FAIL = MSG_GET_AD_TYPE0_SUCCESS + 1;
	
	private final int MSG_GET_AD_TYPE1_SUCCESS = MSG_GET_AD_TYPE0_FAIL + 1;
	private final int MSG_GET_AD_TYPE1_FAIL = MSG_GET_AD_TYPE1_SUCCESS + 1;
	
	private final int MSG_CHANGE_NEXT_AD = MSG_GET_AD_TYPE1_FAIL +1;
//	=============handler constants===============================
	
//	=============page=====================================
	private ArrayList<Map<String,Object>> mJPTJList = new ArrayList<Map<String,Object>>();
	// These section lists belong to this fragment and are filled by worker threads. On success the
	// same objects are handed to the application and the adapter, so later additions show through
	// them.
	private ArrayList<Map<String,Object>> mBBYYList = new ArrayList<Map<String,Object>>();
	private ArrayList<Map<String,Object>> mRMXZList = new ArrayList<Map<String,Object>>();
	private ArrayList<Map<String,Object>> mRMYYList = new ArrayList<Map<String,Object>>();
	private ArrayList<Map<String,Object>> mZXYYList = new ArrayList<Map<String,Object>>();
	private ArrayList<Map<String,Object>> mZXYXList = new ArrayList<Map<String,Object>>();
	
	// Header ads. Their count sets the number of indicator images and the modulus used when
	// rotating pages.
	private ArrayList<Map<String,Object>> mAds0 = new ArrayList<Map<String,Object>>();
	// Ads handed only to the list adapter, not to the header pager.
	private ArrayList<Map<String,Object>> mAds1 = new ArrayList<Map<String,Object>>();
	ViewPager mHeaderAdvertisement;
	Ads0Adapter mAds0Adapter;
	LinearLayout mAdsPage;
	// Used as an indexed list, where element i is the indicator for pager page i.
	Stack<ImageView> mAdsPageImage = new Stack<ImageView>();
	// The indicator that is disabled to mark the page now shown.
	ImageView curPageView;
	private Handler mHandler;
	// Written both by the rotation thread and by swipes on the UI thread; a swipe pushes the next
	// automatic change further back.
	private long mLastChangeAdsTime = 0;
	// Milliseconds that must pass with no page change before the header moves on.
	private final long ADCHANGETIME = 5000; 
	private Thread mAdsThread;
//	=============page=====================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		// Interrupting the thread ends its sleep and makes it return; without this the rotation
		// loop would keep posting messages after the fragment is gone.
		super.onDestroy();
		if (mAdsThread != null) {
			mAdsThread.interrupt();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a MainActivity, or this cast throws.
		mActivity = (MainActivity) getActivity();
		mV = inflater.inflate(R.layout.fragment_firstpage_layout, null);
		mListView = (ListView) mV.findViewById(R.id.firstpage_list);
		mApp = CustomApplication.getInstance(mActivity);
		// The list view is shared through the application object.
		mApp.mAllListView = mListView;
		System.out.println(TAG + "mListView = " + mListView);
		// The Handler is bound to the thread running onCreateView, so every handleMessage case
		// touches views safely. Before this line runs, sendMessages does nothing.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_GET_JPTJ_SUCCESS://精品推荐
					System.out.println(TAG + "handleMessage__MSG_GET_JPTJ_SUCCESS__mAdapter = " + mAdapter);
					// Each success case follows the same steps: publish the list to the
					// application, give it to the adapter if there is one, then refresh the list
					// view.
					mApp.mAllJPTJList = mJPTJList;
					if (mAdapter != null) {
						mAdapter.mJPTJList = mJPTJList;
					}
					ListViewUpdata();
					break;
				// A failure message, sent Constant.RETRYDELAY ms after onError, starts the same fetch again, so
				// retries repeat until onError stops coming. get_jptj skips the request once the list
				// is non-empty.
				case MSG_GET_JPTJ_FAIL:
					get_jptj();
					break;
					
				case MSG_GET_BBYY_SUCCESS:
					mApp.mAllBBYYList = mBBYYList;
					if (mAdapter != null) {
						mAdapter.mBBYYList = mBBYYList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_BBYY_FAIL:
					get_bbyy();
					break;
					
				case MSG_GET_RMXZ_SUCCESS://热门下载
					mApp.mAllRMXZList = mRMXZList;
					if (mAdapter != null) {
						mAdapter.mRMXZList = mRMXZList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_RMXZ_FAIL:
					get_rmxz();
					break;
					
				case MSG_GET_RMYY_SUCCESS:
					mApp.mAllRMYYList = mRMYYList;
					if (mAdapter != null) {
						mAdapter.mRMYYList = mRMYYList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_RMYY_FAIL:
					get_rmyy();
					break;
					
				case MSG_GET_ZXYY_SUCCESS://最新应用
					mApp.mAllZXYYList = mZXYYList;
					if (mAdapter != null) {
						mAdapter.mZXYYList = mZXYYList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_ZXYY_FAIL:
					get_zxyy();
					break;
					
				case MSG_GET_ZXYX_SUCCESS://最新游戏
					mApp.mAllZXYXList = mZXYXList;
					if (mAdapter != null) {
						mAdapter.mZXYXList = mZXYXList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_ZXYX_FAIL:
					get_zxyx();
					break;
					
				// mAds0Adapter being null means this setup runs only once, and only when there are
				// ads to show. mAdsPage and mHeaderAdvertisement come from the list header, so
				// ListViewUpdata must have run first, as onCreateView ensures.
				case MSG_GET_AD_TYPE0_SUCCESS://广告
					if (mAds0Adapter == null && mAds0.size() > 0) {
						mAds0Adapter = new Ads0Adapter(mActivity, mAds0);
						mHeaderAdvertisement.setAdapter(mAds0Adapter);
						
						
						// The indicator strip is 28 times the divider_height dimension wide; a 2
						// px divider_height, for example, gives 56 px.
						ViewGroup.LayoutParams lp = mAdsPage.getLayoutParams();
						lp.width = mActivity.getResources().getDimensionPixelSize(R.dimen.divider_height)*28;
						mAdsPage.setLayoutParams(lp);
						mAdsPage.requestLayout();
						// Indicators are added in ad order, so the image at index i matches pager
						// position i.
						for (int i = 0; i < mAds0.size(); i++) {
							View view = mActivity.getLayoutInflater().inflate(R.layout.ads_page, null);
							mAdsPage.addView(view);
							ImageView image = (ImageView) view.findViewById(R.id.ads_page);
							mAdsPageImage.add(image);
						}
						// Disabling the first indicator marks page 0 as current.
						curPageView = mAdsPageImage.get(0);
						curPageView.setEnabled(false);
						
						// Starting the clock now means the first automatic change waits at least
						// ADCHANGETIME.
						mLastChangeAdsTime = System.currentTimeMillis();
						// rotates the header ads unless the user changed the page recently, until
						// onDestroy interrupts it
						mAdsThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								while (true) {
									try {
										// The thread wakes every 5500 ms and changes page only if
										// 5000 ms have passed. With the last change at 0, it
										// changes at 5500; a swipe at 9000 makes the check at
										// 11000 skip (2000 ms), and the change comes at 16500.
										Thread.sleep(ADCHANGETIME + 500);
									} catch (InterruptedException e) {
										return;
									}
									if (System.currentTimeMillis() - mLastChangeAdsTime >= ADCHANGETIME) {
										mLastChangeAdsTime = System.currentTimeMillis();
										// The change is posted to the handler so that the pager is
										// moved on the UI thread.
										sendMessages(MSG_CHANGE_NEXT_AD);
									}
								}
							}
						});
						mAdsThread.start();
					}
					break;
				case MSG_GET_AD_TYPE0_FAIL:
					get_ads(0);
					break;
					
				case MSG_GET_AD_TYPE1_SUCCESS:
					// The adapter is given mAds1, which is not published to the application.
					if (mAdapter!=null) {
						mAdapter.mAds1 = mAds1;
					}
					ListViewUpdata();
					break;
				case MSG_GET_AD_TYPE1_FAIL:
					get_ads(1);
					break;
					
				case MSG_CHANGE_NEXT_AD:
					// The next index wraps around; with 3 ads, item 2 goes to (2+1)%3 = 0.
					// setCurrentItem then fires the pager's onPageSelected, which also resets the
					// timer and the indicator.
					curPageView.setEnabled(true);
					int curItem = (mHeaderAdvertisement.getCurrentItem() + 1)%mAds0.size();
					curPageView = mAdsPageImage.get(curItem);
					curPageView.setEnabled(false);
					mHeaderAdvertisement.setCurrentItem(curItem);
					break;
				default:
					break;
				}
			}
		};
		
		// The header has to exist before any fetch starts, because the ad success case uses
		// mAdsPage and mHeaderAdvertisement.
		ListViewUpdata();
		getPageInfo();
		return mV;
	}

	// Called from worker threads and from the rotation thread. The message goes through the
	// handler, so it runs on the UI thread.
	public void sendMessages(int msgID){
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = msgID;
			mHandler.sendMessage(msg);
		}
	}
//	=============page=====================================

	private void get_jptj() {
		System.out.println(TAG + "get_jptj");
		// A section that already has items is not fetched again, so a reload only fetches sections
		// that are still empty.
		if (mJPTJList.size()<=0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The getList arguments are passed as they stand; the other sections differ
					// only in these values, their list and their message codes.
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getList(2, 0, 12, 0, new UrlConnect.UrlListener() {
						
						@Override
						public void onResult(Object result) {
							System.out.println(TAG + "get_jptj__onResult = " + result);
							try {
								JSONObject json = (JSONObject) result;
								// A reply that is not a JSONObject, or has no integer status,
								// throws into the empty catch, so nothing is posted and no retry
								// is set. A status other than 1 also ends the fetch quietly.
								int status = (Integer) json.opt("status");
								if (status == 1) {
									JSONArray jsonarray = (JSONArray) json.opt("data");
									APKInfos.AddAPKSList(mJPTJList, jsonarray,true);
									sendMessages(MSG_GET_JPTJ_SUCCESS);
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onError(String msg) {
							System.out.println(TAG + "get_jptj__onError = " + msg);
							// Only onError schedules the delayed retry, which the handler turns
							// back into a call to get_jptj.
							mHandler.sendEmptyMessageDelayed(MSG_GET_JPTJ_FAIL, Constant.RETRYDELAY);
						}
					});
				}
			}).start();
		}
	}
	
	// Same pattern as get_jptj, filling mBBYYList with its own getList arguments.
	private void get_bbyy() {
		System.out.println(TAG + "get_bbyy");
		if (mBBYYList.size()<=0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getList(8, 0, 12, 0, new UrlConnect.UrlListener() {
						
						@Override
						public void onResult(Object result) {
							System.out.println(TAG + "get_bbyy__onResult = " + result);
							try {
								JSONObject json = (JSONObject) result;
								int status = (Integer) json.opt("status");
								if (status == 1) {
									JSONArray jsonarray = (JSONArray) json.opt("data");
									APKInfos.AddAPKSList(mBBYYList, jsonarray,true);
									sendMessages(MSG_GET_BBYY_SUCCESS);
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onError(String msg) {
							System.out.println(TAG + "get_bbyy__onError = " + msg);
							mHandler.sendEmptyMessageDelayed(MSG_GET_BBYY_FAIL, Constant.RETRYDELAY);
						}
					});
				}
			}).start();
		}
	}
	
	// Same pattern, but it calls getRank instead of getList and fills mRMXZList.
	private void get_rmxz() {
		System.out.println(TAG + "get_rmxz");
		if (mRMXZList.size()<=0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getRank(-1, 5, 0, 0, new UrlConnect.UrlListener() {
						
						@Override
						public void onResult(Object result) {
							System.out.println(TAG + "get_rmxz__onResult = " + result);
							try {
								JSONObject json = (JSONObject) result;
								int status = (Integer) json.opt("status");
								if (status == 1) {
									JSONArray jsonarray = (JSONArray) json.opt("data");
									APKInfos.AddAPKSList(mRMXZList, jsonarray,true);
									sendMessages(MSG_GET_RMXZ_SUCCESS);
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onError(String msg) {
							System.out.println(TAG + "get_rmxz__onError = " + msg);
							mHandler.sendEmptyMessageDelayed(MSG_GET_RMXZ_FAIL, Constant.RETRYDELAY);
						}
					});
				}
			}).start();
		}
	}
	
	// Same pattern, filling mRMYYList with its own getList arguments.
	private void get_rmyy() {
		System.out.println(TAG + "get_rmyy");
		if (mRMYYList.size()<=0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getList(4, 0, 5, 0, new UrlConnect.UrlListener() {
						
						@Override
						public void onResult(Object result) {
							System.out.println(TAG + "get_rmyy__onResult = " + result);
							try {
								JSONObject json = (JSONObject) result;
								int status = (Integer) json.opt("status");
								if (status == 1) {
									JSONArray jsonarray = (JSONArray) json.opt("data");
									APKInfos.AddAPKSList(mRMYYList, jsonarray,true);
									sendMessages(MSG_GET_RMYY_SUCCESS);
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onError(String msg) {
							System.out.println(TAG + "get_rmyy__onError = " + msg);
							mHandler.sendEmptyMessageDelayed(MSG_GET_RMYY_FAIL, Constant.RETRYDELAY);
						}
					});
				}
			}).start();
		}
	}
	
	// Same pattern, filling mZXYYList with its own getList arguments.
	private void get_zxyy() {
		System.out.println(TAG + "get_zxyy");
		if (mZXYYList.size()<=0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getList(1, 22, 6, 0, new UrlConnect.UrlListener() {
						
						@Override
						public void onResult(Object result) {
							System.out.println(TAG + "get_zxyy__onResult = " + result);
							try {
								JSONObject json = (JSONObject) result;
								int status = (Integer) json.opt("status");
								if (status == 1) {
									JSONArray jsonarray = (JSONArray) json.opt("data");
									APKInfos.AddAPKSList(mZXYYList, jsonarray,true);
									sendMessages(MSG_GET_ZXYY_SUCCESS);
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onError(String msg) {
							System.out.println(TAG + "get_zxyy__onError = " + msg);
							mHandler.sendEmptyMessageDelayed(MSG_GET_ZXYY_FAIL, Constant.RETRYDELAY);
						}
					});
				}
			}).start();
		}
	}
	
	// Same pattern, filling mZXYXList; its getList call differs from get_zxyy only in the second
	// argument.
	private void get_zxyx() {
		System.out.println(TAG + "get_zxyx");
		if (mZXYXList.size()<=0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getList(1, 2, 6, 0, new UrlConnect.UrlListener() {
						
						@Override
						public void onResult(Object result) {
							System.out.println(TAG + "get_zxyx__onResult = " + result);
							try {
								JSONObject json = (JSONObject) result;
								int status = (Integer) json.opt("status");
								if (status == 1) {
									JSONArray jsonarray = (JSONArray) json.opt("data");
									APKInfos.AddAPKSList(mZXYXList, jsonarray,true);
									sendMessages(MSG_GET_ZXYX_SUCCESS);
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onError(String msg) {
							System.out.println(TAG + "get_zxyx__onError = " + msg);
							mHandler.sendEmptyMessageDelayed(MSG_GET_ZXYX_FAIL, Constant.RETRYDELAY);
						}
					});
				}
			}).start();
		}
	}
	
	// Fetches when type is 0 and mAds0 is empty, or type is 1 and mAds1 is empty. With type 0 and
	// mAds0 holding items, the first clause is false, so nothing runs; any other type value passes
	// both clauses.
	private void get_ads(int type) {
		System.out.println(TAG + "get_ads");
		if ((type!=0||mAds0.size()<=0)&&(type!=1||mAds1.size()<=0)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					// type is captured by the inner classes, so it must stay effectively final.
					urlConnect.getAds(type, new UrlConnect.UrlListener() {
						
						@Override
						public void onResult(Object result) {
							System.out.println(TAG + type + "__get_ads__onResult = " + result);
							try {
								JSONObject json = (JSONObject) result;
								int status = (Integer) json.opt("status");
								if (status == 1) {
									JSONArray jsonarray = (JSONArray) json.opt("data");
									// Only type 0 fills the header ads; every other type goes to
									// mAds1.
									if (type == 0) {
										APKInfos.addAds(mAds0, jsonarray,true);
										sendMessages(MSG_GET_AD_TYPE0_SUCCESS);
									}else {
										APKInfos.addAds(mAds1, jsonarray,true);
										sendMessages(MSG_GET_AD_TYPE1_SUCCESS);
									}
								}
							} catch (Exception e) {
							}
						}
						
						@Override
						public void onError(String msg1) {
							System.out.println(TAG + type + "__get_ads__onError__msg = " + msg1);
							// The retry message is chosen by the same type split, so a failed
							// retry asks for the same kind of ads again.
							if (type == 0) {
								mHandler.sendEmptyMessageDelayed(MSG_GET_AD_TYPE0_FAIL, Constant.RETRYDELAY);
							}else {
								mHandler.sendEmptyMessageDelayed(MSG_GET_AD_TYPE1_FAIL, Constant.RETRYDELAY);
							}
						}
					});
				}
			}).start();
		}
	}
	// Switches the application's face, then starts all eight fetches. Each fetch runs on its own
	// thread, so replies can arrive in any order. Called from onCreateView and from the reload
	// button.
	public void getPageInfo() {
		CustomApplication.getInstance(mActivity).changeFace(CustomApplication.FACE_FIRSTPAGE);
		get_ads(0);
		get_jptj();
		get_bbyy();
		get_rmxz();
		get_rmyy();
		get_zxyy();
		get_zxyx();
		get_ads(1);
	}

	// The first call on a list view (a view made again gets a new one) builds the header, the
	// adapter, kept with its data from an earlier view, and the pager listener. Later calls only
	// refresh the adapter.
	protected void ListViewUpdata() {
		// A null adapter marks the first call on this ListView.
		if (mListView.getAdapter() == null) {
			// The list view is also published as mNiceListView.
			CustomApplication.getInstance(mActivity).mNiceListView = mListView;
			if (mAdapter == null) {
				mAdapter = new FirstPageListAdapter(getActivity());
			}
			View header = getActivity().getLayoutInflater().inflate(R.layout.header_firstpage, null);
			// The header is added before setAdapter, which older ListView versions require.
			mListView.addHeaderView(header);
			mListView.setAdapter(mAdapter);
			ImageView super_scholar = (ImageView) header.findViewById(R.id.super_scholar);
			super_scholar.setOnClickListener(this);
			ImageView app_necessary = (ImageView) header.findViewById(R.id.app_necessary);
			app_necessary.setOnClickListener(this);
			mAdsPage = (LinearLayout) header.findViewById(R.id.ads_page);
			mHeaderAdvertisement = (ViewPager) header.findViewById(R.id.header_advertisement);
			// On the first view mAds0Adapter is still null. On a later view it attaches the
			// adapter that was built before.
			mHeaderAdvertisement.setAdapter(mAds0Adapter);
			mHeaderAdvertisement.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// A swipe resets the rotation timer and moves the disabled indicator to the
					// selected position.
					mLastChangeAdsTime = System.currentTimeMillis();
					curPageView.setEnabled(true);
					curPageView = mAdsPageImage.get(position);
					curPageView.setEnabled(false);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
		}else {
			// The adapter already holds the list objects, so a refresh is all that is needed.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	// Reads a string value and URL-decodes it as UTF-8; for example, "a%20b" becomes "a b" and "+"
	// becomes a space. Malformed escapes, or any other exception, are logged and give "".
	public static String getJsonString(JSONObject jsonObject,String key){
		String key_str = "";
		try {
			key_str = jsonObject.optString(key);
			key_str = URLDecoder.decode(key_str, "utf-8");
		} catch (Exception e) {
			Log.i(TAG, "key: " + key);
			e.printStackTrace();
			key_str = "";
		}
		
		return key_str;
	}
	
	// optInt gives 0 when the key is missing or not numeric; any exception is logged, and 0 is
	// returned.
	public static int getJsonInt(JSONObject jsonObject,String key){
		int key_int = 0;

		try {
			key_int = jsonObject.optInt(key);
		} catch (Exception e) {
			Log.i(TAG, "key: " + key);
			e.printStackTrace();
		}
		
		return key_int;
	}
	@Override
	public void onClick(View v) {
		System.out.println(TAG + "onClick");
		// The two header images open second pages; the reload button runs getPageInfo again, which
		// fetches only the sections that are still empty.
		switch (v.getId()) {
		case R.id.super_scholar:
			// The -1 values are passed as they stand.
			mActivity.goToSecondPage(SecondPageActivity.PAGE_XBYC,-1,-1);
			break;
		// Opens the BBYY second page from the header image.
		case R.id.app_necessary:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_BBYY,-1,-1);
			break;
		case R.id.reload_btn:
			System.out.println(TAG + "onClick__reload_btn");
			getPageInfo();
			break;
		default:
			break;
		}
	}
}
