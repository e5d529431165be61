/*
 * Keeps the app's settings in the default SharedPreferences and keeps a second copy of some
 * alarm-state and account fields in instance fields, which are mirrored to a line-based file named
 * by SD_PREF. The constructor calls isStorageWorking to decide which copy the getVS accessors
 * read. When the flag is true they read SharedPreferences; when it is false they return the cached
 * fields, which readPref has filled. Each setVS call with a non-null value updates the field, and
 * writes to SharedPreferences only when the flag is true, so writePref can always dump the current
 * fields. Static typed wrappers read and write single keys with defaults. savePreferences and
 * loadPreferences export and import a selection of these keys through a JSON file, and
 * loadPreferences ends by calling writePref on the shared App.mPref instance.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.acra.ErrorReporter;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instance members carry the storage-dependent state and its file mirror. Static members are
 * stateless wrappers around the default SharedPreferences and can be called without an instance.
 */
@SuppressWarnings("deprecation")
public class Preferences {

	/**
	 * Parses the SD_PREF file into the cached fields, one value per line, in exactly the order
	 * writePref produces: version code, the preference fields, a placeholder line, then the alarm
	 * state. Changing either method without the other shifts every later value onto the wrong
	 * field.
	 */
	public void readPref(Context ctx) {
		// FileData.appFile may return null, which is checked. With no file, or a file that does
		// not exist yet, the fields keep their Java defaults or the values they already hold.
		File sdFile = FileData.appFile(SD_PREF);
		if (sdFile == null || !sdFile.exists())
			return;

		Log.i(getClass(), "readpref "+sdFile.getAbsolutePath());
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(sdFile), "UTF8")); 

			// The first line is the version code that writePref stamped. A file from a newer build
			// is ignored, because its layout may differ. For example, with 120 in the file and 110
			// for the running app, the method returns and no field is touched.
			int ver = Integer.parseInt(in.readLine());   
			if (ver > VersionInfo.getVersionCodeApp(ctx))
				return;

			//pref
			mEmail = in.readLine();
			mLocale = in.readLine();
			// Booleans are stored as a single '1' or '0', and only the first character is tested,
			// so any line starting with '1' reads as true.
			mEula = (in.readLine().charAt(0) == '1');
			mPower = (in.readLine().charAt(0) == '1');
			mUserguideShown = (in.readLine().charAt(0) == '1');
			mAlarmCntSnoozes = Integer.parseInt(in.readLine());
			mAlarmTimeBegin = Long.parseLong(in.readLine());
			mLastAlarmTime = Long.parseLong(in.readLine());
			mInfoPanel = Integer.parseInt(in.readLine());
			mInfoPush = Integer.parseInt(in.readLine());
			// writePref writes a constant "0" here. Reading the line and discarding it keeps every
			// following value on its own line.
			in.readLine(); // unused line
			mLastReceiverInit = Long.parseLong(in.readLine());
			mLastVersionCheck = Long.parseLong(in.readLine());
			mOldVersion = Integer.parseInt(in.readLine());
			mOnlineVersion = in.readLine();
			mPermissions = in.readLine();

			mId = Long.parseLong(in.readLine());
			// The type is stored as its enum ordinal and is indexed back into values(), so
			// reordering Alarm.AlarmType changes what existing files mean.
			mType = Alarm.AlarmType.values()[Integer.parseInt(in.readLine())];
			mTime = Long.parseLong(in.readLine());
			mDisplayTime = Long.parseLong(in.readLine());
			mPlayAsTest = (in.readLine().charAt(0) == '1');

		} catch (NumberFormatException ex) {
			Log.e(getClass(), "readFile", ex);      
		} catch (FileNotFoundException ex) {
			Log.e(getClass(), "readFile", ex);
		} catch (IOException ex) {
			Log.e(getClass(), "readFile", ex);
		} finally {
			// The reader is closed on every path, including the early return for a newer version.
			try {
				if (in != null) in.close();
			} catch (IOException ex) {
				Log.e(getClass(), "readFile", ex);
			}
		}

	}
	
	/**
	 * Writes the cached fields to the SD_PREF file, one per line and each ending in a newline,
	 * after a header line with the current app version code. The order must stay identical to the
	 * order in readPref. The file is rewritten from scratch on each call, not appended to.
	 */
	public void writePref(Context ctx) {

		try
		{		  		  
			// Without a file location there is nothing to write, and the method returns silently.
			File sdFile = FileData.appFile(SD_PREF);
			if (sdFile == null)
				return;
			Log.i(getClass(), "writePref "+sdFile.getAbsolutePath());		

			StringBuilder sb = new StringBuilder();
			// This header is what readPref compares against its own version code to reject files
			// from newer builds.
			sb.append(VersionInfo.getVersionCodeApp(ctx));							sb.append('\n');

			//pref
			sb.append(mEmail);														sb.append('\n');
			sb.append(mLocale);														sb.append('\n');
			sb.append(mEula ? '1' : '0');											sb.append('\n');
			sb.append(mPower ? '1' : '0');											sb.append('\n');
			sb.append(mUserguideShown ? '1' : '0');									sb.append('\n');
			sb.append(mAlarmCntSnoozes);											sb.append('\n');
			sb.append(mAlarmTimeBegin);												sb.append('\n');
			sb.append(mLastAlarmTime);												sb.append('\n');
			sb.append(mInfoPanel);													sb.append('\n');
			sb.append(mInfoPush);													sb.append('\n');
			// This is the placeholder line that readPref skips. It must stay so that the positions
			// of the later fields do not shift.
			sb.append("0");															sb.append('\n');
			sb.append(mLastReceiverInit);											sb.append('\n');
			sb.append(mLastVersionCheck);											sb.append('\n');
			sb.append(mOldVersion);													sb.append('\n');
			sb.append(mOnlineVersion);												sb.append('\n');
			sb.append(mPermissions);												sb.append('\n');


			sb.append(mId);															sb.append('\n');
			// The ordinal written here is read back by readPref through Alarm.AlarmType.values().
			sb.append(mType.ordinal());												sb.append('\n');
			sb.append(mTime);														sb.append('\n');
			sb.append(mDisplayTime);												sb.append('\n');
			sb.append(mPlayAsTest ? '1' : '0');										sb.append('\n');


			// The second argument false makes FileWriter truncate the file instead of appending.
			BufferedWriter osw = new BufferedWriter(new FileWriter(sdFile, false));
			// The inner finally closes the writer even when write or flush throws. That exception
			// then reaches the outer catch.
			try {
				osw.write(sb.toString());

				osw.flush();
			} finally {
				osw.close();
			}
		} 
		catch (Exception ex) {
			// Every exception in the method ends up here. It is logged only when App.mLogToFile is
			// false, and it never reaches the caller.
			if (!App.mLogToFile) {
				Log.e(FileData.class, "writeFile", ex);
			}
		}		
	}

	//************************************************************************************************************
	// non static
	//************************************************************************************************************

	boolean mIsStorageWorking;
	/**
	 * These fields are the values returned by the getVS accessors when mIsStorageWorking is false.
	 * The constructor fills them from SharedPreferences or through readPref, and every successful
	 * setVS call updates them. mId is boxed and stays null if readPref found no usable file.
	 */
	Long mId;
	Alarm.AlarmType mType;
	long mTime;
	long mLastAlarmTime;
	long mDisplayTime;
	boolean mPlayAsTest;
	String mEmail;
	String mLocale; 
	boolean mEula;
	boolean mPower; 
	boolean mUserguideShown; 
	int mAlarmCntSnoozes;
	long mAlarmTimeBegin;
	int mInfoPanel; 
	int mInfoPush;
	long mLastReceiverInit;
	long mLastVersionCheck;
	int mOldVersion;
	String mOnlineVersion;
	String mPermissions;	

	/**
	 * Returns the flag fixed at construction. Unlike the Context overload, it does not look at the
	 * files again and does not write the stored flag.
	 */
	public boolean isStorageWorking() { return mIsStorageWorking; }
	/**
	 * When the flag is true, reads key "id" from the default SharedPreferences, returning -1 if
	 * the key is absent. Otherwise it returns the cached mId.
	 */
	public Long getVSId(Context ctx) { return mIsStorageWorking ? getPrefLong(ctx, "id", -1L) : mId; }
	/**
	 * The type is kept as an ordinal and mapped back through values(). With no stored entry, the
	 * default is NONE.
	 */
	public Alarm.AlarmType getVSType(Context ctx) { return mIsStorageWorking ? Alarm.AlarmType.values()[getPrefInt(ctx, "type", Alarm.AlarmType.NONE.ordinal())] : mType; }
	public Long getVSTime(Context ctx) { return mIsStorageWorking ? getPrefLong(ctx, "time", -1L) : mTime; }
	public Long getVSLastAlarmTime(Context ctx) { return mIsStorageWorking ? getPrefLong(ctx, "lastalarmtime", -1L) : mLastAlarmTime; }
	public Long getVSDisplayTime(Context ctx) { return mIsStorageWorking ? getPrefLong(ctx, "displaytime", -1L) : mDisplayTime; }
	public boolean getVSPlayAsTest(Context ctx) { return mIsStorageWorking ? getPrefBool(ctx, "test", false) : mPlayAsTest; }
	/**
	 * A null argument is ignored completely. Otherwise the value is persisted only when the flag
	 * is true, but the field is always updated, so writePref and later cached reads see the new
	 * value. The other setVS methods in this group follow the same rule.
	 */
	public void setVSId(Context ctx, Long val) { if (val != null) { if (mIsStorageWorking) { setPrefLong(ctx, "id", val); } mId = val; } }
    public void setVSType(Context ctx, Alarm.AlarmType val) { if (val != null) { if (mIsStorageWorking) { setPrefInt(ctx, "type", val.ordinal()); } mType = val; } }
    public void setVSTime(Context ctx, Long val) { if (val != null) { if (mIsStorageWorking) { setPrefLong(ctx, "time", val); } mTime = val; } }
    public void setVSLastAlarmTime(Context ctx, Long val) { if (val != null) { if (mIsStorageWorking) { setPrefLong(ctx, "lastalarmtime", val); } mLastAlarmTime = val; } }
	public void setVSDisplayTime(Context ctx, Long val) { if (val != null) { if (mIsStorageWorking) { setPrefLong(ctx, "displaytime", val); } mDisplayTime = val; } }
	public void setVSPlayAsTest(Context ctx, Boolean val) { if (val != null) { if (mIsStorageWorking) { setPrefBool(ctx, "test", val); } mPlayAsTest = val; } }

	/**
	 * The default when the key is absent is an empty string. getVSLocale below uses "system" as
	 * its default instead.
	 */
	public String getVSEmail(Context ctx) { return mIsStorageWorking ? getPrefStr(ctx, "email", "") : mEmail; }
	public String getVSLocale(Context ctx) { return mIsStorageWorking ? getPrefStr(ctx, "locale", "system") : mLocale; }
	/**
	 * The key and default are the same as in getOrigPrefPower. The difference is that this
	 * accessor follows the storage flag.
	 */
	public boolean getVSPower(Context ctx) { return mIsStorageWorking ? getPrefBool(ctx, DB_BOOL_POWER, true) : mPower; }
	public boolean getVSUserguideShown(Context ctx) { return mIsStorageWorking ? getPrefBool(ctx, DB_BOOL_USERGUIDE_SHOWN, false) : mUserguideShown; }
	public void setVSEmail(Context ctx, String val) { if (val != null) { if (mIsStorageWorking) { setPrefStr(ctx, "email", val); } mEmail = val; } }
    public void setVSLocale(Context ctx, String val) { if (val != null) { if (mIsStorageWorking) { setPrefStr(ctx, "locale", val); } mLocale = val; } }
    public void setVSPower(Context ctx, Boolean val) { if (val != null) { if (mIsStorageWorking) { setPrefBool(ctx, DB_BOOL_POWER, val); } mPower = val; } }
    public void setVSUserguideShown(Context ctx, Boolean val) { if (val != null) { if (mIsStorageWorking) { setPrefBool(ctx, DB_BOOL_USERGUIDE_SHOWN, val); } mUserguideShown = val; } }

	/**
	 * Missing entries read as 0 for the snooze count and the begin time.
	 */
	public int getVSAlarmCntSnoozes(Context ctx) { return mIsStorageWorking ? getPrefInt(ctx, DB_INT_ALARM_CNT_SNOOZES, 0) : mAlarmCntSnoozes; }
	public long getVSAlarmTimeBegin(Context ctx) { return mIsStorageWorking ? getPrefLong(ctx, DB_LONG_ALARM_TIME_BEGIN, 0) : mAlarmTimeBegin; }
    /**
     * The info key defaults to 0xFFFF when absent, not to 0 like its neighbours.
     */
    public int getVSInfoPanel(Context ctx) { return mIsStorageWorking ? getPrefInt(ctx, "info", 0xFFFF) : mInfoPanel; }
    public int getVSInfoPush(Context ctx) { return mIsStorageWorking ? getPrefInt(ctx, "info_push", 0) : mInfoPush; }
    public long getVSLastReceiverInit(Context ctx) { return mIsStorageWorking ? getPrefLong(ctx, DB_LONG_LAST_RECEIVER_INIT, 0) : mLastReceiverInit; }
    public long getVSLastVersionCheck(Context ctx) { return mIsStorageWorking ? getPrefLong(ctx, DB_LONG_LAST_VERSION_CHECK, 0L) : mLastVersionCheck; }
	public int getVSOldVersion(Context ctx) { return mIsStorageWorking ? getPrefInt(ctx, "version", 0) : mOldVersion; }
    public String getVSOnlineVersion(Context ctx) { return mIsStorageWorking ? getPrefStr(ctx, "online_ver", "") : mOnlineVersion; }
    public String getVSPermissions(Context ctx) { return mIsStorageWorking ? getPrefStr(ctx, DB_STR_PERMISSIONS, "") : mPermissions; }
	/**
	 * These setters use the same pattern as above: null is skipped, and otherwise the field is
	 * updated and SharedPreferences is written only when the flag is true.
	 */
	public void setVSAlarmCntSnoozes(Context ctx, Integer val) { if (val != null) { if (mIsStorageWorking) setPrefInt(ctx, DB_INT_ALARM_CNT_SNOOZES, val); mAlarmCntSnoozes = val;} }
	public void setVSAlarmTimeBegin(Context ctx, Long val) { if (val != null) { if (mIsStorageWorking) setPrefLong(ctx, DB_LONG_ALARM_TIME_BEGIN, val); mAlarmTimeBegin = val;} }
    public void setVSInfoPanel(Context ctx, Integer val) { if (val != null) { if (mIsStorageWorking) { setPrefInt(ctx, "info", val); } mInfoPanel = val; } }
    public void setVSInfoPush(Context ctx, Integer val) { if (val != null) { if (mIsStorageWorking) { setPrefInt(ctx, "info_push", val); } mInfoPush = val; } }
	public void setVSLastReceiverInit(Context ctx, Long val) { if (val != null) { if (mIsStorageWorking) { setPrefLong(ctx, DB_LONG_LAST_RECEIVER_INIT, val); } mLastReceiverInit = val; } }
    public void setVSLastVersionCheck(Context ctx, Long val) { if (val != null) { if (mIsStorageWorking) { setPrefLong(ctx, DB_LONG_LAST_VERSION_CHECK, val); } mLastVersionCheck = val; } }
    public void setVSOldVersion(Context ctx, Integer val) { if (val != null) { if (mIsStorageWorking) { setPrefInt(ctx, "version", val); } mOldVersion = val; } }
    public void setVSOnlineVersion(Context ctx, String val) { if (val != null) { if (mIsStorageWorking) { setPrefStr(ctx, "online_ver", val); } mOnlineVersion = val; } }
	public void setVSPermissions(Context ctx, String val) { if (val != null) { if (mIsStorageWorking) { setPrefStr(ctx, DB_STR_PERMISSIONS, val); } mPermissions = val; } }


	/**
	 * The EULA state lives in its own private preferences file named by PREFERENCES_EULA, not in
	 * the default SharedPreferences. It is false until setVSEula has run with the flag set.
	 */
	public boolean getVSEula(Context ctx) { 
		if (mIsStorageWorking) {
			SharedPreferences eulaPrefs = ctx.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
			return eulaPrefs.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
		}
		else
			return mEula;

	}
	@SuppressWarnings("deprecation")
	public void setVSEula(Context ctx) { 		
		if (mIsStorageWorking) {
			SharedPreferences eulaPrefs = ctx.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
			// Each of the two edits is committed separately, so the accepted flag is saved even if
			// the timestamp write fails.
			eulaPrefs.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();         
			eulaPrefs.edit().putLong(PREFERENCE_EULA_DATE, System.currentTimeMillis()).commit();     
		}
		mEula = true; 
	}

	/**
	 * mIsStorageWorking must be assigned first, because every getVS call in the else branch
	 * branches on it. With the flag false, the fields come only from readPref and keep Java
	 * defaults (null, 0, false) if the file is absent or rejected. With the flag true, each field
	 * is loaded from SharedPreferences, using the same defaults the accessors apply.
	 */
	public Preferences(Context ctx) {
		mIsStorageWorking = isStorageWorking(ctx);
		if (!mIsStorageWorking) {
			readPref(ctx);
		} else { // cache values
			mId = getVSId(ctx);
			mType = getVSType(ctx);
			mTime = getVSTime(ctx);
			mLastAlarmTime = getVSLastAlarmTime(ctx);
			mDisplayTime = getVSDisplayTime(ctx);
			mPlayAsTest = getVSPlayAsTest(ctx);
			mEmail = getVSEmail(ctx);
			mLocale = getVSLocale(ctx);
			mEula = getVSEula(ctx);
			mPower = getVSPower(ctx);
			mUserguideShown = getVSUserguideShown(ctx);
			mAlarmCntSnoozes = getVSAlarmCntSnoozes(ctx);
			mAlarmTimeBegin = getVSAlarmTimeBegin(ctx);
			mInfoPanel = getVSInfoPanel(ctx);
			mInfoPush = getVSInfoPush(ctx);
			mLastReceiverInit = getVSLastReceiverInit(ctx);
			mLastVersionCheck = getVSLastVersionCheck(ctx);
			mOldVersion = getVSOldVersion(ctx);		
			mOnlineVersion = getVSOnlineVersion(ctx);
			mPermissions = getVSPermissions(ctx);		
		}
	}
		
	
	/**
	 * Decides whether SharedPreferences is the source of truth. If the SD_PREF file location or
	 * the "GentleAlarm" database path is unavailable, the result is true and nothing is stored. If
	 * either the database or the file does not exist yet, the result is true, the stored flag is
	 * set to true and the file is created. If both exist, the stored flag is returned, and a
	 * stored false is overwritten with true. So one start with false is followed by true on the
	 * next construction.
	 */
	public boolean isStorageWorking(Context ctx) {  
		File sdFile = FileData.appFile(SD_PREF);		
		boolean isStorageWorking;
		if ((sdFile == null) || (ctx.getDatabasePath("GentleAlarm") == null))
			isStorageWorking = true;
		else if (!ctx.getDatabasePath("GentleAlarm").exists() || !sdFile.exists()) {
			isStorageWorking = true;
			Log.i(getClass(), "isStorageWorking: new state");
			// The flag is persisted here so that a later start, once both the database and the
			// file exist, takes the third branch and reads true.
			setPrefStorageFlag(ctx, isStorageWorking);
			// Creating the file here lets a later start find both artifacts and rely on the stored
			// flag.
			FileData.createFile(sdFile);
		}
		else  {
			// A flag that was never stored reads as false, the default in getPrefStorageFlag, so
			// this start uses the file cache.
			isStorageWorking = getPrefStorageFlag(ctx);
			Log.i(getClass(), "isStorageWorking: return flag "+Util.toString(isStorageWorking));
			if (!isStorageWorking)
				setPrefStorageFlag(ctx, true);
		}

		return isStorageWorking;
	}
	
	//************************************************************************************************************
	// XML preferences
	//************************************************************************************************************

	public static final String XML_STR_DEBUGCHOICE = "debugchoice";
	/**
	 * These strings are also the JSON names in the backup. savePreferences writes them as literals
	 * while loadPreferences reads them through these constants, so changing a value breaks
	 * restoring existing backups.
	 */
	public static final String XML_BOOL_ALARM_STREAM = "alarm_stream";
	public static final String XML_BOOL_BATTERY_25_DISPLAY = "battery_25_display";
	public static final String XML_BOOL_BATTERY_25_FLIGHTMODE = "battery_25_flightmode";
	public static final String XML_BOOL_BATTERY_10 = "battery_10";

	public static final String XML_BOOL_CONFIRM_ON_DISMISS = "confirm_on_dismiss";
	public static final String XML_STR_PUZZLE_MATH_CNT = "math_cnt";
	public static final String XML_STR_PUZZLE_MATH_TIME = "math_time";
	public static final String XML_STR_PUZZLE_MATH_DIFFICULTY = "math_diff";
	public static final String XML_STR_PUZZLE_DOTS_PATH_LENGTH = "captcha_path_length";
	public static final String XML_STR_PUZZLE_DOTS_SHOW_SPEED = "captcha_show_speed";
	/**
	 * Keys with a leading underscore are read only by the underscore-prefixed accessors further
	 * down and are not part of the JSON backup.
	 */
	public static final String _XML_STR_SNOOZE_MAX = "snooze_max";
	public static final String _XML_BOOL_CAPTCHA_ON_DISMISS = "captcha_on_dismiss"; // only for compatibility
	public static final String XML_BOOL_DEBUG = "debug";
	public static final String XML_BOOL_DISMISS_ALARM_KILLS_NIGHTDISPLAY = "dismissing_alarm_kills_nd";
	public static final String XML_BOOL_FLIGHTMODE = "flightmode";
	public static final String XML_BOOL_FLIP_SNOOZE = "flip_snooze";
	public static final String XML_BOOL_MUTE_NOTIFICATIONS = "mute_notifications";
	public static final String XML_BOOL_NIGHTDISPLAY_STATUS = "nightdisplay_status";
	public static final String XML_BOOL_NIGHTDISPLAY_TRIGGERS_SLEEPBOT = "nd_triggers_sb";
	public static final String XML_BOOL_SHAKE_DISMISS = "shake_dismiss";
	public static final String XML_BOOL_SLEEPBOT = "sb";
	public static final String XML_BOOL_SNOOZE_VIBRATE = "snooze_vibrate";
	public static final String XML_BOOL_TTS = "tts";
	public static final String XML_BOOL_TTS_SNOOZE = "tts_snooze";
	public static final String XML_BOOL_VISUALLY_IMPAIRED = "visually_impaired";

	//************************************************************************************************************
	// preferences
	//************************************************************************************************************

	public static final String STR_BG_ = "bg_";				// bg_0,bg_1,...
	/**
	 * Read and written only through getPrefStorageFlag and setPrefStorageFlag, mainly by
	 * isStorageWorking.
	 */
	public static final String BOOL_STORAGE_FLAG = "storage_flag";
	public static final String BOOL_NM_NEXTALARM = "nm_nextalarm";
	public static final String BOOL_QUICKALARM_MODE_TIME = "qa_mode_time";
	public static final String BOOL_NOTIF_LOCKSCREEN = "notif_lockscreen";
	public static final String BOOL_NOTIF_MISSED_ALARM = "notif_missed";
	public static final String BOOL_CHARGER_DOCK = "charger_dock";
	public static final String BOOL_DOCK_OFF = "dock_off";
	public static final String BOOL_DOCK_FIRSTTIME = "dock_ft";
	public static final String BOOL_QUICKALARM_SAFEALARM = "quickalarm_sa";
	public static final String DB_BACKUP = "db_backup";
	public static final String DB_RESTORE = "db_restore";

	
	/**
	 * Shared by getVSPower, setVSPower, getOrigPrefPower and the backup, so all of them address
	 * the same stored entry.
	 */
	public static final String DB_BOOL_POWER = "power";
	public static final String DB_BOOL_USERGUIDE_SHOWN = "userguide";
	public static final String DB_BOOL_INVALID_MEDIA ="invalid_media";
	
	/**
	 * These values equal the literal keys used by the matching getVS and setVS methods ("email",
	 * "locale", "online_ver", "version"), so each pair refers to one entry.
	 */
	public static final String DB_STR_EMAIL = "email";
	public static final String DB_STR_PERMISSIONS = "permissions";
	public static final String DB_STR_LOCALE = "locale";
	public static final String DB_STR_ONLINE_VERSION = "online_ver";
	public static final String DB_INT_OLD_VERSION = "version";

	public static final String INT_UIINT = "ui_int";
	/**
	 * Keys ending in an underscore are prefixes. A per-screen key is built by appending
	 * Display.DisplayID.ordinal(), for example "bgint_0".
	 */
	public static final String INT_BGINT_ = "bgint_";
	public static final String INT_ORIENT_ = "orient_";
	public static final String INT_TIME_COLOR_ = "time_color_";


	public static final String DB_LONG_LAST_VERSION_CHECK = "ver_check";
	/**
	 * Same string as the literal used by getVSInfoPanel and setVSInfoPanel, just as
	 * DB_INT_INFO_PUSH matches "info_push".
	 */
	public static final String DB_INT_INFO_PANEL = "info";
	public static final String DB_INT_INFO_PUSH = "info_push";
	public static final String DB_LONG_LAST_RECEIVER_INIT = "last_init";
	public static final String DB_INT_ALARM_CNT_SNOOZES = "cntSnoozes";
	public static final String DB_LONG_ALARM_TIME_BEGIN = "timeBegin";
	
	
	public static final int MIN_TTS_RINGING = 30;
	
	public static final String INT_BRIGHTNESS = "brightness";
	
	public static final String STR_TIME = "timeformat";
	public static final String STR_DATE = "date";
	public static final String INT_TIMEPICKER_MODE = "timepicker";

	public static final String LONG_DEFAULT_PROFILE = "default_profile";

	/**
	 * DOCK and INT_DOCK hold the same string, so both names address one stored value.
	 */
	public static final String DOCK = "dock";
	public static final String INT_DOCK = "dock";

	public static final String INT_FONT = "font";

	public static final String INT_MIN_VOL = "min_vol";
	public static final String INT_MAX_VOL = "max_vol";
	
	public static final String INT_NM_DISPLAY = "nm_display";
	public static final String ND_SCREEN = "nd_screen";
	public static final String INT_NM_TEXTSIZE_ = "nm_textsize_"; // append "port" or "land"
	public static final String INT_NM_VOLUME = "nm_volume";
	/**
	 * ND_RINGERMODE and INT_ND_RINGERMODE are equal strings. The accessors use ND_RINGERMODE.
	 */
	public static final String ND_RINGERMODE = "nd_ringermode";
	public static final String INT_ND_RINGERMODE = "nd_ringermode";

	
	public static final String STR_ND_LAUNCHER_ = "nd_launch_";

	public static final String NOTIFICATION = "notify";
	public static final String INT_NOTIF = "notif";

	public static final String LONG_QUICKALARM_PROFILE = "quickalarm_profile";
	public static final String INT_QUICKALARM_VALUE = "quickalarm_value";

	public static final String INT_AD_PROVIDER = "ad_cfg"; //contains an AdViewWrp.AdProvider



	/**
	 * Each TTS_ constant equals its STR_TTS_ counterpart. The accessors and the backup use the
	 * unprefixed names.
	 */
	public static final String TTS_NIGHTDISPLAY = "tts_nightdisplay";
	public static final String TTS_ALARM = "tts_alarm";
	public static final String TTS_DISMISS = "tts_dismiss";
	public static final String TTS_INFO = "tts_info";
	public static final String STR_TTS_NIGHTDISPLAY = "tts_nightdisplay";
	public static final String STR_TTS_ALARM = "tts_alarm";
	public static final String STR_TTS_DISMISS = "tts_dismiss";

	public static final String INT_WIDGET_COLOR = "widget_color";
	public static final String INT_WIDGET_BG_COLOR = "widget_bg_color";
	/**
	 * The unprefixed and INT_ or STR_ names in the widget and yield groups are pairs of equal
	 * strings. The accessors use the unprefixed ones.
	 */
	public static final String WIDGET_DATE = "widget_date";
	public static final String STR_WIDGET_DATE = "widget_date";
	public static final String WIDGET_LAUNCHMODE = "widget_launchmode";
	public static final String INT_WIDGET_LAUNCHMODE = "widget_launchmode";
	public static final String YIELD_RINGERMODE = "yield_ringermode";
	public static final String INT_YIELD_RINGERMODE = "yield_ringermode";



	//************************************************************************************************************
	// SharedPreferences & preferences  
	//************************************************************************************************************

	public static String getXMLPrefStr(Context pContext, String pKey, String pDefault) {
		// The XML and non-XML reader families both go to the default SharedPreferences, so a key
		// written through one is visible through the other.
		return PreferenceManager.getDefaultSharedPreferences(pContext).getString(pKey, pDefault);
	}
	public static boolean getXMLPrefBool(Context pContext, String pKey, boolean pDefault) {
		return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(pKey, pDefault); 
	}
	public static int getXMLPrefInt(Context pContext, String pKey, int pDefault) { 
		return PreferenceManager.getDefaultSharedPreferences(pContext).getInt(pKey, pDefault); 
	}
	public static long getXMLPrefLong(Context pContext, String pKey, long pDefault) { 
		return PreferenceManager.getDefaultSharedPreferences(pContext).getLong(pKey, pDefault); 
	}
	public static float getXMLPrefFloat(Context pContext, String pKey, float pDefault) { 
		return PreferenceManager.getDefaultSharedPreferences(pContext).getFloat(pKey, pDefault); 
	}	

	/**
	 * SharedPreferences throws ClassCastException when a key exists but holds another type. For
	 * example, reading a key stored as a String with getPrefInt fails rather than returning the
	 * default.
	 */
	public static String getPrefStr(Context pContext, String pKey, String pDefault) {
		return PreferenceManager.getDefaultSharedPreferences(pContext).getString(pKey, pDefault);
	}
	public static boolean getPrefBool(Context pContext, String pKey, boolean pDefault) {
		return PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(pKey, pDefault); 
	}
	public static int getPrefInt(Context pContext, String pKey, int pDefault) { 
		return PreferenceManager.getDefaultSharedPreferences(pContext).getInt(pKey, pDefault); 
	}
	public static long getPrefLong(Context pContext, String pKey, long pDefault) { 
		return PreferenceManager.getDefaultSharedPreferences(pContext).getLong(pKey, pDefault); 
	}
	public static float getPrefFloat(Context pContext, String pKey, float pDefault) { 
		return PreferenceManager.getDefaultSharedPreferences(pContext).getFloat(pKey, pDefault); 
	}	

	/**
	 * A null value is skipped, so callers such as loadPreferences can pass a missing JSON value
	 * and leave the stored setting unchanged. commit() writes synchronously, and its boolean
	 * result is not checked.
	 */
	public static void setXMLPrefStr(Context pContext, String pKey, String pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putString(pKey, pValue).commit();	
	}
	public static void setXMLPrefBool(Context pContext, String pKey, Boolean pValue) {
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putBoolean(pKey, pValue).commit();	 
	}
	public static void setXMLPrefInt(Context pContext, String pKey, Integer pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putInt(pKey, pValue).commit(); 
	}
	public static void setXMLPrefLong(Context pContext, String pKey, Long pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putLong(pKey, pValue).commit();	 
	}
	public static void setXMLPrefFloat(Context pContext, String pKey, Float pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putFloat(pKey, pValue).commit();	 
	}

	/**
	 * These setters follow the same null-skipping, synchronous-commit rule as the XML setters
	 * above and write to the same preferences.
	 */
	public static void setPrefStr(Context pContext, String pKey, String pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putString(pKey, pValue).commit();	
	}
	public static void setPrefBool(Context pContext, String pKey, Boolean pValue) {
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putBoolean(pKey, pValue).commit();	 
	}
	public static void setPrefInt(Context pContext, String pKey, Integer pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putInt(pKey, pValue).commit(); 
	}
	public static void setPrefLong(Context pContext, String pKey, Long pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putLong(pKey, pValue).commit();	 
	}
	public static void setPrefFloat(Context pContext, String pKey, Float pValue) { 
		if (pValue != null)
			PreferenceManager.getDefaultSharedPreferences(pContext).edit().putFloat(pKey, pValue).commit();	 
	}

	//************************************************************************************************************

	
	public static boolean getXMLPrefAlarmStream(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_ALARM_STREAM, true); }
	public static boolean getXMLPrefBattery25Display(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_BATTERY_25_DISPLAY, false); }
	/**
	 * On JELLY_BEAN_MR1 and later this always returns false and the stored value is not consulted.
	 * getXMLPrefFlightmode works the same way.
	 */
	public static boolean getXMLPrefBattery25Flightmode(Context ctx) { return Util.getSDKVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1 ? getPrefBool(ctx, Preferences.XML_BOOL_BATTERY_25_FLIGHTMODE, false) : false; }
	public static boolean getXMLPrefBattery10(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_BATTERY_10, false); }

	public static boolean getXMLPrefConfirmOnDismiss(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_CONFIRM_ON_DISMISS, true); }
	/**
	 * List-style values are stored as Strings and parsed on each read, so a stored value that is
	 * not numeric makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getXMLPrefDebugchoice(Context ctx) { return Integer.parseInt(getPrefStr(ctx, Preferences.XML_STR_DEBUGCHOICE, "0")); }
	public static boolean getXMLPrefDismissingAlarmKillsNightdisplay(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_DISMISS_ALARM_KILLS_NIGHTDISPLAY, false); }
	public static boolean getXMLPrefFlightmode(Context ctx) { return Util.getSDKVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1 ? getPrefBool(ctx, Preferences.XML_BOOL_FLIGHTMODE, false) : false; }
	public static boolean getXMLPrefFlipSnooze(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_FLIP_SNOOZE, false); }
	public static boolean getXMLPrefMuteNotifications(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_MUTE_NOTIFICATIONS, false); }
	public static boolean getXMLPrefNightdisplayStatus(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_NIGHTDISPLAY_STATUS, false); }
	public static boolean getXMLPrefNightdisplayTriggersSleepbot(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_NIGHTDISPLAY_TRIGGERS_SLEEPBOT, true); }
	/**
	 * Puzzle settings are parsed from stored Strings. If nothing is stored, the defaults are 3 for
	 * the dots path length, 800 for the show speed, 2 for the math count, 60 for the math time and
	 * 1 for the difficulty.
	 */
	public static int getXMLPrefPuzzleDotsPathLength(Context ctx) { return Integer.parseInt(getPrefStr(ctx, Preferences.XML_STR_PUZZLE_DOTS_PATH_LENGTH, "3")); }
	public static int getXMLPrefPuzzleDotsShowSpeed(Context ctx) { return Integer.parseInt(getPrefStr(ctx, Preferences.XML_STR_PUZZLE_DOTS_SHOW_SPEED, "800")); }
	public static int getXMLPrefPuzzleMathCnt(Context ctx) { return Integer.parseInt(getPrefStr(ctx, Preferences.XML_STR_PUZZLE_MATH_CNT, "2")); }
	public static int getXMLPrefPuzzleMathTime(Context ctx) { return Integer.parseInt(getPrefStr(ctx, Preferences.XML_STR_PUZZLE_MATH_TIME, "60")); }
	public static int getXMLPrefPuzzleMathDifficulty(Context ctx) { return Integer.parseInt(getPrefStr(ctx, Preferences.XML_STR_PUZZLE_MATH_DIFFICULTY, "1")); }
	public static boolean getXMLPrefShakeDismiss(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_SHAKE_DISMISS, false); }
	public static boolean getXMLPrefSleepbot(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_SLEEPBOT, false); }
	public static boolean getXMLPrefSnoozeVibrate(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_SNOOZE_VIBRATE, false); }
	public static boolean getXMLPrefTts(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_TTS, false); }
	public static boolean getXMLPrefTtsSnooze(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_TTS_SNOOZE, false); }
	public static boolean getXMLPrefDebug(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_DEBUG, false); }
	public static boolean getXMLPrefVisuallyImpaired(Context ctx) { return getPrefBool(ctx, Preferences.XML_BOOL_VISUALLY_IMPAIRED, false); }

	/**
	 * A flag that was never stored reads as false. isStorageWorking relies on this in its third
	 * branch.
	 */
	public static boolean getPrefStorageFlag(Context pContext) { return getPrefBool(pContext, Preferences.BOOL_STORAGE_FLAG, false); }
	public static long getPrefLastReceiverAlarmChanged(Context pContext) { return getPrefLong(pContext, Preferences.LAST_RECEIVER_ALARM_CHANGED, 0L); }
	public static long getPrefGracePeriod(Context pContext) { return getPrefLong(pContext, Preferences.LONG_GRACE_PERIOD, 0L); }
	public static long getPrefBatteryAlarmLast(Context pContext) { return getPrefLong(pContext, Preferences.LONG_BATTERY_ALARM_LAST, 0L); }
	public static long getPrefBatteryAlarmNext(Context pContext) { return getPrefLong(pContext, Preferences.LONG_BATTERY_ALARM_NEXT, 0L); }

	public static void setPrefStorageFlag(Context pContext, boolean pBoolean) { setPrefBool(pContext, Preferences.BOOL_STORAGE_FLAG, pBoolean);  }
	public static void setPrefLastReceiverAlarmChanged(Context pContext, long pLong) { setPrefLong(pContext, Preferences.LAST_RECEIVER_ALARM_CHANGED, pLong); }
	/**
	 * Each grace-period write is also logged at warning level, with the value.
	 */
	public static void setPrefGracePeriod(Context pContext, long pLong) { Log.w(Preferences.class, "GRACE "+pLong); setPrefLong(pContext, Preferences.LONG_GRACE_PERIOD, pLong); }
	public static void setPrefBatteryAlarmLast(Context pContext, long pLong) { setPrefLong(pContext, Preferences.LONG_BATTERY_ALARM_LAST, pLong); }
	public static void setPrefBatteryAlarmNext(Context pContext, long pLong) { setPrefLong(pContext, Preferences.LONG_BATTERY_ALARM_NEXT, pLong); }

	/**
	 * The default is the ordinal of AdViewWrp.AdProvider.CONFIG. The value is stored and returned
	 * as a plain int.
	 */
	public static int getPrefAdProvider(Context ctx) { return getPrefInt(ctx, Preferences.INT_AD_PROVIDER, AdViewWrp.AdProvider.CONFIG.ordinal()); }
	/**
	 * Picks a default that depends on the screen: ALARM gets "internal", MAIN gets "wallpaper" on
	 * ECLAIR or later and "internal" before that, and every other screen gets "solid". The key is
	 * "bg_" plus the screen ordinal, so ordinal 2 reads "bg_2".
	 */
	public static String getPrefBg(Context c, Display.DisplayID pScreen) {
		String def;
		switch (pScreen) {
		case ALARM:
			def = "internal";
			break;
		case MAIN:
			def = Util.getSDKVersion() >= Build.VERSION_CODES.ECLAIR ? "wallpaper" : "internal";
			break;
		default:
			def = "solid";
			break;
		}
		return getPrefStr(c, Preferences.STR_BG_+pScreen.ordinal(), def);
	}
	public static int getPrefBgIntensity(Context ctx, Display.DisplayID pScreen) { return getPrefInt(ctx, Preferences.INT_BGINT_+pScreen.ordinal(), 6); }
	public static int getPrefBrightness(Context ctx) { return getPrefInt(ctx, Preferences.INT_BRIGHTNESS, 10); }
	public static String getPrefDateFormat(Context ctx) { return getPrefStr(ctx, Preferences.STR_DATE, "system"); }
	public static long getPrefDefaultProfile(Context ctx) { return getPrefLong(ctx, Preferences.LONG_DEFAULT_PROFILE, -1); }
	/**
	 * The default NIGHT.ordinal() is 2, counting NEVER=0, NIGHT_FROM_20_TO_6=1, NIGHT=2, MAIN=3.
	 */
	public static int getPrefDock(Context ctx) { return getPrefInt(ctx, Preferences.INT_DOCK, Preferences.LaunchMode.NIGHT.ordinal()); }
	public static boolean getPrefDockOff(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_DOCK_OFF, true); }
	public static boolean getPrefDockFirstTime(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_DOCK_FIRSTTIME, true); }
	public static boolean getPrefChargerInsteadOfDock(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_CHARGER_DOCK, false); }
	/**
	 * Reads the email from the default preferences and falls back to the private "alarm"
	 * preferences file only when that gives an empty string.
	 */
	public static String getOrigPrefEmail(Context ctx) { 
		String email = getPrefStr(ctx, Preferences.DB_STR_EMAIL, "");
		if ("".equals(email)) {
			SharedPreferences origPrefs = ctx.getSharedPreferences("alarm", Context.MODE_PRIVATE);
			email = origPrefs.getString("email", "");
		}
		return email; 
	}
	public static int getPrefFontId(Context ctx) { return getPrefInt(ctx, Preferences.INT_FONT, 3); }
	/**
	 * Stored as a float despite the INT_ prefix. The result is clamped to the range 0.0 to 0.01,
	 * so a stored 0.05 reads as 0.01 and a stored -0.1 reads as 0.0. The default is 0.0006.
	 */
	public static float getPrefMinVol(Context ctx) { return Math.max(Math.min(getPrefFloat(ctx, Preferences.INT_MIN_VOL, 0.0006f), 0.01f), 0.0f); }
	/**
	 * Clamped to the range 0.1 to 1.0, so a stored 0.05 reads as 0.1 and a stored 1.5 reads as
	 * 1.0. The default is 0.7.
	 */
	public static float getPrefMaxVol(Context ctx) { return Math.max(Math.min(getPrefFloat(ctx, Preferences.INT_MAX_VOL, 0.7f), 1.0f), 0.1f); }
	public static Preferences.NightDisplayMode getPrefNightmodeDisplay(Context ctx) { 
		// The stored ordinal is indexed into values(), so it must lie between 0 and 5. The default
		// STAY_ON has ordinal 1.
		Preferences.NightDisplayMode val = Preferences.NightDisplayMode.values()[getPrefInt(ctx, Preferences.INT_NM_DISPLAY, Preferences.NightDisplayMode.STAY_ON.ordinal())];
		// UNUSED is ordinal 4, and a stored 4 is returned as STAY_ON_SCREENBURN, ordinal 3.
		if (val == Preferences.NightDisplayMode.UNUSED) // compatibility
			val = Preferences.NightDisplayMode.STAY_ON_SCREENBURN;
		return val; 
	}
	public static boolean getPrefNightmodeNextAlarm(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_NM_NEXTALARM, true); }
	public static int getPrefNightmodeRingermode(Context ctx) { return getPrefInt(ctx, Preferences.ND_RINGERMODE, AudioManager.RINGER_MODE_NORMAL); }
	public static String getPrefNightmodeLauncher(Context ctx, int i) { return getPrefStr(ctx, Preferences.STR_ND_LAUNCHER_+i, ""); }
	/**
	 * Landscape maps to key "nm_textsize_land". Any other orientation value, including undefined,
	 * maps to "nm_textsize_port". A missing entry reads as 0.
	 */
	public static int getPrefNightmodeTextsize(Context ctx, int pOrientation) { return getPrefInt(ctx, Preferences.INT_NM_TEXTSIZE_+(pOrientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port"), 0); }
	public static int getPrefNightmodeVolume(Context ctx) { return getPrefInt(ctx, Preferences.INT_NM_VOLUME, 50); }
	/**
	 * The value is packed: the low four bits hold a NotificationMode ordinal and bit value 16
	 * holds the snooze flag. The default is ALWAYS.ordinal() & 0x10, which is 0 & 16 = 0, meaning
	 * mode ALWAYS with snooze off.
	 */
	public static int getPrefNotifRaw(Context ctx) { return getPrefInt(ctx, Preferences.INT_NOTIF, NotificationMode.ALWAYS.ordinal() & 0x10); }
	/**
	 * Masks off the snooze bit. For example, raw 19 gives 19 & 15 = 3, which is NEVER.
	 */
	public static int getPrefNotifMode(Context ctx) { return getPrefNotifRaw(ctx) & 0x0f; }
	/**
	 * Because the mode part never exceeds 15, raw >= 16 is the same as testing the 16 bit. For
	 * example, raw 19 gives true and raw 3 gives false.
	 */
	public static boolean getPrefNotifSnooze(Context ctx) { return getPrefNotifRaw(ctx) >= 16; } 
	public static boolean getPrefNotifLockscreen(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_NOTIF_LOCKSCREEN, true); }
	public static boolean getPrefNotifMissedAlarm(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_NOTIF_MISSED_ALARM, true); }
	public static int getPrefOrientation(Context ctx, Display.DisplayID pScreen) { 
		// The key is "orient_" plus the screen ordinal, and a missing entry reads as 0.
		int val = getPrefInt(ctx, Preferences.INT_ORIENT_+pScreen.ordinal(), 0); 
		if (Util.getSDKVersion() < Build.VERSION_CODES.GINGERBREAD) { // map values not supported before SDK 9
			if (val == 3)
				val = 1;
			else if (val == 4)
				val = 2;
		}
		return val;
	}
	/**
	 * Reads the default preferences directly whatever the storage flag says, using the same key
	 * and default as getVSPower.
	 */
	public static boolean getOrigPrefPower(Context ctx) { return getPrefBool(ctx, Preferences.DB_BOOL_POWER, true); }
	public static boolean getPrefQuickAlarmModeTime(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_QUICKALARM_MODE_TIME, true); }
	public static long getPrefQuickAlarmProfile(Context ctx) { return getPrefLong(ctx, Preferences.LONG_QUICKALARM_PROFILE, 1); }
	public static boolean getPrefQuickAlarmSafeAlarm(Context ctx) { return getPrefBool(ctx, Preferences.BOOL_QUICKALARM_SAFEALARM, true); }
	/**
	 * The quick alarm defaults are 480 for the value and profile id 1 for the profile.
	 */
	public static int getPrefQuickAlarmValue(Context ctx) { return getPrefInt(ctx, Preferences.INT_QUICKALARM_VALUE, 480); }
	public static String getPrefTimeFormat(Context ctx) { return getPrefStr(ctx, Preferences.STR_TIME, "system"); }
	/**
	 * The default colour comes from resources: R.color.night_display for the NIGHT screen and
	 * R.color.white for all others. The key is "time_color_" plus the screen ordinal.
	 */
	public static int getPrefTimeColor(Context ctx, Display.DisplayID pScreen) { return getPrefInt(ctx, INT_TIME_COLOR_+pScreen.ordinal(), pScreen==Display.DisplayID.NIGHT ? ctx.getResources().getColor(R.color.night_display) : ctx.getResources().getColor(R.color.white)); }
	public static int getPrefTimePickerMode(Context ctx) { return getPrefInt(ctx, Preferences.INT_TIMEPICKER_MODE, 0); }
	public static String getPrefTtsMsgNightdisplay(Context ctx) { return getPrefStr(ctx, Preferences.TTS_NIGHTDISPLAY, ""); }
	/**
	 * The default text comes from a string resource, so it follows the current locale when nothing
	 * is stored. getPrefTtsMsgDismiss works the same way.
	 */
	public static String getPrefTtsMsgAlarm(Context ctx) { return getPrefStr(ctx, Preferences.TTS_ALARM, ctx.getString(R.string.tts_alarm_default)); }
	public static String getPrefTtsMsgDismiss(Context ctx) { return getPrefStr(ctx, Preferences.TTS_DISMISS, ctx.getString(R.string.tts_dismiss_default)); }
	public static int getPrefUiIntensity(Context ctx) { return getPrefInt(ctx, INT_UIINT, 10); }
	public static int getPrefWidgetColor(Context ctx) { return getPrefInt(ctx, Preferences.INT_WIDGET_COLOR, ctx.getResources().getColor(R.color.black)); }
	/**
	 * The default is a partly transparent colour with alpha 0xA0, which is 160 of 255 and so about
	 * 63 percent opaque.
	 */
	public static int getPrefWidgetBgColor(Context ctx) { return getPrefInt(ctx, Preferences.INT_WIDGET_BG_COLOR, Color.argb(0xA0, 0xCC, 0xF2, 0xFF)); }
	public static String getPrefWidgetDateFormat(Context ctx) { return getPrefStr(ctx, Preferences.WIDGET_DATE, ctx.getString(R.string.widget_dateformat_default)); }
	/**
	 * The default is NIGHT_FROM_20_TO_6, ordinal 1.
	 */
	public static int getPrefWidgetLaunchmode(Context ctx) { return getPrefInt(ctx, Preferences.WIDGET_LAUNCHMODE, Preferences.LaunchMode.NIGHT_FROM_20_TO_6.ordinal()); }
	public static int getPrefYieldRingermode(Context ctx) { return getPrefInt(ctx, Preferences.YIELD_RINGERMODE, AudioManager.RINGER_MODE_NORMAL); }

	/**
	 * Like every setter here, a null value leaves the stored setting untouched. loadPreferences
	 * relies on this for keys missing from the backup.
	 */
	public static void setPrefAdProvider(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_AD_PROVIDER, val); }
	public static void setPrefBg(Context c, Display.DisplayID pScreen, String val) { if (val != null) setPrefStr(c, Preferences.STR_BG_+pScreen.ordinal(), val); }
	public static void setPrefBgIntensity(Context ctx, Display.DisplayID pScreen, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_BGINT_+pScreen.ordinal(), val); }
	public static void setPrefBrightness(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_BRIGHTNESS, val); }
	public static void setPrefDateFormat(Context ctx, String val) { if (val != null) setPrefStr(ctx, Preferences.STR_DATE, val); }
	public static void setPrefDefaultProfile(Context ctx, Long val) { if (val != null) setPrefLong(ctx, Preferences.LONG_DEFAULT_PROFILE, val); }
	public static void setPrefDock(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_DOCK, val); }
	public static void setPrefDockOff(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_DOCK_OFF, val); }
	public static void setPrefDockFirstTime(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_DOCK_FIRSTTIME, val); }
	public static void setPrefChargerInsteadOfDock(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_CHARGER_DOCK, val); }
	public static void setPrefFontId(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_FONT, val); }
	public static void setPrefMinVol(Context ctx, Float val) { if (val != null) setPrefFloat(ctx, Preferences.INT_MIN_VOL, val); }
	public static void setPrefMaxVol(Context ctx, Float val) { if (val != null) setPrefFloat(ctx, Preferences.INT_MAX_VOL, val); }
	/**
	 * Stores the raw int unchecked. getPrefNightmodeDisplay indexes NightDisplayMode.values() with
	 * it, so only 0 to 5 can be read back.
	 */
	public static void setPrefNightmodeDisplay(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_NM_DISPLAY, val); }
	public static void setPrefNightmodeNextAlarm(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_NM_NEXTALARM, val); }
	public static void setPrefNightmodeRingermode(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.ND_RINGERMODE, val); }
	public static void setPrefNightmodeLauncher(Context ctx, int i, String val) { if (val != null) setPrefStr(ctx, Preferences.STR_ND_LAUNCHER_+i, val); }
	/**
	 * The key suffix is chosen the same way as in the getter: landscape gives "land" and anything
	 * else gives "port".
	 */
	public static void setPrefNightmodeTextsize(Context ctx, Integer pOrientation, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_NM_TEXTSIZE_+(pOrientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port"), val); }
	public static void setPrefNightmodeVolume(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_NM_VOLUME, val); }
	public static void setPrefNotifRaw(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_NOTIF, val); }
	public static void setPrefNotifLockscreen(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_NOTIF_LOCKSCREEN, val); }
	public static void setPrefNotifMissedAlarm(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_NOTIF_MISSED_ALARM, val); }
	public static void setPrefOrientation(Context ctx, Display.DisplayID pScreen, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_ORIENT_+pScreen.ordinal(), val); }
	public static void setPrefQuickAlarmModeTime(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_QUICKALARM_MODE_TIME, val); }
	public static void setPrefQuickAlarmProfile(Context ctx, Long val) { if (val != null) setPrefLong(ctx, Preferences.LONG_QUICKALARM_PROFILE, val); }
	public static void setPrefQuickAlarmSafeAlarm(Context ctx, Boolean val) { if (val != null) setPrefBool(ctx, Preferences.BOOL_QUICKALARM_SAFEALARM, val); }
	public static void setPrefQuickAlarmValue(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_QUICKALARM_VALUE, val); }
	public static void setPrefTimeFormat(Context ctx, String val) { if (val != null) setPrefStr(ctx, Preferences.STR_TIME, val); }
	public static void setPrefTimeColor(Context ctx, Display.DisplayID pScreen, Integer val) { if (val != null) setPrefInt(ctx, INT_TIME_COLOR_+pScreen.ordinal(), val); }
	public static void setPrefTimePickerMode(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_TIMEPICKER_MODE, val); }
	public static void setPrefTtsMsgNightdisplay(Context ctx, String val) { if (val != null) setPrefStr(ctx, Preferences.TTS_NIGHTDISPLAY, val); }
	public static void setPrefTtsMsgAlarm(Context ctx, String val) { if (val != null) setPrefStr(ctx, Preferences.TTS_ALARM, val); }
	public static void setPrefTtsMsgDismiss(Context ctx, String val) { if (val != null) setPrefStr(ctx, Preferences.TTS_DISMISS, val); }
	public static void setPrefUiIntensity(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, INT_UIINT, val); }
	public static void setPrefWidgetColor(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_WIDGET_COLOR, val); }
	public static void setPrefWidgetBgColor(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.INT_WIDGET_BG_COLOR, val); }
	public static void setPrefWidgetDateFormat(Context ctx, String val) { if (val != null) setPrefStr(ctx, Preferences.WIDGET_DATE, val); }
	public static void setPrefWidgetLaunchmode(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.WIDGET_LAUNCHMODE, val); }
	public static void setPrefYieldRingermode(Context ctx, Integer val) { if (val != null) setPrefInt(ctx, Preferences.YIELD_RINGERMODE, val); }


	/**
	 * Packs the mode and the snooze flag into one int. For example, RIGHT (2) with snooze gives 2
	 * | 16 = 18, which getPrefNotifMode reads as 2 and getPrefNotifSnooze as true. pMode must stay
	 * below 16, or it would collide with the snooze bit.
	 */
	public static void setPrefNotif(Context ctx, int pMode, boolean pSnooze) {
		setPrefInt(ctx, INT_NOTIF, pMode | (pSnooze ? 16 : 0));		
	}

	/**
	 * Maps a font id to an asset path. Ids 1 to 4 select specific fonts, and any other id,
	 * including 0 and negatives, falls back to Roboto-Regular. The stored default id 3 selects
	 * Clockopia.
	 */
	public static String getPrefFont(int prefInt) {
		switch(prefInt) {
		case 1: return "font/Ubuntu-Title.ttf";
		case 2: return "font/digital-7.ttf";
		case 3: return "font/Clockopia.ttf";
		case 4: return "font/AndroidClock.ttf";
		default: return "font/Roboto-Regular.ttf";
		}    	
	}
	/**
	 * Returns false only for ids 3 and 4, the Clockopia and AndroidClock paths in getPrefFont. All
	 * other ids return true.
	 */
	public static boolean isPrefFontAlphanumeric(int prefInt) {
		switch(prefInt) {
		case 3: return false;
		case 4: return false;
		default: return true;
		}
	}
	
	/**
	 * These read the underscore-prefixed keys, which savePreferences and loadPreferences leave
	 * out.
	 */
	public static boolean _getPrefCaptchaOnDismiss(Context ctx) { return getPrefBool(ctx, Preferences._XML_BOOL_CAPTCHA_ON_DISMISS, false); }
	/**
	 * The value is stored as a String and parsed on every call. The default is "0".
	 */
	public static int _getPrefSnoozeMax(Context ctx) { return Integer.parseInt(getPrefStr(ctx, Preferences._XML_STR_SNOOZE_MAX, "0")); }


	/**
	 * Static final constants can be used by the accessors above even though they are declared down
	 * here.
	 */
	public static final String LAST_RECEIVER_ALARM_CHANGED = "alrm_changed";
	public static final String LONG_GRACE_PERIOD = "grace";
	public static final String LONG_BATTERY_ALARM_LAST = "bat_alrm_l";
	public static final String LONG_BATTERY_ALARM_NEXT = "bat_alrm_n";


	/**
	 * getPrefDock and getPrefWidgetLaunchmode store these ordinals as ints, so reordering the
	 * values changes what existing settings mean.
	 */
	public static enum LaunchMode {NEVER, NIGHT_FROM_20_TO_6, NIGHT, MAIN};
	/**
	 * The stored nm_display value is an ordinal. Removing UNUSED would shift KEEP_ALIVE from 5 to
	 * 4, and getPrefNightmodeDisplay reads a stored 4 as STAY_ON_SCREENBURN.
	 */
	public static enum NightDisplayMode {AFTER_DELAY, STAY_ON, TOUCH, STAY_ON_SCREENBURN, UNUSED, KEEP_ALIVE};
	/**
	 * The ordinal also shares an int with the snooze bit, so the number of modes must stay at 16
	 * or fewer.
	 */
	public static enum NotificationMode {ALWAYS, ONLY24HR, RIGHT, NEVER, ONLY12HR}; // order must not change, ordinals are stored

	
	/**
	 * This is an instance field, so only instance code uses it: readPref, writePref and the
	 * Context overload of isStorageWorking. The static backup methods use "backup.json" instead.
	 */
	private final String SD_PREF = "gentlealarm.pref";
		
	/**
	 * This is the name of the private preferences file that holds only the EULA flag and
	 * timestamp, separate from the default preferences.
	 */
	public static final String PREFERENCES_EULA = "eula";
	public static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	public static final String PREFERENCE_EULA_DATE = "eula.date";
	
	
	
	
	/**
	 * Builds a JSON object of effective values, meaning what the getters return after defaults,
	 * SDK checks and clamping, not raw stored entries. The object starts with the app version
	 * code. If a put throws JSONException, the error is logged and the entries added so far are
	 * still written.
	 */
	public static void savePreferences(Context ctx) { 
		final JSONObject json = new JSONObject();
		try {
			json.put("VERSION", VersionInfo.getVersionCodeApp(ctx));
			
			json.put("alarm_stream", getXMLPrefAlarmStream(ctx));
			json.put("battery_25_display", getXMLPrefBattery25Display(ctx));
			// On JELLY_BEAN_MR1 and later these getters return false, so the backup holds false
			// there whatever is stored.
			json.put("battery_25_flightmode", getXMLPrefBattery25Flightmode(ctx));
			json.put("battery_10", getXMLPrefBattery10(ctx));

			json.put("confirm_on_dismiss", getXMLPrefConfirmOnDismiss(ctx));
			json.put("debug", getXMLPrefDebug(ctx));
			json.put("dismissing_alarm_kills_nd", getXMLPrefDismissingAlarmKillsNightdisplay(ctx));
			json.put("flightmode", getXMLPrefFlightmode(ctx));
			json.put("flip_snooze", getXMLPrefFlipSnooze(ctx));
			json.put("mute_notifications", getXMLPrefMuteNotifications(ctx));
			json.put("nightdisplay_status", getXMLPrefNightdisplayStatus(ctx));
			json.put("nd_triggers_sb", getXMLPrefNightdisplayTriggersSleepbot(ctx));
			// Puzzle values are written as ints, while the preferences hold them as Strings. On
			// restore, getJSONString turns them back into Strings such as "3", because org.json
			// coerces numbers when getString is called.
			json.put("captcha_path_length", getXMLPrefPuzzleDotsPathLength(ctx));
			json.put("captcha_show_speed", getXMLPrefPuzzleDotsShowSpeed(ctx));
			json.put("math_cnt", getXMLPrefPuzzleMathCnt(ctx));
			json.put("math_time", getXMLPrefPuzzleMathTime(ctx));
			json.put("math_diff", getXMLPrefPuzzleMathDifficulty(ctx));
			json.put("shake_dismiss", getXMLPrefShakeDismiss(ctx));
			json.put("sb", getXMLPrefSleepbot(ctx));
			json.put("snooze_vibrate", getXMLPrefSnoozeVibrate(ctx));
			json.put("tts", getXMLPrefTts(ctx));
			json.put("tts_snooze", getXMLPrefTtsSnooze(ctx));
			json.put("visually_impaired", getXMLPrefVisuallyImpaired(ctx));

			json.put("ad_cfg", getPrefAdProvider(ctx));
			json.put("brightness", getPrefBrightness(ctx));
			json.put("date", getPrefDateFormat(ctx));
			json.put("default_profile", getPrefDefaultProfile(ctx));
			json.put("dock", getPrefInt(ctx, Preferences.INT_DOCK, 2)); // raw value, 2 = LaunchMode.NIGHT
			json.put("dock_off", getPrefBool(ctx, Preferences.BOOL_DOCK_OFF, true));
			json.put("dock_ft", getPrefBool(ctx, Preferences.BOOL_DOCK_FIRSTTIME, true));
			json.put("charger_dock", getPrefBool(ctx, Preferences.BOOL_CHARGER_DOCK, false));
			json.put("font", getPrefFontId(ctx));
			// These are the clamped volumes. A stored 0.05 for the minimum, for example, is
			// exported as 0.01.
			json.put("min_vol", getPrefMinVol(ctx));
			json.put("max_vol", getPrefMaxVol(ctx));
			// Exports the ordinal after the UNUSED mapping, so a stored 4 is saved as 3.
			json.put("nm_display", getPrefNightmodeDisplay(ctx).ordinal());
			json.put("nd_ringermode", getPrefNightmodeRingermode(ctx));
			json.put("nm_textsize_land", getPrefNightmodeTextsize(ctx, Configuration.ORIENTATION_LANDSCAPE));
			json.put("nm_textsize_port", getPrefNightmodeTextsize(ctx, Configuration.ORIENTATION_PORTRAIT));
			json.put("nm_volume", getPrefNightmodeVolume(ctx));
			// Exports the packed int as is: mode in the low four bits and snooze as 16.
			json.put("notif", getPrefNotifRaw(ctx));
			json.put("notif_lockscreen", getPrefNotifLockscreen(ctx));
			json.put("notif_missed", getPrefNotifMissedAlarm(ctx));
			json.put("qa_mode_time", getPrefQuickAlarmModeTime(ctx));
			json.put("quickalarm_profile", getPrefQuickAlarmProfile(ctx));
			json.put("quickalarm_sa", getPrefQuickAlarmSafeAlarm(ctx));
			json.put("quickalarm_value", getPrefQuickAlarmValue(ctx));
			json.put("timeformat", getPrefTimeFormat(ctx));
			json.put("timepicker", getPrefTimePickerMode(ctx));
			json.put("tts_nightdisplay", getPrefTtsMsgNightdisplay(ctx));
			json.put("tts_alarm", getPrefTtsMsgAlarm(ctx));
			json.put("tts_dismiss", getPrefTtsMsgDismiss(ctx));
			json.put("ui_int", getPrefUiIntensity(ctx));
			json.put("widget_color", getPrefWidgetColor(ctx));
			json.put("widget_bg_color", getPrefWidgetBgColor(ctx));
			json.put("widget_date", getPrefWidgetDateFormat(ctx));
			json.put("widget_launchmode", getPrefWidgetLaunchmode(ctx));
			json.put("yield_ringermode", getPrefYieldRingermode(ctx));
			
			// Launcher slots 1 to 3 give keys nd_launch_1 to nd_launch_3. Slot 0 is not exported.
			for (int id=1; id<4; id++)
				json.put(STR_ND_LAUNCHER_+id, getPrefNightmodeLauncher(ctx, id));
			
			// Per-screen keys use the DisplayID ordinal, for example bg_0, bgint_0, orient_0 and
			// time_color_0. A backup therefore assumes the same DisplayID order when it is
			// restored.
			for (Display.DisplayID screen : Display.DisplayID.values()) {
				json.put(STR_BG_+screen.ordinal(), getPrefBg(ctx, screen));
				json.put(INT_BGINT_+screen.ordinal(), getPrefBgIntensity(ctx, screen));
				// This is the orientation after the remapping applied before GINGERBREAD, not
				// necessarily the stored value.
				json.put(INT_ORIENT_+screen.ordinal(), getPrefOrientation(ctx, screen));
				json.put(INT_TIME_COLOR_+screen.ordinal(), getPrefTimeColor(ctx, screen));
			}
			
			// These four values go through the shared App.mPref, so they follow its storage flag.
			// App.mPref must already be constructed.
			json.put(DB_STR_EMAIL, App.mPref.getVSEmail(ctx));
			json.put(DB_STR_LOCALE, App.mPref.getVSLocale(ctx));
			json.put(DB_BOOL_POWER, App.mPref.getVSPower(ctx));
			json.put(DB_BOOL_USERGUIDE_SHOWN, App.mPref.getVSUserguideShown(ctx));		
							
		} catch (JSONException ex) {
			Log.e(Preferences.class, "savePreferences", ex);
		}
		// The export is skipped silently when FileData.appFile returns null.
		File file = FileData.appFile("backup.json");		
		if (file != null)
			FileData.writeToFile(file, json.toString(), false);
	}

	/**
	 * Restores settings from "backup.json". Each key is read through a getJSON helper that returns
	 * null if the key is missing or has an incompatible type, and every setter skips null, so only
	 * keys present in the backup overwrite current settings. It ends by rewriting the SD_PREF file
	 * through App.mPref.
	 */
	public static void loadPreferences(Context ctx) {
		try {
			File file = FileData.appFile("backup.json");		
			if (file != null) {
				String jsonString = FileData.readFromFile(file);
				if (jsonString != null) {
					// If the top-level JSON value is not an object, for example an array, the cast
					// throws ClassCastException, which the catch below logs.
					JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
					
					// A backup without VERSION is treated as version 74.
					Integer version = getJSONInt(json, "VERSION");
					if (version == null)
						version = 74;
					
					setXMLPrefBool(ctx, Preferences.XML_BOOL_ALARM_STREAM, getJSONBoolean(json, Preferences.XML_BOOL_ALARM_STREAM));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_BATTERY_25_DISPLAY, getJSONBoolean(json, Preferences.XML_BOOL_BATTERY_25_DISPLAY));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_BATTERY_25_FLIGHTMODE, getJSONBoolean(json, Preferences.XML_BOOL_BATTERY_25_FLIGHTMODE));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_BATTERY_10, getJSONBoolean(json, Preferences.XML_BOOL_BATTERY_10));

					setXMLPrefBool(ctx, Preferences.XML_BOOL_CONFIRM_ON_DISMISS, getJSONBoolean(json, Preferences.XML_BOOL_CONFIRM_ON_DISMISS));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_DEBUG, getJSONBoolean(json, Preferences.XML_BOOL_DEBUG));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_DISMISS_ALARM_KILLS_NIGHTDISPLAY, getJSONBoolean(json, Preferences.XML_BOOL_DISMISS_ALARM_KILLS_NIGHTDISPLAY));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_FLIGHTMODE, getJSONBoolean(json, Preferences.XML_BOOL_FLIGHTMODE));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_FLIP_SNOOZE, getJSONBoolean(json, Preferences.XML_BOOL_FLIP_SNOOZE));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_MUTE_NOTIFICATIONS, getJSONBoolean(json, Preferences.XML_BOOL_MUTE_NOTIFICATIONS));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_NIGHTDISPLAY_STATUS, getJSONBoolean(json, Preferences.XML_BOOL_NIGHTDISPLAY_STATUS));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_NIGHTDISPLAY_TRIGGERS_SLEEPBOT, getJSONBoolean(json, Preferences.XML_BOOL_NIGHTDISPLAY_TRIGGERS_SLEEPBOT));
					// The puzzle preferences are stored as Strings, and getJSONString also accepts
					// the ints that savePreferences wrote.
					setXMLPrefStr(ctx, Preferences.XML_STR_PUZZLE_DOTS_PATH_LENGTH, getJSONString(json, Preferences.XML_STR_PUZZLE_DOTS_PATH_LENGTH));
					setXMLPrefStr(ctx, Preferences.XML_STR_PUZZLE_DOTS_SHOW_SPEED, getJSONString(json, Preferences.XML_STR_PUZZLE_DOTS_SHOW_SPEED));
					setXMLPrefStr(ctx, Preferences.XML_STR_PUZZLE_MATH_CNT, getJSONString(json, Preferences.XML_STR_PUZZLE_MATH_CNT));
					setXMLPrefStr(ctx, Preferences.XML_STR_PUZZLE_MATH_TIME, getJSONString(json, Preferences.XML_STR_PUZZLE_MATH_TIME));
					setXMLPrefStr(ctx, Preferences.XML_STR_PUZZLE_MATH_DIFFICULTY, getJSONString(json, Preferences.XML_STR_PUZZLE_MATH_DIFFICULTY));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_SHAKE_DISMISS, getJSONBoolean(json, Preferences.XML_BOOL_SHAKE_DISMISS));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_SLEEPBOT, getJSONBoolean(json, Preferences.XML_BOOL_SLEEPBOT));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_SNOOZE_VIBRATE, getJSONBoolean(json, Preferences.XML_BOOL_SNOOZE_VIBRATE));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_TTS, getJSONBoolean(json, Preferences.XML_BOOL_TTS));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_TTS_SNOOZE, getJSONBoolean(json, Preferences.XML_BOOL_TTS_SNOOZE));
					setXMLPrefBool(ctx, Preferences.XML_BOOL_VISUALLY_IMPAIRED, getJSONBoolean(json, Preferences.XML_BOOL_VISUALLY_IMPAIRED));

					setPrefAdProvider(ctx, getJSONInt(json, Preferences.INT_AD_PROVIDER));
					setPrefBrightness(ctx, getJSONInt(json, Preferences.INT_BRIGHTNESS));
					setPrefDateFormat(ctx, getJSONString(json, Preferences.STR_DATE));
					setPrefDefaultProfile(ctx, getJSONLong(json, Preferences.LONG_DEFAULT_PROFILE));
					setPrefDock(ctx, getJSONInt(json, Preferences.INT_DOCK));
					setPrefDockOff(ctx, getJSONBoolean(json, Preferences.BOOL_DOCK_OFF));
					setPrefDockFirstTime(ctx, getJSONBoolean(json, Preferences.BOOL_DOCK_FIRSTTIME));
					setPrefChargerInsteadOfDock(ctx, getJSONBoolean(json, Preferences.BOOL_CHARGER_DOCK));
					setPrefFontId(ctx, getJSONInt(json, Preferences.INT_FONT));
					// The value is read as a double and narrowed to float. It is stored unclamped,
					// and the getters clamp it again on every read.
					setPrefMinVol(ctx, getJSONDouble(json, Preferences.INT_MIN_VOL));
					setPrefMaxVol(ctx, getJSONDouble(json, Preferences.INT_MAX_VOL));
					// The ordinal is restored unchecked. A value outside 0 to 5 would make
					// getPrefNightmodeDisplay fail when it indexes values().
					setPrefNightmodeDisplay(ctx, getJSONInt(json, Preferences.INT_NM_DISPLAY));
					setPrefNightmodeRingermode(ctx, getJSONInt(json, Preferences.ND_RINGERMODE));
					// The key is built from the prefix and suffix, which gives the same
					// "nm_textsize_land" and "nm_textsize_port" names that savePreferences wrote
					// as literals.
					setPrefNightmodeTextsize(ctx, Configuration.ORIENTATION_LANDSCAPE, getJSONInt(json, Preferences.INT_NM_TEXTSIZE_+"land"));
					setPrefNightmodeTextsize(ctx, Configuration.ORIENTATION_PORTRAIT, getJSONInt(json, Preferences.INT_NM_TEXTSIZE_+"port"));
					setPrefNightmodeVolume(ctx, getJSONInt(json, Preferences.INT_NM_VOLUME));
					setPrefNotifRaw(ctx, getJSONInt(json, Preferences.INT_NOTIF));
					setPrefNotifLockscreen(ctx, getJSONBoolean(json, Preferences.BOOL_NOTIF_LOCKSCREEN));
					setPrefNotifMissedAlarm(ctx, getJSONBoolean(json, Preferences.BOOL_NOTIF_MISSED_ALARM));
					setPrefQuickAlarmModeTime(ctx, getJSONBoolean(json, Preferences.BOOL_QUICKALARM_MODE_TIME));
					setPrefQuickAlarmProfile(ctx, getJSONLong(json, Preferences.LONG_QUICKALARM_PROFILE));
					setPrefQuickAlarmSafeAlarm(ctx, getJSONBoolean(json, Preferences.BOOL_QUICKALARM_SAFEALARM));
					setPrefQuickAlarmValue(ctx, getJSONInt(json, Preferences.INT_QUICKALARM_VALUE));
					setPrefTimeFormat(ctx, getJSONString(json, Preferences.STR_TIME));
					setPrefTimePickerMode(ctx, getJSONInt(json, Preferences.INT_TIMEPICKER_MODE));
					setPrefTtsMsgNightdisplay(ctx, getJSONString(json, Preferences.TTS_NIGHTDISPLAY));
					setPrefTtsMsgAlarm(ctx, getJSONString(json, Preferences.TTS_ALARM));
					setPrefTtsMsgDismiss(ctx, getJSONString(json, Preferences.TTS_DISMISS));
					setPrefUiIntensity(ctx, getJSONInt(json, Preferences.INT_UIINT));
					setPrefWidgetColor(ctx, getJSONInt(json, Preferences.INT_WIDGET_COLOR));
					setPrefWidgetBgColor(ctx, getJSONInt(json, Preferences.INT_WIDGET_BG_COLOR));
					setPrefWidgetDateFormat(ctx, getJSONString(json, Preferences.WIDGET_DATE));
					setPrefWidgetLaunchmode(ctx, getJSONInt(json, Preferences.WIDGET_LAUNCHMODE));
					setPrefYieldRingermode(ctx, getJSONInt(json, Preferences.YIELD_RINGERMODE));

					for (int id=1; id<4; id++)
						setPrefNightmodeLauncher(ctx, id, getJSONString(json, Preferences.STR_ND_LAUNCHER_+id));

					for (Display.DisplayID screen : Display.DisplayID.values()) {
						setPrefBg(ctx, screen, getJSONString(json, Preferences.STR_BG_+screen.ordinal()));
						setPrefBgIntensity(ctx, screen, getJSONInt(json, Preferences.INT_BGINT_+screen.ordinal()));
						// Orientation and time colour go straight to setPrefInt, which also skips
						// null. No orientation remapping is applied on the way back in.
						setPrefInt(ctx, Preferences.INT_ORIENT_+screen.ordinal(), getJSONInt(json, Preferences.INT_ORIENT_+screen.ordinal()));
						setPrefInt(ctx, Preferences.INT_TIME_COLOR_+screen.ordinal(), getJSONInt(json, Preferences.INT_TIME_COLOR_+screen.ordinal()));
					}

					// These go through App.mPref, so SharedPreferences is written only if its flag
					// is true, while the cached fields are always updated.
					App.mPref.setVSEmail(ctx, getJSONString(json, Preferences.DB_STR_EMAIL));
					// When ACRA reporting is on, the restored email is attached to error reports
					// as custom data.
					if (App.mUseACRA)
						ErrorReporter.getInstance().putCustomData(Preferences.DB_STR_EMAIL, App.mPref.getVSEmail(ctx));
					App.mPref.setVSLocale(ctx, getJSONString(json, Preferences.DB_STR_LOCALE));
					App.mPref.setVSPower(ctx, getJSONBoolean(json, Preferences.DB_BOOL_POWER));
					App.mPref.setVSUserguideShown(ctx, getJSONBoolean(json, Preferences.DB_BOOL_USERGUIDE_SHOWN));

					// Mirrors the restored email, locale, power and user-guide fields, together
					// with the other cached fields, into the SD_PREF file.
					App.mPref.writePref(ctx);

				} else
					Log.i(Preferences.class, "loadPreferences no settings");
			}
		} catch (ClassCastException ex) {
			// Reached when the backup's top-level value is not a JSON object. Malformed JSON ends
			// in the JSONException handler below.
			Log.e(Preferences.class, "loadPreferences", ex);
		} catch (JSONException ex) {
			Log.e(Preferences.class, "loadPreferences", ex);
		}
	}

	/**
	 * Returns null when the key is missing or its value cannot be read as a boolean. org.json also
	 * accepts the strings "true" and "false".
	 */
	private static Boolean getJSONBoolean(JSONObject json, String pKey) {
		Boolean val = null;
		try {
			val = json.getBoolean(pKey);
		} catch (JSONException ex) {
			// do nothing, value is optional
		}
		return val;
	}
	/**
	 * Numbers and booleans are returned as their String form, which lets string-typed preferences
	 * be restored from numeric JSON values.
	 */
	private static String getJSONString(JSONObject json, String pKey) {
		String val = null;
		try {
			val = json.getString(pKey);
		} catch (JSONException ex) {
			// do nothing, value is optional
		}
		return val;
	}
	/**
	 * Returns null when the key is missing or the value is not numeric. A numeric string is also
	 * accepted by org.json.
	 */
	private static Long getJSONLong(JSONObject json, String pKey) {
		Long val = null;
		try {
			val = json.getLong(pKey);
		} catch (JSONException ex) {
			// do nothing, value is optional
		}
		return val;
	}
	/**
	 * Returns null on a missing or non-numeric value, so the calling setter leaves the stored
	 * entry as it is.
	 */
	private static Integer getJSONInt(JSONObject json, String pKey) {
		Integer val = null;
		try {
			val = json.getInt(pKey);
		} catch (JSONException ex) {
			// do nothing, value is optional
		}
		return val;
	}
	/**
	 * Reads a double and narrows it to a boxed Float, and returns null when the key is missing or
	 * not numeric.
	 */
	private static Float getJSONDouble(JSONObject json, String pKey) {
		Float val = null;
		try {
			val = (float) json.getDouble(pKey);
		} catch (JSONException ex) {
			// do nothing, value is optional
		}
		return val;
	}

}
