/*
 * Search screen where the user types an app name and sees matches in a list. Both the keyboard
 * search action and the search button call search. It hides the keyboard, limits searches to one
 * per second and rejects empty or blank input. It then calls searchApp, which checks the network,
 * reuses the shown result for a repeated word, or else sends a request. Results are written into
 * mApp.mSearchApkList, the same list the adapter displays, and onError empties it.
 * enterSearchAppPage resets the screen each time it is shown.
 */
package com.dralatro.appstore.fragment.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.appstore.APKInfos;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.MainActivity;
import com.dralatro.appstore.R;
import com.dralatro.appstore.SecondPageActivity;
import com.dralatro.appstore.adapter.AppSarchAdapter;
import com.dralatro.appstore.http.UrlConnect;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SearchFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Minimum gap in milliseconds between two accepted searches.
	 */
	private final long SEARCHVALIDTIME = 1000;
	CustomApplication mApp;
	APKInfos mApkInfos;
	public View mV;
	ImageView mDeleteSearch;
	ListView mListView;
	ImageView mBtnSearch;
	Activity mActivity;
	EditText mSearch;
	public AppSarchAdapter mAdapter;
	/**
	 * 1秒内不能再次搜索.
	 */
	private long mLastSearchTime = 0;
	/**
	 * 上个应用搜索词.
	 */
	private String mPreSearchWord = "";
	private long mCurrentTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mApp is not set here; search fills it in on first use, so listViewUpdata and the search
		// callbacks only run after it is set.
		mActivity = getActivity();
		mApkInfos = APKInfos.getInstance();
		mV = inflater.inflate(R.layout.fragment_app_search, null);
		//back
		ImageView back = (ImageView)mV.findViewById(R.id.back);
		back.setOnClickListener(this);
		//manage
		ImageView manage = (ImageView)mV.findViewById(R.id.manage);
		manage.setOnClickListener(this);
		//listview
		mListView = (ListView)mV.findViewById(R.id.app_list);
		//btn_search
		mBtnSearch = (ImageView)mV.findViewById(R.id.btn_search);
		mBtnSearch.setOnClickListener(this);
		//delete_search
		mDeleteSearch = (ImageView)mV.findViewById(R.id.delete_search);
		mDeleteSearch.setOnClickListener(this);
		//search
		mSearch = (EditText)mV.findViewById(R.id.search);
		mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,int actionId,KeyEvent event){ 
                boolean handled=false;
                // Handles the IME search action or a hardware search key; returning false for
                // anything else leaves other editor actions to the default behaviour.
                if(actionId ==EditorInfo.IME_ACTION_SEARCH ||
                        (event !=null && event.getKeyCode() ==KeyEvent.KEYCODE_SEARCH)){ 
                    search(mSearch);
                    handled =true;
                } 
                return handled;
            }
        });
		mSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the field has text; clearing the field,
				// including by enterSearchAppPage, hides it again.
				if(mDeleteSearch != null){
					mDeleteSearch.setVisibility((mSearch.getText().toString().length()) > 0 ? View.VISIBLE : View.GONE);
				}
			}
		});
		enterSearchAppPage(false);
		return mV;
	}
	
	/**
	 * Stops any loading animation, empties the field and hides the list; with true it also focuses
	 * the field and asks for the soft keyboard.
	 */
	public void enterSearchAppPage(boolean isShowEnterAnimation) {
		mCurrentTime = System.currentTimeMillis();
		CustomApplication.loadingAnimationStop(mV);
		mSearch.setText("");
		mListView.setVisibility(View.GONE);
		if(isShowEnterAnimation && null != mV){
			mSearch.requestFocus();
			InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);  
			manager.showSoftInput(mSearch, InputMethodManager.SHOW_IMPLICIT);  
		}
	}
	
	public void exitSearchAppPage(View v){
	}
	
	private void search(EditText searchEditText){
		CustomApplication.hideSoftInput(mActivity);
		// Lazy setup: if getInstance returns null, the application context is cast and initialised
		// with this activity; otherwise the existing instance is used.
		if(mApp == null){
			if (CustomApplication.getInstance(mActivity) == null) {
				mApp = (CustomApplication) mActivity.getApplicationContext();
				mApp.initData(mActivity);
			} else {
				mApp = CustomApplication.getInstance(mActivity);
			}
		}
		mApp.mSearchListView = mListView;
		// Math.abs also blocks when the clock has moved backwards; e.g. last search at 5000 ms and
		// now 5400 ms gives 400 < 1000, so only the toast shows.
		if(Math.abs(System.currentTimeMillis() - mLastSearchTime) < SEARCHVALIDTIME){
			mApp.showToast(R.string.search_after_one_second,mApp.mFace.peek());
		}else{
			// The timestamp updates before the text is checked, so even a rejected empty or blank
			// attempt starts a new one-second block.
			mLastSearchTime = System.currentTimeMillis();
			if((searchEditText.getText().toString().length()) > 0){
				String searchWord = searchEditText.getText().toString();
				searchWord = searchWord.trim();
				// e.g. "   " passes the length check with 3, trims to 0 and gets the all-blank
				// toast; "" gets the cannot-be-empty toast.
				if(searchWord.length() > 0){
					searchApp(searchWord);
				}else{
					mApp.showToast(R.string.search_app_cannot_all_blank,mApp.mFace.peek());
				}
			}else{
				mApp.showToast(R.string.search_app_cannot_empty,mApp.mFace.peek());
			}
		}
	}
	
	private void searchApp(String appName){
		if(CustomApplication.whichNetworkAvailable(mActivity) == CustomApplication.NETWORK_NULL){
			CustomApplication.getInstance(mActivity).showToast(R.string.no_network,CustomApplication.FACE_SEARCH);
			return;
		}else{
			// A repeated word shows the list already held instead of sending another request, and
			// shows the not-found toast again if that list is empty.
			if (mPreSearchWord.equals(appName)) {
				listViewUpdata();
				if(mApp.mSearchApkList.size() == 0){
					CustomApplication.getInstance(mActivity).showToast("暂无该应用",CustomApplication.FACE_SEARCH);
				}
				return;
			}
			mListView.setVisibility(View.GONE);
			// Set before the request finishes; a failure clears it so the same word is asked again.
			mPreSearchWord = appName;
			CustomApplication.loadingAnimationStar(mV);
			UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
			urlConnect.searchApp(appName,new UrlConnect.UrlListener() {

				@Override
				public void onResult(Object result) {
					// The animation stops on every reply, before the status is checked.
					CustomApplication.loadingAnimationStop(mV);
					System.out.println("searchApp__onResult__result = " + result.toString());
					try{
						JSONObject json = (JSONObject) result;
						int status = (Integer) json.opt("status");
						if (status == 1) {
						JSONArray jsonarray = (JSONArray)json.opt("data");
						// New rows go into the list the adapter already wraps, so listViewUpdata
						// only has to notify it.
						APKInfos.AddAPKSList(mApp.mSearchApkList,jsonarray,true);
						if(jsonarray.length() == 0){
							CustomApplication.getInstance(mActivity).showToast("暂无该应用",CustomApplication.FACE_SEARCH);
						}
						listViewUpdata();
						} else {
							// A non-1 status and any exception thrown while parsing both go
							// through onError, so the screen always ends with an empty list and no
							// remembered word.
							onError("status " + status);
						}
					}
					catch(Exception e){
						onError(e.toString());
					}
				}

				@Override
				public void onError(String msg) {
					// Emptying the shared list and resetting mPreSearchWord means the next attempt
					// with the same word is sent to the server.
					mApp.mSearchApkList.clear();
					mPreSearchWord = "";
					listViewUpdata();
					CustomApplication.loadingAnimationStop(mV);
					System.out.println("searchApp__onError__msg = " + msg);
					return;
				}
			});
		}
	}
	
	private void listViewUpdata(){
		System.out.println("listViewUpdata" + "_search app number is " + mApp.mSearchApkList.size());
		if (mAdapter == null) {
			// The adapter is built once, over the list held in mApp.mSearchApkList at that moment;
			// later refreshes reach it because onResult and onError fill and clear that same list.
			mAdapter = new AppSarchAdapter(mActivity,mApp.mSearchApkList);
			mListView.setAdapter(mAdapter);
			
		} else {
			mAdapter.notifyDataSetChanged();
		}
		// The list becomes visible on every refresh, even when it is empty.
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manage:
			Intent intent = new Intent();
			// Opens the management screen by class name and slides it in from the right.
			intent.setClassName(mActivity, "com.dralatro.appstore.ManageActivity");
			startActivity(intent);
			mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break; 
		case R.id.back:
			// Closes the search overlay through whichever host type holds this fragment; any other
			// host gets no action.
			if(mActivity != null && mActivity instanceof MainActivity){
				((MainActivity)mActivity).faceOutSearchPageAnim((((MainActivity)mActivity)).mSearchingLayout);
			}else if(mActivity != null &&mActivity instanceof SecondPageActivity){
				((SecondPageActivity)mActivity).faceOutSearchPageAnim((((SecondPageActivity)mActivity)).mSearchingLayout);
			}
			break;
		case R.id.delete_search:
			if(mSearch != null){
				mSearch.setText("");
			}
			break;
		case R.id.btn_search:
			// Same path as the keyboard search action, so the one-second limit applies to both.
			search(mSearch);
			break;
		}
	}
}
