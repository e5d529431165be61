/*
 * Handles broadcasts from the system and from other apps and turns them into alarm scheduling,
 * power switching or activity launches. Each action string is matched in onReceive and sent either
 * to an inline block or to a private helper, which calls Alarm, Util and Preferences. Boot and
 * ALARM_CHANGED do not reschedule at once: they post an ACTION_ALARM_INIT broadcast that later
 * comes back here and calls scheduleNextAlarmKeepOngoing. Time-change, timezone-change and
 * alarm-changed events are throttled with timestamps kept in preferences.
 */
package com.solvinex.android.gentlealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Receiver_Action extends BroadcastReceiver {

	static final private String ACTION_GA_POWER = "com.solvinex.android.gentlealarm.POWER";
	static final private String ACTION_GA_SET_ALARM = "com.solvinex.android.gentlealarm.SET_ALARM";
	static final private String ACTION_GA_ENABLE_ALARM = "com.solvinex.android.gentlealarm.ENABLE_ALARM";

	static final private String ACTION_ALARM_INIT = "com.solvinex.android.gentlealarm.ALARM_INIT";
	static final private String ACTION_WIDGET_REQUEST_INFO = "com.solvinex.android.gentlealarmwidget.REQUEST_INFO";
 
	static final private String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	static final private String ACTION_TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
	static final private String ACTION_TIME_CHANGED = "android.intent.action.TIME_SET";
	static final private String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
	static final private String ACTION_ALARM_CHANGED = "android.intent.action.ALARM_CHANGED";
	static final private String PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(getClass(), "onReceive " + intent.getAction());

		if (PACKAGE_REPLACED.equals(intent.getAction())) {
			// A package-replaced event reinitialises only when App.mIsUpdate is set, and it skips
			// the 30-minute throttle in actionInitNextAlarm.
			if (App.mIsUpdate)
			{
					Log.w(getClass(), "package replaced; init alarm");
					actionInitNextAlarm(context, intent);
			}
		}
		else if ("com.solvinex.android.gentlealarm.START_NIGHTDISPLAY".equals(intent.getAction())) {
			// The night display starts only when none is already active, so repeated broadcasts do
			// not stack activities.
			if (App.mNightdisplayActive == false) {
				Intent nightDisplayIntent = new Intent(context, Activity_Nightmode.class);
				nightDisplayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(nightDisplayIntent);
			}
		} 
		else if (ACTION_WIDGET_REQUEST_INFO.equals(intent.getAction()) || ACTION_ALARM_INIT.equals(intent.getAction())) {
			Alarm.scheduleNextAlarmKeepOngoing(context);
		}
		else if (ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			if (Preferences.getPrefChargerInsteadOfDock(context) == false)
				Log.i(getClass(), "no action taken");
			else {

				// The stored dock preference is an ordinal into LaunchMode, so it must stay within
				// the enum's range.
				Preferences.LaunchMode mode = Preferences.LaunchMode.values()[Preferences.getPrefDock(context)];
				
				// The night-only mode launches only when Util.is20To6 holds; other modes do
				// nothing when a charger is connected.
				if (mode == Preferences.LaunchMode.MAIN || mode == Preferences.LaunchMode.NIGHT || (mode == Preferences.LaunchMode.NIGHT_FROM_20_TO_6 && Util.is20To6())) {
					Intent switchIntent = new Intent(context, Activity_Switchboard.class);
					switchIntent.putExtra("source", Activity_Switchboard.IntentSource.CHARGER.ordinal());
					switchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(switchIntent);
				}
			}
		}
		// switch power by 3rd party
		else if (ACTION_GA_POWER.equals(intent.getAction()))
			actionPower(context, intent);
		// enable alarm by 3rd party
		else if (ACTION_GA_ENABLE_ALARM.equals(intent.getAction()))
			actionEnableAlarm(context, intent);
		// set alarm by 3rd party
		else if (ACTION_GA_SET_ALARM.equals(intent.getAction()))
			actionSetAlarm(context, intent);
		else if (ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.i(getClass(), "init Gentle Alarm in 120sec");

			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// FLAG_CANCEL_CURRENT replaces any pending init intent, so only one deferred init is
			// ever pending.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_ALARM_INIT), PendingIntent.FLAG_CANCEL_CURRENT);
			// The init runs 120 seconds after boot, when the broadcast comes back as
			// ACTION_ALARM_INIT.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120 * 1000, pi);
		} else if (ACTION_ALARM_CHANGED.equals(intent.getAction())) {
			if (Preferences.getPrefNotifLockscreen(context) == true) {
				long lastReceiverAlarmChanged = Preferences.getPrefLastReceiverAlarmChanged(context);
				long now = System.currentTimeMillis();   
				Log.i(getClass(), "onReceive ALARM_CHANGED previous " + Util.getLogTimeStr(lastReceiverAlarmChanged));
				// Taking the absolute value also accepts a stored time later than now. Example: an
				// event 3 minutes after the last one is ignored, while one after 6 minutes stores
				// the new time and schedules an init in 30 seconds.
				if (Math.abs(now - lastReceiverAlarmChanged) > 1000 * 60 * 5) {
					Log.i(getClass(), "reset alarm time in 30sec");
					Preferences.setPrefLastReceiverAlarmChanged(context, now);							
					AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_ALARM_INIT), PendingIntent.FLAG_CANCEL_CURRENT);
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, pi);					
				}
			}
		} else if (ACTION_TIME_CHANGED.equals(intent.getAction()) || ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
			actionInitNextAlarm(context, intent);
		}
	}

	/**
	 * Time and timezone changes are throttled to one reschedule per 30 minutes; other callers
	 * always reach the reschedule.
	 */
	private void actionInitNextAlarm(Context context, Intent intent) {
		if (ACTION_TIME_CHANGED.equals(intent.getAction()) || ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
			long lastInit = App.mPref.getVSLastReceiverInit(context);
			long now = System.currentTimeMillis();   
			Log.i(getClass(), "onReceive lastInit " + Util.getLogTimeStr(lastInit));
			if (Math.abs(now - lastInit) > 1000 * 60 * 30) {
				App.mPref.setVSLastReceiverInit(context, now);
				// The new timestamp is written out before scheduling, so a burst of broadcasts
				// sees it.
				App.mPref.writePref(context);
			}
			else {
				Log.i(getClass(), "onReceive bailing out");
				return;
			}
		}

		Alarm.scheduleNextAlarmKeepOngoing(context);
	}
	
	private void actionEnableAlarm(Context context, Intent intent)
	{
		String name = Util.getReceiverStringExtra(intent, "name", "");
		boolean enable = Util.getReceiverBooleanExtra(intent, "enable", true);
		
		// An empty or absent name makes the broadcast a no-op; enabling an alarm also turns power
		// on first.
		if (!"".equals(name)) {
			if (enable)
				Util.setPower(context, true);
			Alarm.enableAlarm(context, name, enable, true);
		}
	}
	
	private void actionPower(Context context, Intent intent)
	{
		// A missing power extra counts as true. Power off cancels the scheduled alarm, while power
		// on reschedules it.
		boolean power = Util.getReceiverBooleanExtra(intent, "power", true);
		Util.setPower(context, power);
		if (power)
			Alarm.scheduleNextAlarmKeepOngoing(context);
		else
			Alarm.cancelScheduledAlarm(context, true);
	}
	
	private void actionSetAlarm(Context context, Intent intent)
	{
		String name = Util.getReceiverStringExtra(intent, "name", "");
		int hour = Util.getReceiverIntExtra(intent, "hour", -1);
		int minutes = Util.getReceiverIntExtra(intent, "minutes", -1);
		int dayOfMonth = Util.getReceiverIntExtra(intent, "day", -1);
		int month = Util.getReceiverIntExtra(intent, "month", -1);
		String message = Util.getReceiverStringExtra(intent, "message", "");
		
		// Both hour and minutes are required; without them the broadcast is ignored.
		if (hour != -1 && minutes != -1) {
			GregorianCalendar calNewAlarm = new GregorianCalendar();
			calNewAlarm.set(Calendar.HOUR_OF_DAY, hour);
			calNewAlarm.set(Calendar.MINUTE, minutes);
			calNewAlarm.set(Calendar.SECOND, 0);

			// With no day, the time is set for today, or for tomorrow if it has passed. With a day
			// but no month, the next such day is used, e.g. day 5 received on the 20th moves to
			// the 5th of next month. A month without a day is ignored.
			if (dayOfMonth <= -1 || month <= -1) {
				if (dayOfMonth > -1) {
					calNewAlarm.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					if (calNewAlarm.before(new GregorianCalendar()))
						calNewAlarm.add(Calendar.MONTH, 1);
				}
				else if (calNewAlarm.before(new GregorianCalendar()))
					calNewAlarm.add(Calendar.DATE, 1);
			}
			else {
				calNewAlarm.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// The month extra counts from 1, while Calendar.MONTH counts from 0; a date
				// already passed this year moves to next year.
				calNewAlarm.set(Calendar.MONTH, month-1);
				if (calNewAlarm.before(new GregorianCalendar()))
					calNewAlarm.add(Calendar.YEAR, 1);
			}
			
			// Power is turned on before the alarm is set, so an alarm set from outside is not left
			// inactive.
			Util.setPower(context, true);

			Alarm.setAlarm(context, name, message, calNewAlarm, true);
		}
	}

}
