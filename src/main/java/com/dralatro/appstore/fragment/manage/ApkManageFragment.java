/*
 * Lists the APK files found in a few storage folders, shows whether each one is installed, and
 * lets the user select and delete them. onCreateView sets the folders and views, then findApkFiles
 * scans them on a background thread. For each archive, getApkInfoByFile appends a map entry to
 * mLocalApkList, which the worker threads and the UI share. Workers report back through mHandler,
 * which runs on the UI thread and builds or refreshes the adapter, title and buttons. The edit
 * button turns on edit mode, itemClick toggles selections, and the delete dialog starts
 * deleteApks. changeApkStatus recomputes install flags for one package, and onDetach clears mIsRun
 * to stop workers and UI updates.
 */
package com.dralatro.appstore.fragment.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.R;
import com.dralatro.appstore.adapter.ApkManageAdapter;
import com.dralatro.appstore.http.UrlConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"DefaultLocale", "HandlerLeak", "InflateParams"})
public class ApkManageFragment extends Fragment implements View.OnClickListener{

	// Values of Message.what that worker threads post to mHandler, each handled by its own case in
	// handleMessage.
	private final int MSG_SEARCHEND=0X1100;
	private final int MSG_UPDATE_APKS_MANAGE=0X1101;
	private final int MSG_DELETEEND=0X1102;
	PackageManager mPM;
	// Each entry carries the keys "apkversioncode", "apkversionname", "applicationInfo",
	// "apkisinstall", "apkpath" and "isselected", all put in getApkInfoByFile.
	ArrayList<Map<String,Object>> mLocalApkList=new ArrayList<Map<String,Object>>();
	ListView mListView;
	public SwingBottomInAnimationAdapter mAdapter;
	Handler mHandler;

	// Scan loops, changeApkStatus and handleMessage check this flag before doing more work;
	// onCreateView sets it and onDetach clears it.
	private boolean mIsRun=true;
	Activity mActivity;
	View mDeleteLayout;
	ImageView mBottom;
	TextView mDelete;
	TextView mEdit;
	TextView mTitle;
	// Number of entries whose "isselected" is true; itemClick updates it, entering edit mode
	// resets it, and it drives the delete button and the dialog message.
	int mSelectedCount=0;
	AlertDialog mDeleteDialog;
	private String[] mFindApkDirs;
	ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity=getActivity();
        View root = inflater.inflate(R.layout.fragment_apk_manage, null);
        
        // Only the direct children of these three directories are scanned: two fixed folders under
        // the external storage root and the store directory from UrlConnect.
        mFindApkDirs=new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()+"/download",
        		Environment.getExternalStorageDirectory().getAbsolutePath()+"/tencent/QQfile_recv",
        		UrlConnect.getFileStoreDir(mActivity).getAbsolutePath()};

        mIsRun=true;
        // A view made again rescans into an empty list and gives the new list view its adapter.
        mLocalApkList.clear();
        mAdapter=null;
    	mListView=(ListView)root.findViewById(R.id.apk_manage_list);
    	mDeleteLayout = root.findViewById(R.id.delete_layout);
    	mDeleteLayout.setVisibility(View.GONE);
    	mBottom = (ImageView) root.findViewById(R.id.bottom);
    	mDelete = (TextView) root.findViewById(R.id.delete);
    	mDelete.setOnClickListener(this);
    	mEdit = (TextView) root.findViewById(R.id.edit);
    	mEdit.setOnClickListener(this);
    	mTitle = (TextView) root.findViewById(R.id.title);
    	
		CustomApplication.loadingAnimationStar(root);
		
    	// Created in onCreateView on the UI thread, so handleMessage runs there even though the
    	// messages come from worker threads.
    	mHandler=new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			switch (msg.what) {
				// The first search-end message wraps an ApkManageAdapter in the animation adapter
				// and binds it to the list; later ones only notify. With three entries the title
				// becomes the label followed by "(3)".
				case MSG_SEARCHEND:
					if (mIsRun && mActivity!=null) {
						if(mAdapter==null){
							ApkManageAdapter baseAdapter = new ApkManageAdapter(mActivity, mLocalApkList);
							mAdapter=new SwingBottomInAnimationAdapter(baseAdapter);
							mAdapter.setAbsListView(mListView);
						    mListView.setAdapter(mAdapter);
						}
						else{
						    mAdapter.notifyDataSetChanged();
						}
						
						CustomApplication.loadingAnimationStop(root);
						mEdit.setVisibility(mLocalApkList.size()>0?View.VISIBLE:View.GONE);
						
						mTitle.setText(new StringBuilder(getResources().getString(R.string.manage_apk_manage)).append("(").append(mLocalApkList.size()).append(")").toString());
					}
					break;
				case MSG_UPDATE_APKS_MANAGE:
					if (mIsRun && mActivity!=null) {
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
					break;
				case MSG_DELETEEND:
					System.out.println("MSG_DELETEEND");
					// Removal happens before the mIsRun check, so the list never keeps entries
					// whose files were deleted, even after detach.
					mLocalApkList.removeAll((ArrayList<?>) msg.obj);
					if (mIsRun && mActivity!=null) {
						if (mAdapter != null) {
							((ApkManageAdapter) mAdapter.getDecoratedBaseAdapter()).mIsInEditMode=false;
							mAdapter.notifyDataSetChanged();
						}
						mEdit.setText(R.string.edit);
						mDeleteLayout.setVisibility(View.GONE);
						mBottom.setVisibility(View.VISIBLE);
						dismissProgressDialog();
						mTitle.setText(new StringBuilder(getResources().getString(R.string.manage_apk_manage)).append("(").append(mLocalApkList.size()).append(")").toString());
						if (mLocalApkList!=null && mLocalApkList.size()>0) {
							mEdit.setVisibility(View.VISIBLE);
						}
						else{
							mEdit.setVisibility(View.GONE);
						}
					}
					
					break;

				default:
					break;
				}
    		}
    	};
    	//以下是分析本地apk文件;
    	findApkFiles();
    	 return root;
    }
    
    // Reuses an open dialog if there is one; it is indeterminate and not cancelable, so it stays
    // up until MSG_DELETEEND calls dismissProgressDialog.
    private void createProgressDialogTitle(String title) {
		
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
		}
		if (title != null) {
			mProgressDialog.setTitle(title);
		}
		
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes the next createProgressDialogTitle build a new dialog.
			mProgressDialog = null;
		}
	}

	// Started from the confirm dialog's positive button and runs the file deletions off the UI
	// thread.
	private void deleteApks() {
		createProgressDialogTitle(mActivity.getResources().getString(R.string.deleting));
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Gathers the entries whose files are gone; the UI thread takes them out of the
				// list, which the adapter reads there.
				ArrayList<Map<String,Object>> deleted=new ArrayList<Map<String,Object>>();
				for (int i = 0; i < mLocalApkList.size(); i++) {
					boolean isSelect=(Boolean) mLocalApkList.get(i).get("isselected");
					if (isSelect) {
						File file=new File((String) mLocalApkList.get(i).get("apkpath"));
						// Only files whose delete returns true are reported; entries that fail
						// stay in the list.
						if (file!=null && file.delete()) {
							deleted.add(mLocalApkList.get(i));
						}
					}
				}
				mHandler.obtainMessage(MSG_DELETEEND, deleted).sendToTarget();
			}
		}).start();
		
	}
	
	// The message embeds mSelectedCount when the dialog is built, so onDismiss nulls the dialog so
	// that each opening rebuilds it with the current count.
	private void deleteApksDialog() {
		if (mDeleteDialog==null) {
			mDeleteDialog = new AlertDialog.Builder(mActivity)
	                .setTitle(getResources().getString(R.string.delete))
	                .setMessage(getResources().getString(R.string.delete_apk_notice, mSelectedCount))
	                .setNegativeButton(R.string.cancel,
	                		new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                       
	                    }
	                })
	                .setPositiveButton(R.string.delete,
	                		new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	deleteApks();
	                    }
	                })
	                .setCancelable(true)
	                .create();
			mDeleteDialog.getWindow().setWindowAnimations(R.style.dialogAnimation1);;
			mDeleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					mDeleteDialog=null;
				}
			});
		}
		mDeleteDialog.show();
	}
    
    // Has an effect only in edit mode: with 2 selected, tapping an unselected row flips its flag
    // and makes the count 3. A count of 0 disables delete.
    public void itemClick(int position){
    	if (mAdapter != null && ((ApkManageAdapter) mAdapter.getDecoratedBaseAdapter()).mIsInEditMode) {
    		System.out.println("isSelected__position = "+position);
    		boolean isSelected = (boolean) mLocalApkList.get(position).get("isselected");
    		mSelectedCount = isSelected?mSelectedCount-1:mSelectedCount+1;
    		mLocalApkList.get(position).put("isselected", !isSelected);
    		mAdapter.notifyDataSetChanged();
    		mDelete.setEnabled(mSelectedCount==0?false:true);
		}
    }
    
    // The message is dropped if the handler does not exist yet.
    private void sendMessage(int msgWhat) {
		Message msg=new Message();
		msg.what=msgWhat;
		if (mHandler!=null) {
			mHandler.sendMessage(msg);
		}
	}
    
    /**
	 * 解析本地所有apk文件
	 */
	private void findApkFiles() {

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
					// Stops early once mIsRun is false, and then sends no search-end message.
					for (int i=0; i<mFindApkDirs.length; i++) {
			    		if (!mIsRun) {
			    			break;
			    		}
			    		
						File file = new File(mFindApkDirs[i]);
						// Missing or non-directory paths are skipped, and listFiles returning null
						// is also skipped.
						if (!file.exists() || !file.isDirectory()) {
							continue;
						}
						
						File[] apkFiles = file.listFiles();
						if (apkFiles == null) {
							continue;
						}
						
						int length = apkFiles.length;
						
						for (int j = 0; j < length; j++) {
							if (!mIsRun) {
								break;
							}
					    		
							if (apkFiles[j].exists()) {
								// The path is lower-cased first, so "GAME.APK" matches as well as
								// "game.apk".
								if (apkFiles[j].getAbsolutePath().toLowerCase().endsWith(".apk")) {
									getApkInfoByFile(apkFiles[j]);
								}
							}
						}
					}
				
					if (mIsRun) {
						sendMessage(MSG_SEARCHEND);
					}			
			}
		}).start();
		
	}
	
	
	// Public hook that refreshes the install flags for one package on a worker thread. If the
	// argument contains "package:", its first eight characters are dropped, so
	// "package:com.example.app" becomes "com.example.app".
	public void changeApkStatus(final String apkPackageName) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String apkPackageNameStr;
		    	if (apkPackageName.contains("package:")) {
		    		apkPackageNameStr = apkPackageName.substring("package:".length(), apkPackageName.length());
		    	} else {
		    		apkPackageNameStr = apkPackageName;
		    	}
				
		    	ApplicationInfo applicationInfo = null;
		    	PackageInfo packageInfo = null;
				// When the package is not installed, the lookup throws and both infos stay null,
				// so the else branch marks matching entries as not installed.
				try {
					applicationInfo = mPM.getApplicationInfo(apkPackageNameStr, PackageManager.GET_META_DATA);
					packageInfo = mPM.getPackageInfo(apkPackageNameStr, PackageManager.GET_ACTIVITIES);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
				if (applicationInfo != null && packageInfo != null) {
					for (int i = 0; i < mLocalApkList.size(); i++) {
						if (!mIsRun || mActivity==null) {
							break;
						}
						ApplicationInfo localApplicationInfo=(ApplicationInfo)mLocalApkList.get(i).get("applicationInfo");
						if (applicationInfo.packageName.equals(localApplicationInfo.packageName)) {
							// An entry counts as installed only when its file's version code
							// equals the installed one; with 5 installed and 4 in the file, it is
							// set to false.
							if (packageInfo.versionCode == (Integer) mLocalApkList.get(i).get("apkversioncode")) {
								mLocalApkList.get(i).put("apkisinstall", true);
							} else {
								mLocalApkList.get(i).put("apkisinstall", false);
							}
						} 
					}	
				} else {
					for (int i = 0; i < mLocalApkList.size(); i++) {
						if (!mIsRun || mActivity==null) {
							break;
						}
						ApplicationInfo localApplicationInfo=(ApplicationInfo) mLocalApkList.get(i).get("applicationInfo");
						if (localApplicationInfo.packageName.equals(apkPackageNameStr)) {
							mLocalApkList.get(i).put("apkisinstall", false);
						}
					}		
				}
				// The list view is refreshed through the handler because this runs off the UI
				// thread.
				sendMessage(MSG_UPDATE_APKS_MANAGE);
				
			}
		}).start();
		
	}
	
	/**
	 * 获取本地apk文件的基本信息
	 * 
	 */
	private void getApkInfoByFile(File file) {
		System.out.println("befoer__file is "+file.getAbsolutePath());
		String apkPath=file.getPath();
		// The package manager is fetched lazily on the first parsed file; changeApkStatus also
		// reads this field.
		if (mPM == null) {
			mPM=mActivity.getPackageManager();
		}
        // Returns null for a file that cannot be parsed as a package, and such files are skipped.
        PackageInfo pinfo = mPM.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (pinfo != null && mActivity!=null) {
                ApplicationInfo appInfo = pinfo.applicationInfo;           
                // Points the ApplicationInfo at the archive itself, so PackageManager calls that
                // load its label or icon read from this file.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("apkversioncode", pinfo.versionCode);
                map.put("apkversionname", pinfo.versionName);
                map.put("applicationInfo", appInfo);
                // The initial install flag comes from CustomApplication.isApkInstalled using the
                // package name and version code.
                map.put("apkisinstall", CustomApplication.isApkInstalled(mActivity, pinfo.packageName, pinfo.versionCode));
                map.put("apkpath", file.getAbsolutePath());
                map.put("isselected", false);
                mLocalApkList.add(map);
        	System.out.println("after__file is "+file.getAbsolutePath());
        }
        
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:			
			deleteApksDialog();
			break;
		case R.id.edit:
			// Entering edit mode, when the delete bar is hidden, clears every selection and the
			// count and disables delete until something is picked.
			if (mDeleteLayout.getVisibility()==View.GONE) {
				mSelectedCount=0;
				for (int i = 0; i < mLocalApkList.size(); i++) {
					mLocalApkList.get(i).put("isselected", false);
				}
				mDelete.setEnabled(false);
			}
			// These reads happen before the visibility flip, so a visible bar means edit mode is
			// being left and the label returns to "edit".
			mEdit.setText(mDeleteLayout.getVisibility()==View.VISIBLE?R.string.edit:R.string.cancel);
			mDeleteLayout.setVisibility(mDeleteLayout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
			mBottom.setVisibility(mBottom.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
			((ApkManageAdapter) mAdapter.getDecoratedBaseAdapter()).mIsInEditMode=mDeleteLayout.getVisibility()==View.VISIBLE?true:false;
			mAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach(); 
		// Stops the scan loops and status updates and keeps handleMessage from touching views once
		// the fragment is detached.
		mIsRun=false;
	}
}
