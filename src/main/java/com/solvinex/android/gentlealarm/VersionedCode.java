/*
 * Wraps platform calls whose availability depends on the SDK level reported by Util.getSDKVersion.
 * Each call is guarded by that level, so older devices skip the feature or use the older API. The
 * methods keep no state and stand alone; the suppressed lint warnings rely on these run-time
 * checks.
 */
package com.solvinex.android.gentlealarm;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

/**
 * Platform calls that differ between SDK versions, each guarded by the SDK level it needs.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class VersionedCode {

	public interface OnUiVisibilityChangeListener {
		void onUiVisibilityChange(int visibility);
	}

	public void setUIVisibility(View v, int flags) {
		// A null view or an SDK below Honeycomb makes this do nothing.
		if (v != null && Util.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) v.setSystemUiVisibility(flags);
	}

	public void setOnUiVisibilityChangeListener(View v, final OnUiVisibilityChangeListener l) {
		if (v == null || Util.getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) return;
		// Adapts the platform listener to this class's own interface; a null listener clears the
		// platform one.
		v.setOnSystemUiVisibilityChangeListener(l == null ? null : new View.OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				l.onUiVisibilityChange(visibility);
			}
		});
	}

	public boolean getAirplaneMode(Context ctx) {
		// From JELLY_BEAN_MR1 the setting is read from Settings.Global, before that from
		// Settings.System; a missing value reads as 0, which means off.
		if (Util.getSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** Works below SDK 17 only; later the setting is not writable by apps. */
	public void setAirplaneMode(Context ctx, boolean on) {
		try {
			Settings.System.putInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
			// The broadcast announces the change with the new state in the "state" extra; a
			// failing write or send is logged, not thrown.
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", on);
			ctx.sendBroadcast(intent);
		} catch (Exception ex) {
			Log.e(getClass(), "setAirplaneMode", ex);
		}
	}

	public void showActionBar(Activity activity, boolean show) {
		if (Util.getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) return;
		ActionBar bar = activity.getActionBar();
		if (bar != null) {
			if (show) bar.show();
			else bar.hide();
		}
	}

	public boolean isInstalledOnExternal(Context ctx) {
		// Below Froyo this is always false.
		return Util.getSDKVersion() >= Build.VERSION_CODES.FROYO && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/** Switches the key backlight off while the window is shown. */
	public void disableSoftkeys(Window win) {
		new Reflection().disableSoftkeys(win);
	}
}
