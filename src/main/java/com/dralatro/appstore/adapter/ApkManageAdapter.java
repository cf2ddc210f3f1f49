/*
 * Fills a ListView of local APK files for ManageActivity, building each row from a map that holds
 * "applicationInfo", "apkversionname", "apkisinstall", "apkpath" and "isselected". In normal mode
 * each row shows an install button that passes the file path and row map to
 * CustomApplication.installAPK. When callers set the public mIsInEditMode flag and refresh the
 * list, the button is hidden and a selection icon is shown instead, and row taps go to
 * ApkManageFragment.itemClick with the row position.
 */
package com.dralatro.appstore.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.ManageActivity;
import com.dralatro.appstore.R;
import com.dralatro.appstore.fragment.manage.ApkManageFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class ApkManageAdapter extends BaseAdapter implements View.OnClickListener{
	
	Context mContext;
	PackageManager mPM;
	
	ArrayList<Map<String, Object>> mLocalApkList = new ArrayList<Map<String, Object>>();
	public boolean mIsInEditMode = false;	//是否处于编辑状态，默认为否
	
	ManageActivity mActivity;
	
	// 防快速点击
	private final long VALIDTIME = 1000;
	/**
	 * Time of the last accepted install click. Example: a click at 5000 ms is accepted, and a
	 * second click at 5600 ms differs by 600, which is under 1000, so it is ignored.
	 */
	private long mLastClickTime = 0; 
	
	public ApkManageAdapter(Context context, ArrayList<Map<String, Object>> localApkList){
		mContext = context;
		mLocalApkList = localApkList;
		if(mContext != null){
			mPM = mContext.getPackageManager();
			mActivity = (ManageActivity) mContext;
		}
	}
	
	@Override
	public int getCount() {
		return mLocalApkList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// A null context leaves mPM unset, and then no row view is built.
		if(mPM == null){
			return null;
		}
		
		// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeating
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.adapter_apk_manage, null);
			holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.appName = (TextView) convertView.findViewById(R.id.app_name);
			holder.appVersion = (TextView) convertView.findViewById(R.id.app_version);
			holder.appState = (TextView) convertView.findViewById(R.id.btn_apkstate);
			holder.itemSelected = (ImageView) convertView.findViewById(R.id.item_selected);
			holder.itemClick = (RelativeLayout) convertView.findViewById(R.id.item_click);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each map must hold an ApplicationInfo here and a non-null Boolean under "apkisinstall",
		// because both are cast without checks.
		ApplicationInfo applicationInfo = (ApplicationInfo) mLocalApkList.get(position).get("applicationInfo");
		// 设置应用图标
		holder.appIcon.setBackground(applicationInfo.loadIcon(mPM));	
		// 设置应用名称
		holder.appName.setText(applicationInfo.loadLabel(mPM).toString());
		
		// 版本
		if(mLocalApkList.get(position).get("apkversionname") != null)
			holder.appVersion.setText("版本" + mLocalApkList.get(position).get("apkversionname").toString());
		else
			holder.appVersion.setText("");
		
		// 安装状态
		boolean isInstall = (Boolean) mLocalApkList.get(position).get("apkisinstall");
		// An installed package gets the "installed" label and a disabled button, so it cannot
		// start the install again.
		holder.appState.setText(isInstall ? R.string.apk_has_install : R.string.apk_install);
		holder.appState.setEnabled(!isInstall);
		
		// 设置事件
		holder.appState.setTag(R.id.filepath, mLocalApkList.get(position).get("apkpath"));
		// onClick casts this tag to HashMap, so the list entries must be HashMap instances.
		holder.appState.setTag(R.id.map, mLocalApkList.get(position));
		holder.appState.setOnClickListener(this);
		
		// 编辑模式则显示复选框，否则显示安装按钮
		holder.appState.setVisibility(mIsInEditMode ? View.GONE : View.VISIBLE);
		holder.itemSelected.setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		
		// The position tag is what onClick passes to the fragment in edit mode.
		holder.itemClick.setTag(position);
		holder.itemClick.setOnClickListener(this);
		
		// 复选状态
		if(mIsInEditMode){
			// "isselected" is only read in edit mode, so it must be set on every entry before that
			// mode is turned on.
			boolean isSelected = (Boolean) mLocalApkList.get(position).get("isselected");
			
			holder.itemSelected.setImageResource(isSelected ? R.drawable.item_selected : R.drawable.item_unselected);
			
			System.out.println("isSelected = " + isSelected + position);
		}

		return convertView;
	}
	
	class ViewHolder {
		ImageView appIcon;
		TextView appName;
		TextView appVersion;
		TextView appState;
		ImageView itemSelected;
		RelativeLayout itemClick;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.item_click:
			// Outside edit mode, or when the activity's current fragment is not ApkManageFragment,
			// a row tap does nothing here.
			if(mIsInEditMode){
				if(mActivity.mFragment instanceof ApkManageFragment){
					ApkManageFragment fragment = (ApkManageFragment) mActivity.mFragment;
					int position = (Integer) v.getTag();
					fragment.itemClick(position);
				}
			}
			break;
		case R.id.btn_apkstate:
			// Math.abs keeps the check working if the system clock moves backwards.
			if (Math.abs(System.currentTimeMillis() - mLastClickTime) < VALIDTIME)
				break;
			mLastClickTime = System.currentTimeMillis();

			String filePath = (String) v.getTag(R.id.filepath);
			HashMap<String, Object> map = (HashMap<String, Object>) v.getTag(R.id.map);
			CustomApplication.installAPK(mContext, filePath, map);
			break;
		}
	}

}
