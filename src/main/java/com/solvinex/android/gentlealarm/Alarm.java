/*
 * Models one alarm occurrence and drives its lifecycle: arming it with the system AlarmManager,
 * loading it back when the alert fires, playing it, snoozing it and dismissing it. The static
 * scheduling methods pick the next time from App.mDb. They persist id, type, trigger time, display
 * time and test flag through App.mPref via storeScheduledAlarm, then arm a single ALARM_ALERT
 * broadcast. When that broadcast fires, an instance is built by getReceivedAlarm from the intent
 * extra or by getCurrentAlarm from the stored values, and loadAlarmDetails or setSafeAlarm must
 * fill sound, fade-in and duration before playAlarm runs. Whenever the database lacks the alarm,
 * the instance falls back to a built-in safe alarm.
 */
package com.solvinex.android.gentlealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;

import com.solvinex.android.gentlealarm.DbAdapter.AlarmDetailCursor;
import com.solvinex.android.gentlealarm.Media.MediaID;
import com.solvinex.android.gentlealarm.Media.OnMediaListener;
import com.solvinex.android.gentlealarm.Media.SoundType;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Instances are created only through the static factories, since the constructor is private; all
 * of them share the database and preferences held in App.
 */
class Alarm
{
	/**
	 * Player for this alarm, replaced by a new Media on every reset call; dismiss stops it.
	 */
	public Media mMedia;
	/**
	 * NONE until loaded; its ordinal travels in AlarmIntentInfo and is turned back into the enum
	 * in loadReceivedAlarmAsCurrent.
	 */
	private AlarmType mType;
	private String mName;
	private String mMessage;
	private String mProfileName;
	private boolean mSafeAlarm;
	private int mSnoozeMax;
	private int mPuzzle;
	/**
	 * -1 means there is no database alarm, which makes loadAlarmDetails switch to the safe alarm.
	 */
	private long mId;
	/**
	 * Trigger time in epoch milliseconds; for a pre-alarm it is earlier than mDisplayTime, the
	 * time shown to the user (see scheduleAlarm).
	 */
	private long mTime;
	
	private int mSnoozePuzzle;
	private int mSnoozePuzzleAfter;
	
	private boolean mSystem;
	private boolean mPlayAsTest;
	private boolean mWeeklyAlarm;
	/**
	 * Stays null until setSafeAlarm, setVibrateOrSilent or loadAlarmDetails assigns it; playAlarm
	 * and getSoundType read it.
	 */
	private MediaDetails mDetails;
	
	/**
	 * Fade-in and play length in seconds as handed to Media; loadAlarmDetails raises mDuration to
	 * at least 2.
	 */
	private int mFadeIn;
	private int mDuration;
	private int mTTS;
	private boolean mTTSDismiss;
	private long mDisplayTime;
	/**
	 * -1 unless a received intent carried a wake-lock id.
	 */
	private int mWakeLockId;
	private String mBackground;
	private int mBgInt;
	private int mUiInt;
	private String mLaunchAppPkg;
	/**
	 * Set by loadAlarmDetails when the alarm would be vibration-only or silent; setSafeAlarm then
	 * uses volume 50 and a 120 s fade-in instead of 100 and 30 s.
	 */
	private boolean mQuieterSafeAlarm;
	
	public enum AlarmType { NONE, PRE_ALARM, MAIN_ALARM, SNOOZE, SAFE_ALARM, BATTERY_ALARM };  //order is important (ordinals are passed around)
	
	/**
	 * Sound choice that playAlarm passes to Media.start.
	 */
	private class MediaDetails
	{
		long id;
		SoundType type;
		String uri;
		boolean shuffle;
		int volume;
		
		MediaDetails (long id, SoundType type, String uri, boolean shuffle, int volume)
		{
			this.id = id;
			this.type = type;
			this.uri = uri;
			this.shuffle = shuffle;
			this.volume = volume;
		}
	}

	/**
	 * reset does not touch the text-to-speech, background and UI fields, so their defaults are set
	 * only here; a later reset keeps whatever loadAlarmDetails stored in them.
	 */
	private Alarm (Context c)
	{
		this.reset (c);
		mTTS = 0;
		mTTSDismiss = false;
		mBackground = "wallpaper";
		mBgInt = 6;
		mUiInt = 10;
	}
	
	/**
	 * Yields the reset state: id -1, type NONE and no media details.
	 */
	public static Alarm getAlarmWithoutInfo (Context c)
	{
		Log.i (Alarm.class, "getAlarmWithoutInfo");
		return new Alarm (c);
	}

	/**
	 * Restores the alarm last stored by storeScheduledAlarm; scheduleNextAlarmKeepOngoing uses it
	 * so an alarm about to fire is not disturbed.
	 */
	public static Alarm getCurrentAlarm (Context c)
	{
		Alarm ret = new Alarm (c);
		ret.loadScheduledAlarmAsCurrent (c);
		return ret;
	}
	
	public static Alarm getReceivedAlarm (Context c, Intent i)
	{
		Log.i (Alarm.class, "getReceivedAlarm");
		Alarm ret = new Alarm (c);
		ret.loadReceivedAlarmAsCurrent (c, i);
		return ret;
	}
	
	/**
	 * Clears schedule and detail fields and creates a fresh Media; mDetails, mWakeLockId and
	 * mQuieterSafeAlarm keep their values.
	 */
	public void reset (Context c)
	{
		Log.i (this.getClass(), "reset");
		mId = -1;
		mType = AlarmType.NONE;
		mTime = 0;
		mDisplayTime = 0;
		mName = "";
		mProfileName = "";
		mMessage = "";
		mSystem = false;
		mPlayAsTest = false;
		mMedia = new Media (c, MediaID.ALARM, Media.getPreferredAudioStream (c), true);
		mSnoozeMax = 0;
		mPuzzle = 0;
		mSnoozePuzzle = 0;
		mSnoozePuzzleAfter = 0;
		mWeeklyAlarm = false;
		mSafeAlarm = false;
		mFadeIn = 0;
		mDuration = 0;
	}
	
	/**
	 * Reads the persisted schedule, then adds name, puzzle settings and system flag from the
	 * database; message, profile and sound are left for loadAlarmDetails.
	 */
	public void loadScheduledAlarmAsCurrent (Context c)
	{
		AlarmDetailCursor aC = null;
		try
		{
			mId = App.mPref.getVSId (c);
			mType = App.mPref.getVSType (c);
			mTime = App.mPref.getVSTime (c);
			mDisplayTime = App.mPref.getVSDisplayTime (c);
			mPlayAsTest = App.mPref.getVSPlayAsTest (c);

			if (mId == -1)
			{
				mName = "";
				mSystem = false;
				mPuzzle = 0;
				mSnoozePuzzle = 0;
				mSnoozePuzzleAfter = 0;
			}
			else
			{
				aC = App.mDb.getAlarmDetails (mId);
				
				mName = aC.getColName();
				mPuzzle = aC.getColPuzzle();
				mSnoozePuzzle = aC.getColSnoozePuzzle();
				mSnoozePuzzleAfter = aC.getColSnoozePuzzleAfter();
				mSystem = aC.getColSystem();
				aC.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, in the preference reads or in the cursor, leaves a consistent
			// nothing-scheduled state rather than a half-loaded one.
			if (aC != null) aC.close();
			mId = -1;
			mType = AlarmType.NONE;
			mTime = 0;
			mDisplayTime = 0;
			mName = "";
			mPuzzle = 0;
			mSnoozePuzzle = 0;
			mSnoozePuzzleAfter = 0;
			mSystem = false;
			mPlayAsTest = false;
		}
		Log.i (this.getClass(), "loadScheduledAlarmAsCurrent => "
			+ "id=" + mId 
			+ ", type=" + mType.toString() 
			+ ", time=" + Util.getLogTimeStr(mTime) 
			+ ", name=" + mName 
			+ ", playAsTest=" + Util.toString(mPlayAsTest));
	}

	/**
	 * Builds the alarm from the fired broadcast; without usable data it becomes the safe alarm and
	 * mId stays unchanged.
	 */
	public void loadReceivedAlarmAsCurrent (Context c, Intent i)
	{
		AlarmIntentInfo aII = null;

		mWakeLockId = -1;
		mName = "";
		mSystem = false;
		mPuzzle = 0;
		mSnoozePuzzle = 0;
		mSnoozePuzzleAfter = 0;
		
		// The parcelable extra is the primary source; the static App.mAlarmIntentInfo serves as a
		// fallback when the intent lacks it.
		if ((i != null) && i.hasExtra ("com.solvinex.android.gentlealarm.EXTRA_ALARM"))
		{
			aII = i.getParcelableExtra ("com.solvinex.android.gentlealarm.EXTRA_ALARM");
		}
		else
		{
			Log.w (this.getClass(), "loadReceivedAlarmAsCurrent => no intent");
			if (App.mAlarmIntentInfo != null)
			{
				long time = App.mAlarmIntentInfo.mAlarmTime;
				Log.w (this.getClass(), "loadReceivedAlarmAsCurrent => info from " + Util.getLogTimeStr(time));
				// Fallback data is used only if its alarm time is less than 60 s in the past: info
				// stamped 45 s ago is used, info stamped 90 s ago is ignored.
				if (System.currentTimeMillis() - time < 60000)
				{
					aII = App.mAlarmIntentInfo;
				}
			}
		}
		// Cleared in every case so the same fallback cannot be picked up by a later call.
		App.mAlarmIntentInfo = null;
		
		if ((aII == null) || (aII.mAlarmId == -1))
		{
			Log.w (this.getClass(), "loadReceivedAlarmAsCurrent => no alarm");
			this.setSafeAlarm();
			return;
		}
		
		mId = aII.mAlarmId;
		// Relies on the enum order noted at AlarmType; an ordinal out of range throws.
		mType = AlarmType.values()[aII.mAlarmType];
		mTime = aII.mAlarmTime;
		mDisplayTime = aII.mAlarmDisplayTime;
		mPlayAsTest = aII.mAlarmPlayAsTest;
		mWakeLockId = aII.mAlarmWakeLockId;
		
		if (mId != -1)
		{
			AlarmDetailCursor aC = App.mDb.getAlarmDetails (mId);
			// The alarm was deleted after it was scheduled: the error is reported and the safe
			// alarm replaces it, while mId keeps the id from the intent.
			if (aC.getCount() == 0)
			{
				aC.close();
				Util.reportError (Alarm.class, "loadReceivedAlarmAsCurrent " + mId, null, true);
				this.setSafeAlarm();
			}
			else
			{
				mName = aC.getColName();
				mPuzzle = aC.getColPuzzle();
				mSnoozePuzzle = aC.getColSnoozePuzzle();
				mSnoozePuzzleAfter = aC.getColSnoozePuzzleAfter();
				mSystem = aC.getColSystem();
				aC.close();
			}
		}
		
		if (mId == -1)
		{
			Util.reportError (Alarm.class, "loadReceivedAlarmAsCurrent", null, true);
		}

		Log.i (this.getClass(), "loadReceivedAlarmAsCurrent "
			+ " => id=" + mId
			+ ", type=" + mType.toString()
			+ ", time=" + Util.getLogTimeStr(mTime)
			+ ", name=" + mName
			+ ", playAsTest=" + Util.toString(mPlayAsTest));
	}
		
	/**
	 * Replaces type and media with the built-in beep-and-vibrate sound and a fixed 180 s duration;
	 * volume and fade-in depend on mQuieterSafeAlarm, so that flag must already be set.
	 */
	public void setSafeAlarm()
	{
		mType = AlarmType.SAFE_ALARM;
		mDetails = new MediaDetails (-1, SoundType.BEEP_VIBRATE, "", false, mQuieterSafeAlarm ? 50 : 100);
		mFadeIn = mQuieterSafeAlarm ? 120 : 30;
		mDuration = 180;
	}
	
	public long getAlarmId()
	{
		return mId;
	}

	public int getAlarmWakeLockId()
	{
		return mWakeLockId;
	}
	
	public AlarmType getAlarmType()
	{
		return mType;
	}
	
	/**
	 * Throws if mDetails has not been assigned yet.
	 */
	public SoundType getSoundType()
	{
		return mDetails.type;
	}
	
	public String getAlarmName ()
	{
		return mName;
	}	
	
	public String getAlarmMessage ()
	{
		return mMessage;
	}	
	
	public int getAlarmSnoozeMax ()
	{
		return mSnoozeMax;
	}	
	
	public int getAlarmPuzzle ()
	{
		return mPuzzle;
	}	
	
	public int getAlarmSnoozePuzzle ()
	{
		return mSnoozePuzzle;
	}	

	public int getAlarmSnoozePuzzleAfter ()
	{
		return mSnoozePuzzleAfter;
	}

	public boolean isPlayAsTest ()
	{
		return mPlayAsTest;
	}	

	public boolean getTtsDismiss  ()
	{
		return mTTSDismiss;
	}

	public int getTts  ()
	{
		return mTTS;
	}

	public long getAlarmTime()
	{
		return mTime;
	}

	public String getBackground()
	{
		return mBackground;
	}
	
	public int getBgInt()
	{
		return mBgInt;
	}

	public int getUiInt()
	{
		return mUiInt;
	}
	
	public String getLaunchAppPkg()
	{
		return mLaunchAppPkg;
	}
	
	/**
	 * Disables both spoken-message settings until loadAlarmDetails reads them again.
	 */
	public void deleteTTS()
	{
		mTTS = 0;
		mTTSDismiss = false;
	}
	
	public long getAlarmDisplayTime()
	{
		return mDisplayTime;
	}

	/**
	 * Starts playback with the loaded details, then announces ALARM_BEGIN with the same four
	 * extras that sendAlarmIntent adds.
	 */
	public void playAlarm(Context c, OnMediaListener mediaListener)
	{
		Log.i (this.getClass(), "playAlarm _id=" + mId + ", alarmtype=" + mType.toString());
		Media alarmMedia = mMedia;
		// A safe alarm ignores any stored sound id and URI and takes only the volume from
		// mDetails.
		if (mType == AlarmType.SAFE_ALARM)
		{
			alarmMedia.start(0, mFadeIn, mDetails.volume, 0, SoundType.BEEP_VIBRATE, "", false, false, mediaListener);
		}
		else
		{
			alarmMedia.start(0, mFadeIn, mDetails.volume, mDetails.id, mDetails.type, mDetails.uri, mDetails.shuffle, true, mediaListener);
		}
		// stop is called right after start with mDuration as its first argument; loadAlarmDetails
		// guarantees a value of at least 2 there.
		alarmMedia.stop(mDuration, 0);

		Intent intent = new Intent ("com.solvinex.android.gentlealarm.ALARM_BEGIN");
		intent.putExtra("name", mName);
		intent.putExtra("message", mMessage);
		intent.putExtra("profile", mProfileName);
		intent.putExtra("type", this.getAlarmTypeForTasker());
		c.sendBroadcast (intent);

		// This block runs only with verbose logging on; the return values of getExtra are
		// discarded.
		if (Log._VERBOSE)
		{
			Log.d (this.getClass(), "sent com.solvinex.android.gentlealarm.ALARM_BEGIN");
			Bundle b = intent.getExtras();
			Util.getExtra(b, "name", "");
			Util.getExtra(b, "message", "");
			Util.getExtra(b, "profile", "");
			Util.getExtra(b, "type", "");
		}
	}
	
	/**
	 * Maps the type to the label put in broadcast extras; NONE and BATTERY_ALARM yield an empty
	 * string.
	 */
	private String getAlarmTypeForTasker()
	{
		String ret = "";
		switch (mType)
		{
			case PRE_ALARM: 	ret = "PREALARM";	break;
			case MAIN_ALARM: 	ret = "MAINALARM";	break;
			case SNOOZE: 		ret = "SNOOZE";		break;
			case SAFE_ALARM: 	ret = "SAFEALARM";	break;
		}
		return ret;
	}
	
	/**
	 * Stops the sound first, updates the database unless this is a test play, may speak a dismiss
	 * message, clears the begin time, then broadcasts ALARM_DISMISSED and ALARM_FINISHED.
	 */
	public void dismiss(Context c)
	{
		Log.w (this.getClass(), "dismiss _id=" + mId + ", alarmtype=" + mType.toString());

		// Volume and type are read before stopping so the spoken message below can reuse them.
		int vol = mMedia.getVolume();
		SoundType tpe = mMedia.getType();
		mMedia.setOnMediaListener (null);
		mMedia.stop(0, 0);

		if (!isPlayAsTest())
		{
			// delete system alarms, disable one-time alarms
			if (mSystem)
			{
				App.mDb.deleteAlarm  (mId);
			}
			else
			{
				// A non-weekly alarm with no further time is disabled.
				if ((!mWeeklyAlarm) && (App.mDb.getAlarmTime(mId, false) == null))
				{
					App.mDb.enableAlarm (mId, false);
				}
				App.mDb.setAlarmShift (mId, 0);
				Long l = App.mDb.getAlarmTime(mId, false);
				if (l != null)
				{
					long now = System.currentTimeMillis();
					// If the alarm's next time lies within the next 6 hours, that occurrence is
					// recorded as skipped: with the next time at 7:00 and now at 6:30 it is
					// skipped, while one 7 hours away is kept.
					if (l > now && l - now < 6*60*60*1000)
					{
						Log.i(this.getClass(), "skipping this alarm for today");
						App.mDb.addSkipTime(-mId, l);
					}
				}
			}
		}
		
		// No speech when text-to-speech is off or when the alarm was playing silence.
		boolean noTones = !Service_TTS.TTS_enabled(c) || (tpe == SoundType.SILENCE);
		
		if (this.getTtsDismiss () && !noTones)
		{
			// A zero volume becomes 80, then anything under 25 is raised to 25: 0 gives 80, 10
			// gives 25 and 60 stays 60.
			if (vol == 0) vol = 80;
			vol = Math.max (25, vol);
			Service_TTS.TTS_speakFormatAlarm(c, Preferences.getPrefTtsMsgDismiss (c), this, App.mPref.getVSAlarmTimeBegin (c), vol, false);
		}

		// The begin time is cleared only after the spoken message above has used it.
		App.mPref.setVSAlarmTimeBegin (c, 0L);
		App.mPref.writePref(c);
		sendAlarmIntent (c, new Intent ("com.solvinex.android.gentlealarm.ALARM_DISMISSED"));
		Log.i (this.getClass(), "sent com.solvinex.android.gentlealarm.ALARM_FINISHED");
		c.sendBroadcast (new Intent ("com.solvinex.android.gentlealarm.ALARM_FINISHED"));
	}
	
	/**
	 * Fills message, profile, snooze limit, display settings and the sound choice for mType from
	 * the database; the method is synchronized on the instance.
	 */
	synchronized void loadAlarmDetails (Context c, boolean doCheck)
	{
		Log.i (this.getClass(), "loadAlarmDetails");
		// Reset first, because setSafeAlarm reads this flag and the branches below may set it.
		mQuieterSafeAlarm = false;
		
		// are we in safe-mode?
		if (mId == -1)
		{
			this.setSafeAlarm();
			return;
		}
		
		AlarmDetailCursor aC = App.mDb.getAlarmDetails(mId);
		
		// An empty cursor means the alarm was deleted; the instance turns into a safe alarm with
		// id -1.
		if (!aC.isFirst())
		{
			// no details => use safe parameters
			Log.w (this.getClass(), "loadAlarmDetails couldn't locate alarm");
			mId = -1;
			this.setSafeAlarm();
			aC.close();
			return;
		}
		
		mProfileName = aC.getColProfileName();
		mMessage = aC.getColMessage();
		mSafeAlarm = aC.getColSafeAlarm();
		mSnoozeMax = aC.getColSnoozeMax();
		mWeeklyAlarm = aC.isWeeklyAlarm();
		mTTSDismiss = aC.getColTTSDismiss();
		mBackground = aC.getColBg();
		mBgInt = aC.getColBgInt();
		mUiInt = aC.getColUiInt();
		mLaunchAppPkg = aC.getColLaunchAppPkg();
		SoundType tpe;
		boolean noTones = false;
		boolean vibrate = false;
		
		//check if Ringtone is Silent or Vibrate and deal accordingly.
		// don't do this again if we're in the nightdisplay
		if (!App.mNightdisplayRingermodeChanged)
		{
			// The preference decides how the ringer mode applies. With the ringer silent, 0 gives
			// no sound, 1 gives vibration only and other values ignore the ringer. With the ringer
			// on vibrate, every value but 2 gives vibration only. Normal ringer mode changes
			// nothing.
			int ringermode = Preferences.getPrefYieldRingermode(c);
			AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
			switch (am.getRingerMode())
			{
				case AudioManager.RINGER_MODE_SILENT:
					if (ringermode == 0)
					{
						Log.w (this.getClass(), "ringer silent -> alarm silent");
						noTones = true;
					}
					else if (ringermode == 1)
					{
						Log.w (this.getClass(), "ringer silent -> alarm vibration");
						vibrate = true;
					}
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					if (ringermode != 2)
					{
						Log.w (this.getClass(), "ringer vibration -> alarm vibration");
						vibrate = true;
					}
					break;
			}
		}
		
		// NONE and SAFE_ALARM match no case, so mDetails, fade-in and duration stay as they were.
		switch (mType)
		{
			case PRE_ALARM:
				mTTS = aC.getColTTS (true);
				mFadeIn = aC.getColFadeIn (true);
				mDuration = aC.getColDuration (true);
				tpe = aC.getColSoundType (true);
				// When the ringer forces vibration or silence, the configured sound is not loaded;
				// otherwise a configured silence still makes any later safe alarm quieter.
				if (!setVibrateOrSilent (vibrate, noTones, aC.getColVolume(true)))
				{
					if (tpe == SoundType.SILENCE)
					{
						mQuieterSafeAlarm = true;
					}
					mDetails = new MediaDetails (aC.getColSound (true), aC.getColSoundType (true), aC.getColSoundURI (true), aC.getColShuffle (true), aC.getColVolume (true));
				}
				// The pre-alarm ends 10 s before its early offset runs out: with an offset of 600
				// s and a duration of 900 s, the duration becomes 590 s.
				mDuration = Math.min (mDuration, aC.getColEarlyAlarm () - 10);
				break;
			
			case MAIN_ALARM:
			case SNOOZE:
				mTTS = aC.getColTTS (false);
				mFadeIn = aC.getColFadeIn (false);
				// limit snooze fade-in to 3 minutes
				if (mType == AlarmType.SNOOZE && mFadeIn > 180)
				{
					mFadeIn = 180;
				}
				mDuration = aC.getColDuration (false);
				tpe = aC.getColSoundType (false);
				if (!setVibrateOrSilent (vibrate, noTones, aC.getColVolume(false)))
				{
					if (tpe == SoundType.SILENCE)
					{
						mQuieterSafeAlarm = true;
					}
					mDetails = new MediaDetails (aC.getColSound (false), aC.getColSoundType (false), aC.getColSoundURI (false), aC.getColShuffle (false), aC.getColVolume (false));
				}
				break;
			
			// The battery alarm ignores the ringer result, caps fade-in at 120 s, turns silence
			// into vibration and always marks the alarm as having a safe alarm.
			case BATTERY_ALARM:
				mTTS = aC.getColTTS (false);
				mFadeIn = Math.min(120, aC.getColFadeIn (false));
				// maximum 180 sec
				mDuration = Math.min(180, aC.getColDuration (false));
				tpe = aC.getColSoundType (false);
				if (tpe == SoundType.SILENCE)
				{
					tpe = SoundType.VIBRATION_ONLY;
				}
				mDetails = new MediaDetails (aC.getColSound (false), tpe, aC.getColSoundURI (false), aC.getColShuffle (false), aC.getColVolume (false));
				mSafeAlarm = true;
				break;
				
		}
		
		aC.close();
		// Durations of 2 s or less, including zero or negative results from the pre-alarm cap,
		// become 2.
		if (mDuration <= 2) mDuration = 2;
	}

	/**
	 * Returns true and replaces mDetails when vibration or silence is forced; vibration wins if
	 * both are set, and silence also drops the fade-in to 0.
	 */
	private boolean setVibrateOrSilent (boolean vibrate, boolean noTones, int vol)
	{
		boolean ret = false;
		SoundType tpe;
		if (vibrate || noTones)
		{
			mQuieterSafeAlarm = true;
			if (vibrate) 	tpe = SoundType.VIBRATION_ONLY;
			else 			tpe = SoundType.SILENCE;

			mDetails = new MediaDetails (0, tpe, "", false, vol);
			if (noTones) 	mFadeIn = 0;
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * A pre-alarm can always be snoozed; other types need a positive snooze limit.
	 */
	public boolean hasSnooze()
	{
		return (mSnoozeMax > 0) || (mType == AlarmType.PRE_ALARM);
	}
	
	public boolean hasSafeAlarm()
	{
		return mSafeAlarm;
	}
	
	/**
	 * Schedules a SNOOZE for this alarm; an sd of 0 lets scheduleAlarm compute the length. A
	 * manual snooze raises the stored count, which shortens later snoozes and is checked by
	 * isAnotherSnoozeAllowed and isPuzzleRequiredForSnooze.
	 */
	public boolean snooze (Context c, int sd, boolean manual)
	{
		Log.i (this.getClass(), "snooze (current alarm _id=" + mId  + ", type = " + mType.toString() + ", time=" + Util.getLogTimeStr (mTime) + ")");
		if (!App.mDb.existsAlarm(mId))
		{
			Util.reportError (Alarm.class, "snooze alarm not found, id=" + mId, null, true);
			// The shared DbAdapter is replaced by a new one and the lookup is repeated once before
			// giving up.
			App.mDb.close();
			App.mDb = new DbAdapter (c);
			if (!App.mDb.existsAlarm(mId))
			{
				AlarmDetailCursor aC = App.mDb.getAlarmDetails();
				Util.reportError (Alarm.class, "snooze alarm STILL not found, id=" + mId + ": " + aC.getCount() + " alarms", null, true);
				aC.close();
				return false;
			}
		}
		if (scheduleAlarm (c, mId, AlarmType.SNOOZE, sd, null, mPlayAsTest))
		{
			if (manual)
			{
				App.mPref.setVSAlarmCntSnoozes (c, App.mPref.getVSAlarmCntSnoozes (c) + 1);
				App.mPref.writePref(c);
			}
			sendAlarmIntent (c, new Intent ("com.solvinex.android.gentlealarm.ALARM_SNOOZED"));
			return true;
		}
		return false;
	}
	
	/**
	 * Adds name, message, profile and type label to the intent and broadcasts it.
	 */
	public void sendAlarmIntent (Context c, Intent intent)
	{
		intent.putExtra("name", mName);
		intent.putExtra("message", mMessage);
		intent.putExtra("profile", mProfileName);
		intent.putExtra("type", this.getAlarmTypeForTasker());
		c.sendBroadcast (intent);
		Log.i (this.getClass(), "sent " + intent.getAction());
		if (Log._VERBOSE)
		{
			Bundle b = intent.getExtras();
			Util.getExtra(b, "name", "");
			Util.getExtra(b, "message", "");
			Util.getExtra(b, "profile", "");
			Util.getExtra(b, "type", "");
		}
	}
	
	/**
	 * Schedules against the persisted current alarm, so a pending snooze or an alarm about to fire
	 * is respected.
	 */
	public static void scheduleNextAlarmKeepOngoing (Context c)
	{
		Log.i (Alarm.class, "scheduleNextAlarmKeepOngoing");
		Alarm currAlarm = Alarm.getCurrentAlarm(c);
		Alarm.scheduleNextAlarm (c, currAlarm);
	}
	
	/**
	 * Decides what the single system alert should be next. It leaves the current alarm alone if it
	 * is about to play, re-arms a pending snooze, or otherwise arms the next database alarm as a
	 * pre-alarm or cancels everything. Exceptions are reported, not thrown.
	 */
	public synchronized static void scheduleNextAlarm (Context c, Alarm currAlarm)
	{
		Log.i (Alarm.class, "scheduleNextAlarm, current=" + (currAlarm == null ? "null" : currAlarm.mId));
		try
		{
			if (currAlarm != null)
			{
				// if we're just about to play - don't reorganize
				long cmp = currAlarm.getAlarmTime();
				long now = System.currentTimeMillis();
				// The window runs from 60 s ago to 10 s ahead: a current alarm due in 5 s, or one
				// that fired 30 s ago, leaves everything as it is.
				if (cmp < 10000 + now && cmp > now - 60000)
				{
					Log.w (Alarm.class, "scheduleNextAlarm bailing out because of current alarm");
					return;
				}
			}
			
			// With power off in the preferences, or with getDeath not positive, nothing stays
			// scheduled.
			if (!(App.mEncryption.getDeath() > 0) || !App.mPref.getVSPower (c))
			{
				cancelScheduledAlarm (c, false);
				return;
			}

			long currTime = System.currentTimeMillis();
			// find next alarm
			AlarmTime nextAlarm = App.mDb.getNextAlarmTime();

			if ((currAlarm == null) || currAlarm.mId == -1)
			{
				Log.i (Alarm.class, "scheduleNextAlarm no current alarm");
			}
			else
			{
				// check whether the current alarm is still enabled
				AlarmDetailCursor aCc = App.mDb.getAlarmDetails (currAlarm.mId);
				// A missing row counts as disabled.
				boolean currEnabled = (aCc.getCount() > 0 ? aCc.getColEnabled() : false);
				aCc.close();
				
				// current alarm is only rescheduled when it is a snooze
				if ((currAlarm.mType == AlarmType.SNOOZE) 
				 && (currAlarm.mTime > currTime - 10000) 
				 && (currAlarm.mTime < currTime + 2 * 60 * 60 * 1000 + 60000)
				 && (currEnabled)
				 && (!nextAlarm.existsAlarmTime() || nextAlarm.mTime > currAlarm.mTime))
				{
					// Reached only for a snooze due between 10 s ago and 2 h 1 min ahead that is
					// still enabled and comes before any next alarm; for example, a snooze due in
					// 9 minutes with the next alarm tomorrow is kept.
					Log.i (Alarm.class, "scheduleNextAlarm rescheduling current alarm " + currAlarm.mId + " " + currAlarm.mType.toString() + " " + Util.getLogTimeStr (currAlarm.mTime));
					setAlarmManager (c
						, currAlarm.mId
						, currAlarm.mType
						, currAlarm.mTime
						, currAlarm.mDisplayTime
						, currAlarm.mName);
					return;
				}
			}

			if (!nextAlarm.existsAlarmTime())
			{
				cancelScheduledAlarm (c, false);
			}
			else
			{
				// The next alarm is always requested as PRE_ALARM; scheduleAlarm turns it into
				// MAIN_ALARM when no early offset applies.
				if (!scheduleAlarm (c, nextAlarm.mId, AlarmType.PRE_ALARM, 0, null, false))
				{
					cancelScheduledAlarm (c, false);
				}
			}
		}
		catch (Exception e)
		{
			Util.reportError (Alarm.class, "schedule next alarm", e, false);
		}
	}

	/**
	 * Looks up the alarm, computes trigger and display time unless alarmtime is given, then
	 * persists and arms it. Returns false if the alarm is still missing after the database is
	 * reopened, or if it has no next time.
	 */
	public synchronized static boolean scheduleAlarm (Context c, long alarmId, AlarmType alarmtype, int snoozeduration, Long alarmtime, boolean playAsTest)
	{
		Log.i(Alarm.class, "scheduleAlarm _id = " + alarmId + ", type = " + alarmtype.toString());
		Long displayTime;
		boolean timeHasBeenPassedToMethod = false;
		// A given time is used unchanged as both trigger and display time, and the type is not
		// adjusted.
		if (alarmtime != null)
		{
			timeHasBeenPassedToMethod = true;
		}
		displayTime = alarmtime;
		AlarmDetailCursor aC = App.mDb.getAlarmDetails (alarmId);
		if ((aC == null) || (!aC.isFirst()))
		{
			Util.reportError (Alarm.class, "alarm to be scheduled not found, id=" + alarmId, null, true);
			if (aC != null)
			{
				aC.close();
			}
			App.mDb.close();
			App.mDb = new DbAdapter (c);
			aC = App.mDb.getAlarmDetails (alarmId);
			if ((aC == null) || (!aC.isFirst()))
			{
				Util.reportError (Alarm.class, "alarm to be scheduled STILL not found, id=" + alarmId + ": " + (aC == null ? 0 : aC.getCount()) + " alarms", null, true);
				if (aC != null)
				{
					aC.close();
				}
				return false;
			}
		}
		if (!timeHasBeenPassedToMethod)
		{
			switch (alarmtype)
			{
				case PRE_ALARM:
				case MAIN_ALARM:
				case BATTERY_ALARM:
					Calendar defCal = new GregorianCalendar();
					alarmtime = App.mDb.getAlarmTime (null, aC, defCal, false);
					if (alarmtime == null) 
					{
						Log.i (Alarm.class, "scheduleAlarm - no alarm time found");
						aC.close();
						return false;
					}
					displayTime = alarmtime;
					if (alarmtype == AlarmType.PRE_ALARM && (!timeHasBeenPassedToMethod))
					{
						// The early offset is in seconds. For a 7:00 alarm with 1800, the trigger
						// is 6:30 and the display time stays 7:00. With 0, or once 6:30 has
						// passed, it becomes a main alarm at 7:00.
						int early = aC.getColEarlyAlarm();
						long earlytime = alarmtime - (early * 1000);
						if ((early <= 0) 
						 || (earlytime <= System.currentTimeMillis()))
						{
							alarmtype = AlarmType.MAIN_ALARM;
						}
						else
						{
							alarmtime = earlytime;
						}
					}
					break;
				case SNOOZE:
					int sd = snoozeduration;
					// Each earlier snooze shortens the snooze by fac seconds, but not below fac.
					// With snooze 600 and fac 120, two snoozes give 360, while five give 0, which
					// is raised to min(120, 600) = 120. A negative fac counts as 0.
					if (snoozeduration == 0)
					{
						int snooze = aC.getColSnooze();
						int fac = Math.max (0, aC.getColSnoozeFac());
						int psCnt = App.mPref.getVSAlarmCntSnoozes(c);
						sd = (snooze - psCnt * fac);
						if (sd < fac)
						{
							sd = Math.min (fac, snooze);
						}
					}
					Log.i(Alarm.class, "scheduleAlarm snoozing for " + sd);
					App.mSnoozedForSeconds = sd; 
					if (alarmtime == null)
					{
						alarmtime = System.currentTimeMillis() + sd * 1000;
					}
					displayTime = alarmtime;
					Resources r = c.getResources();
					ToastManager.displayToastLong(c, String.format(
							r.getString(R.string.text_snooze_for),
							Util.timeToStringMin (sd, "-", r.getString(R.string.text_min))
						), true);
					break;
			}
		}

		// Persisting before arming keeps getCurrentAlarm in step with the pending alert.
		storeScheduledAlarm (c, alarmId, aC.getColName(), alarmtype, alarmtime, displayTime, playAsTest);
		setAlarmManager (c, alarmId, alarmtype, alarmtime, displayTime, aC.getColName());
		aC.close();

		return true;
	}
	
	/**
	 * Arms the one wake-up alert and updates the notification with the weekday and time of
	 * displaytime. Because it uses request code 0, the same action and FLAG_CANCEL_CURRENT, each
	 * call replaces the previous pending alert, and cancelScheduledAlarm can build a matching one.
	 */
	public synchronized static void setAlarmManager(Context c, long alarmId, AlarmType alarmtype, long alarmtime, long displaytime, String name)
	{
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Log.i(Alarm.class, "setAlarmManager");
		PendingIntent pendingIntent = PendingIntent.getBroadcast (c, 0, new Intent ("com.solvinex.android.gentlealarm.ALARM_ALERT"), PendingIntent.FLAG_CANCEL_CURRENT);
		am.set (AlarmManager.RTC_WAKEUP, alarmtime, pendingIntent); 
		
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(displaytime);
		Activity_DialogNotification.setNotification (c, alarmtype, name,
			App.mDateFormat.formatDateTimeOrEmpty ("EEE", cal)
				+ ", "
				+ App.mDateFormat.getTimeWithAmPm(cal) 
			, displaytime);
	}

	/**
	 * Same test as the second half of hasSnooze; the context is not read.
	 */
	public boolean isSnoozeEnabled (Context c)
	{
		return (mSnoozeMax > 0);
	}
	
	/**
	 * With a limit of 3, counts 0 to 2 allow another snooze and 3 does not; a pre-alarm is always
	 * allowed.
	 */
	public boolean isAnotherSnoozeAllowed (Context c)
	{
		return (mType == AlarmType.PRE_ALARM)
			|| (mSnoozeMax > 0 
			 && App.mPref.getVSAlarmCntSnoozes (c) < mSnoozeMax);
	}
	
	/**
	 * With mSnoozePuzzleAfter at 2, the puzzle is required once two snoozes are counted; a
	 * snooze-puzzle setting of 0 never requires one.
	 */
	public boolean isPuzzleRequiredForSnooze (Context c)
	{
		return (mSnoozePuzzle > 0)
			&& App.mPref.getVSAlarmCntSnoozes (c) >= mSnoozePuzzleAfter;
	}
	
	/**
	 * Cancels the pending alert and stores the empty schedule (id -1, NONE, time 0), which also
	 * sends the widget its no-alarm lines, then removes the notification.
	 */
	public synchronized static void cancelScheduledAlarm (Context c, boolean toast)
	{
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.solvinex.android.gentlealarm.ALARM_ALERT");
		Log.i (Alarm.class, "cancelScheduledAlarm");
		PendingIntent pendingIntent = PendingIntent.getBroadcast (c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel (pendingIntent);
		
		Alarm.storeScheduledAlarm(c, -1, "", AlarmType.NONE, 0, 0, false);
		App.mPref.writePref(c);
		
		if (toast)
		{
			ToastManager.displayToastLong(c, R.string.msg_power_off, false);
		}
		Activity_DialogNotification.cancelNotification (c);
	}

	/**
	 * Writes the values that loadScheduledAlarmAsCurrent reads back, then updates the widget with
	 * the display time.
	 */
	public static void storeScheduledAlarm(Context c, long id, String name, AlarmType at, long time, long displaytime, boolean playAsTest)
	{
		Log.i(Alarm.class, "storeScheduledAlarm => id=" + id + ", type=" + at.toString() + ", time=" + (time == 0 ? 0 : Util.getLogTimeStr(time)) + ", name=" + name + ", playAsTest=" + Util.toString(playAsTest) + ", played=false");
		App.mPref.setVSId (c, id);
		App.mPref.setVSType (c, at);
		App.mPref.setVSTime (c, time);
		App.mPref.setVSDisplayTime (c, displaytime);
		App.mPref.setVSPlayAsTest (c, playAsTest);
		App.mPref.writePref(c);
		sendAlarmInfoToWidget (c, at, displaytime, name);
	}
	
	/**
	 * Kept apart from the schedule; values of 0 or below are logged as 0.
	 */
	public static void storeLastAlarmTime(Context c, long time)
	{
		Log.i(Alarm.class, "storeLastAlarmTime => " + (time <= 0 ? 0 : Util.getLogTimeStr(time)));
		App.mPref.setVSLastAlarmTime (c, time);
		App.mPref.writePref(c);
	}
	
	public static long getLastAlarmTime(Context c)
	{
		long time = App.mPref.getVSLastAlarmTime(c);
		Log.i(Alarm.class, "getLastAlarmTime => " + (time <= 0 ? 0 : Util.getLogTimeStr(time)));
		return time;
	}
	
	/**
	 * Finds the alarm by name, switches it on or off and reschedules; a null or empty name, or no
	 * cursor, does nothing.
	 */
	public static void enableAlarm (Context c, String name, boolean enable, boolean showToast)
	{
		if ((name == null) || "".equals(name))
		{
			return;
		}
		
		DbAdapter.AlarmDetailCursor aC = App.mDb.getAlarmDetails (name);
		if (aC == null)
		{
			return;
		}
		
		long l_id = aC.getColId ();
		aC.close();
		App.mDb.enableAlarm (l_id, enable);
		Alarm.scheduleNextAlarmKeepOngoing (c);
		if (showToast)
		{
			Util.displayAlarmTime (c, App.mDb.getAlarmTime (l_id, false));
		}
	}

	/**
	 * Creates a one-off system alarm from cal after switching power on; dismiss later deletes such
	 * alarms instead of disabling them.
	 */
	public static boolean setAlarm (Context c, String name, String msg, Calendar cal, boolean showToast)
	{
		if ((name == null) || "".equals(name))
		{
			name = c.getResources().getString (R.string.text_systemalarm);
		}
		Bundle bundle = new Bundle ();
		// Calendar months start at 0, hence the +1: month index 2 and day 5 end the date with
		// 0305, and 9:07 gives the time 0907.
		bundle.putString ("date",
			String.format ("%04d%02d%02d", 
					cal.get (Calendar.YEAR), 
					cal.get (Calendar.MONTH) + 1, 
					cal.get (Calendar.DAY_OF_MONTH)));
		bundle.putString ("time",
				String.format ("%02d%02d", cal.get (Calendar.HOUR_OF_DAY), cal.get (Calendar.MINUTE)));
		bundle.putLong ("profile_id", 
			App.mDb.checkDefaultProfile(c, Preferences.getPrefDefaultProfile(c)));
		bundle.putString ("name", name);
		bundle.putString ("msg", msg);
		bundle.putBoolean ("safeAlarm", false);
		Util.setPower(c, true);
		Long newId = App.mDb.createSystemAlarm (bundle);
		// A negative id means creation failed.
		if (newId >= 0)
		{
			Util.displayAlarmTime(c, App.mDb.getAlarmTime (newId.longValue(), false));
			Alarm.scheduleNextAlarmKeepOngoing(c);
			return true;
		}
		else
		{
			ToastManager.displayToastLong (c, R.string.msg_alarm_disabled, true);
			return false;
		}
	}
	
	/**
	 * Accepts a time from 5 minutes ago up to 10 minutes ahead; a time of 0 is always rejected.
	 */
	public boolean alarmTimeIsCurrent()
	{
		boolean ret = false;
		if (mTime != 0)
		{
			if (mTime > System.currentTimeMillis() - 5*60*1000 && mTime < System.currentTimeMillis() + 10*60*1000)
			{
				ret = true;
			}
		}
		if (!ret)
		{
			Log.i (this.getClass(), "alarm time " + Util.getLogMilliTimeStr(mTime) + " rejected, now " + Util.getLogMilliTimeStr(System.currentTimeMillis()));
		}
		return ret;
	}
	
	/**
	 * Broadcasts three text lines for widgets: for NONE two fixed strings and an empty third line,
	 * otherwise the name, date and time of the given moment. The package, raw time and colors go
	 * along as extras.
	 */
	public static void sendAlarmInfoToWidget (Context c, AlarmType at, long time, String name)
	{
		String line1 = "-";
		String line2 = "";
		String line3 = "";

		Log.w (Alarm.class, "sending com.solvinex.android.gentlealarm.ALARM_INFO");

		switch (at)
		{
			case NONE:
				line1 = c.getString(R.string.widget_no_alarm_scheduled_line_1);
				line2 = c.getString(R.string.widget_no_alarm_scheduled_line_2);
				break;

			case PRE_ALARM:
			case MAIN_ALARM:
			case SNOOZE:
			case SAFE_ALARM:
			case BATTERY_ALARM:
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				line1 = name;
				line2 = App.mDateFormat.getWidgetDate(cal);
				line3 = App.mDateFormat.getTimeWithAmPm (cal);
				break;
			}
		}
		
		Intent intent = new Intent ("com.solvinex.android.gentlealarm.ALARM_INFO");
		intent.putExtra ("package", c.getPackageName());
		intent.putExtra ("time", time);
		intent.putExtra ("color", Preferences.getPrefWidgetColor(c));
		intent.putExtra ("bg", Preferences.getPrefWidgetBgColor(c));
		intent.putExtra ("line1", line1);
		intent.putExtra ("line2", line2);
		intent.putExtra ("line3", line3);
		c.sendBroadcast (intent);
	}
}
