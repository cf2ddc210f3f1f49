/*
 * Shows a picture with a movable, resizable crop rectangle and saves the cut-out as a JPEG. The
 * picture comes from a file path, decoded at reduced size, or from a Bitmap passed in the Intent.
 * CropView keeps the picture's on-screen area and the crop rectangle in view coordinates. On save,
 * getCropRect converts that rectangle into bitmap pixels and the activity cuts and writes that
 * area. Either button sets the result and then finishes the activity.
 */
package com.android.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Free crop screen: shows the picture from extra "src" (a path) or "srcBitmap", lets the user move
 * and resize a rectangle over it, and writes the cut-out as a JPEG to extra "dst". The result
 * Intent's action is the saved path.
 */
public class CropImageActivity extends NoSearchActivity implements View.OnClickListener
{
	/**
	 * Limit that decode halves toward. For a 5000x3000 file, 5000/1 and 5000/2 are above 2048 but
	 * 5000/4 = 1250 is not, so the sample size is 4.
	 */
	private static final int MAX_SIDE = 2048;
	
	private Bitmap mBitmap;
	private CropView mCropView;
	private Button mCancel;
	private String mDst;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mDst = intent.getStringExtra("dst");
		String src = intent.getStringExtra("src");
		// A path in "src" wins over "srcBitmap", which is read only when "src" is absent.
		mBitmap = src != null ? decode(src) : (Bitmap) intent.getParcelableExtra("srcBitmap");
		// Null when the file could not be decoded or when neither extra was given, so the screen
		// closes without showing anything.
		if (mBitmap == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		mCropView = new CropView(this, mBitmap);
		// Height 0 with weight 1 gives the crop view all the height the button bar leaves free.
		root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		mCancel = new Button(this);
		mCancel.setText("取消");
		mCancel.setOnClickListener(this);
		bar.addView(mCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button save = new Button(this);
		save.setText("确定");
		save.setOnClickListener(this);
		bar.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}
	
	@Override
	public void onClick(View v)
	{
		// Any click other than Cancel is the save button, the only other view with this listener.
		if (v == mCancel)
		{
			setResult(RESULT_CANCELED);
		}
		else
		{
			try
			{
				save();
				setResult(RESULT_OK, new Intent(mDst));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setResult(RESULT_CANCELED);
			}
		}
		// Runs on every path, so the screen closes after cancel, after a save and after a failed
		// save.
		finish();
	}
	
	private void save() throws IOException
	{
		Rect r = mCropView.getCropRect();
		// getCropRect keeps the rectangle inside the bitmap and at least 1 pixel wide and high, so
		// createBitmap gets arguments it accepts.
		Bitmap out = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		File file = new File(mDst);
		file.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(file);
		// The stream is closed even when compress throws.
		try
		{
			out.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		finally
		{
			os.close();
		}
	}
	
	/**
	 * Decodes the file, halving the size until its longer side is at most MAX_SIDE.
	 */
	private static Bitmap decode(String path)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With this flag, decodeFile fills only outWidth and outHeight and builds no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE)
		{
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		// Each side is divided by the sample, which is a power of two.
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
	
	/**
	 * The picture fitted into the view with a crop rectangle over it: dragging inside moves the
	 * rectangle, dragging near an edge or corner moves that edge or corner.
	 */
	static class CropView extends View
	{
		/**
		 * Bit flags, so a corner grab is two edges at once, such as LEFT | TOP. MOVE is set only
		 * when no edge flag is set.
		 */
		private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;
		
		private final Bitmap mBitmap;
		/**
		 * mImage is where the bitmap is drawn inside the view. mCrop is in the same view
		 * coordinates and drag keeps it inside mImage.
		 */
		private final RectF mImage = new RectF();
		private final RectF mCrop = new RectF();
		private final Paint mShade = new Paint();
		private final Paint mFrame = new Paint();
		/**
		 * Grab distance of 24 dp around each edge. Twice this value is the smallest crop side that
		 * drag allows.
		 */
		private final float mTouch;
		private int mMode;
		/**
		 * Previous touch point. ACTION_MOVE applies only the change since the last event.
		 */
		private float mLastX, mLastY;
		
		CropView(Context context, Bitmap bitmap)
		{
			super(context);
			mBitmap = bitmap;
			float density = context.getResources().getDisplayMetrics().density;
			mTouch = 24 * density;
			mShade.setColor(0x99000000);
			mFrame.setColor(Color.WHITE);
			mFrame.setStyle(Paint.Style.STROKE);
			mFrame.setStrokeWidth(2 * density);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// Fits the whole bitmap into the view. A 1000x500 bitmap in an 800x800 view gets scale
			// min(0.8, 1.6) = 0.8, so it is drawn 800x400 at (0,200)-(800,600), and the first crop
			// rectangle, inset by a tenth, is (80,240)-(720,560).
			float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * scale, ih = mBitmap.getHeight() * scale;
			mImage.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			mCrop.set(mImage);
			mCrop.inset(iw / 10, ih / 10);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawBitmap(mBitmap, null, mImage, null);
			// Top and bottom bands span the full image width. The left and right bands cover only
			// the height between the crop's top and bottom, so no area is shaded twice.
			canvas.drawRect(mImage.left, mImage.top, mImage.right, mCrop.top, mShade);
			canvas.drawRect(mImage.left, mCrop.bottom, mImage.right, mImage.bottom, mShade);
			canvas.drawRect(mImage.left, mCrop.top, mCrop.left, mCrop.bottom, mShade);
			canvas.drawRect(mCrop.right, mCrop.top, mImage.right, mCrop.bottom, mShade);
			canvas.drawRect(mCrop, mFrame);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX(), y = event.getY();
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mMode = 0;
				// A side edge counts only within the crop's height plus the grab distance. Because
				// of else-if, the left edge wins when both side edges are in reach.
				if (y > mCrop.top - mTouch && y < mCrop.bottom + mTouch)
				{
					if (Math.abs(x - mCrop.left) < mTouch) mMode |= LEFT;
					else if (Math.abs(x - mCrop.right) < mTouch) mMode |= RIGHT;
				}
				if (x > mCrop.left - mTouch && x < mCrop.right + mTouch)
				{
					if (Math.abs(y - mCrop.top) < mTouch) mMode |= TOP;
					else if (Math.abs(y - mCrop.bottom) < mTouch) mMode |= BOTTOM;
				}
				// A touch outside the crop that hits no edge leaves mMode at 0, and drag then
				// changes nothing.
				if (mMode == 0 && mCrop.contains(x, y))
				{
					mMode = MOVE;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// mLastX and mLastY are also stored on ACTION_DOWN, so the first move is measured
				// from the touch-down point.
				drag(x - mLastX, y - mLastY);
				invalidate();
				break;
			// Up, cancel and any other action end the gesture.
			default:
				mMode = 0;
				break;
			}
			mLastX = x;
			mLastY = y;
			// Returning true for ACTION_DOWN is what makes the view receive the later move events.
			return true;
		}
		
		private void drag(float dx, float dy)
		{
			if (mMode == MOVE)
			{
				// Limits the shift so the crop stays inside the image. With crop.left 80 and
				// image.left 0, dx can go no lower than -80.
				dx = Math.max(mImage.left - mCrop.left, Math.min(mImage.right - mCrop.right, dx));
				dy = Math.max(mImage.top - mCrop.top, Math.min(mImage.bottom - mCrop.bottom, dy));
				mCrop.offset(dx, dy);
				return;
			}
			float min = 2 * mTouch;
			// Each edge is limited by the image border and by staying at least min away from the
			// opposite edge.
			if ((mMode & LEFT) != 0) mCrop.left = Math.max(mImage.left, Math.min(mCrop.right - min, mCrop.left + dx));
			if ((mMode & RIGHT) != 0) mCrop.right = Math.min(mImage.right, Math.max(mCrop.left + min, mCrop.right + dx));
			if ((mMode & TOP) != 0) mCrop.top = Math.max(mImage.top, Math.min(mCrop.bottom - min, mCrop.top + dy));
			if ((mMode & BOTTOM) != 0) mCrop.bottom = Math.min(mImage.bottom, Math.max(mCrop.top + min, mCrop.bottom + dy));
		}
		
		/**
		 * The crop rectangle in bitmap pixels.
		 */
		Rect getCropRect()
		{
			// Bitmap pixels per view pixel. The aspect ratio is kept, so the same scale serves
			// height. In the 1000-wide example, 1000/800 = 1.25, so a crop left at view x 80
			// becomes bitmap x 100.
			float scale = mBitmap.getWidth() / mImage.width();
			int left = Math.max(0, Math.round((mCrop.left - mImage.left) * scale));
			int top = Math.max(0, Math.round((mCrop.top - mImage.top) * scale));
			int right = Math.min(mBitmap.getWidth(), Math.round((mCrop.right - mImage.left) * scale));
			int bottom = Math.min(mBitmap.getHeight(), Math.round((mCrop.bottom - mImage.top) * scale));
			// Rounding can make the rectangle empty, so each side is widened to at least 1 pixel.
			return new Rect(left, top, Math.max(right, left + 1), Math.max(bottom, top + 1));
		}
	}
}
