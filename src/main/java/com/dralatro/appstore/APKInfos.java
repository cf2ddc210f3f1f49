/*
 * Turns app-store JSON responses into lists of string-keyed maps that list screens can bind to,
 * and keeps those lists together in one lazily created shared instance. The static converters each
 * take a target list and a JSONArray, clear the list first when the refresh flag is set, then
 * append one map per JSON element. Download counts, sizes and timestamps are turned into display
 * strings on the way in. addAppInfo instead refreshes a single existing map in place, but only
 * when its "app_id" matches the incoming record.
 */
package com.dralatro.appstore;

import android.annotation.SuppressLint;

import com.dralatro.appstore.utils.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/********************************************************************
 * 文件名称:APKInfos
 *     class APKInfos
 *     apk信息类
 ********************************************************************/
@SuppressLint("SimpleDateFormat")
public class APKInfos {
	
	//apk列表信息类型编号
	public static final int TYPEIDALL = -1;//全部分类

	public static final String APKPACKAGENAME = "packagename";
	public static final String APKISINSTALL = "apkisinstall";
	public static final String APKVERSIONCODE = "apkversioncode";
	public static final String APKVERSIONNAME = "apkversionname";
	public static final String APKNAME = "apkname";
	public static final String APKPATH = "apkpath";//apk存储路径
	public static final String APPLICATIONINFO = "applicationInfo";
	public static final String PACKAGE = "package:";
	
	public static final int LEVEL_1 = 100;
	public static final int LEVEL_2 = 80;
	public static final int LEVEL_3 = 60;
	
	/**推荐apk列表*/
	public ArrayList<Map<String,Object>> mRecommendApkList;
	
	/**f1~f3分类列表(包括f1~f3所有分类)*/
	public ArrayList<Map<String,Object>> mLearningTypes;
	public ArrayList<Map<String,Object>> mApplicationTypes;
	public ArrayList<Map<String,Object>> mGameTypes;
	
	/**apk分类，也包括所有的分类(f1,f2....)*/
	public ArrayList<Map<String,Object>> mTypes;
		
	/**样例apk列表*/
	public ArrayList<Map<String,Object>> mLearningApkList;
	public ArrayList<Map<String,Object>> mApplicationApkList;
	public ArrayList<Map<String,Object>> mGameApkList;
	public ArrayList<Map<String,Object>> mRankApkList;
		
	//apk评论列表
	public ArrayList<Map<String,Object>> mApkPLList;
	
	//搜索apk列表
	public ArrayList<Map<String, Object>> mSearchApkList;
	
	//下载列表apk列表
	public ArrayList<Map<String, Object>> mDownloadApkList;
	
	//更新apk列表
	public ArrayList<Map<String, Object>> mUpdateApkList;
	
	//app安装常驻列表
	public ArrayList<Map<String, Object>> mAppInstallList;
	
	//静默安装app列表
	public ArrayList<Map<String, Object>> mSlientInstallAppList;
	
	//当前apkItem的弹窗信息
	public HashMap<String, Object> mCurApkInfo;
	//当前显示的apk id
	public int mCurrentApkInfoId;
	
	/**
	 * Instance fields start out null, so each null check here always succeeds and every list
	 * begins empty rather than null, which lets callers add to or clear them without null tests.
	 * mCurrentApkInfoId starts at -1 until a caller sets it.
	 */
	public APKInfos() {
		mCurrentApkInfoId = -1;
		if (null == mRecommendApkList) {
			mRecommendApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mLearningTypes) {
			mLearningTypes = new ArrayList<Map<String,Object>>();
		}
		if (null == mApplicationTypes) {
			mApplicationTypes = new ArrayList<Map<String,Object>>();
		}
		if (null == mGameTypes) {
			mGameTypes = new ArrayList<Map<String,Object>>();
		}
		if (null == mTypes) {
			mTypes = new ArrayList<Map<String,Object>>();
		}
		if (null == mLearningApkList) {
			mLearningApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mApplicationApkList) {
			mApplicationApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mGameApkList) {
			mGameApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mRankApkList) {
			mRankApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mApkPLList) {
			mApkPLList = new ArrayList<Map<String,Object>>();
		}
		if (null == mSearchApkList) {
			mSearchApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mDownloadApkList) {
			mDownloadApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mUpdateApkList) {
			mUpdateApkList = new ArrayList<Map<String,Object>>();
		}
		if (null == mAppInstallList) {
			mAppInstallList = new ArrayList<Map<String,Object>>();
		}
		if (null == mSlientInstallAppList) {
			mSlientInstallAppList = new ArrayList<Map<String,Object>>();
		}
	}
	private static APKInfos mInstance = null;
	/**
	 * Creates the shared instance on first call and returns the same one afterwards, until
	 * clearInstance drops it.
	 */
	public static APKInfos getInstance() {
		if (null == mInstance) {
			mInstance = new APKInfos();
		}
		return mInstance;
	}
	/**
	 * clear mInstance
	 */
	public void clearInstance() {
		// Only the static reference is dropped; a caller still holding the old instance keeps its
		// lists, and the next getInstance builds fresh, empty ones.
		mInstance = null;
	}
	
	/**
	 * jsonarry to apk list
	 * @param apkarry
	 */
	public static void AddAPKSList(ArrayList<Map<String,Object>> APKSlist, JSONArray apkarry, boolean isAddOrRefresh) {
		// With the flag false, the new entries are appended after the existing ones, which is how
		// paging adds more items.
		if(isAddOrRefresh) {
			APKSlist.clear();//首次全推和下拉刷新的时候清空原列表
		}
		
		for(int i = 0; i < apkarry.length(); i++) {
			HashMap<String,Object> itemapkMap = new HashMap<String,Object>();
			// opt returns Object, so each element must be a JSONObject; any other element type
			// fails this cast.
			JSONObject jsonapk = (JSONObject) apkarry.opt(i);
			itemapkMap.put("app_id", jsonapk.optInt("app_id"));
			itemapkMap.put("pkg_name", jsonapk.optString("pkg_name"));
			itemapkMap.put("app_name", jsonapk.optString("app_name"));
			itemapkMap.put("icon", jsonapk.optString("icon"));
			itemapkMap.put("download_url", jsonapk.optString("download_url"));
			int downloadCount = jsonapk.optInt("download_count", 0);
			
			
			// Counts of 100000 or more use whole ten-thousands, and integer division truncates:
			// 259999 becomes 25, giving "(25万人下载)".
			if (downloadCount >= 100000) {
				//下载量大于10w 显示为**万人下载
				downloadCount = downloadCount/10000;
				itemapkMap.put("download_count", "(" + downloadCount + "万人下载)");
			} else {
				// Counts from 10000 to 99999 are divided by 10000.0 and formatted by
				// Constant.MDF1, so 12345 passes 1.2345 to it; below 10000 the raw count is shown,
				// for example "(999人下载)", and a missing key yields 0.
				if (downloadCount >= 10000) {
					//下载量大于万小于十万 显示为*.*万人下载
					double info = downloadCount * 1.0;
					String stringinfo = Constant.MDF1.format(info / 10000.0);
					itemapkMap.put("download_count", "(" + stringinfo + "万人下载)");
				} else {
					itemapkMap.put("download_count", "(" + downloadCount + "人下载)");
				}
			}
			itemapkMap.put("cat_id", jsonapk.optInt("cat_id", 0));
			itemapkMap.put("cat_name", jsonapk.optString("cat_name", ""));
			long size = jsonapk.optLong("size");
			// 字节转为MB, 保留两位小数
			float format = (float) (Math.round(size / 1024.0F / 1024.0F * 100.0F) / 100.0);
			String formatString = format + "";
			itemapkMap.put("size", formatString);
			itemapkMap.put("filesize", "" + size);
			itemapkMap.put("developer", jsonapk.optString("developer"));
			itemapkMap.put("version", jsonapk.optString("version"));
			itemapkMap.put("version_code", jsonapk.optInt("version_code"));
			itemapkMap.put("ver_id", jsonapk.optInt("ver_id"));
			itemapkMap.put("info", jsonapk.optString("info"));
			String updatetime = "2016.02.26";
			try{
				SimpleDateFormat fm2 = new SimpleDateFormat("yyyy.MM.dd");
				// update_time is in seconds; multiplying by 1000L makes the product a long, so
				// millisecond values past the int range do not overflow. getInt throws when the
				// key is missing or not numeric, and the catch then keeps the fixed fallback
				// string.
				updatetime = fm2.format(new Date((jsonapk.getInt("update_time")*1000L)));
			}catch(Exception e){
				updatetime = "2016.02.26";
			}
			itemapkMap.put("update_time", updatetime);
			// Stored as the JSONArray itself, or null when the key is absent or not an array, so
			// readers must check for null.
			itemapkMap.put("path_list", jsonapk.optJSONArray("path_list"));
			itemapkMap.put("score", jsonapk.optInt("score", 0));
			itemapkMap.put("force_update", jsonapk.optInt("force_update", 0));
			APKSlist.add(itemapkMap);
		}
	}
	
	/**
	 * jsonarry to Apk's PL list
	 * @param APKSPLlist
	 * @param PLarry
	 */
	public static void AddAPKPLList(ArrayList<Map<String,Object>> APKSPLlist, JSONArray PLarry, boolean isAddOrRefresh) {
		if(isAddOrRefresh) {
			APKSPLlist.clear();//重新刷新
		}
		
		// Each element is handed to makePLItemMap, so one comment shape is shared by bulk lists
		// and single items.
		for(int i = 0; i < PLarry.length(); i++) {
			JSONObject jsonPL = (JSONObject) PLarry.opt(i);
			APKSPLlist.add(makePLItemMap(jsonPL));
		}
	}
	
	/**
	 * jsonobj to one pl item map
	 * @param jsonPL
	 * @return 评论项map
	 */
	public static HashMap<String,Object> makePLItemMap(JSONObject jsonPL) {
		HashMap<String,Object> PLMap = new HashMap<String,Object>();
		try{
			PLMap.put("username", jsonPL.optString("username"));
		}catch(Exception e) {
			PLMap.put("username", "未知用户");
			e.printStackTrace();
		}
		PLMap.put("user_avatar", jsonPL.optString("user_avatar"));
		PLMap.put("score", jsonPL.optInt("score"));
		PLMap.put("avg_score", jsonPL.optInt("avg_score", 0));
		String createtime = "未知时间";
		try{
			SimpleDateFormat fm2 = new SimpleDateFormat("yyyy-MM-dd");
			// Both parts are formatted from the same seconds value, giving "yyyy-MM-dd  HH:mm:ss"
			// with two spaces between date and time; if create_time is missing or invalid, the
			// whole value becomes "未知时间".
			createtime = fm2.format(new Date((jsonPL.getInt("create_time")*1000L)));
			fm2 = new SimpleDateFormat("HH:mm:ss");
			createtime += "  " + fm2.format(new Date((jsonPL.getInt("create_time")*1000L)));
		}catch(Exception e){
			createtime = "未知时间";
		}
		PLMap.put("create_time", createtime);
		PLMap.put("content", jsonPL.optString("content"));
		return PLMap;
	}
	
	/**
	 * jsonarry to app type list, 首项为"全部"
	 * @param apptypes
	 * @param array
	 */
	public static void addAppTypesList(ArrayList<Map<String,Object>> apptypes, JSONArray array, boolean isAddOrRefresh) {
		if(isAddOrRefresh) {
			apptypes.clear();//重新刷新
		}
		
		// The "全部" entry with cat_id TYPEIDALL is added on every call, whatever the flag, so with
		// the flag set it is always the first item in the list.
		HashMap<String,Object> typemap = new HashMap<String,Object>();
		typemap.put("cat_id", TYPEIDALL);
		typemap.put("name", "全部");
		apptypes.add(typemap);
		
		for (int i = 0; i < array.length(); i++) {
			HashMap<String,Object> typeMap = new HashMap<String,Object>();
			JSONObject json = array.optJSONObject(i);
			// A category without cat_id gets -1, the same value as TYPEIDALL.
			typeMap.put("cat_id", json.optInt("cat_id", -1));
			typeMap.put("name", json.optString("name", ""));
			apptypes.add(typeMap);
		}
	}
	
	/**
	 * jsonarry to ad list
	 * @param ads
	 * @param array
	 */
	public static void addAds(ArrayList<Map<String,Object>> ads, JSONArray array, boolean isAddOrRefresh) {
		if(isAddOrRefresh) {
			ads.clear();//重新刷新
		}
		
		for (int i = 0; i < array.length(); i++) {
			HashMap<String,Object> adMap = new HashMap<String,Object>();
			JSONObject json = array.optJSONObject(i);
			adMap.put("id", json.optInt("id", -1));
			adMap.put("name", json.optString("name", ""));
			adMap.put("link", json.optString("link", ""));
			adMap.put("image", json.optString("image", ""));
			ads.add(adMap);
		}
	}

	/**
	 * add apk's  detail info
	 * @param MainMap
	 * @param apkarry
	 */
	public static void addAppInfo(HashMap<String,Object> MainMap, JSONArray apkarry){
		// Only the first element of the array is read. MainMap must already hold an Integer under
		// "app_id"; if it does not, the unboxing below throws.
		JSONObject jsonapk = (JSONObject) apkarry.opt(0);
		System.out.println("addAppInfo__(Integer)json.optInt(Constant.APPID) = " + (Integer)jsonapk.optInt("app_id")
                + "__(Integer)map.get(Constant.APPID) = " + (Integer)MainMap.get("app_id"));
		int jsonAppId = jsonapk.optInt("app_id");
		int mapAppId = ((Integer)MainMap.get("app_id")).intValue();
   		// When the ids differ, the map is left unchanged. When they match, the map is overwritten
   		// in place, so any view holding this same map sees the new detail values. force_update is
   		// not touched here.
   		if( jsonAppId == mapAppId) {
   			MainMap.put("app_id", jsonapk.optInt("app_id"));
   			MainMap.put("ver_id", jsonapk.optInt("ver_id"));
   			MainMap.put("app_name", jsonapk.optString("app_name"));
   			MainMap.put("developer", jsonapk.optString("developer"));
   			MainMap.put("cat_id", jsonapk.optInt("cat_id", 0));
   			MainMap.put("cat_name", jsonapk.optString("cat_name", ""));
   			MainMap.put("pkg_name", jsonapk.optString("pkg_name"));
   			String updatetime = "2016.02.26";
   			try{
				SimpleDateFormat fm2 = new SimpleDateFormat("yyyy.MM.dd");
				updatetime = fm2.format(new Date((jsonapk.getInt("update_time")*1000L)));
			}catch(Exception e){
				updatetime = "2016.02.26";
			}
			MainMap.put("update_time", updatetime);
   			MainMap.put("download_url", jsonapk.optString("download_url"));
   			
   			int downloadCount = jsonapk.optInt("download_count", 0);
			// Same count formatting as in AddAPKSList: for example 250000 gives "(25万人下载)", 50000
			// passes 5.0 to Constant.MDF1, and 300 gives "(300人下载)".
			if (downloadCount >= 100000) {
				//下载量大于10w 显示为**万人下载
				downloadCount = downloadCount/10000;
				MainMap.put("download_count", "(" + downloadCount + "万人下载)");
			} else {
				if (downloadCount >= 10000) {
					//下载量大于万小于十万 显示为*.*万人下载
					double info = downloadCount * 1.0;
					String stringinfo = Constant.MDF1.format(info / 10000.0);
					MainMap.put("download_count", "(" + stringinfo + "万人下载)");
				} else {
					MainMap.put("download_count", "(" + downloadCount + "人下载)");
				}
			}
			
   			MainMap.put("score", jsonapk.optInt("score", 0)); 
   			MainMap.put("icon", jsonapk.optString("icon"));
   			MainMap.put("version", jsonapk.optString("version"));
   			
   			MainMap.put("version_code", jsonapk.optInt("version_code"));
   			
   			long size = jsonapk.optLong("size");
			// 字节转为MB, 保留两位小数
			float format = (float) (Math.round(size / 1024.0F / 1024.0F * 100.0F) / 100.0);
			String formatString = format + "";
   			MainMap.put("size", formatString);
   			MainMap.put("filesize", "" + size);
   			
   			
   			MainMap.put("info", jsonapk.optString("info"));
   			MainMap.put("path_list", jsonapk.optJSONArray("path_list"));
   			System.out.println("addAppInfo__json.optInt(Constant.DOWNLOADCOUNT, 0) = " + jsonapk.optInt("download_count", 0));
   		}
	}
}
