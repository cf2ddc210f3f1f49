/*
 * Learning tab screen built on the same pattern as the game tab, with its own page constants,
 * drawables and request arguments. onCreateView prepares the Handler and adapter, then fires two
 * background requests. A status-1 reply appends rows to mJPTJList or mBBYYList and posts a success
 * code. The Handler shares the list with CustomApplication and the adapter and redraws. Errors
 * schedule a fail code that requests again.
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
public class LearningFragment extends Fragment implements View.OnClickListener{

	protected static final String TAG = "LearningFragment__";
	MainActivity mActivity;
	CustomApplication mApp;
	APKInfos mApkInfos;
	public View mV;
	ListView mListView;
	public OtherPageListAdapter mAdapter;
	private Handler mHandler;
	private final int MSG_GET_JPTJ_SUCCESS = 0x2000;
	private final int MSG_GET_JPTJ_FAIL = 0x2001;
	private final int MSG_GET_BBYY_SUCCESS = 0x2002;
	private final int MSG_GET_BBYY_FAIL = 0x2003;
	
	/**
	 * 精品推荐.
	 */
	private ArrayList<Map<String, Object>> mJPTJList = new ArrayList<Map<String, Object>>();
	/**
	 * 第二栏列表.
	 */
	private ArrayList<Map<String, Object>> mBBYYList = new ArrayList<Map<String, Object>>();
	
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a MainActivity, whose goToSecondPage serves the header buttons.
		mActivity = (MainActivity) getActivity();
		mApp = CustomApplication.getInstance(mActivity);
		mApkInfos = APKInfos.getInstance();
		mV = inflater.inflate(R.layout.fragment_otherpage_layout, null);
		mListView = (ListView)mV.findViewById(R.id.otherpage_list);
		mApp.mLearningListView = mListView;
		// Created ahead of get_jptj and get_bbyy because their listeners send messages to it;
		// handling happens on the thread that ran onCreateView.
		mHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case MSG_GET_JPTJ_SUCCESS:
					// Assigns the same list object, so mLearningJPTJList, the adapter's first list
					// and mJPTJList stay one list.
					mApp.mLearningJPTJList = mJPTJList;
					if(mAdapter != null){
						mAdapter.mFirstItemList = mJPTJList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_JPTJ_FAIL:
					// Retries Constant.RETRYDELAY ms after each error, without limit.
					get_jptj();
					break;
				case MSG_GET_BBYY_SUCCESS:
					mApp.mLearningBBYYList = mBBYYList;
					if(mAdapter != null){
						mAdapter.mSecondItemList = mBBYYList;
					}
					ListViewUpdata();
					break;
				case MSG_GET_BBYY_FAIL:
					get_bbyy();
					break;
				}
			};
		};
		// Creates the adapter and header up front; success messages arriving later then find
		// mAdapter set and only trigger notifyDataSetChanged.
		ListViewUpdata();
		get_jptj();
		get_bbyy();
		return mV;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void sendMessage(int what){
		// Guards against posting before onCreateView has assigned mHandler.
		if(mHandler != null){
			Message msg = new Message();
			msg.what = what;
			mHandler.sendMessage(msg);
		}
	}
	
	private void get_jptj(){
		System.out.println("LearningFragment" + "__get_jptj");
		// A list that already has rows is not requested again, which makes repeated getPageInfo
		// calls cheap once both lists are loaded.
		if(mJPTJList.size() <= 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					urlConnect.getList(2, 
							22, 
							12, 
							0, new UrlConnect.UrlListener() {

								@Override
								public void onResult(Object result) {
									System.out.println("LearningFragment" + "__get_jptj__onResult = " + result);
									try{
										JSONObject json = (JSONObject) result;
										// A reply whose status is not 1, or that throws while
										// casting or parsing, is swallowed by the empty catch: the
										// list stays empty and no message is posted.
										int status = (Integer) json.opt("status");
										if (status == 1) {
										JSONArray jsonarray = (JSONArray)json.opt("data");
										APKInfos.AddAPKSList(mJPTJList,jsonarray,true);
										sendMessage(MSG_GET_JPTJ_SUCCESS);
										}
									}
									catch(Exception e){
									}
								}

								@Override
								public void onError(String msg) {
									System.out.println("LearningFragment" + "__get_jptj__onError = " + msg);
									// After Constant.RETRYDELAY ms the fail code reaches the
									// Handler, which calls get_jptj again; the size check there
									// still applies.
									mHandler.sendEmptyMessageDelayed(MSG_GET_JPTJ_FAIL, Constant.RETRYDELAY);
								}
					});
				}
			}).start();
		}
	}
	
	private void get_bbyy(){
		System.out.println("LearningFragment" + "__get_bbyy");
		if(mBBYYList.size() <= 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
					// Differs from get_jptj only in the first argument, 8 instead of 2, and fills
					// the second section.
					urlConnect.getList(8, 
							22, 
							12, 
							0, new UrlConnect.UrlListener() {

								@Override
								public void onResult(Object result) {
									System.out.println("LearningFragment" + "__get_bbyy__onResult = " + result);
									try{
										JSONObject json = (JSONObject) result;
										int status = (Integer) json.opt("status");
										if (status == 1) {
										JSONArray jsonarray = (JSONArray)json.opt("data");
										APKInfos.AddAPKSList(mBBYYList,jsonarray,true);
										sendMessage(MSG_GET_BBYY_SUCCESS);
										}
									}
									catch(Exception e){
									}
								}

								@Override
								public void onError(String msg) {
									System.out.println("LearningFragment" + "__get_bbyy__onError = " + msg);
									mHandler.sendEmptyMessageDelayed(MSG_GET_BBYY_FAIL, Constant.RETRYDELAY);
								}
					});
				}
			}).start();
		}
	}
	
	// Marks FACE_LEARNING as the current face and then fetches whatever is still empty; call it
	// only after onCreateView, since mActivity and mHandler are set there.
	public void getPageInfo() {
		CustomApplication.getInstance(mActivity).changeFace(CustomApplication.FACE_LEARNING);
		get_jptj();
		get_bbyy();
	}
	
	// The first call creates the LEARNINGPAGE adapter and header and wires sort, rank and hot to
	// onClick; each later call just tells the adapter its data changed.
	protected void ListViewUpdata() {
		if (mAdapter == null) {
			mAdapter = new OtherPageListAdapter(getActivity(), OtherPageListAdapter.LEARNINGPAGE);
			View customActionBarView = getActivity().getLayoutInflater().inflate(
					R.layout.header_otherpage, null);
			// The header has to be added before setAdapter on older ListView versions.
			mListView.addHeaderView(customActionBarView);
			mListView.setAdapter(mAdapter);
			ImageView sort = (ImageView)customActionBarView.findViewById(R.id.sort);
			sort.setBackgroundResource(R.drawable.learning_sort);
			sort.setOnClickListener(this);
			ImageView rank = (ImageView)customActionBarView.findViewById(R.id.rank);
			rank.setBackgroundResource(R.drawable.learning_rank);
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
		// All three buttons pass 22, matching the second getList argument of both fetches, with -1
		// as the last argument.
		switch (v.getId()) {
		case R.id.sort:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_FL, 22,-1);
			break;
		case R.id.rank:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_PH, 22,-1);
			break;
		case R.id.hot:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_RMXZ, 22,-1);
			break;
		}
	}
	
}
