/*
 * Shows one ViewPager page per ad map, loading each map's "image" URL through the application's
 * shared image loader and handing its "link" value to MainActivity.showAds when the picture is
 * tapped. The constructor casts the context to MainActivity, so this adapter can only be created
 * from that activity.
 */
package com.dralatro.appstore.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.mobile.netroid.image.NetworkImageView;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.MainActivity;
import com.dralatro.appstore.R;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("InflateParams")
public class Ads0Adapter extends PagerAdapter implements View.OnClickListener{

	MainActivity mActivity;
	
	ArrayList<Map<String, Object>> mAdsList;
	
	CustomApplication mApp;
	
	public Ads0Adapter(Context context, ArrayList<Map<String, Object>> adsList){
		mActivity = (MainActivity) context;
		mAdsList = adsList;
		mApp = CustomApplication.getInstance(context);
	}
	
	@Override
	public int getCount() {
		return mAdsList.size();
	}

	@Override
	public int getItemPosition(Object object) {  
		// Returning POSITION_NONE makes the ViewPager treat every existing page as stale on
		// notifyDataSetChanged, so all pages are destroyed and rebuilt from the current mAdsList.
		return POSITION_NONE;
	 } 
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		View page = (View) object;
		((ViewPager) container).removeView(page);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

    @Override  
    public Object instantiateItem(ViewGroup container, int position) {
    	View page = mActivity.getLayoutInflater().inflate(R.layout.adapter_ads0, null);
		NetworkImageView ad = (NetworkImageView) page.findViewById(R.id.ad);
        String path = (String) mAdsList.get(position).get("image");
        // Without the application instance no image is requested, but the link tag and click
        // listener below are still set, so the page stays clickable.
        if(mApp != null)
        	ad.setImageUrl(path, mApp.mImageLoader);
        // The link travels on the view's tag so the shared onClick can read it back without
        // knowing the position.
        ad.setTag(mAdsList.get(position).get("link"));
        ad.setOnClickListener(this);
        container.addView(page);
        return page;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ad:
			mActivity.showAds((String) v.getTag());
			break;
		}
	}
}
