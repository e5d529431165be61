/*
 * Caches typefaces loaded from asset paths in a static map, so each path is created from the
 * assets at most once per process. get is synchronized, so concurrent callers neither load nor
 * store the same path twice.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Typefaces from the assets, each loaded once (Typeface.createFromAsset leaks memory on repeated
 * calls).
 */
public class Typefaces {

	private static final HashMap<String, Typeface> mCache = new HashMap<String, Typeface>();

	/** @return the typeface of that asset path, or null if it cannot be loaded */
	public static synchronized Typeface get(Context ctx, String assetPath) {
		if (!mCache.containsKey(assetPath)) {
			Typeface tf = null;
			try {
				tf = Typeface.createFromAsset(ctx.getAssets(), assetPath);
			} catch (Exception ex) {
				Log.e(Typefaces.class, "get " + assetPath, ex);
			}
			if (tf == null) return null; // not cached: a later call may succeed
			mCache.put(assetPath, tf);
		}
		return mCache.get(assetPath);
	}

	public static void setTypeface(TextView view, Typeface tf) {
		// A null view is ignored, so callers can pass the result of a lookup that found nothing.
		if (view != null) view.setTypeface(tf);
	}
}
