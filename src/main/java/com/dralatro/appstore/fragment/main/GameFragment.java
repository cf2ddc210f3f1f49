/*
 * Game tab screen that shows a list with a three-button header and fills the list's two sections
 * from two server requests. onCreateView makes the Handler, sets up the adapter and starts both
 * fetches. Each fetch runs on a new thread. A status-1 reply fills that fetch's member list and
 * posts a success message. The Handler then hands that list to the shared CustomApplication field
 * and to the adapter, and refreshes the view. An error posts a delayed fail message that runs the
 * fetch again. getPageInfo repeats both fetches, which skip any list that already holds entries.
 */
package com.dralatro.appstore.fragment.main;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dralatro.appstore.APKInfos;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.MainActivity;
import com.dralatro.appstore.R;
import com.dralatro.appstore.SecondPageActivity;
import com.dralatro.appstore.adapter.OtherPageListAdapter;
import com.dralatro.appstore.http.UrlConnect;
import com.dralatro.appstore.utils.Constant;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class GameFragment extends Fragment implements View.OnClickListener{
	
	protected static final String TAG = "GameFragment";
	MainActivity mActivity;
	CustomApplication mApp;
	APKInfos mApkInfos;
	public View mV;
	ListView mListView;
	public OtherPageListAdapter mAdapter;
	private Handler mHandler;
	private final int MSG_GET_ZXYX_SUCCESS = 0x4000;
	private final int MSG_GET_ZXYX_FAIL = 0x4001;
	private final int MSG_GET_RMYY_SUCCESS = 0x4002;
	private final int MSG_GET_RMYY_FAIL = 0x4003;

	/**
	 * 
	 * 最新游戏列表.
	 *
	 */
	private ArrayList<Map<String, Object>> mZXYXList = new ArrayList<Map<String, Object>>();
	/**
	 * 
	 * 第二栏列表.
	 *
	 */
	private ArrayList<Map<String, Object>> mRMYYList = new ArrayList<Map<String, Object>>();
	
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host to be MainActivity; onClick later relies on its
		// goToSecondPage.
		mActivity = (MainActivity) getActivity();
		mApp = CustomApplication.getInstance(mActivity);
		mApkInfos = APKInfos.getInstance();
		mV = inflater.inflate(R.layout.fragment_otherpage_layout, null);
		mListView = (ListView)mV.findViewById(R.id.otherpage_list);
		mApp.mGameListView = mListView;
		// Built before the fetches start because their callbacks post to it; a no-argument Handler
		// uses the looper of the thread creating it, the one running onCreateView.
		mHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case MSG_GET_ZXYX_SUCCESS:
					// The list object itself is handed over, not a copy, so the application field,
					// the adapter and this fragment all refer to the same entries.
					mApp.mGameZXYXList = mZXYXList;
					if(mAdapter != null){
						mAdapter.mFirstItemList = mZXYXList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_ZXYX_FAIL:
					// A failure retries Constant.RETRYDELAY ms later, without limit, so a network that keeps
					// failing keeps starting new requests.
					get_zxyx();
					break;
				case MSG_GET_RMYY_SUCCESS:
					mApp.mGameRMYYList = mRMYYList;
					if(mAdapter != null){
						mAdapter.mSecondItemList = mRMYYList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_RMYY_FAIL:
					get_rmyy();
					break;
				}
			};
		};
		// Runs before any fetch so the adapter and header already exist when a success message
		// arrives; the handler's later calls only notify the adapter.
		ListViewUpdata();
		get_zxyx();
		get_rmyy();
		return mV;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// Nothing is sent while mHandler is still null, that is before onCreateView has run.
	private void sendMessage(int what){
		if(mHandler != null){
			Message msg = new Message();
			msg.what = what;
			mHandler.sendMessage(msg);
		}
	}
	
	private void get_zxyx(){
		System.out.println("GameFragment" + "get_zxyx");
		// Only an empty list starts a request, so once it holds entries, later calls from
		// getPageInfo or from a fail message do nothing.
		if(mZXYXList.size() <= 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getList(1, 
							2, 
							12, 
							0, new UrlConnect.UrlListener() {

								@Override
								public void onResult(Object result) {
									System.out.println("GameFragment" + "get_zxyx__onResult = " + result);
									try{
										JSONObject json = (JSONObject) result;
										// Only status 1 fills the list and posts success; any
										// other status, a missing field or a failed cast ends in
										// the empty catch, and no message or retry follows.
										int status = (Integer) json.opt("status");
										if (status == 1) {
										JSONArray jsonarray = (JSONArray)json.opt("data");
										// AddAPKSList fills mZXYXList in place; the success
										// message then publishes that same object.
										APKInfos.AddAPKSList(mZXYXList,jsonarray,true);
										sendMessage(MSG_GET_ZXYX_SUCCESS);
										}
									}
									catch(Exception e){
									}
								}

								@Override
								public void onError(String msg) {
									System.out.println("GameFragment" + "get_zxyx__onError = " + msg);
									mHandler.sendEmptyMessageDelayed(MSG_GET_ZXYX_FAIL, Constant.RETRYDELAY);
								}
					});
				}
			}).start();
		}
	}
	
	private void get_rmyy(){
		System.out.println("GameFragment" + "get_zxyy");
		if(mRMYYList.size() <= 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					// Same flow as get_zxyx with 4 instead of 1 as the first argument; this result
					// feeds the adapter's second list.
					urlConnect.getList(4, 
							2, 
							12, 
							0, new UrlConnect.UrlListener() {

								@Override
								public void onResult(Object result) {
									System.out.println("GameFragment" + "get_zxyy__onResult = " + result);
									try{
										JSONObject json = (JSONObject) result;
										int status = (Integer) json.opt("status");
										if (status == 1) {
										JSONArray jsonarray = (JSONArray)json.opt("data");
										APKInfos.AddAPKSList(mRMYYList,jsonarray,true);
										sendMessage(MSG_GET_RMYY_SUCCESS);
										}
									}
									catch(Exception e){
									}
								}

								@Override
								public void onError(String msg) {
									System.out.println("GameFragment" + "get_zxyy__onError = " + msg);
									mHandler.sendEmptyMessageDelayed(MSG_GET_RMYY_FAIL, Constant.RETRYDELAY);
								}
					});
				}
			}).start();
		}
	}
	
	// Sets the application's face to FACE_GAME and then re-requests any list still empty; it needs
	// onCreateView to have run first, because the fetches use mActivity and the error path uses
	// mHandler.
	public void getPageInfo() {
		CustomApplication.getInstance(mActivity).changeFace(CustomApplication.FACE_GAME);
		get_zxyx();
		get_rmyy();
	}
	
	// The first call builds the GAMECENTERPAGE adapter and a header of three image buttons routed
	// to onClick; every later call only notifies the adapter that its lists changed.
	protected void ListViewUpdata() {
		if (mAdapter == null) {
			mAdapter = new OtherPageListAdapter(getActivity(), OtherPageListAdapter.GAMECENTERPAGE);
			View customActionBarView = getActivity().getLayoutInflater().inflate(
					R.layout.header_otherpage, null);
			// The header is added before setAdapter, the order that older ListView versions
			// require.
			mListView.addHeaderView(customActionBarView);
			mListView.setAdapter(mAdapter);
			ImageView sort = (ImageView)customActionBarView.findViewById(R.id.sort);
			sort.setBackgroundResource(R.drawable.game_sort);
			sort.setOnClickListener(this);
			ImageView rank = (ImageView)customActionBarView.findViewById(R.id.rank);
			rank.setBackgroundResource(R.drawable.game_rank);
			rank.setOnClickListener(this);
			ImageView hot = (ImageView)customActionBarView.findViewById(R.id.hot);
			hot.setBackgroundResource(R.drawable.appstore_hot);
			hot.setOnClickListener(this);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onClick(View v) {
		// Each header button opens a different second-page kind; all pass 2, the same value as the
		// second getList argument in both fetches, plus -1.
		switch (v.getId()) {
		case R.id.sort:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_FL, 2,-1);
			break;
		case R.id.rank:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_PH, 2,-1);
			break;
		case R.id.hot:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_RMXZ, 2,-1);
			break;
		}
	}
	
}
