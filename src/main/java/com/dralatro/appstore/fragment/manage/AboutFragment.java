/*
 * Inflates the about layout and fills its version text with the installed package's versionName,
 * prefixed with "版本 ".
 */
package com.dralatro.appstore.fragment.manage;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralatro.appstore.R;

/**
 * About page: title, installed version, a short introduction and the copyright line.
 */
@SuppressLint("InflateParams")
public class AboutFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent is null, so layout params on the layout's root are ignored. The SuppressLint
		// on the class covers this call.
		View view = inflater.inflate(R.layout.fragment_about, null);
		TextView version = (TextView) view.findViewById(R.id.app_version);
		try {
			version.setText("版本 " + getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}

}
