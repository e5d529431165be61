/*
 * Shows toasts from any thread by running the toast code on the main looper, either directly or by
 * posting it. The last toast is kept in a static field so the next one can cancel it. Hints are
 * toasts gated by one bit each in the stored info-panel value: displayHint shows a hint only while
 * its bit is set, hintObserved clears the bit and writes the preferences, and hintReset sets every
 * hint bit again.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread and any context, and hints: toasts that are shown until the user has
 * observed what they describe.
 * 
 * replace = true cancels the toast shown before; false lets it run and queues the new one behind
 * it. Hints are stored as bits HINT_BIT_FIRST + ordinal of the info-panel mask (bit set = not yet
 * observed), beside Dialog_Info's sections.
 */
public class ToastManager {

	/** Ordinals are bit positions in the stored mask: only ever append (at most 4). */
	public enum Hint { H_SETTINGS, H_NIGHTDISPLAY_TTS }

	/**
	 * Indexed by Hint ordinal, so entry i must be the text of the i-th constant; a new hint needs
	 * its text here in the same position.
	 */
	private static final int[] HINT_TEXT = { R.string.hint_settings, R.string.hint_nightdisplay_tts };

	/**
	 * The last toast shown, read and written only on the main thread by show; a replacing call
	 * cancels it before making the new one.
	 */
	private static Toast mToast;

	private ToastManager() {
	}

	// ------------------------------------------------------------------------
	// toasts
	// ------------------------------------------------------------------------

	public static void displayToastLong(Context ctx, int resId, boolean replace) {
		show(ctx, ctx.getText(resId), replace, Toast.LENGTH_LONG, 0);
	}

	public static void displayToastLong(Context ctx, String text, boolean replace) {
		show(ctx, text, replace, Toast.LENGTH_LONG, 0);
	}

	/** duration: Toast.LENGTH_SHORT or LENGTH_LONG; gravity: a Gravity value */
	public static void displayToast(Context ctx, int resId, boolean replace, int duration, int gravity) {
		show(ctx, ctx.getText(resId), replace, duration, gravity);
	}

	public static void displayToast(Context ctx, String text, boolean replace, int duration) {
		show(ctx, text, replace, duration, 0);
	}

	private static void show(Context ctx, final CharSequence text, final boolean replace, final int duration, final int gravity) {
		// The toast is made with the application context when there is one, so a toast posted for
		// later does not hold on to an activity or receiver.
		final Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		Runnable r = new Runnable() {
			public void run() {
				try {
					if (replace && mToast != null) mToast.cancel();
					Toast toast = Toast.makeText(appCtx, text, duration);
					if (gravity != 0) toast.setGravity(gravity, 0, 0);
					toast.show();
					mToast = toast;
				} catch (Exception e) {
					Util.reportError(ToastManager.class, "toast " + text, e, true);
				}
			}
		};
		// callers include receivers and services, possibly off the UI thread
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	// ------------------------------------------------------------------------
	// hints
	// ------------------------------------------------------------------------

	private static int bit(Hint hint) {
		// Each hint owns one bit counted up from HINT_BIT_FIRST; H_NIGHTDISPLAY_TTS, ordinal 1,
		// uses the bit just above that of H_SETTINGS.
		return 1 << (Dialog_Info.HINT_BIT_FIRST + hint.ordinal());
	}

	/** Shows the hint as a long toast until it is observed. */
	public static void displayHint(Context ctx, Hint hint) {
		displayHint(ctx, hint, Toast.LENGTH_LONG, 0);
	}

	public static void displayHint(Context ctx, Hint hint, int duration, int gravity) {
		if ((App.mPref.getVSInfoPanel(ctx) & bit(hint)) != 0) {
			Log.i(ToastManager.class, "hint " + hint);
			// replace is true, so a hint cancels whatever toast was showing.
			displayToast(ctx, HINT_TEXT[hint.ordinal()], true, duration, gravity);
		}
	}

	/** The user did what the hint tells: never show it again (until hintReset). */
	public static void hintObserved(Context ctx, Hint hint) {
		int old = App.mPref.getVSInfoPanel(ctx);
		// Writes the preferences only when the bit was still set, so repeated calls store nothing.
		if ((old & bit(hint)) != 0) {
			App.mPref.setVSInfoPanel(ctx, old & ~bit(hint));
			App.mPref.writePref(ctx);
		}
	}

	public static void hintReset(Context ctx) {
		int val = App.mPref.getVSInfoPanel(ctx);
		// Sets only the hint bits; the other bits of the stored value are kept.
		for (Hint hint : Hint.values()) val |= bit(hint);
		App.mPref.setVSInfoPanel(ctx, val);
		App.mPref.writePref(ctx);
	}
}
