package com.dralatro.appstore;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Inflates manage_layout; getPageInfo counts launcher activities in the background.
 */
@SuppressLint("InflateParams") public class ManageFragment extends Fragment{
	
	private final static String TAG = "ManageFragment";
	private List<ResolveInfo> mApps;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.manage_layout, null);
	}
	
	public void getPageInfo() {
		
		// The package query runs off the UI thread, with the package manager taken here while the
		// fragment is attached, so a detach meanwhile does not matter.
		final PackageManager pm = getActivity().getPackageManager();
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadInstallApps(pm);
			}
		}).start();
	}
	
	private void loadInstallApps(PackageManager pm) {
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		mApps = pm.queryIntentActivities(mainIntent, 0);
		Log.i(TAG, "apk number: " + mApps.size());
	}
}
