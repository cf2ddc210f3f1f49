/*
 * Finds installed apps that have a newer version on the server and lets the user download all of
 * them at once. onCreateView inflates the layout, builds a main-thread Handler and starts a
 * background thread that packs each installed package's name and version code into a JSON body.
 * That thread posts MSG_GET_UPDATE_APK, and the handler then sends the body through UrlConnect.
 * The reply refills the update list shared on the CustomApplication instance; a success message
 * builds or refreshes the animated adapter and the count text, while an error shows the reload
 * layout. The mIsRun flag, cleared in onDetach, stops the scan loop and skips later UI updates.
 */
package com.dralatro.appstore.fragment.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.dralatro.appstore.APKInfos;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.ManageActivity;
import com.dralatro.appstore.R;
import com.dralatro.appstore.adapter.ApkUpdateAdapter;
import com.dralatro.appstore.http.DownloadTask;
import com.dralatro.appstore.http.UrlConnect;
import com.dralatro.appstore.provider.DownListManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的应用
 */
@SuppressLint({"HandlerLeak","CutPasteId","InflateParams"})
public class ApkUpdateFragment extends Fragment implements View.OnClickListener {
	
	private final String PRINTTAG = "com.dralatro.appstore.fragment.manage.ApkUpdateFragment__";
	Activity mActivity;
	APKInfos mApkInfos;
	// Stays null until the first success message, so updateListView does nothing before a result
	// arrives.
	public SwingBottomInAnimationAdapter mAdapter;
	Handler mHandler;
	RelativeLayout mReloadLayout;
	CustomApplication mApp;
	View mV;
	TextView mCanUpdateApps,mApkAllUpdate;
	
	// The handler below handles these three codes: start the request, show the result, show the
	// reload layout.
	private final int MSG_GET_UPDATE_APK = 0x1000;
	private final int MSG_GET_UPDATE_APK_SUCCESS = MSG_GET_UPDATE_APK + 1;
	private final int MSG_GET_UPDATE_APK_FAILED = MSG_GET_UPDATE_APK + 2;
	
	private List<PackageInfo> mApps;
	// The scan thread writes this request body under "app_list", and getUpdataApplist reads it on
	// the main thread.
	private JSONObject mUpdateJsonObject;
	// Read by the scan thread and by every callback, so work that finishes after detach leaves the
	// UI alone.
	private boolean mIsRun = true;
	private AlertDialog mAlertDialog;
	
	public ApkUpdateFragment () {
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Reset here because onDetach clears the flag, and the fragment may come back and
			// create its view again; the new list view then gets an adapter of its own.
			mIsRun = true;
			mAdapter = null;
			mActivity = getActivity();
			mApkInfos = APKInfos.getInstance();
			// A fresh body for each view, so the "app_list" of an earlier scan is not sent again.
			mUpdateJsonObject = new JSONObject();
		mV = inflater.inflate(R.layout.fragment_apk_update, null);
		TextView apk_all_update = (TextView)mV.findViewById(R.id.apk_all_update);
		apk_all_update.setOnClickListener(this);
		
		mApp = CustomApplication.getInstance(mActivity);
		mApp.mManageAppUpdateListView = (ListView)mV.findViewById(R.id.apk_update_list);
		
		mCanUpdateApps = (TextView)mV.findViewById(R.id.can_update_apps);
		mApkAllUpdate = (TextView)mV.findViewById(R.id.apk_all_update);
		// Hidden until a result shows at least one entry that can be updated.
		mApkAllUpdate.setVisibility(View.GONE);
		
		// Built on the main thread, so messages from the scan thread and the network callbacks are
		// handled where views may be touched.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				case MSG_GET_UPDATE_APK:
					getUpdataApplist();
					break;
				case MSG_GET_UPDATE_APK_SUCCESS:
					if (mIsRun) {
						System.out.println("getUpdataApplist__MSG_GET_UPDATE_APK_SUCCESS");
						// The first result wraps the shared list in a new adapter; later results
						// only notify, because onResult clears and refills that same list in
						// place.
						if (null == mAdapter) {
							ApkUpdateAdapter adapter = new ApkUpdateAdapter(getActivity(), mApp.mManageAppUpdateList, false);
							mAdapter = new SwingBottomInAnimationAdapter(adapter);
							mAdapter.setAbsListView(mApp.mManageAppUpdateListView);
							mApp.mManageAppUpdateListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
						// With three entries, for example, the canupdate_apps string is formatted
						// with 3.
						String text = mActivity.getResources().getString(R.string.canupdate_apps,mApp.mManageAppUpdateList.size());
						mCanUpdateApps.setText(text);
						mApkAllUpdate.setVisibility(mApp.mManageAppUpdateList.size() <= 0 ? View.GONE : View.VISIBLE);
						CustomApplication.loadingAnimationStop(mV);
					}
					break;
				// Unlike success, this case does not check mIsRun.
				case MSG_GET_UPDATE_APK_FAILED:
					CustomApplication.loadingAnimationStop(mV);
					mReloadLayout.setVisibility(View.VISIBLE);
					break;
				}
			}
		};
		
		// Set before loadInstallApps starts the thread, so the field is filled before any failure
		// message can arrive.
		mReloadLayout = (RelativeLayout)mV.findViewById(R.id.reload_layout);
		TextView reload = (TextView)mV.findViewById(R.id.reload);
		reload.setOnClickListener(this);
		
		loadInstallApps();
		return mV;
	}
	
	@SuppressWarnings("unchecked")
	public void updateListView(){
		if (null != mAdapter && mIsRun) {
			if (getActivity() == null) {
				return;
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	@SuppressWarnings("unchecked")
	public void updateListView(String pkgName){
		if (null != mAdapter && mIsRun) {
			if (getActivity() == null || mApp == null) {
				return;
			}
			mAdapter.notifyDataSetChanged();
			String text = mActivity.getResources().getString(R.string.canupdate_apps,mApp.mManageAppUpdateList.size());
			mCanUpdateApps.setText(text);
			mApkAllUpdate.setVisibility(mApp.mManageAppUpdateList.size() <= 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	// Every path to the UI goes through mHandler, so callers on any thread can use this.
	private void sendMessage(int what) {
		Message message = new Message();
		message.what = what;
		mHandler.sendMessage(message);
	}
	private void loadInstallApps(){
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Flag 0 asks for no extra package details; only the package name and version code
				// are read.
				mApps = mActivity.getPackageManager().getInstalledPackages(0);//得到所有已安装应用程序相关信息
				JSONArray jsonArray = new JSONArray();
				 //得到所有已安装的程序包相关信息如果为了优化 可以使用getInstalledApplications（0）只得到相关应用程序所节省的信息   
				for(int i=0;i<mApps.size() && mIsRun;++i)  
				{  
					// The loop ends early if the fragment is detached during the scan.
					PackageInfo pakinfo=mApps.get(i);  
					if(pakinfo != null) {
						try {
							// Each entry looks like {"pkg_name": name, "version_code": 12}.
							int versionCode = pakinfo.versionCode;
				            JSONObject mJsonObject = new JSONObject();
				            mJsonObject.put("pkg_name", pakinfo.packageName);
				            mJsonObject.put("version_code", versionCode);
				            jsonArray.put(mJsonObject);
				        } catch (Exception e) {
				            e.printStackTrace();
				        }  
					}
				}
				try {
					// The key is set even when the array is empty, so the request always carries
					// an "app_list".
					mUpdateJsonObject.put("app_list", jsonArray);
				} catch (Exception e) {
					e.printStackTrace();
				}; 
				if (mIsRun) {
					sendMessage(MSG_GET_UPDATE_APK);
				}
				System.out.println("loadUninstall__AppsjsonArray.length() = " + jsonArray.length() + "__mUpdateJsonObject = " + mUpdateJsonObject);
			}
		
		}).start();
	}
	
	private void getUpdataApplist() {
		if (mIsRun)  {
			// Used both for the first load and for the reload button, so it hides any earlier
			// reload layout before sending.
			CustomApplication.loadingAnimationStar(mV);
			if (mReloadLayout!=null) {
				mReloadLayout.setVisibility(View.GONE);
			}
			System.out.println(PRINTTAG+"getUpdataApplist");
			UrlConnect urlConnect = UrlConnect.getInstance(mActivity);
			urlConnect.getAllAppsUpdate(mUpdateJsonObject.toString(), new UrlConnect.UrlListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onResult(Object result) {
					System.out.println("getUpdataApplist__onResult__result = " + result);
					// Only status 1 replaces the list with "data"; other statuses and any
					// exception leave the list unchanged.
					try {
						JSONObject jsonObject = (JSONObject)result;
						int status = jsonObject.optInt("status");
						if (status == 1) {
							JSONArray jsonArray = jsonObject.optJSONArray("data");
							mApp.mManageAppUpdateList.clear();
							APKInfos.AddAPKSList(mApp.mManageAppUpdateList, jsonArray, true);
						}
					} catch (Exception e) {
					}
					// Sent whatever the status, so the loading animation stops and the current
					// list is shown.
					sendMessage(MSG_GET_UPDATE_APK_SUCCESS);
					if (mActivity != null && mActivity instanceof ManageActivity) {
						((ManageActivity)mActivity).setUpdateAppsNumber();
					}
				}
				
				@Override
				public void onError(String msg) {
					System.out.println("getUpdataApplist__onError__msg = " + msg);
					sendMessage(MSG_GET_UPDATE_APK_FAILED);
				}
			});
		}
	}
	

	
	@SuppressWarnings("unchecked")
	private void downloadUpdateApps(boolean canDownloadByMobile) {
		// For each entry it skips an update whose finished file already exists, then reuses or
		// creates the download task keyed by download_url before starting it.
		for (int index=0; index<mApp.mManageAppUpdateList.size(); index++) {
        	HashMap<String, Object> mapData = (HashMap<String, Object>) mApp.mManageAppUpdateList.get(index);
        	// The local path comes from the download URL and a "V" plus version code tag, so a new
        	// version gets a different file.
        	File apkFile = new File(CustomApplication.getLocalFileByUrl(getActivity(), (String)mapData.get("download_url"), "V"+(Integer)mapData.get("version_code")));
        	if (apkFile.exists()) {
        		continue;
        	}
        	// Sharing tasks through mDownloadTasks means another screen's running download for the
        	// same URL is reused rather than duplicated.
        	DownloadTask task = mApp.mDownloadTasks.get(mapData.get("download_url"));
        	if (task == null) {
        		task = new DownloadTask(getActivity(), mapData);
        		mApp.mDownloadTasks.put((String)mapData.get("download_url"), task);
        	}
        	DownListManager.saveDownItem(getActivity(), mapData, null, -1);
        	((ApkUpdateAdapter)mAdapter.getDecoratedBaseAdapter()).startToDownload(task, mapData,canDownloadByMobile);
		}
		mAdapter.notifyDataSetChanged();
	}
	// Two decimals, so 1.5 is shown as "1.50".
	DecimalFormat mDf = new DecimalFormat("0.00");
	// The negative button, labelled mobile_data_ok, starts downloads with mobile data allowed; the
	// positive one, mobile_data_cancel, still calls downloadUpdateApps but with false.
	private void showMobileDataNoticeDialog(String updateSize) {
		mAlertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.mobile_data_title))
				.setMessage(getResources().getString(R.string.mobile_data_content1,updateSize))
                .setNegativeButton(R.string.mobile_data_ok, new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog, int which){
                		downloadUpdateApps(true);
                	}})
                .setPositiveButton(R.string.mobile_data_cancel,new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog, int which){
                		downloadUpdateApps(false);
                	}})
                .setCancelable(true)//false = cant close by "back" button
                .create();
		// The window exists only after create, so the animation is set between create and show.
		mAlertDialog.getWindow().setWindowAnimations(R.style.dialogAnimation1);
		mAlertDialog.show();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.reload:
			getUpdataApplist();
			break;
		case R.id.apk_all_update:
			// Does nothing when there are no updates.
			if (mApp.mManageAppUpdateList!=null && mApp.mManageAppUpdateList.size()>0) {
				// On a mobile network the user first sees how much data remains to fetch; on any
				// other network downloads start at once.
				if (CustomApplication.whichNetworkAvailable(getActivity()) == CustomApplication.NETWORK_MOBILE) {
					long allUpdateSize = 0;
					String allUpdateSizeStr = "";
					for (int index=0; index<mApp.mManageAppUpdateList.size(); index++) {
						System.out.println("index allUpdateSize = " + allUpdateSize);
						// filesize arrives as a string; subtracting a partial .tmp file counts
						// only the bytes still to fetch, so files of 3,000,000 and 2,000,000 bytes
						// with 500,000 already saved give 4,500,000.
						allUpdateSize += Long.parseLong((String)mApp.mManageAppUpdateList.get(index).get("filesize"));
						File temFile = new File(CustomApplication.getLocalFileByUrl(getActivity(), (String)mApp.mManageAppUpdateList.get(index).get("download_url"), "V"+(Integer)mApp.mManageAppUpdateList.get(index).get("version_code"))+".tmp");
						if (temFile.exists()) {
							allUpdateSize -= temFile.length();
						}
					}
					// The largest fitting unit is used; KB uses integer division, and a total
					// below one KB leaves the text empty.
					if (allUpdateSize >= CustomApplication.GB) {
						allUpdateSizeStr = new StringBuilder().append(mDf.format(allUpdateSize*1.0/CustomApplication.GB)).append("GB").toString();
					} else if (allUpdateSize >= CustomApplication.MB) {
						allUpdateSizeStr = new StringBuilder().append(mDf.format(allUpdateSize*1.0/CustomApplication.MB)).append("MB").toString();
					}else if (allUpdateSize >= CustomApplication.KB) {
						allUpdateSizeStr = new StringBuilder().append((allUpdateSize/CustomApplication.KB)).append("KB").toString();
					}
					System.out.println("allUpdateSize = " + allUpdateSize);
					showMobileDataNoticeDialog(allUpdateSizeStr);
				} else {
					downloadUpdateApps(false);
				}
			}
			break;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the scan loop and makes later callbacks skip their UI updates.
		mIsRun = false;
	}

	
}
