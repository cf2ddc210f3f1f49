/*
 * Feeds a fixed six-row home-page list in which every row inflates the same layout, holding four
 * alternative blocks, and shows only the block that matches its position. Callers fill the seven
 * public lists of maps (read by the keys icon, app_name, cat_name, download_url, image, link and
 * name) before rows are bound. getView copies entries into the item views and has
 * CustomApplication set each download button from the task looked up by download_url. It also
 * stamps each item with its row and slot as view tags. onClick reads those tags back to find the
 * same map and hands it to MainActivity, or opens a second page or an ad link. The context given
 * to the constructor must be a MainActivity, because it is cast to one.
 */
package com.dralatro.appstore.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.image.NetworkImageView;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.MainActivity;
import com.dralatro.appstore.R;
import com.dralatro.appstore.SecondPageActivity;
import com.dralatro.appstore.http.DownloadTask;
import com.dralatro.appstore.utils.MyTextViewListener;
import com.dralatro.appstore.view.AppItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link android.widget.ListView}的Adapter;提供首页显示所需要的数据.
 */
@SuppressLint("InflateParams")
public class FirstPageListAdapter extends BaseAdapter implements OnClickListener{
    /**
     * Prefix for the System.out lines that onClick prints after it resolves the map for a tapped
     * item.
     */
    private final String PRINTTAG = "com.dralatro.appstore.adapter.FirstPageListAdapter__";
    /**
     * Used for inflating rows and handed to MainActivity-independent helpers such as
     * MyTextViewListener; the same object is also held, cast, as mActivity.
     */
    Context mContext;
    /**
     * Supplies the image loader and mDownloadTasks, the tasks looked up by download URL; getView
     * fetches it again if it is still null.
     */
    CustomApplication mApp;
    /**
     * Receiver of every navigation that onClick triggers: second pages, the app info page and ad
     * links.
     */
    MainActivity mActivity;

    /**
     * Entries for row 0; getView binds at most the first twelve, one per style1 item, in list
     * order.
     */
    public ArrayList<Map<String, Object>> mJPTJList = new ArrayList<Map<String, Object>>();
    /**
     * Entries for row 1; like mJPTJList, at most twelve are shown.
     */
    public ArrayList<Map<String, Object>> mBBYYList = new ArrayList<Map<String, Object>>();
    /**
     * Entries for row 3; at most five are shown, one per style3 item.
     */
    public ArrayList<Map<String, Object>> mRMXZList = new ArrayList<Map<String, Object>>();
    /**
     * Entries for row 4; at most five are shown.
     */
    public ArrayList<Map<String, Object>> mRMYYList = new ArrayList<Map<String, Object>>();
    /**
     * Entries for the first part of row 5; at most six are shown.
     */
    public ArrayList<Map<String, Object>> mZXYYList = new ArrayList<Map<String, Object>>();
    /**
     * Entries for the second part of row 5; at most six are shown.
     */
    public ArrayList<Map<String, Object>> mZXYXList = new ArrayList<Map<String, Object>>();
    /**
     * Entries for the ad row 2; at most three are shown, each read by the keys image, link and
     * name.
     */
    public ArrayList<Map<String, Object>> mAds1 = new ArrayList<Map<String, Object>>();

    /**
     * Twelve grid item ids; the length also sizes ViewHolder.style1Items, and each id must exist
     * in item_firstpage and appear as a case in onClick, or findViewById returns null and
     * setOnClickListener throws.
     */
    public static final int STYLE1ITEMIDS[] = {R.id.style1_item1, R.id.style1_item2, R.id.style1_item3, R.id.style1_item4,
                                        R.id.style1_item5, R.id.style1_item6, R.id.style1_item7, R.id.style1_item8,
                                        R.id.style1_item9, R.id.style1_item10, R.id.style1_item11, R.id.style1_item12};
    /**
     * Five list item ids for rows 3 and 4; each is also a case label in onClick.
     */
    public static final int STYLE3ITEMIDS[] = {R.id.style3_item1, R.id.style3_item2, R.id.style3_item3, R.id.style3_item4,
                                        R.id.style3_item5};

    /**
     * Six item ids for the first part of row 5; it must stay the same length as STYLE4PART2ITEMIDS
     * because getView tags both parts in one loop.
     */
    public static final int STYLE4PART1ITEMIDS[] = {R.id.style4_part1_item1, R.id.style4_part1_item2, R.id.style4_part1_item3,
                                             R.id.style4_part1_item4, R.id.style4_part1_item5, R.id.style4_part1_item6};
    public static final int STYLE4PART2ITEMIDS[] = {R.id.style4_part2_item1, R.id.style4_part2_item2, R.id.style4_part2_item3,
                                             R.id.style4_part2_item4, R.id.style4_part2_item5, R.id.style4_part2_item6};
    /**
     * Paired by index with ADS1NAMEIDS, so image i and name i both show mAds1 entry i; both holder
     * arrays are sized from this array, so the two must match in length.
     */
    private final int ADS1IMAGEIDS[] = {R.id.style2_item1_bg, R.id.style2_item2_bg, R.id.style2_item3_bg};
    private final int ADS1NAMEIDS[] = {R.id.style2_item1_name, R.id.style2_item2_name, R.id.style2_item3_name};
    /**
     * Row layout by position: 0-1 style1 grid, 2 ads, 3-4 style3 list, 5 the two-part style4
     * block. onClick compares "more" tags against them.
     */
    private final int STYLE1POSITION1 = 0;
    private final int STYLE1POSITION2 = 1;
    private final int STYLE2POSITION1 = 2;
    private final int STYLE3POSITION1 = 3;
    private final int STYLE3POSITION2 = 4;
    /**
     * getCount returns 6, one row for each position 0 through 5; adding a row means adding a
     * constant here and a branch in getView.
     */
    private final int STYLE4POSITION1 = 5;

    /**
     * Casts the context at once, so passing any Context that is not a MainActivity throws
     * ClassCastException here rather than at the first click.
     */
    public FirstPageListAdapter(Context context) {
        mContext = context;
        mActivity = (MainActivity) mContext;
        mApp = CustomApplication.getInstance(context);
    }

    @Override
    public int getCount() {
        // Fixed at six no matter how many entries the lists hold, so rows are shown even while
        // every list is still empty.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not backed by single objects; getView and onClick read the lists directly
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched again here if the constructor got null, since the branches below read its image
        // loader and download tasks.
        if(mApp == null){
            mApp = CustomApplication.getInstance(mContext);
        }

        ViewHolder holder = null;
        // A new row view gets all four blocks looked up and listeners attached once; a recycled
        // view brings its holder back through the tag, so listeners are not added twice.
        if(convertView == null){
            holder = new ViewHolder();
            // Inflated with a null parent, so the root's XML layout params are ignored; the
            // class-level InflateParams suppression covers this call.
            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_firstpage, null);
            // The order 0 to 3 in this array is the visibleItem number that setViewVisible
            // receives.
            holder.style[0] = convertView.findViewById(R.id.style1);
            holder.style[1] = convertView.findViewById(R.id.style2);
            holder.style[2] = convertView.findViewById(R.id.style3);
            holder.style[3] = convertView.findViewById(R.id.style4);
            holder.style1TypeTitle = (TextView) convertView.findViewById(R.id.style1_type_title);
            holder.style3TypeTitle = (TextView) convertView.findViewById(R.id.style3_type_title);
            holder.style3BG = (ImageView) convertView.findViewById(R.id.style3_bg);
            holder.moreStyle1 = (TextView) convertView.findViewById(R.id.style1_type_more);
            // The adapter itself is the single click listener for the more links, every item and
            // the ad images; onClick tells them apart by view id.
            holder.moreStyle1.setOnClickListener(this);
            holder.moreStyle3 = (TextView) convertView.findViewById(R.id.style3_type_more);
            holder.moreStyle3.setOnClickListener(this);
            holder.moreStyle4Part1 = (TextView) convertView.findViewById(R.id.style4_part1_type_more);
            holder.moreStyle4Part1.setOnClickListener(this);
            holder.moreStyle4Part2 = (TextView) convertView.findViewById(R.id.style4_part2_type_more);
            holder.moreStyle4Part2.setOnClickListener(this);
            for(int i=0; i<STYLE1ITEMIDS.length; i++){
                holder.style1Items[i] = (AppItem)convertView.findViewById(STYLE1ITEMIDS[i]);
                // A tap on the item opens its detail page; the download button inside the item
                // gets its own MyTextViewListener later, on each bind.
                holder.style1Items[i].setOnClickListener(this);
            }
            for(int i=0; i<STYLE3ITEMIDS.length; i++){
                holder.style3Items[i] = (AppItem)convertView.findViewById(STYLE3ITEMIDS[i]);
                holder.style3Items[i].setOnClickListener(this);
            }
            for(int i=0; i<STYLE4PART1ITEMIDS.length; i++){
                holder.style4Part1Items[i] = (AppItem)convertView.findViewById(STYLE4PART1ITEMIDS[i]);
                holder.style4Part1Items[i].setOnClickListener(this);
            }
            for(int i=0; i<STYLE4PART2ITEMIDS.length; i++){
                holder.style4Part2Items[i] = (AppItem)convertView.findViewById(STYLE4PART2ITEMIDS[i]);
                holder.style4Part2Items[i].setOnClickListener(this);
            }
          //广告
            for(int i = 0;i<ADS1IMAGEIDS.length; i++){
                // Only the ad images listen for clicks; the name views next to them are
                // display-only.
                holder.adsImages[i]=(NetworkImageView)convertView.findViewById(ADS1IMAGEIDS[i]);
                holder.adsImages[i].setOnClickListener(this);
                holder.adsNames[i]=(TextView)convertView.findViewById(ADS1NAMEIDS[i]);
            }
            // tag
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        String str;
        // Rows 0 and 1 share the grid block and differ only in title, list and the page their more
        // link opens.
        if(position == STYLE1POSITION1 || position == STYLE1POSITION2){
            setViewVisible(holder, 0);
            if(position == STYLE1POSITION1){
                str = "精品推荐";
            }else{
                str = "必备应用";
            }
            holder.style1TypeTitle.setText(str);
            // The more link carries its row position so onClick can tell whether row 0 or row 1
            // was tapped.
            holder.moreStyle1.setTag(position);
            // Only slots with an entry are bound: with five entries, items 0 to 4 are filled and
            // items 5 to 11 are not written on this pass.
            if(position == STYLE1POSITION1 && mJPTJList.size() > 0){
                for(int i=0; i<STYLE1ITEMIDS.length; i++){
                    if(mJPTJList.size() > i){
                        holder.style1Items[i].appIcon.setImageUrl((String)mJPTJList.get(i).get("icon"), mApp.mImageLoader, R.drawable.def_icon);
                        holder.style1Items[i].appNameView.setText((String)mJPTJList.get(i).get("app_name"));
                        holder.style1Items[i].appDownView.setVisibility(View.VISIBLE);
                        holder.style1Items[i].appTypeView.setText((String)mJPTJList.get(i).get("cat_name"));
                        // The cast needs the list to hold HashMap instances, not just any Map, or
                        // a ClassCastException is thrown here.
                        HashMap<String,Object> map = (HashMap<String, Object>) mJPTJList.get(i);
                        // The task is looked up by the entry's download URL and passed along with
                        // the map, so the button reflects any download already recorded for that
                        // URL.
                        DownloadTask task = mApp.mDownloadTasks.get(map.get("download_url"));
                        CustomApplication.setDownloadButtonStatus(holder.style1Items[i].appDownView, task, map, mContext, CustomApplication.TEXTTYPEPERCENT, convertView);
                        // A fresh listener on each bind holds this row's view, button, map and
                        // position, replacing whatever listener a recycled button had.
                        MyTextViewListener myTextViewListener = new MyTextViewListener(convertView, holder.style1Items[i].appDownView, map, mContext, position, CustomApplication.TEXTTYPEPERCENT);
                        holder.style1Items[i].appDownView.setOnClickListener(myTextViewListener);
                    }
                }
            }else if(position == STYLE1POSITION2 && mBBYYList.size() > 0){
                for(int i=0; i<STYLE1ITEMIDS.length; i++){
                    if(mBBYYList.size() > i){
                        holder.style1Items[i].appIcon.setImageUrl((String)mBBYYList.get(i).get("icon"), mApp.mImageLoader, R.drawable.def_icon);
                        holder.style1Items[i].appNameView.setText((String)mBBYYList.get(i).get("app_name"));
                        holder.style1Items[i].appDownView.setVisibility(View.VISIBLE);
                        holder.style1Items[i].appTypeView.setText((String)mBBYYList.get(i).get("cat_name"));
                        HashMap<String,Object> map = (HashMap<String, Object>) mBBYYList.get(i);
                        DownloadTask task = mApp.mDownloadTasks.get(map.get("download_url"));
                        CustomApplication.setDownloadButtonStatus(holder.style1Items[i].appDownView, task, map, mContext, CustomApplication.TEXTTYPEPERCENT, convertView);
                        MyTextViewListener myTextViewListener = new MyTextViewListener(convertView, holder.style1Items[i].appDownView, map, mContext, position, CustomApplication.TEXTTYPEPERCENT);
                        holder.style1Items[i].appDownView.setOnClickListener(myTextViewListener);
                    }
                }
            }
            // Every item is tagged even when the list is shorter, so onClick must check the index
            // against the list size before reading it.
            for(int i=0; i<holder.style1Items.length; i++){
                holder.style1Items[i].setTag(R.id.position,position);
                holder.style1Items[i].setTag(R.id.index,i);
            }
        } else if(position == STYLE2POSITION1){
            // all size is 3
            setViewVisible(holder, 1);
            // Up to three ads are bound; each image loads from its image URL without a default
            // drawable.
            if(mAds1.size() > 0){
                for(int i=0; i<holder.adsImages.length; i++){
                    if(mAds1.size() > i){
                        holder.adsImages[i].setImageUrl((String)mAds1.get(i).get("image"), mApp.mImageLoader);
                        // The link is stored as the plain view tag, which onClick reads back and
                        // passes to showAds.
                        holder.adsImages[i].setTag(mAds1.get(i).get("link"));
                        holder.adsNames[i].setText((String)mAds1.get(i).get("name"));
                    }
                }
            }
        } else if(position == STYLE3POSITION1 || position == STYLE3POSITION2){
            setViewVisible(holder, 2);
            int resid;
            // Row 3 and row 4 share the list block; only the background, title and list differ.
            if(position == STYLE3POSITION1){
                resid = R.drawable.hot_download_bg;
            }else{
                resid = R.drawable.hot_app_bg;
            }
            if(position == STYLE3POSITION1){
                str = "热门下载";
            }else{
                str = "热门应用";
            }
            holder.style3TypeTitle.setText(str);
            // The background is set on every bind, because a recycled view may last have shown the
            // other row.
            holder.style3BG.setBackgroundResource(resid);
            // As in the grid rows, the more link carries its position so onClick can choose
            // between rows 3 and 4.
            holder.moreStyle3.setTag(position);
            // Same pattern as the grid rows, with at most five items.
            if(position == STYLE3POSITION1 && mRMXZList.size() > 0){
                for(int i=0; i<STYLE3ITEMIDS.length; i++){
                    if(mRMXZList.size() > i){
                        holder.style3Items[i].appIcon.setImageUrl((String)mRMXZList.get(i).get("icon"), mApp.mImageLoader, R.drawable.def_icon);
                        holder.style3Items[i].appNameView.setText((String)mRMXZList.get(i).get("app_name"));
                        holder.style3Items[i].appDownView.setVisibility(View.VISIBLE);
                        holder.style3Items[i].appTypeView.setText((String)mRMXZList.get(i).get("cat_name"));
                        HashMap<String,Object> map = (HashMap<String, Object>) mRMXZList.get(i);
                        DownloadTask task = mApp.mDownloadTasks.get(map.get("download_url"));
                        CustomApplication.setDownloadButtonStatus(holder.style3Items[i].appDownView, task, map, mContext, CustomApplication.TEXTTYPEPERCENT, convertView);
                        MyTextViewListener myTextViewListener = new MyTextViewListener(convertView, holder.style3Items[i].appDownView, map, mContext, position, CustomApplication.TEXTTYPEPERCENT);
                        holder.style3Items[i].appDownView.setOnClickListener(myTextViewListener);
                    }
                }
            }else if(position == STYLE3POSITION2 && mRMYYList.size() > 0){
                for(int i=0; i<STYLE3ITEMIDS.length; i++){
                    if(mRMYYList.size() > i){
                        holder.style3Items[i].appIcon.setImageUrl((String)mRMYYList.get(i).get("icon"), mApp.mImageLoader);
                        holder.style3Items[i].appNameView.setText((String)mRMYYList.get(i).get("app_name"));
                        holder.style3Items[i].appDownView.setVisibility(View.VISIBLE);
                        holder.style3Items[i].appTypeView.setText((String)mRMYYList.get(i).get("cat_name"));
                        HashMap<String,Object> map = (HashMap<String, Object>) mRMYYList.get(i);
                        DownloadTask task = mApp.mDownloadTasks.get(map.get("download_url"));
                        CustomApplication.setDownloadButtonStatus(holder.style3Items[i].appDownView, task, map, mContext, CustomApplication.TEXTTYPEPERCENT, convertView);
                        MyTextViewListener myTextViewListener = new MyTextViewListener(convertView, holder.style3Items[i].appDownView, map, mContext, position, CustomApplication.TEXTTYPEPERCENT);
                        holder.style3Items[i].appDownView.setOnClickListener(myTextViewListener);
                    }
                }
            }
            for(int i=0; i<holder.style3Items.length; i++){
                holder.style3Items[i].setTag(R.id.position, position);
                holder.style3Items[i].setTag(R.id.index, i);
            }
        } else if(position == STYLE4POSITION1){
            // Row 5 shows two parts at once, each with its own more link and list.
            setViewVisible(holder, 3);
            // Both more links get position 5; onClick acts only when the tag equals
            // STYLE4POSITION1.
            holder.moreStyle4Part1.setTag(position);
            holder.moreStyle4Part2.setTag(position);
            // Each part is bound on its own, so one empty list does not stop the other part from
            // filling.
            if(mZXYYList.size() > 0){
                for(int i=0; i<STYLE4PART1ITEMIDS.length; i++){
                    if(mZXYYList.size() > i){
                        holder.style4Part1Items[i].appIcon.setImageUrl((String)mZXYYList.get(i).get("icon"), mApp.mImageLoader, R.drawable.def_icon);
                        holder.style4Part1Items[i].appNameView.setText((String)mZXYYList.get(i).get("app_name"));
                        holder.style4Part1Items[i].appDownView.setVisibility(View.VISIBLE);
                        holder.style4Part1Items[i].appTypeView.setText((String)mZXYYList.get(i).get("cat_name"));
                        HashMap<String,Object> map = (HashMap<String, Object>) mZXYYList.get(i);
                        DownloadTask task = mApp.mDownloadTasks.get(map.get("download_url"));
                        CustomApplication.setDownloadButtonStatus(holder.style4Part1Items[i].appDownView, task, map, mContext, CustomApplication.TEXTTYPEPERCENT, convertView);
                        MyTextViewListener myTextViewListener = new MyTextViewListener(convertView, holder.style4Part1Items[i].appDownView, map, mContext, position, CustomApplication.TEXTTYPEPERCENT);
                        holder.style4Part1Items[i].appDownView.setOnClickListener(myTextViewListener);
                    }
                }
            }
            if(mZXYXList.size() > 0){
                for(int i=0; i<STYLE4PART2ITEMIDS.length; i++){
                    if(mZXYXList.size() > i){
                        holder.style4Part2Items[i].appIcon.setImageUrl((String)mZXYXList.get(i).get("icon"), mApp.mImageLoader, R.drawable.def_icon);
                        holder.style4Part2Items[i].appNameView.setText((String)mZXYXList.get(i).get("app_name"));
                        holder.style4Part2Items[i].appDownView.setVisibility(View.VISIBLE);
                        holder.style4Part2Items[i].appTypeView.setText((String)mZXYXList.get(i).get("cat_name"));
                        HashMap<String,Object> map = (HashMap<String, Object>) mZXYXList.get(i);
                        DownloadTask task = mApp.mDownloadTasks.get(map.get("download_url"));
                        CustomApplication.setDownloadButtonStatus(holder.style4Part2Items[i].appDownView, task, map, mContext, CustomApplication.TEXTTYPEPERCENT, convertView);
                        MyTextViewListener myTextViewListener = new MyTextViewListener(convertView, holder.style4Part2Items[i].appDownView, map, mContext, position, CustomApplication.TEXTTYPEPERCENT);
                        holder.style4Part2Items[i].appDownView.setOnClickListener(myTextViewListener);
                    }
                }
            }
            // Uses the first part's length for both arrays, which holds only while both id arrays
            // have six entries.
            for(int i=0; i<holder.style4Part1Items.length; i++){
                holder.style4Part1Items[i].setTag(R.id.position,position);
                holder.style4Part1Items[i].setTag(R.id.index,i);
                holder.style4Part2Items[i].setTag(R.id.position,position);
                holder.style4Part2Items[i].setTag(R.id.index,i);
            }
        }
        return convertView;
    }

    /**
     * Shows style[visibleItem] and sets the other three to GONE so they take no space; a recycled
     * row that last showed another block switches fully. A value outside 0 to 3 hides all four.
     */
    public void setViewVisible(ViewHolder holder, int visibleItem){
        for(int i=0; i<holder.style.length; i++){
            if(i==visibleItem){
                holder.style[i].setVisibility(View.VISIBLE);
            }else{
                holder.style[i].setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onClick(View v) {
        String link = null;
        HashMap<String,Object> map = null;
        // The -1 defaults are replaced by the tags in every case that reads them.
        int position = -1;
        int index = -1;
        switch (v.getId()) {
        case R.id.style1_type_more:
            // The tag is the Integer set in getView and is unboxed for the compare; the numbers
            // passed to goToSecondPage go through unchanged.
            if((Integer)v.getTag() == STYLE1POSITION1){
                mActivity.goToSecondPage(SecondPageActivity.PAGE_MORE_JPTJ, 0, 2);
            }else if((Integer)v.getTag() == STYLE1POSITION2){
                mActivity.goToSecondPage(SecondPageActivity.PAGE_MORE_BBYY, 0, 8);
            }
            break;

        case R.id.style1_item1:
        case R.id.style1_item2:
        case R.id.style1_item3:
        case R.id.style1_item4:
        case R.id.style1_item5:
        case R.id.style1_item6:
        case R.id.style1_item7:
        case R.id.style1_item8:
        case R.id.style1_item9:
        case R.id.style1_item10:
        case R.id.style1_item11:
        case R.id.style1_item12:
            // Both tags come from getView's tagging loop; for example, slot 3 of row 1 reads
            // mBBYYList.get(3) only if that list has at least four entries.
            position = (Integer) v.getTag(R.id.position);
            index = (Integer) v.getTag(R.id.index);
            if(position == STYLE1POSITION1 && mJPTJList != null && mJPTJList.size() > index){
                map = (HashMap<String, Object>) mJPTJList.get(index);
            }else if(position == STYLE1POSITION2 && mBBYYList != null && mBBYYList.size() > index){
                map = (HashMap<String, Object>) mBBYYList.get(index);
            }
            // map stays null when the slot is past the list's end, so such a tap only prints.
            if(map != null){
                mActivity.faceInAppInfoPage(map);
            }
            System.out.println(PRINTTAG + "style1_item__map = " + map);
            break;
        // Each of the three ad images opens whatever link getView stored in its tag.
        case R.id.style2_item1_bg:
            link = (String)v.getTag();
            mActivity.showAds(link);
            break;
        case R.id.style2_item2_bg:
            link = (String)v.getTag();
            mActivity.showAds(link);
            break;
        case R.id.style2_item3_bg:
            link = (String)v.getTag();
            mActivity.showAds(link);
            break;
        // Same position check as the grid more link, choosing between rows 3 and 4.
        case R.id.style3_type_more:
            if((Integer)v.getTag() == STYLE3POSITION1){
                mActivity.goToSecondPage(SecondPageActivity.PAGE_MORE_RMXZ, 0, -1);
            }else if((Integer)v.getTag() == STYLE3POSITION2){
                mActivity.goToSecondPage(SecondPageActivity.PAGE_MORE_RMYY, 0, 4);
            }
            break;
        case R.id.style3_item1:
        case R.id.style3_item2:
        case R.id.style3_item3:
        case R.id.style3_item4:
        case R.id.style3_item5:
            position = (Integer) v.getTag(R.id.position);
            index = (Integer) v.getTag(R.id.index);
            // Same lookup as the grid items, against the two lists for rows 3 and 4.
            if(position == STYLE3POSITION1 && mRMXZList != null && mRMXZList.size() > index){
                map = (HashMap<String, Object>) mRMXZList.get(index);
            }else if(position == STYLE3POSITION2 && mRMYYList != null && mRMYYList.size() > index){
                map = (HashMap<String, Object>) mRMYYList.get(index);
            }
            if(map != null){
                mActivity.faceInAppInfoPage(map);
            }
            System.out.println(PRINTTAG + "style3_item__map = " + map);
            break;
        // Only row 5 has this link, so the tag check passes whenever the row has been bound.
        case R.id.style4_part1_type_more:
            if((Integer)v.getTag() == STYLE4POSITION1){
                mActivity.goToSecondPage(SecondPageActivity.PAGE_MORE_ZXYY, 22, 1);
            }
            break;
        case R.id.style4_part1_item1:
        case R.id.style4_part1_item2:
        case R.id.style4_part1_item3:
        case R.id.style4_part1_item4:
        case R.id.style4_part1_item5:
        case R.id.style4_part1_item6:
            // Items in this part exist only in row 5, so only the index tag is read.
            index = (Integer) v.getTag(R.id.index);
            if(mZXYYList != null && mZXYYList.size() > index){
                map = (HashMap<String, Object>) mZXYYList.get(index);
            }
            if(map != null){
                mActivity.faceInAppInfoPage(map);
            }
            System.out.println(PRINTTAG + "style4_part1_item__map = " + map);
            break;
        case R.id.style4_part2_type_more:
            if((Integer)v.getTag() == STYLE4POSITION1){
                mActivity.goToSecondPage(SecondPageActivity.PAGE_MORE_ZXYX, 2, 1);
            }
            break;
        case R.id.style4_part2_item1:
        case R.id.style4_part2_item2:
        case R.id.style4_part2_item3:
        case R.id.style4_part2_item4:
        case R.id.style4_part2_item5:
        case R.id.style4_part2_item6:
            // Same lookup as the first part, against mZXYXList.
            index = (Integer) v.getTag(R.id.index);
            if(mZXYXList != null && mZXYXList.size() > index){
                map = (HashMap<String, Object>) mZXYXList.get(index);
            }
            if(map != null){
                mActivity.faceInAppInfoPage(map);
            }
            System.out.println(PRINTTAG + "style4_part2_item__map = " + map);
            break;
        }
    }

    /**
     * Caches one row's views, built once per inflated row and kept in its tag; array sizes follow
     * the id arrays, so getView's loops can use either length.
     */
    class ViewHolder {
        /**
         * Four alternative blocks, indexed the way setViewVisible expects.
         */
        View style[] = new View[4];
        TextView style1TypeTitle;  // 分类
        TextView style3TypeTitle;
        ImageView style3BG;
        TextView moreStyle1;
        TextView moreStyle3;
        TextView moreStyle4Part1;
        TextView moreStyle4Part2;
        AppItem style1Items[] = new AppItem[STYLE1ITEMIDS.length];  // 各套样式的子布局
        AppItem style3Items[] = new AppItem[STYLE3ITEMIDS.length];
        AppItem style4Part1Items[] = new AppItem[STYLE4PART1ITEMIDS.length];
        AppItem style4Part2Items[] = new AppItem[STYLE4PART2ITEMIDS.length];
        /**
         * Sized from ADS1IMAGEIDS, as is adsNames, so image and name slots pair by index.
         */
        NetworkImageView adsImages[]=new NetworkImageView[ADS1IMAGEIDS.length];//广告
        TextView[] adsNames=new TextView[ADS1IMAGEIDS.length];
    }
}
