/*
 * Shows the service agreement text as a list, one row per section split out of a single string
 * resource.
 */
package com.dralatro.appstore.fragment.manage;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dralatro.appstore.R;

/**
 * Service agreement page: each section of R.string.service_protocol (sections are separated by a
 * blank line) is one row of the list.
 */
@SuppressLint("InflateParams")
public class ProtocolFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_protocol, null);
		ListView list = (ListView) view.findViewById(R.id.list_protocol);
		// Splits at each blank line. "A\n\nB" gives two rows. With three newlines in a row, the
		// next section starts with a newline.
		String[] sections = getResources().getString(R.string.service_protocol).split("\n\n");
		// Each row is inflated from adapter_protocol_items, and its text goes into the
		// R.id.service TextView.
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.adapter_protocol_items, R.id.service, sections));
		return view;
	}

}
