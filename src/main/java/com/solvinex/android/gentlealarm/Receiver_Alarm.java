package com.solvinex.android.gentlealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Handles the alarm broadcast. It checks whether the alarm should really play, then launches the
 * alert screen. Each early return goes through bailOut.
 */
public class Receiver_Alarm extends BroadcastReceiver
{
    int mWakeLockId = -1;
    Context mContext;

    @Override
	public void onReceive(Context context, Intent intent)
	{
    	Log.w(Receiver_Alarm.class, "onReceive");

        if ("com.solvinex.android.gentlealarm.ALARM_ALERT".equals(intent.getAction()))
		{
        	// Taken first so the device stays awake through the checks. The id is either released
        	// in bailOut or handed to the alert activity via AlarmIntentInfo.
        	mWakeLockId = App.mWakeLock.acquireWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK);

    		// remember the context
    		mContext = context;

        	Alarm alarm = Alarm.getCurrentAlarm(context);

    		try
        	{
        		// bail out if we are already playing an alarm
        		if (App.mAlarmUIActive)
        		{
        			Log.w(Receiver_Alarm.class, "we are already playing an alarm - " + Util.getLogTimeStr(alarm.getAlarmDisplayTime()));
        			bailOut(context, alarm);

        			return;
        		}

    			// bail out on wednesdays if we are not licensed
    			if (!App.mEncryption.isLicensed() && new GregorianCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
    			{
    				bailOut(context, alarm);
    				return;
    			}

        		// if no alarm is scheduled bail out
        		if (alarm.getAlarmId() == -1)
        		{
        			Log.w(Receiver_Alarm.class, "no alarm scheduled - " + Util.getLogTimeStr(alarm.getAlarmDisplayTime()));
        			bailOut(context, alarm);

        			return;
        		}
        		
        		// if the time is wrong bail out
        		if (!alarm.isPlayAsTest() && !alarm.alarmTimeIsCurrent())
        		{
        			Util.setNotificationMissedAlarm(context, alarm.getAlarmName(), alarm.getAlarmTime());
        			bailOut(context, alarm);

            		return;
        		}
        	}
        	catch (Exception ex)
        	{
        		Log.e(Receiver_Alarm.class, "failed", ex);
        		bailOut(context, alarm);

        		return;
        	}
        	
        	// handle one-time override (before getting the next alarm)
        	if (alarm.getAlarmType() == Alarm.AlarmType.MAIN_ALARM)
        	{
	        	int shift = App.mDb.getAlarmShift(alarm.getAlarmId());
	        	
	        	// The shift is cleared once read, so an override applies to a single firing only.
	        	App.mDb.setAlarmShift(alarm.getAlarmId(), 0);

	        	if (shift < 0)
	        	{
	            	// record the skipped time under the negated alarm id
	        		App.mDb.addSkipTime(-alarm.getAlarmId(), alarm.getAlarmTime());
	        	}
        	}

        	// close system dialogs
        	context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    		// set the next alarm
        	Alarm.scheduleNextAlarm(context, null);

        	// disable lock screen sound
        	if (Settings.System.getInt(context.getContentResolver(), "lockscreen_sounds_enabled", 0)==1)
        	{
        		Log.i(Receiver_Alarm.class, "lock screen sound disabled");

        		// Set only when the setting was on, marking that this code switched it off.
        		App.mLockScreenSound = true;
        		Settings.System.putInt(context.getContentResolver(), "lockscreen_sounds_enabled", 0);
        	}

    		// start activity
    		Log.w(Receiver_Alarm.class, "launch UI " + alarm.getAlarmId() + " " + alarm.getAlarmType().toString());
    		
    		// keep changes if night mode is also active
    		if (App.mNightdisplayActive)
    		{
    			App.mNightdisplayKeepChangesActive = true;
    		}

    		// fire intent
    		Intent intentActivity = new Intent(context, Activity_AlarmAlert.class);
            // NEW_TASK is needed because a receiver's context is not an activity.
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
            						Intent.FLAG_ACTIVITY_MULTIPLE_TASK | 
            						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
            						Intent.FLAG_ACTIVITY_NO_USER_ACTION);

    		// The same info object is kept on App and sent as an extra. It carries the wake lock
    		// id, so the activity takes over releasing it.
    		App.mAlarmIntentInfo = new AlarmIntentInfo(alarm, mWakeLockId);
    		intentActivity.putExtra("com.solvinex.android.gentlealarm.EXTRA_ALARM", App.mAlarmIntentInfo);
    		
    		context.startActivity(intentActivity);
		}
	}

    /**
     * Used by every path that decides not to play. It schedules the following alarm so the chain
     * continues, and releases the wake lock taken in onReceive.
     */
    void bailOut(Context context, Alarm alarm)
    {
		Log.w(Receiver_Alarm.class, "not playing alarm - " + Util.getLogTimeStr(alarm.getAlarmTime()) + " -> scheduling next alarm");

		// set the next alarm
		Alarm.scheduleNextAlarm(context, null);

		// release wake lock
        App.mWakeLock.releaseWakeLock(mWakeLockId);
    }
}
