/*
 * Turns a background string into a dimmed colour layer, a plain colour, a drawable resource or a
 * decoded image file, and applies it to an ImageView. loadImage keeps the last decoded bitmap by
 * path, so repeated calls for the same file skip decoding. When an image cannot be loaded, the
 * internal drawable is used instead.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import java.io.File;

/**
 * Paints a screen background into an ImageView. The background string is "wallpaper" (the
 * window shows the wallpaper, dimmed by intensity), "internal" (the app's own background),
 * "solid" (black), "#" plus a hex colour, or the path of an image file (dimmed by intensity).
 * Intensity 0..10 gives the visible alpha intensity*25+5.
 */
public class Background {

	/**
	 * Path of the bitmap in mImage; set only after a decode succeeded, so together they form a
	 * one-entry cache.
	 */
	private String mImagePath;
	private Bitmap mImage;

	public Background() {
	}

	@SuppressWarnings("deprecation")
	public void setBackground(Context ctx, ImageView view, String bg, int bgInt) {
		if (view == null) return;
		if (bg == null) bg = "internal";
		// Linear and clamped: 0 gives 5, 4 gives 105, 10 gives 255, anything above 10 stays 255
		// and negatives become 0.
		int alpha = Math.max(0, Math.min(255, bgInt * 25 + 5));
		if (Log._VERBOSE) Log.d(getClass(), "setBackground " + bg + " " + bgInt);

		// Clears what an earlier call set, since the same view is reused for every kind of
		// background.
		view.setImageDrawable(null);
		view.setAlpha(255);
		if ("wallpaper".equals(bg)) {
			// the wallpaper theme shows through; a black layer dims it
			view.setBackgroundColor(Color.argb(255 - alpha, 0, 0, 0));
		} else if ("solid".equals(bg)) {
			view.setBackgroundColor(Color.BLACK);
		} else if (bg.length() > 1 && bg.charAt(0) == '#') {
			view.setBackgroundColor(getColorFromStr(bg, Color.BLACK));
		} else if ("internal".equals(bg)) {
			view.setBackgroundResource(R.drawable.display_bg_internal);
		} else {
			// Reads the file only when the path differs from the cached one.
			Bitmap image = loadImage(bg);
			if (image == null) {
				Log.w(getClass(), "background image not loaded, using internal: " + bg);
				view.setBackgroundResource(R.drawable.display_bg_internal);
			} else {
				// the image over black
				view.setBackgroundColor(Color.BLACK);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageBitmap(image);
				view.setAlpha(alpha);
			}
		}
	}

	/**
	 * The image is decoded once and kept while the same path is asked for, subsampled to about
	 * the display size.
	 */
	private Bitmap loadImage(String path) {
		// Hits only when the previous decode of this exact path succeeded.
		if (path.equals(mImagePath) && mImage != null) return mImage;
		// Cleared before loading, so a failed load leaves nothing cached rather than an older
		// image under the wrong path.
		mImagePath = null;
		mImage = null;
		try {
			if (!new File(path).isFile()) return null;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
			// 1024 px is used while App has no display size yet.
			int maxSize = App.mDisplayMaxSize > 0 ? App.mDisplayMaxSize : 1024;
			// The loop below doubles the power-of-two sample until the next doubling would drop
			// the longer side under maxSize; e.g. 4000 px with 1024: 4000/2 = 2000 continues,
			// 4000/4 = 1000 stops, so sample 2 decodes to 2000 px.
			int sample = 1;
			while (Math.max(opt.outWidth, opt.outHeight) / (sample * 2) >= maxSize) sample *= 2;
			opt = new BitmapFactory.Options();
			opt.inSampleSize = sample;
			mImage = BitmapFactory.decodeFile(path, opt);
			if (mImage != null) mImagePath = path;
		} catch (Throwable ex) {
			// also OutOfMemoryError
			Log.w(getClass(), "loadImage " + path + ": " + ex);
			mImage = null;
		}
		return mImage;
	}

	/**
	 * @return the colour of "#" plus hex digits (as Integer.toHexString writes it, 1 to 8
	 *         digits), otherwise defaultColor
	 */
	public static int getColorFromStr(String bg, int defaultColor) {
		if (bg != null && bg.length() > 1 && bg.charAt(0) == '#') {
			try {
				// Parsed as a long, so 8 digits with the top bit set, e.g. #ff000000, do not
				// overflow; the cast keeps the low 32 bits as the ARGB int. With 6 digits the
				// alpha is 0.
				return (int) Long.parseLong(bg.substring(1), 16);
			} catch (NumberFormatException ex) {
				Log.w(Background.class, "getColorFromStr " + bg);
			}
		}
		return defaultColor;
	}
}
