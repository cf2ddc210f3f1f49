/*
 * Wraps a single WebView that shows either a feedback form or a feedback list, with both addresses
 * built by the static setUrl. When the page asks for a file, the chooser callback is parked in a
 * field and a SelectorManager dialog offers camera, album or cancel. The host Activity must pass
 * its onActivityResult calls to imageChooseDeal, which may go through a CropManager crop step.
 * receiveValue then hands the chosen Uri, or null, to the parked callback and clears it. The
 * Context must be an Activity, because activities are started through a cast, and setUrl should
 * run before construction because init loads the form address at once.
 */
package com.dream.webfeedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.crop.CropManager;
import com.android.crop.UriUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/*
 * web显示
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebManager {
	private static final String TAG = "Web_Manager";
	
	//反馈页url, 由setUrl重新生成
	private static String FB_URL = "https://bug.feedback.example/index.php?s=/App/Index/add" + 
			"/package/com.dream.dreamnews" + 
			"/name/新闻公告" + 
			"/model/G500_device_4.4" + 
			"/token/YOUR_TOKEN" + 
			"/timestamp/1448429621" + 
			"/sign/YOUR_SIGN" + ".html";
	
	//反馈列表url, 由setUrl重新生成
	private static String LIST_URL = "https://bug.feedback.example/index.php?s=/App/Index/index" + 
			"/package/com.dream.dreamnews" +
			"/name/新闻公告" +
			"/model/G500_device_4.4" +
			"/token/YOUR_TOKEN" +
			"/timestamp/1448429621" +
			"/sign/YOUR_SIGN" + ".html";
	
	public static final int CAMERA_REQUEST_CODE = 20151121;//拍照请求码
	public static final int ALBUM_REQUEST_CODE = 20151122;//相册选择请求码
	public static final int CROP_REQUEST_CODE = 20151123;//裁剪请求码

	/**
	 * Worked out once, when the class loads, from the external storage root; crop output files go
	 * in this directory.
	 */
	private static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "WebFeedback/temp/";

	private Context mContext = null;
	private WebView mWeb = null;
	
	/**
	 * At most one pending chooser callback is kept for each API path: the single-Uri callback
	 * below API 20 and the array callback from API 20 up. receiveValue empties the field, and
	 * until it does, new chooser requests are ignored.
	 */
	private ValueCallback<Uri> mUploadMessage = null;
	private ValueCallback<Uri[]> mUploadMessages = null;
	public File mCameraFile = null;
	
	private SelectorManager mSM = null;
	
	private Handler mHandler = null;
	
	public WebManager(Context context) {
		mContext = context;
		mWeb = new WebView(mContext);
		init();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		Log.i(TAG, "init()");
		
		WebSettings webSettings = mWeb.getSettings();
        webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        
        // Returning true after loadUrl keeps every link navigation inside this WebView instead of
        // handing it to another app.
        mWeb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
		mWeb.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back only goes back in the page history; when there is no history the key
                    // stays unhandled, so the host can close as usual.
                    if (keyCode == KeyEvent.KEYCODE_BACK && mWeb.canGoBack()) {
                    	mWeb.goBack();
                        handled = true;
                    }
                }
                return handled;
			}
		});
		
		mWeb.setWebChromeClient(new MyWebChromeClient(new WebChromeClient()) {
			
			@Override
            public void onProgressChanged(WebView view, int newProgress) {
                onProgressChangedDeal(newProgress);
            }
			
			@Override
			public void openFileChooser(ValueCallback<Uri> uploadFile) {   
				fileChooseDeal(uploadFile, null);
			}
			
			// Both longer overloads ignore their extra arguments and fall back to the one-argument
			// version.
			@Override
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {   
	            openFileChooser(uploadFile);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {   
	            openFileChooser(uploadFile);
			}
			
			@Override
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				// Returning true tells the WebView the request was taken, so the callback must be
				// answered later through receiveValue.
				fileChooseDeal(null, filePathCallback);
				return true;
			}

        });
		
		switchDeal(false);
	}
	
	/**
	 * 判断SDK版本是否高于19
	 * @return true版本>19, false版本<=19
	 */
	private boolean isSdkVersion5() {
		// The API level, not the chooser method the page used, decides which callback field is
		// read and written.
		return Build.VERSION.SDK_INT > 19;
	}
	
	/**
	 * 文件选择处理,弹出选择框
	 * @param uploadFile SDK<=19时的选择返回值
	 * @param uploadFiles SDK>19时的选择返回值
	 */
	private void fileChooseDeal(ValueCallback<Uri> uploadFile, ValueCallback<Uri[]> uploadFiles) {
		if (isSdkVersion5()) {
			// While a chooser is still pending, a second request returns here without storing its
			// callback or showing the dialog.
			if (mUploadMessages != null) {
				return;
			}
			mUploadMessages = uploadFiles;
		} else {
			if (mUploadMessage != null) {
				return;
			}
			mUploadMessage = uploadFile;
		}
		
		// The dialog and its handlers are made once and reused for each later chooser request.
		if (mSM == null) {
			mSM = new SelectorManager(mContext){

				@Override
				public void onCameraClick() {//拍照操作
					Log.i(TAG, "onCameraClick()");
					mCameraFile = null;
					// 状态
					String state = Environment.getExternalStorageState();
					// 判断SD卡是否挂载
					if (!state.equals(Environment.MEDIA_MOUNTED)) {
						Log.e(TAG, "sd unmounted");
						ToastManager.toastCenter(mContext, "存储盘不可用");
						receiveValue(null);
						return;
					}
					
					try {
						// 存放照片的文件
						mCameraFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					Uri uri = Uri.fromFile(mCameraFile);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					((Activity) mContext).startActivityForResult(intent, CAMERA_REQUEST_CODE);
				}

				@Override
				public void onAlbumClick() {//相册操作
					Log.i(TAG, "onAlbumClick()");
					Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
                    i.addCategory(Intent.CATEGORY_OPENABLE); 
                    i.setType("image/*"); 
                    ((Activity) mContext).startActivityForResult(Intent.createChooser(i,"Image Browser"), ALBUM_REQUEST_CODE);  
				}

				@Override
				public void onCancelClick() {//取消操作
					Log.i(TAG, "onCancelClick()");
					receiveValue(null);
				}
				
			};
		}
		
		mSM.showDialog();
	}
	
	public void imageChooseDeal(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "imageChooseDeal(" + requestCode + ", " + resultCode + ", " + data + ")");
		if (isSdkVersion5()) {
			if (mUploadMessages == null) {
				Log.w(TAG, "imageChooseDeal() do nothing");
				return;
			}
		} else {
			if (mUploadMessage == null) {
				Log.w(TAG, "imageChooseDeal() do nothing");
				return;
			}
		}
		
		if (resultCode != Activity.RESULT_OK) {//选择返回结果异常
			Log.w(TAG, "resultCode = " + resultCode + ", Activity.RESULT_OK = " + Activity.RESULT_OK);
			receiveValue(null);
        } else {//选择返回结果正常
        	// The result is matched against the three request codes started by this class; any
        	// other code under RESULT_OK leaves the callback pending.
        	if (requestCode == CAMERA_REQUEST_CODE) {
				// 状态
				String state = Environment.getExternalStorageState();
				// 判断SD卡是否挂载
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					Log.e(TAG, "sd unmounted");
					ToastManager.toastCenter(mContext, "存储盘不可用");
					receiveValue(null);
					return;
				}
				
				String fname = getCropFilePath();
				Uri uri = Uri.fromFile(mCameraFile);
				// With cropping on, the crop result comes back later under CROP_REQUEST_CODE;
				// otherwise the photo Uri goes straight to the page.
				if (mSM.isCrop()) {
					CropManager.crop((Activity) mContext, uri, Uri.parse("file://" + fname), CROP_REQUEST_CODE, true);
				} else {
					receiveValue(uri);
				}
            } else if (requestCode == ALBUM_REQUEST_CODE) {
            	Uri uri = data == null ? null : data.getData();
                if (uri == null) {
                	receiveValue(null);
                } else {
                	Log.i(TAG, "ALBUM_RESULT_CODE uri = " + uri);
                	if (mSM.isCrop()) {
                		CropManager.crop((Activity) mContext, uri, Uri.parse("file://" + getCropFilePath()), CROP_REQUEST_CODE, true);
                	} else {
                		receiveValue(uri);
                	}
                }
            } else if (requestCode == CROP_REQUEST_CODE) {
            	if (data == null) {
            		receiveValue(null);
            	} else {
            		String fpath = data.getAction().replace("file://", "");
                    postReceiveDelay(fpath);
            	}
            }
        }
	}
	
	/**
	 * 给value赋值,使其给Web显示
	 * @param uri 选中的图片, null表示取消
	 */
	private void receiveValue(Uri uri) {
		Log.i(TAG, "receiveValue uri = " + uri);
		if (isSdkVersion5()) {
			if (mUploadMessages == null)  {
	        	Log.i(TAG, "receiveValue mUploadMessages = null");
	        } else {
	        	// A null uri gives a null array, which tells the page the choice was cancelled.
	        	Uri uris[] = null;
	        	if (uri != null) {
	        		uris = new Uri[]{uri};
	        	}
	        	mUploadMessages.onReceiveValue(uris);
	        	// Clearing the field lets the next chooser request through the pending check in
	        	// fileChooseDeal.
	        	mUploadMessages = null;
	        }
		} else {
			if (mUploadMessage == null)  {
	        	Log.i(TAG, "receiveValue mUploadMessage = null");
	        } else {
	        	mUploadMessage.onReceiveValue(uri);
	        	mUploadMessage = null;
	        }
		}
	}
	
	/**
	 * 获取裁剪输出文件路径
	 * @return 以当前时间命名的jpg路径
	 */
	private String getCropFilePath(){
		File fpath = new File(FILE_PATH);
	    if (!fpath.exists()) {
			if (!fpath.mkdirs()) {
				fpath.mkdirs();
			}
		}
	    
	    // Names are at one-second resolution, so two crops in the same second share a file name.
	    String str = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis());
	    return FILE_PATH + str + ".jpg";
	}
	
	/**
	 * 刷新图库, 延时后回传文件
	 */
	private void postReceiveDelay(String path) {
		 if (TextUtils.isEmpty(path)) {
     		receiveValue(null);
     	} else {
     		// The file is registered with the media scanner, and the Uri is resolved 500 ms later
     		// on a Handler bound to the Looper of the first calling thread.
     		MediaScannerConnection.scanFile(mContext,  
                     new String[] { path }, null, null);
     		
     		if (mHandler == null) {
     			mHandler = new Handler();
     		}
 			mHandler.postDelayed(new Runnable() {

 				@Override
 				public void run() {
 					receiveValue(UriUtils.getUri(mContext, path));
 				}
 			}, 500);
     	}
	}
	
	/**
	 * Empty hook that receives each page progress value from the chrome client; subclasses can
	 * override it to show loading progress.
	 */
	public void onProgressChangedDeal(int newProgress) {
	}
	
	public WebView getWeb() {
		return mWeb;
	}
	
	public void switchDeal(boolean isViewList) {
		if (isViewList) {
			// Loads whatever the static fields hold at this moment, so a setUrl call made
			// afterwards only takes effect on the next switch.
			mWeb.loadUrl(LIST_URL);
		} else {
			mWeb.loadUrl(FB_URL);
		}
	}
	
	public static void setUrl(boolean isData, 
			String appPackage, String appName, String appSubject, String ticketid, String phoneno, String token) {
		Log.i(TAG, "setUrl(" + appPackage + ", " + appName + ", " + token + ")");
		
		// Seconds since the epoch; the same time value goes into both the signature and the URL,
		// so the server can check them together.
		int time = (int) (System.currentTimeMillis() / 1000);
        String secret = "BUG_APP_KEY";
		// The signature is the MD5 of package, time, token and a fixed key, concatenated in that
		// order. Changing the order or any of these parts changes the sign the server receives.
		String sign = MD5Manager.getMd5(appPackage + time + token + secret);
		
		String appModel = Build.MODEL + "_" + Build.DISPLAY + "_" + Build.VERSION.SDK_INT;
		// Spaces are replaced so the model fits in one path segment; for example "A B_x_19"
		// becomes "A_B_x_19".
		appModel = appModel.replaceAll(" ", "_");
		
		String ctr = "/Index";
		String pid = "8";
		if (isData) {
			ctr = "/Data";
			pid = "9";
		}
		String subject = "";
		if (!TextUtils.isEmpty(appSubject)) {
			// Slashes would split the value into extra path segments, so they become underscores.
			appSubject = appSubject.replaceAll("/", "_");
			subject = "/subject/" + appSubject;
		}
		String ticketidStr = "";
		if (!TextUtils.isEmpty(ticketid)) {
			ticketid = ticketid.replaceAll("/", "_");
			ticketidStr = "/hdata/" + ticketid;
		}
		// An empty phone number, or the literal text "null", becomes an empty "/tel/" segment.
		if (TextUtils.isEmpty(phoneno) || phoneno.equals("null")) {
			phoneno = "";
		}
		
		FB_URL = "https://bug.feedback.example/index.php?s=/App" + ctr + "/add" + 
				"/pid/" + pid +
				"/package/" + appPackage + 
				"/name/" + appName +
				"/model/" + appModel +
				subject +
				ticketidStr +
				"/tel/" + phoneno +
				"/token/" + token +
				"/timestamp/" + time + 
				"/sign/" + sign + ".html";
		
		// The list URL always uses the Index controller and leaves out subject and hdata; only pid
		// follows isData.
		LIST_URL = "https://bug.feedback.example/index.php?s=/App" + "/Index" + "/index" + 
				"/pid/" + pid +
				"/package/" + appPackage + 
				"/name/" + appName +
				"/model/" + appModel + 
				"/tel/" + phoneno +
				"/token/" + token + 
				"/timestamp/" + time + 
				"/sign/" + sign + ".html";
		
		Log.i(TAG, "FB_URL = " + FB_URL);
		Log.i(TAG, "LIST_URL = " + LIST_URL);
	}
}
