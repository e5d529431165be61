/*
 * Blocks first use behind an accept-or-refuse dialog. show() returns true at once when acceptance
 * is already stored; otherwise it builds the dialog and returns false, and the activity waits for
 * the callback. Accepting stores the flag before telling the activity, while refusing or
 * cancelling closes the activity.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * End user licence agreement, shown once before the app can be used. Accepting is stored; refusing
 * closes the activity.
 */
public class Eula {

	/** Implemented by the activity passed to show(); called once the user accepted. */
	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * @return true if the EULA was accepted before; otherwise shows it and returns false (the
	 *         activity then hears about acceptance through OnEulaAgreedTo)
	 */
	public static boolean show(final Activity activity) {
		if (App.mPref.getVSEula(activity)) return true;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		// Cancelling is allowed, but the cancel listener below treats it like refusing.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(Eula.class, "accepted");
				// The acceptance is written before the callback, so the activity's own later
				// show() call returns true.
				App.mPref.setVSEula(activity);
				App.mPref.writePref(activity);
				// An activity that does not implement the interface is not told; the acceptance is
				// still stored.
				if (activity instanceof OnEulaAgreedTo) ((OnEulaAgreedTo) activity).onEulaAgreedTo();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				refuse(activity);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				refuse(activity);
			}
		});
		builder.setMessage(readEula(activity));
		builder.create().show();
		return false;
	}

	private static void refuse(Activity activity) {
		Log.i(Eula.class, "refused");
		activity.finish();
	}

	public static CharSequence readEula(Context ctx) {
		return ctx.getText(R.string.eula_text);
	}
}
