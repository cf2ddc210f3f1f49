/*
 * Shows one app's detail panel: icon, name, score image, category and size, download count, a
 * download button, and a two-page ViewPager holding mDetailsFragment and mPlFragment. onCreateView
 * builds the views and mHandler, and it must run before setAppInfo, which uses mViewPager and
 * mHandler. setAppInfo stores the map in mCurMap and requests details through UrlConnect. The
 * listener posts a message to mHandler, which either fills the views or shows the reload layout.
 * Clicks on the download button go to infoDown, which reads the text of DownloadTask.mInfoDown to
 * start, resume, pause or install, then changeInfoFaceStatus rewrites that text and notifies the
 * host activity.
 */
package com.dralatro.appstore.fragment.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.image.NetworkImageView;
import com.dralatro.appstore.APKInfos;
import com.dralatro.appstore.CustomApplication;
import com.dralatro.appstore.MainActivity;
import com.dralatro.appstore.R;
import com.dralatro.appstore.SecondPageActivity;
import com.dralatro.appstore.http.DownloadTask;
import com.dralatro.appstore.http.UrlConnect;
import com.dralatro.appstore.provider.DownListManager;
import com.dralatro.appstore.utils.Constant;
import com.dralatro.appstore.utils.MyTextViewListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for the root, border, download, reload and both tab
 * buttons; onClick tells them apart by view id.
 */
@SuppressLint({"InflateParams", "NewApi", "HandlerLeak"})
public class AppInfoFragment extends Fragment implements View.OnClickListener{

    // Prefix for every System.out log line written by this fragment.
    private final String PRINTTAG = "com.dralatro.appstore.fragment.main.AppInfoFragment__";

    /**应用图标*/
    private NetworkImageView mAppIcon;
    /**应用名称*/
    private TextView mAppName;
    /**评分*/
    private ImageView mAppScore;
    /**类别*/
    private TextView mAppType;
    /**下载按钮*/
    private TextView mAppDownload;
    /**下载量*/
    private TextView mDownloadCount;
    /**获取应用详情等*/
    Handler mHandler;
    // Two message codes the handler switches on; only their being different matters.
    private final int MSG_GET_INFO_SUCCESS = 4096;
    private final int MSG_GET_INFO_FAIL = 4097;

    /**应用详情界面*/
    public AppDetailsFragment mDetailsFragment;
    /**应用评论界面*/
    public AppPLFragment mPlFragment;
    /**ViewPager*/
    ViewPager mViewPager;
    /**ViewPagerAdapter*/
    AppFragmentPagerAdapter mPagerAdapter;

    // Parallel to TEXTSELECTEDFLAGIDS: index 0 is the details tab and index 1 the app_pl tab,
    // matching the pager positions. setCurPage relies on there being exactly two entries.
    private final int[] TEXTBUTTONIDS = new int[]{
            R.id.app_details,
            R.id.app_pl
    };
    private final int[] TEXTSELECTEDFLAGIDS = new int[]{
            R.id.app_details_flag,
            R.id.app_pl_flag
    };
    /**详情、评论---按钮*/
    private TextView[] mButtons = new TextView[TEXTBUTTONIDS.length];
    /**详情按钮、评论按钮下面的标记*/
    private ImageView[] mFlags = new ImageView[TEXTSELECTEDFLAGIDS.length];

    // Shown when loading details fails; hidden again whenever a new load starts.
    RelativeLayout mReloadLayout;
    /**详情、评论界面*/
    List<Fragment> mFragments = new ArrayList<Fragment>();

    /**总界面*/
    public View mV;

    // Set in onCreateView, so it is null until the view has been created.
    Activity mActivity;

    // Set lazily in setAppInfo; setDownloadStatus and the handler use it, so they depend on
    // setAppInfo having run first.
    CustomApplication mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        mV = inflater.inflate(R.layout.fragment_app_info, null);
        // The Handler is created on the thread running onCreateView, which is the UI thread. This
        // lets the network callbacks hand results over through messages and still update views
        // safely.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                case MSG_GET_INFO_SUCCESS:
                    CustomApplication.loadingAnimationStop(mV);
                    // The map values are cast directly. "score" must hold an Integer, and the
                    // string keys must hold Strings, or a ClassCastException is thrown here.
                    mAppIcon.setImageUrl((String) mCurMap.get("icon"), mApp.mImageLoader, R.drawable.def_icon);
                    mAppName.setText((String) mCurMap.get("app_name"));
                    mAppScore.setBackgroundResource(Constant.SCORELEVEL[Constant.getScoreLevel((Integer)mCurMap.get("score"))]);
                    mAppType.setText((String) mCurMap.get("cat_name") + "  " + (String) mCurMap.get("size") + "MB");
                    mDownloadCount.setText((String) mCurMap.get("download_count"));
                    mDetailsFragment.setDetails(mCurMap, false);
                    // Tasks are keyed by download_url. When nothing is downloading for this app,
                    // task is null and the button status is set from the map alone.
                    DownloadTask task = mApp.mDownloadTasks.get(mCurMap.get("download_url"));
                    CustomApplication.setDownloadButtonStatus(mAppDownload, task, mCurMap, mActivity, CustomApplication.TEXTTYPEPERCENT, null);
                    System.out.println(PRINTTAG +  "getAppDetalis__MSG_GET_INFO_SUCCESS__(String)mCurMap.get(Constant.DOWNLOADCOUNT) = " + (String) mCurMap.get("download_count"));
                    break;
                case MSG_GET_INFO_FAIL:
                    CustomApplication.loadingAnimationStop(mV);
                    mReloadLayout.setVisibility(View.VISIBLE);
                    System.out.println(PRINTTAG +  "getAppDetalis__MSG_GET_INFO_FAIL");
                    break;
                }
            }
        };
        ImageView root = (ImageView) mV.findViewById(R.id.root);
        root.setOnClickListener(this);
        View infoBorder = mV.findViewById(R.id.info_border);
        infoBorder.setOnClickListener(this);
        mAppIcon = (NetworkImageView) mV.findViewById(R.id.app_icon);
        mAppName = (TextView) mV.findViewById(R.id.app_name);
        mAppScore = (ImageView) mV.findViewById(R.id.app_score);
        mAppType = (TextView) mV.findViewById(R.id.app_type);
        mAppDownload = (TextView) mV.findViewById(R.id.download);
        mAppDownload.setOnClickListener(this);
        mDownloadCount = (TextView) mV.findViewById(R.id.download_count);

        for(int i = 0 ; i < mButtons.length ; i++){
            mButtons[i] = (TextView) mV.findViewById(TEXTBUTTONIDS[i]);
            mButtons[i].setOnClickListener(this);
            mFlags[i] = (ImageView) mV.findViewById(TEXTSELECTEDFLAGIDS[i]);
        }
        // Runs before the pages exist, which works because it only touches the tab buttons and
        // flags.
        setCurPage(0);

        // New page fragments are created on every view creation. Their order in mFragments defines
        // the pager positions that the adapter returns.
        mDetailsFragment = new AppDetailsFragment();
        mPlFragment = new AppPLFragment();
        mFragments.add(mDetailsFragment);
        mFragments.add(mPlFragment);

        mViewPager = (ViewPager) mV.findViewById(R.id.viewpager);
        // With only two pages, this keeps both pages alive instead of recreating them on swipe.
        mViewPager.setOffscreenPageLimit(2);
        mPagerAdapter = new AppFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurPage(position);
                // The second page gets the current map only when it becomes visible; leaving it
                // hides the soft keyboard.
                if(position == 1){
                    mPlFragment.setInfo(mCurMap);
                }else{
                    CustomApplication.hideSoftInput(mActivity);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        mReloadLayout = (RelativeLayout) mV.findViewById(R.id.reload_layout);
        TextView reload = (TextView) mV.findViewById(R.id.reload);
        reload.setOnClickListener(this);
        System.out.println(PRINTTAG +  "onCreateView");
        return mV;
    }

    // Refreshes the download button from the shared task map; it does nothing until setAppInfo has
    // supplied a map.
    public void setDownloadStatus(){
        if(mCurMap != null){
            DownloadTask task = mApp.mDownloadTasks.get(mCurMap.get("download_url"));
            CustomApplication.setDownloadButtonStatus(mAppDownload, task, mCurMap, mActivity, CustomApplication.TEXTTYPEPERCENT, null);
        }
    }

    // Also acts as an identity token: network callbacks compare their map to this field to drop
    // responses for an app no longer shown.
    HashMap<String,Object> mCurMap = null;
    public void setAppInfo(HashMap<String,Object> mapData){
        System.out.println(PRINTTAG +  "setAppInfo");
        if(mApp == null){
            mApp = CustomApplication.getInstance(mActivity);
        }
        // A null map is ignored, so the previously shown app stays on screen.
        if(mapData != null){
            mCurMap = mapData;
            getAppDetalis(mapData);

            if(mReloadLayout != null){
                mReloadLayout.setVisibility(View.GONE);
            }

            // Each new app opens on the details tab, with the tab markers reset to match.
            mViewPager.setCurrentItem(0);
            setCurPage(0);
            DownloadTask.setInfoProgress(mActivity, null, mAppDownload,
                    mApp, mCurMap);
            // Resets the second page for the new app; the null check covers calls made before the
            // view was built.
            if(mPlFragment != null){
                mPlFragment.hideEvaluateBox();
                mPlFragment.restoreDefaultInfo();
            }
        }
    }

    //***************************获取应用详情***************************//
    private void sendMessages(int messageCode){
        // Only what is set; the handler reads mCurMap itself rather than taking data from the
        // message.
        Message message = new Message();
        message.what = messageCode;
        mHandler.sendMessage(message);
    }

    // Starts the loading animation and hides the reload layout, then requests details by app_id
    // and ver_id. Both must be Integers in the map, or the cast and unboxing throw before any
    // request is sent.
    private void getAppDetalis(final HashMap<String,Object> map){
        System.out.println(PRINTTAG +  "getAppDetalis");
        CustomApplication.loadingAnimationStar(mV);
        if(mReloadLayout != null){
            mReloadLayout.setVisibility(View.GONE);
        }
        UrlConnect urlConnect = UrlConnect.getInstance(getActivity());
        int app_id = (Integer) map.get("app_id");
        int ver_id = (Integer) map.get("ver_id");
        urlConnect.getAppDetails(app_id, ver_id, new UrlConnect.UrlListener() {

            @Override
            public void onResult(Object result) {
                System.out.println(PRINTTAG +  "getAppDetalis__onResult = " + result);
                // Reference comparison: if app A is opened and then app B before A's response
                // arrives, A's map is no longer mCurMap and its result is dropped.
                if(map != mCurMap){
                    return; // the details of an app no longer shown
                }
                // Any exception from a wrong type or a missing status is swallowed. The success
                // message is still posted, so the views show whatever mCurMap already holds.
                try {
                    JSONObject json = (JSONObject) result;

                    //判断是否返回成功
                    int status = (Integer) json.opt("status");
                    if(status == 1){
                        JSONArray jsonarray = (JSONArray) json.opt("data");
                        APKInfos.addAppInfo(mCurMap, jsonarray);
                    }
                } catch (Exception e) {
                }
                sendMessages(MSG_GET_INFO_SUCCESS);
            }

            @Override
            public void onError(String msg) {
                System.out.println(PRINTTAG +  "getAppDetalis__onError__msg = " + msg);
                if(map != mCurMap){
                    return;
                }
                // Only a failure for the current map shows the reload layout.
                sendMessages(MSG_GET_INFO_FAIL);
            }
        });
    }

    // Position must be 0 or 1, and 1 - position selects the other tab. For example, with position
    // 1, button 1 is disabled and flag 1 shown, while button 0 is enabled and flag 0 hidden. The
    // disabled button marks the current tab.
    private void setCurPage(int position){
        mButtons[position].setEnabled(false);
        mFlags[position].setVisibility(View.VISIBLE);

        mButtons[1-position].setEnabled(true);
        mFlags[1-position].setVisibility(View.GONE);
    }

    // Rewrites DownloadTask.mInfoDown from the controller status only when the task, its
    // controller and that view all exist. The host activity is notified in every case, including
    // when nothing was rewritten.
    private void changeInfoFaceStatus(DownloadTask task){
        if(task != null && task.controller != null && DownloadTask.mInfoDown != null){
            switch(task.controller.getStatus()){
            case 0:
                // NETWORK_NULL always shows wait_wifi1. NETWORK_MOBILE shows waitting only when the
                // controller allows downloads in that mode; any other network shows waitting.
                if(CustomApplication.whichNetworkAvailable(mActivity) == CustomApplication.NETWORK_NULL){
                    DownloadTask.mInfoDown.setText(R.string.wait_wifi1);
                }else{
                    if(CustomApplication.whichNetworkAvailable(mActivity) == CustomApplication.NETWORK_MOBILE){
                        if(task.controller.mCanDownloadByMobile){
                            DownloadTask.mInfoDown.setText(R.string.waitting);
                        }else{
                            DownloadTask.mInfoDown.setText(R.string.wait_wifi1);
                        }
                    }else{
                        DownloadTask.mInfoDown.setText(R.string.waitting);
                    }
                }
                break;
            // Example: downloadedSize 512 and fileSize 2048 give 25.0, which mDf1 formats before
            // the "%" is appended. A fileSize of 0 or less skips the division and shows "0%".
            case 1:
                String p = "0";
                if(task.fileSize > 0){
                    double progress = task.downloadedSize * 100 * 1.0 / (task.fileSize) ;
                    p = task.mDf1.format(progress);
                }
                DownloadTask.mInfoDown.setText(p + "%");
                break;
            // Shows the goon label, which infoDown later treats as the resume case.
            case 2:
                DownloadTask.mInfoDown.setText(R.string.goon);
                    break;
            default:
                break;
            }
        }
        if(mActivity != null && mActivity instanceof MainActivity){
            ((MainActivity)mActivity).adapterNotifyForAppInfo();
        }else if(mActivity != null && mActivity instanceof SecondPageActivity){
            ((SecondPageActivity)mActivity).adapterNotifyForAppInfo();
        }
    }

    private AlertDialog mAlertDialog;
    // Warns about mobile data use, with the size still to download. That size is the filesize
    // string minus the length of any ".tmp" file at the local path for this url and version.
    // filesize must be a numeric String, or parseLong throws.
    private void showMobileDataNoticeDialog(final boolean isTaskExist, final DownloadTask task, final boolean needSave, final HashMap<String,Object> mapData, final MyTextViewListener myTextViewListener){
        long fileSize = Long.parseLong((String) mapData.get("filesize"));
        //减去已下载的临时文件大小
        File temFile = new File(CustomApplication.getLocalFileByUrl(mActivity, (String) mapData.get("download_url"), "V" + (Integer)mapData.get("version_code")) + ".tmp");
        if (temFile.exists()) {//文件已存在
            fileSize = fileSize - temFile.length();
        }
        // Bytes are converted to MB rounded to two decimals: 1572864 bytes becomes 1.5 MB, then
        // 150 after multiplying by 100 and rounding, then 1.5 after dividing by 100.0.
        float size = (float) (Math.round((float) fileSize/1024/1024*100)/100.0);
        String fileSizeStr = "" + size;
        mAlertDialog = new AlertDialog.Builder(mActivity)
        .setTitle(getResources().getString(R.string.mobile_data_title))
        .setMessage(getResources().getString(R.string.mobile_data_content, fileSizeStr))
        .setNegativeButton(R.string.mobile_data_ok,
                new DialogInterface.OnClickListener() {
            // The negative button (mobile_data_ok) passes true to resume or startToDownload, and
            // the positive button (mobile_data_cancel) passes false. Both save the item when
            // needSave is set and refresh the status. Cancelling with the back key does neither.
            public void onClick(DialogInterface dialog, int which) {
                if(isTaskExist){
                    task.controller.resume(true);
                }else{
                    myTextViewListener.startToDownload(task, true);
                }
                if(needSave){
                    DownListManager.saveDownItem(mActivity, mapData, "0", -1);
                }
                changeInfoFaceStatus(task);
            }
        })
        .setPositiveButton(R.string.mobile_data_cancel,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(isTaskExist){
                    task.controller.resume(false);
                }else{
                    myTextViewListener.startToDownload(task, false);
                }
                if(needSave){
                    DownListManager.saveDownItem(mActivity, mapData, "0", -1);
                }
                changeInfoFaceStatus(task);
            }
        })
        .setCancelable(true)
        .create();
        mAlertDialog.getWindow().setWindowAnimations(R.style.dialogAnimation1);
        mAlertDialog.show();
    }

    // Chooses an action by comparing the current text of DownloadTask.mInfoDown with string
    // resources. That view must already be set when the download button is clicked.
    private void infoDown(HashMap<String, Object> mapData){
        MyTextViewListener myTextViewListener = new MyTextViewListener(null,
                null, mapData, mActivity, 0, 0);
        DownloadTask task = mApp.mDownloadTasks.get(mapData.get("download_url"));
        //未安装
        if(getResources().getString(R.string.download).equals(DownloadTask.mInfoDown.getText().toString())){
            if(task == null){
                task = new DownloadTask(mActivity, mapData);
                mApp.mDownloadTasks.put((String) mapData.get("download_url"),task);
            }

                // On mobile data, starting waits for the dialog, which saves the item because
                // needSave is true. On any other network, the download starts and the item is
                // saved at once.
                if(CustomApplication.whichNetworkAvailable(mActivity) == CustomApplication.NETWORK_MOBILE){
                    showMobileDataNoticeDialog(false, task, true, mapData, myTextViewListener);
                }else{
                    if(myTextViewListener != null){
                        myTextViewListener.startToDownload(task, false);

                        DownListManager.saveDownItem(mActivity, mapData, "0", -1);

                        changeInfoFaceStatus(task);
                    }
                }
        }else if(getResources().getString(R.string.goon).equals(DownloadTask.mInfoDown.getText().toString())){//继续
            // Resume case: unlike a fresh download, the item is not saved again.
            if(task == null){
                task = new DownloadTask(mActivity, mapData);
                mApp.mDownloadTasks.put((String) mapData.get("download_url"),task);
            }
            // A task without a controller is started through the listener. A task that has one is
            // resumed through its controller if the dialog is used; without the dialog it also
            // goes through startToDownload.
            if(task.controller == null){//新建的任务还没有controller
                    if(CustomApplication.whichNetworkAvailable(mActivity) == CustomApplication.NETWORK_MOBILE){
                        showMobileDataNoticeDialog(false, task, false, mapData, myTextViewListener);
                    }else{
                        if(myTextViewListener != null){
                            myTextViewListener.startToDownload(task, false);
                            changeInfoFaceStatus(task);
                        }
                    }
            }else{
                if(CustomApplication.whichNetworkAvailable(mActivity) == CustomApplication.NETWORK_MOBILE){
                    showMobileDataNoticeDialog(true, task, false, mapData, myTextViewListener);
                }else{
                    if(myTextViewListener != null){//已有controller
                         myTextViewListener.startToDownload(task, false);
                         changeInfoFaceStatus(task);
                    }
                }
            }
        }else if(getResources().getString(R.string.downloading).equals(DownloadTask.mInfoDown.getText().toString()) || DownloadTask.mInfoDown.getText().toString().contains("%")){//下载中
            if(task.controller != null){//点击暂停按钮
                task.controller.pause();
                changeInfoFaceStatus(task);
            }
        }else if(getResources().getString(R.string.waitting).equals(DownloadTask.mInfoDown.getText().toString()) || getResources().getString(R.string.wait_wifi1).equals(DownloadTask.mInfoDown.getText().toString())){//等待下载
            if(task.controller != null){
                task.controller.pause();
                changeInfoFaceStatus(task);
            }
        }else if(getResources().getString(R.string.apk_install).equals(DownloadTask.mInfoDown.getText().toString())){
            // Installs from the same local path that the dialog uses for its ".tmp" file, without
            // the suffix.
            CustomApplication.installAPK(mActivity,
                    CustomApplication.getLocalFileByUrl(mActivity,
                             (String)mapData.get("download_url"), "V" + (Integer)mapData.get("version_code")), mapData);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        // Tapping the root view hides the keyboard and asks whichever host activity is present to
        // run faceOutAppInfoPage; other hosts are ignored.
        case R.id.root:
            System.out.println(PRINTTAG +  "R.id.root");
            if(mActivity instanceof MainActivity){
                CustomApplication.hideSoftInput(mActivity);
                ((MainActivity)mActivity).faceOutAppInfoPage();
            }else if(mActivity instanceof SecondPageActivity){
                CustomApplication.hideSoftInput(mActivity);
                ((SecondPageActivity)mActivity).faceOutAppInfoPage();
            }
            break;
        case R.id.reload://重新加载
            // Retries the request for the app currently shown; mCurMap must already be set.
            getAppDetalis(mCurMap);
            break;
        case R.id.info_border://只打印日志
            System.out.println(PRINTTAG +  "info_border");
            break;
        case R.id.download:
            infoDown(mCurMap);
            break;
        case R.id.app_details:
            // setCurPage also runs from onPageSelected. Calling it here updates the markers even
            // when the page does not change.
            mViewPager.setCurrentItem(0);
            setCurPage(0);
            break;
        case R.id.app_pl:
            mViewPager.setCurrentItem(1);
            setCurPage(1);
            break;
        }
    }

    // Serves pages from mFragments. Positions past the end fall back to the first page, although
    // getCount keeps the pager within range.
    class AppFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public AppFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if(position < mFragments.size()){
                fragment = mFragments.get(position);
            }else{
                fragment = mFragments.get(0);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    }
}
