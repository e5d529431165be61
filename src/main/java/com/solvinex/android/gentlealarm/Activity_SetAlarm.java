/*
 * Receives the platform SET_ALARM intent from other apps and turns its hour, minute, message and
 * optional day extras into an app alarm without showing any screen. A launch without extras opens
 * the main activity instead, and every path calls finish right away.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class offers an empty activity, which is capable of receiving an
 * android.intent.action.SET_ALARM intent from other applications.
 */
public class Activity_SetAlarm extends Activity {

	private final String ACTION_ANDROID_SET_ALARM = "android.intent.action.SET_ALARM";

	// ------------------------------------------------------------------------
	// LIFECYCLE
	// ------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras==null) {
			// nothing to do, so start application
			Log.w(getClass(), "no extras; launching app");
			startActivity(new Intent(this, Activity_Main.class));
			finish();
		} else {
			if (ACTION_ANDROID_SET_ALARM.equals(intent.getAction())) {
				actionSetAlarmGoogle(extras);
			}
			finish();
		}
	}

	// ------------------------------------------------------------------------
	// INTENT
	// ------------------------------------------------------------------------

	private void actionSetAlarmGoogle(Bundle extras) {
		Log.d(getClass(), ACTION_ANDROID_SET_ALARM + " received");

		// Missing extras fall back to -1 or an empty message, and a -1 hour or minute is treated
		// as no time given.
		int hour = Util.getExtra(extras, "android.intent.extra.alarm.HOUR", -1);
		int minutes = Util.getExtra(extras, "android.intent.extra.alarm.MINUTES", -1);
		String name = Util.getExtra(extras, "android.intent.extra.alarm.MESSAGE", "");
		int dayOfMonth = Util.getExtra(extras, "android.intent.extra.alarm.DAY_OF_MONTH", -1);
		int dayOfYear = Util.getExtra(extras, "android.intent.extra.alarm.DAY_OF_YEAR", -1);
		int month = Util.getExtra(extras, "android.intent.extra.alarm.MONTH", -1);

		if (hour == -1 || minutes == -1) {
			// Without both hour and minute, only a toast is shown and no alarm is set.
			ToastManager.displayToastLong(this, R.string.msg_alarm_disabled, true);
		} else {
			Calendar alarm = new GregorianCalendar();
			alarm.set(Calendar.HOUR_OF_DAY, hour);
			alarm.set(Calendar.MINUTE, minutes);

			// Day-of-month takes priority over day-of-year; with a month the date is fixed as
			// given, and without one a past date moves to the same day next month.
			if (dayOfMonth>-1) {
				alarm.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				if (month > -1) {
					alarm.set(Calendar.MONTH, month);
				} else {
					if (alarm.before(new GregorianCalendar()))
						alarm.add(Calendar.MONTH, 1);
				}
			} else if (dayOfYear>-1){
				// A day-of-year target is used as given, with no check against the current time.
				alarm.set(Calendar.DAY_OF_YEAR, dayOfYear);
			} else {
				// With no day extras, a time already past today rolls over to tomorrow.
				if (alarm.before(new GregorianCalendar()))
					alarm.add(Calendar.DATE, 1);
			}

			Alarm.setAlarm(this, name, null, alarm, true);
		}
	}
}
