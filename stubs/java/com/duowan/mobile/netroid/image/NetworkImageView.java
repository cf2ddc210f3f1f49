// Replaces the modified Netroid library's image.NetworkImageView (com.duowan.mobile.netroid.image): own code written from the app's callers.
package com.duowan.mobile.netroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duowan.mobile.netroid.toolbox.ImageLoader;

/**
 * An ImageView that shows the image at a URL, with a default picture until (and unless) it arrives.
 */
public class NetworkImageView extends ImageView {

	/** When set, the view takes its size from the loaded image (see the fields below). */
	public boolean isSizeChange;
	/** Fixed height; the width follows the image's aspect ratio. */
	public int mHeight;
	/** Instead of mHeight: fit the image into mMaxWidth x mMaxHeight, keeping its aspect ratio. */
	public boolean mIsDialog;
	public int mMaxWidth;
	public int mMaxHeight;

	private String mUrl;
	private int mErrorImageId;

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	public void setImageUrl(String url, ImageLoader imageLoader) {
		setImageUrl(url, imageLoader, 0);
	}

	/** The flag is passed only by code the app never runs; what it meant is not known, so it is ignored. */
	public void setImageUrl(String url, ImageLoader imageLoader, int defaultImageResId, boolean flag) {
		setImageUrl(url, imageLoader, defaultImageResId);
	}

	public void setImageUrl(String url, ImageLoader imageLoader, int defaultImageResId) {
		if (url != null && url.equals(mUrl)) {
			// already shown or on its way
			return;
		}
		mUrl = url;
		if (defaultImageResId != 0) {
			setImageResource(defaultImageResId);
		} else {
			setImageBitmap(null);
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}
		imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(String requestUrl, Bitmap bitmap) {
				if (!requestUrl.equals(mUrl)) {
					return;
				}
				if (bitmap != null) {
					showBitmap(bitmap);
				} else if (mErrorImageId != 0) {
					setImageResource(mErrorImageId);
				}
			}
		});
	}

	private void showBitmap(Bitmap bitmap) {
		if (isSizeChange) {
			int width;
			int height;
			if (mIsDialog) {
				float scale = Math.min((float) mMaxWidth / bitmap.getWidth(), (float) mMaxHeight / bitmap.getHeight());
				width = (int) (bitmap.getWidth() * scale);
				height = (int) (bitmap.getHeight() * scale);
			} else {
				height = mHeight;
				width = mHeight * bitmap.getWidth() / bitmap.getHeight();
			}
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(width, height);
			}
			lp.width = width;
			lp.height = height;
			setLayoutParams(lp);
		}
		setImageBitmap(bitmap);
	}
}
