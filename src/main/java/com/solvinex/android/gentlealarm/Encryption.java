/*
 * Holds the full-version state in memory and refreshes it only from a licence server answer.
 * setPermissions normalises the e-mail, asks the server and passes the reply to storeAnswer, which
 * saves it, clears any grace period and sets mLicensed. When the server cannot be reached,
 * startGracePeriod gives a licensed user a fixed end time instead. isLicensed combines these two
 * volatile fields and can be read from any thread, while the writes are synchronized.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Licence state behind App.mEncryption. The full version is unlocked only by the licence server's
 * approval for the user's e-mail, received in this process (the answer is also kept as the
 * permission record, "permissions" preference, but a stored record unlocks nothing: it can't be told
 * from a written one). There is no key computed on the device and nothing is accepted offline; the
 * main screen asks the server at each start while the app is in trial.
 *
 * Grace period: when a licensed user's re-check cannot reach the server, the licence stays valid
 * until the grace end time (preference "grace", ms); then it lapses until the server answers.
 */
public class Encryption {

	private static final String LICENCE_URL = "https://license.vendor.example/ga/check?email=";
	// the server's approval text is this prefix followed by the e-mail it approves
	private static final String APPROVAL = "LICENSED ";
	/**
	 * Fourteen days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
	 */
	private static final long GRACE_PERIOD = 14 * 86400000L;
	// this build carries no expiry date
	private static final int DEATH_DAYS = 36500;

	private final Context mContext;
	private volatile boolean mLicensed;
	private volatile long mGraceEnd;

	public Encryption(Context ctx) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** Full version? Cheap, safe from any thread. */
	public boolean isLicensed() {
		long graceEnd = mGraceEnd;
		// graceEnd is read once, so both checks use the same value. A grace end of 0 means no
		// grace is running, and mLicensed alone decides.
		return mLicensed && (graceEnd == 0 || System.currentTimeMillis() < graceEnd);
	}

	/** Licensed, but the licence still has to be confirmed by the server. */
	public boolean isGracePeriod(Context ctx) {
		// This is true only while the stored grace preference is non-zero and the in-memory
		// licence is still valid.
		return isLicensed() && Preferences.getPrefGracePeriod(ctx) != 0;
	}

	/** Days until this build expires; &lt;= 0 means expired. */
	public int getDeath() {
		return DEATH_DAYS;
	}

	/**
	 * Asks the licence server about the given e-mail (key) or, with key == null, about the stored
	 * one, and stores its answer. Runs on the caller's background thread.
	 * @return null when the server answered (see isLicensed()), or a string resource id of an error
	 */
	public Integer setPermissions(Context ctx, String key) {
		String email = normalize(key != null ? key : App.mPref.getVSEmail(ctx));
		Log.i(getClass(), "setPermissions");
		// With no e-mail there is nothing to ask; an empty record is stored, which clears the
		// licence and any grace. The call counts as answered.
		if ("".equals(email)) {
			storeAnswer(ctx, "", email);
			return null;
		}
		// Offline, the licence is kept for a while rather than dropped, and the caller gets the
		// network error.
		if (!Util.isOnline(ctx)) {
			startGracePeriod(ctx);
			return Integer.valueOf(R.string.error_license_network);
		}
		String answer;
		try {
			answer = DownloadManager.readTextFromServer(new URL(LICENCE_URL + URLEncoder.encode(email, "UTF-8")), false);
		} catch (UnsupportedEncodingException ex) {
			Log.e(getClass(), "setPermissions", ex);
			return Integer.valueOf(R.string.error_license_network);
		} catch (IOException ex) {
			Log.e(getClass(), "setPermissions", ex);
			startGracePeriod(ctx);
			return Integer.valueOf(R.string.error_license_network);
		}
		// the server answered: its approval for this e-mail, or a refusal
		String record = answer == null ? "" : answer.trim();
		// Anything other than an exact approval for this e-mail is stored as an empty record.
		storeAnswer(ctx, isApproval(record, email) ? record : "", email);
		Log.i(getClass(), "setPermissions licensed " + Util.toString(mLicensed));
		return null;
	}

	private synchronized void storeAnswer(Context ctx, String record, String email) {
		App.mPref.setVSPermissions(ctx, record);
		App.mPref.writePref(ctx);
		// A real answer ends any grace period, both in the preferences and in mGraceEnd below.
		if (Preferences.getPrefGracePeriod(ctx) != 0) Preferences.setPrefGracePeriod(ctx, 0L);
		mLicensed = isApproval(record, email);
		mGraceEnd = 0;
	}

	// a licensed user whose licence cannot be confirmed keeps it for a limited time
	private synchronized void startGracePeriod(Context ctx) {
		// Grace starts only for a licensed user and only when none is stored, so repeated failures
		// do not push the end time further out.
		if (mLicensed && Preferences.getPrefGracePeriod(ctx) == 0) {
			mGraceEnd = System.currentTimeMillis() + GRACE_PERIOD;
			Preferences.setPrefGracePeriod(ctx, mGraceEnd);
		}
	}

	private static boolean isApproval(String record, String email) {
		return record != null && email != null && !"".equals(email)
				&& record.trim().equalsIgnoreCase(APPROVAL + email);
	}

	private static String normalize(String email) {
		// Locale.US keeps the lower-casing independent of the device language, so the same address
		// always gives the same text for the server and the comparison.
		return email == null ? "" : email.trim().toLowerCase(Locale.US);
	}
}
