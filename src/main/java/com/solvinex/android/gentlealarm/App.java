/*
 * Application subclass that builds the process-wide services in onCreate in a fixed order: crash
 * reporting, logging, preferences and version flags, wake lock, versioned code, encryption,
 * locale, date format, database and display. The static fields hold state shared across the app's
 * other classes. updateConfigLang applies the chosen or system language to a context and to the
 * application resources, and onConfigurationChanged applies it again when the system language
 * changes. Brightness helpers map a 1..20 scale to window brightness and overlay darkness.
 * reloadDb swaps the database adapter, and resetNightdisplaySettings releases what an earlier
 * night display held.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Process-wide state. Every receiver and activity reads the static fields below, so onCreate fills
 * them before any component runs. Do not import android.view.Display here: the package has its own
 * Display class.
 */
// crash reports are collected but neither sent nor kept: no crash-report server can be had for this build
@ReportsCrashes(formKey = "")
public class App extends Application {

	// store/build channel; the name (toString) is compared with the server configuration
	public static enum Distribution { GOOGLE, PAYPAL, AMAZON, MOBIROO }

	public static final Distribution DISTRO = Distribution.PAYPAL;
	public static final boolean USE_PAYPAL_KEY_SERVER = true;
	public static final boolean USE_UPDATE_SERVER_APP = true;
	public static final boolean SHOW_SOLVINEX_ADS = false;

	/**
	 * Notification ids; each must stay distinct so one notification does not replace another.
	 */
	public static final int NOTIFICATION_ALARM = 1;
	public static final int NOTIFICATION_DOWNLOAD = 2;
	public static final int NOTIFICATION_MISSED_ALARM = 3;

	// service objects, created in onCreate
	public static Preferences mPref;
	/**
	 * volatile because reloadDb may replace the adapter from a background thread, and readers on
	 * other threads must see the new one.
	 */
	public static volatile DbAdapter mDb;
	public static volatile boolean mDbValid;
	public static Encryption mEncryption;
	public static VersionedCode mVersionedCode;
	public static WakeLock mWakeLock;
	public static UtilDateFormat mDateFormat;
	public static Display mDisplay;
	/**
	 * null until an alarm has fired.
	 */
	public static AlarmIntentInfo mAlarmIntentInfo = null;

	// logging (owned by Log)
	public static boolean mLogToFile = false;
	public static File mLogFile = null;
	// ACRA is started (onCreate)
	public static boolean mUseACRA = false;

	public static boolean mIsNewInstall;
	public static boolean mIsUpdate;
	/**
	 * Taken from the default locale when the class loads; updateConfigLang replaces it.
	 */
	public static Locale mLocale = Locale.getDefault();
	public static String mLocaleStr = mLocale.toString();
	/**
	 * Kept apart from Locale.getDefault(), which updateConfigLang overwrites with the user's
	 * choice, so "system" can still resolve to the real system language.
	 */
	private static Locale mSystemLocale = Locale.getDefault();

	public static boolean mMainScreenMustRestart = false;
	public static boolean mAlarmUIActive = false;
	public static boolean mAlarmLaunchedExternalApp = false;
	public static long mAlarmSet = 0;
	public static int mSnoozedForSeconds = 0;
	public static boolean mLockScreenSound = false;
	public static int mAmbientLight = 0; // 0 = no reading, 1..19 = levels of LightSensor

	/**
	 * Defaults until real display metrics are known.
	 */
	public static int mDisplayMinSize = 320;
	public static int mDisplayMaxSize = 480;
	private static float mDisplaySizeFactor = 1.0f;

	// volume backups (owned by MediaSupport)
	public static int mAlarmStreamVolumeBackup = 0;
	public static int mAlarmStreamVolumeBackupCnt = 0;
	public static int mMediaStreamVolumeBackup = 0;
	public static int mMediaStreamVolumeBackupCnt = 0;

	// night display status
	public static boolean mNightdisplayActive = false;
	public static boolean mNightdisplayKeepChangesActive = false;
	public static boolean mNightdisplayFlightmodeActive = false;
	public static boolean mNightdisplayVolumeActive = false;
	public static boolean mNightdisplayRingermodeActive = false;
	public static boolean mNightdisplayRingermodeChanged = false;
	public static int mNightdisplayRingermodeOrig = AudioManager.RINGER_MODE_NORMAL;
	public static int mNightdisplayMuteNotifOrigVolume = 0;
	@SuppressWarnings("deprecation")
	public static int mNightdisplayMuteNotifOrigVibrate = AudioManager.VIBRATE_SETTING_OFF;
	public static boolean mNightdisplayMuteNotifOrigFollowsRinger = false;
	/**
	 * -1 means nothing is held; resetNightdisplaySettings tests for it before releasing.
	 */
	public static int mNightdisplayWakelockId = -1;
	public static int mNightdisplayKeyguardId = -1;

	private static Display.DisplayID mCurrentActivity = Display.DisplayID.MAIN;

	// brightness (1..20) above which the screen needs a full, not a dim, wake lock
	private static final int BRIGHTNESS_FULL = 10;
	/**
	 * -1 means no earlier level, so the first setBrightness call never reports a threshold
	 * crossing.
	 */
	private static int mLastBrightness = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Started first, so crashes in the rest of the setup are caught too.
		ACRA.init(this);
		mUseACRA = true;

		Log.init(this);
		Log.i(getClass(), "onCreate");
		DownloadManager.updateDirectoryTree();

		// before the database: a missing database file means "fresh state" to the preferences
		mPref = new Preferences(this);

		// Stored version 0 means a new install. For example, old 0 is a new install and not an
		// update, old 12 with current 13 is an update, and equal versions are neither.
		int oldVersion = mPref.getVSOldVersion(this);
		int version = VersionInfo.getVersionCodeApp(this);
		mIsNewInstall = oldVersion == 0;
		mIsUpdate = !mIsNewInstall && oldVersion != version;
		// Written only on a change, so a normal start does not rewrite the preferences.
		if (oldVersion != version) {
			mPref.setVSOldVersion(this, version);
			mPref.writePref(this);
		}
		// the update info is due again after each update (closing the install info cleared it)
		if (mIsUpdate) Dialog_Info.setBoolInfoRetained(this, Dialog_Info.Info.update, true);

		mWakeLock = WakeLock.getInstance(this);
		mVersionedCode = new VersionedCode();
		mEncryption = new Encryption(this);

		// Captured before updateConfigLang, which may change the default locale.
		mSystemLocale = Locale.getDefault();
		updateConfigLang(this);
		mDateFormat = new UtilDateFormat(this);

		mDb = new DbAdapter(this);
		// The result is kept in mDbValid instead of stopping the start, so other code can test it.
		mDbValid = mDb.validateDb();

		mDisplay = new Display();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		setDisplaySizes(dm.widthPixels, dm.heightPixels);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// a change of the system language: remember it, then apply the user's choice again
		if (newConfig.locale != null && !newConfig.locale.equals(mLocale)) {
			mSystemLocale = newConfig.locale;
			// mPref is null while onCreate has not built it yet, and then nothing is applied.
			if (mPref != null) updateConfigLang(this);
		}
	}

	//************************************************************************************************************
	// language
	//************************************************************************************************************

	/**
	 * Applies the language chosen in the settings ("system" or e.g. "de", "pt_BR") to the given
	 * context and to the application context.
	 */
	@SuppressWarnings("deprecation")
	public static void updateConfigLang(Context ctx) {
		String lang = mPref != null ? mPref.getVSLocale(ctx) : null;
		Locale locale;
		if (lang == null || "".equals(lang) || "system".equals(lang)) {
			locale = mSystemLocale;
			mLocaleStr = locale.toString();
		} else {
			// "pt_BR" becomes Locale("pt", "BR") and "de" becomes Locale("de"); parts after the
			// second are ignored.
			String[] parts = lang.split("_");
			locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
			mLocaleStr = lang;
		}
		mLocale = locale;
		if (!locale.equals(Locale.getDefault())) Locale.setDefault(locale);

		applyLocale(ctx.getResources(), locale);
		Context app = ctx.getApplicationContext();
		// The application context gets the same locale, so strings read through it match the
		// activity.
		if (app != null && app != ctx) applyLocale(app.getResources(), locale);
	}

	@SuppressWarnings("deprecation")
	private static void applyLocale(Resources res, Locale locale) {
		Configuration current = res.getConfiguration();
		// Skips updateConfiguration when the resources already use this locale.
		if (locale.equals(current.locale)) return;
		Configuration config = new Configuration(current);
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	//************************************************************************************************************
	// screens
	//************************************************************************************************************

	public static Display.DisplayID getCurrentActivity() { return mCurrentActivity; }

	public static void setCurrentActivity(Display.DisplayID id) { mCurrentActivity = id; }

	public static void setDisplayMetrics(Activity a) {
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		setDisplaySizes(dm.widthPixels, dm.heightPixels);
		// text scale relative to a 480 px reference display, never enlarged
		mDisplaySizeFactor = Math.min(1.0f, mDisplayMinSize / 480f);
		Log.i(App.class, "setDisplayMetrics " + mDisplayMinSize + "x" + mDisplayMaxSize + " " + mDisplaySizeFactor);
	}

	private static void setDisplaySizes(int width, int height) {
		// Non-positive sizes keep the previous values.
		if (width <= 0 || height <= 0) return;
		mDisplayMinSize = Math.min(width, height);
		mDisplayMaxSize = Math.max(width, height);
	}

	public static float getDisplaySizeFactor() { return mDisplaySizeFactor; }

	//************************************************************************************************************
	// brightness (scale 1..20)
	//************************************************************************************************************

	/**
	 * Brightness raised to the ambient light level when one is known, never lowered below the
	 * user's choice.
	 */
	public static int getAdjustedBrightness(boolean useAmbient, int brightness) {
		int result = brightness;
		// Ambient 12 with user choice 8 gives 12; ambient 0, meaning no reading, keeps 8.
		if (useAmbient && mAmbientLight > 0) result = Math.max(brightness, mAmbientLight);
		// Clamped to the 1..20 scale: 0 becomes 1 and 25 becomes 20.
		return Math.max(1, Math.min(20, result));
	}

	/**
	 * Sets the window brightness and darkens low levels further with the two overlay views (filterBg
	 * dims the background, filterFg the whole screen). active=false removes both and the override.
	 * Returns true when the brightness moved across the full/dim wake lock threshold.
	 */
	public static boolean setBrightness(int brightness, boolean active, Window win, View filterBg, View filterFg) {
		boolean changed = false;
		WindowManager.LayoutParams lp = win.getAttributes();
		if (active) {
			int adjusted = getAdjustedBrightness(true, brightness);
			// True only when the previous and the new level lie on different sides of
			// BRIGHTNESS_FULL: 12 then 8 gives true, and 12 then 15 gives false.
			changed = mLastBrightness != -1 && (mLastBrightness > BRIGHTNESS_FULL) != (adjusted > BRIGHTNESS_FULL);
			mLastBrightness = adjusted;

			// Level 20 gives 1.0 and level 1 gives 0.05; the 0.01 floor keeps the value above
			// zero.
			lp.screenBrightness = Math.max(0.01f, Math.min(1.0f, adjusted / 20f));
			if (filterBg != null) {
				// Background overlay alpha (10 − level) × 20: level 1 gives 180, level 9 gives 20,
				// and level 10 or more gives 0.
				filterBg.setBackgroundColor(Color.argb(adjusted < BRIGHTNESS_FULL ? (BRIGHTNESS_FULL - adjusted) * 20 : 0, 0, 0, 0));
				filterBg.setVisibility(View.VISIBLE);
			}
			if (filterFg != null) {
				// Full-screen overlay alpha (5 − level) × 40, added only at the lowest levels:
				// level 1 gives 160, level 4 gives 40, and level 5 or more gives 0.
				filterFg.setBackgroundColor(Color.argb(adjusted < 5 ? (5 - adjusted) * 40 : 0, 0, 0, 0));
				filterFg.setVisibility(View.VISIBLE);
			}
		} else {
			mLastBrightness = -1;
			// Hands brightness control back to the system setting.
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			if (filterBg != null) filterBg.setBackgroundColor(Color.TRANSPARENT);
			if (filterFg != null) filterFg.setBackgroundColor(Color.TRANSPARENT);
		}
		win.setAttributes(lp);
		return changed;
	}

	/** Window brightness only (0 = as dark as the screen goes), no overlay. */
	public static void setDisplayHardwareBrightness(int brightness, Window win) {
		WindowManager.LayoutParams lp = win.getAttributes();
		// 10 gives 0.5, and 0 gives the floor 0.01.
		lp.screenBrightness = Math.max(0.01f, Math.min(1.0f, brightness / 20f));
		win.setAttributes(lp);
	}

	//************************************************************************************************************
	// database, night display
	//************************************************************************************************************

	/** Reopens the database, e.g. after a backup was copied over it (may run on a background thread). */
	public static synchronized void reloadDb(Context ctx) {
		Log.i(App.class, "reloadDb");
		// The new adapter is built and validated before it is published, and the old one is closed
		// only afterwards; synchronized keeps two reloads from interleaving.
		DbAdapter old = mDb;
		DbAdapter db = new DbAdapter(ctx.getApplicationContext());
		mDbValid = db.validateDb();
		mDb = db;
		if (old != null) {
			try { old.close(); } catch (Exception ex) { Log.e(App.class, "reloadDb close", ex); }
		}
	}

	/** Removes wake conditions left by an earlier night display, so a fresh start applies its own. */
	public static void resetNightdisplaySettings() {
		Log.i(App.class, "resetNightdisplaySettings");
		if (mNightdisplayWakelockId != -1) {
			mWakeLock.releaseWakeLock(mNightdisplayWakelockId);
			mNightdisplayWakelockId = -1;
		}
		if (mNightdisplayKeyguardId != -1) {
			// The id returned by enableKeyguard is stored in place of the old one.
			mNightdisplayKeyguardId = mWakeLock.enableKeyguard(mNightdisplayKeyguardId);
		}
		mNightdisplayFlightmodeActive = false;
		mNightdisplayVolumeActive = false;
		mNightdisplayRingermodeActive = false;
		mNightdisplayRingermodeChanged = false;
	}
}
