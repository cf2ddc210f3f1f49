/*
 * Builds the application page: a list with a three-button header, filled by two lists fetched from
 * the network on background threads. Each fetch passes the JSON "data" array to
 * APKInfos.AddAPKSList to fill a member list, then posts a success code to mHandler. On the main
 * thread the handler hands the list to CustomApplication and the adapter, then refreshes the view.
 * A failed request is retried after Constant.RETRYDELAY. Header clicks open second pages through
 * MainActivity.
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

/****************************************
 ** 功能：应用页面
 ****************************************/
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class ApplicationFragment extends Fragment implements View.OnClickListener{

	protected static final String TAG="ApplicationFragment__";
	CustomApplication mApp;
	APKInfos mApkInfos;
	MainActivity mActivity;
	public View mV;

	// Message codes count up from 0x3000, as a success/failure pair per list; only mHandler reads
	// them.
	private final int MSG_GET_JPTJ_SUCCESS=0x3000;
	private final int MSG_GET_JPTJ_FAIL=MSG_GET_JPTJ_SUCCESS+1;	
	private final int MSG_GET_BBYY_SUCCESS=MSG_GET_JPTJ_SUCCESS+2;
	private final int MSG_GET_BBYY_FAIL=MSG_GET_JPTJ_SUCCESS+3;


	ListView mListView;
	public OtherPageListAdapter mAdapter;

	// Filled on a worker thread, then shared by reference with mApp and mAdapter. Once a list is
	// non-empty, its get_ method returns at once, so each list is loaded at most once per fragment
	// instance.
	private ArrayList<Map<String, Object>> mJPTJList=new ArrayList<Map<String,Object>>();
	private ArrayList<Map<String, Object>> mBBYYList=new ArrayList<Map<String,Object>>();

	private Handler mHandler;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity=(MainActivity) getActivity();
		mApp=CustomApplication.getInstance(mActivity);
		mApkInfos=APKInfos.getInstance();

		mV=inflater.inflate(R.layout.fragment_otherpage_layout, null);
		mListView=(ListView)mV.findViewById(R.id.otherpage_list);
		mApp.mApplicationListView=mListView;
		// The Handler is bound to the looper of the thread running onCreateView, so handleMessage,
		// and the adapter updates in it, run there, not on the fetch threads.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_GET_JPTJ_SUCCESS:
					// This assigns the same list object, not a copy, so later changes to mJPTJList
					// show through mApp too.
					mApp.mApplicationJPTJList=mJPTJList;
					if(mAdapter!=null)
						mAdapter.mFirstItemList=mJPTJList;
					ListViewUpdata();
					break;
				// onError sends this Constant.RETRYDELAY ms later; the retry has no limit. Also, get_jptj
				// returns early if the list is already filled.
				case MSG_GET_JPTJ_FAIL:
					// retry the request
					get_jptj();
					break;
				case MSG_GET_BBYY_SUCCESS:
					mApp.mApplicationBBYYList=mBBYYList;
					if(mAdapter!=null)
						mAdapter.mSecondItemList=mBBYYList;
					ListViewUpdata();
					break;
				case MSG_GET_BBYY_FAIL:
					// retry the request
					get_bbyy();
					break;
				default:
					break;
				}
			}
		};
		// The adapter and header are built before the fetches start, so a success message normally
		// finds mAdapter already set.
		ListViewUpdata();
		get_jptj();
		get_bbyy();
		return mV;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	// Does nothing while mHandler is null, that is, before onCreateView has run.
	private void sendMessage(int what)
	{
		if(mHandler!=null)
		{
			Message m=new Message();
			m.what=what;
			mHandler.sendMessage(m);
		}	
	}
	private void get_jptj()
	{
		System.out.println(TAG+"get_jptj");
		if(mJPTJList.size()>0) return;
		new Thread(new Runnable() {

			public void run() {
				UrlConnect con=UrlConnect.getInstance(mActivity);
				// Request for the first list; it differs from get_bbyy's only in its first
				// argument, 2 rather than 8.
				con.getList(2, 1,12,0, new UrlConnect.UrlListener() {

					@SuppressWarnings("unused")
					public void onResult(Object result) {
						System.out.println(TAG+"get_jptj__onResult = "+result);

						try {
							JSONObject json=(JSONObject)result;
							// Only a status that casts to Integer and equals 1 fills the list. Any
							// other status, or an exception caught below, ends with no message and
							// no retry.
							int status=(Integer) json.opt("status");
							if(status==1)//请求成功
							{
								JSONArray jsonarray = (JSONArray) json.opt("data");

								APKInfos.AddAPKSList(mJPTJList, jsonarray,true);
								sendMessage(MSG_GET_JPTJ_SUCCESS);
							}
						} catch (Exception e) {

						}
					}
					@Override
					public void onError(String msg) {
						System.out.println(TAG+"get_jptj__onError = "+msg);
						 // Posts straight to mHandler with a delay, unlike the success path, which
						 // goes through sendMessage.
						 mHandler.sendEmptyMessageDelayed(MSG_GET_JPTJ_FAIL, Constant.RETRYDELAY);
					}});
			}
		}).start();
	}

	private void get_bbyy()
	{
		System.out.println(TAG+"get_bbyy");
		// Same guard as get_jptj: an already filled list skips the request.
		if(mBBYYList.size()>0) return;
		new Thread(new Runnable() {

			public void run() {
				UrlConnect con=UrlConnect.getInstance(mActivity);
				con.getList(8, 1,12,0, new UrlConnect.UrlListener() {

					@SuppressWarnings("unused")
					public void onResult(Object result) {
						System.out.println(TAG+"get_bbyy__onResult = "+result);
						try {
							JSONObject json=(JSONObject)result;
							int status=(Integer) json.opt("status");
							if(status==1)//请求成功
							{
								JSONArray jsonarray = (JSONArray) json.opt("data");

								// On success the rows are added to mBBYYList, which the handler
								// then sets as the adapter's second item list.
								APKInfos.AddAPKSList(mBBYYList, jsonarray,true);
								sendMessage(MSG_GET_BBYY_SUCCESS);
							}
						} catch (Exception e) {

						}
					}
					@Override
					public void onError(String msg) {
						System.out.println(TAG+"get_bbyy__onError = "+msg);
						 mHandler.sendEmptyMessageDelayed(MSG_GET_BBYY_FAIL, Constant.RETRYDELAY);
					}});
			}
		}).start();
	}



	// Switches the activity face to FACE_APPLICATION and then refetches any list that is still
	// empty.
	public void getPageInfo()
	{
		if(mApp!=null)
			mApp.changeFace(CustomApplication.FACE_APPLICATION);
		get_jptj();
		get_bbyy();

	}
	// On the first call this creates the adapter and header and wires the click listeners. Later
	// calls only call notifyDataSetChanged.
	protected void ListViewUpdata()
	{
		if(mAdapter==null)
		{
			mAdapter = new OtherPageListAdapter(getActivity(),OtherPageListAdapter.APPSTOREPAGE);
			View header = getActivity().getLayoutInflater().inflate(R.layout.header_otherpage, null);
			// The header is added before setAdapter, since older ListView versions reject
			// addHeaderView after an adapter is set.
			mListView.addHeaderView(header);
			mListView.setAdapter(mAdapter);
			ImageView sort=(ImageView) header.findViewById(R.id.sort);
			sort.setBackgroundResource(R.drawable.appstore_sort);
			sort.setOnClickListener(this);

			ImageView rank=(ImageView) header.findViewById(R.id.rank);
			rank.setBackgroundResource(R.drawable.appstore_rank);
			rank.setOnClickListener(this);

			ImageView hot=(ImageView) header.findViewById(R.id.hot);
			hot.setBackgroundResource(R.drawable.appstore_hot);
			hot.setOnClickListener(this);
		}
		else
			mAdapter.notifyDataSetChanged();

	}
	@Override
	public void onClick(View v) {
		// Each header icon opens a different SecondPageActivity page, all with the same 1 and -1
		// arguments.
		switch(v.getId()){
		case R.id.sort:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_FL, 1,-1);
			break;
		case R.id.hot:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_RMXZ, 1,-1);
			break;
		case R.id.rank:
			mActivity.goToSecondPage(SecondPageActivity.PAGE_PH, 1,-1);
			break;
		default:
			break;
		}
	}
}
