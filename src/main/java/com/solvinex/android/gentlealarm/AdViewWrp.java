/*
 * Ad banner wrapper that shows no ad. getInstance returns a new instance on each call, init only
 * posts onFailedToReceiveAd to the listener on the main thread, setEnabled does nothing, and
 * isKilled always returns true, so callers can take their no-ad path.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad banner wrapper. Ads are not part of this build: no ad SDK, no banner. The
 * wrapper shows nothing, reports itself killed, and tells a listener at once (posted to the UI
 * thread, after the caller's layout is set up) that no ad was received.
 */
public class AdViewWrp {

	/** Stored by ordinal (preference "ad_cfg"): keep this order. */
	public enum AdProvider { NONE, CONFIG, ADMOB }

	public interface AdViewWrpListener {
		void onReceiveAd();
		void onFailedToReceiveAd();
	}

	/**
	 * The main looper runs the callback on the UI thread even when init is called from another
	 * thread, and only after the current UI task has finished.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private AdViewWrp() {
	}

	public static AdViewWrp getInstance(Activity activity) {
		return new AdViewWrp();
	}

	public void init(Activity activity, final AdViewWrpListener listener) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				public void run() {
					listener.onFailedToReceiveAd();
				}
			});
		}
	}

	public void setEnabled(boolean enabled) {
		// nothing shown, nothing to switch
	}

	/** No ads will be shown at all. */
	public boolean isKilled() {
		return true;
	}
}
