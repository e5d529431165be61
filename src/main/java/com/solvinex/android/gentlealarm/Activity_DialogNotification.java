/*
 * Edits notification settings and also holds the static helpers that show and clear the
 * upcoming-alarm notification. The dialog maps radio buttons to NotificationMode ordinals and
 * saves on OK or Back. save writes the preferences, clears the lock-screen text and the status-bar
 * icon, then asks Alarm to schedule the next alarm again. setNotification and cancelNotification
 * read the same preferences and share the notification id App.NOTIFICATION_ALARM and an ICON_ALERT
 * broadcast with request code 0, which setNotification schedules and cancelNotification cancels.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.solvinex.android.gentlealarm.Alarm.AlarmType;
import com.solvinex.android.gentlealarm.Preferences.NotificationMode;

public class Activity_DialogNotification extends Activity {
	private CheckBox mwSnooze;
	private CheckBox mwLockscreen;
	private CheckBox mwMissedAlarm;
	private RadioGroup mwNotify;
	/**
	 * Set only through modeSelected, from the radio group listener.
	 */
	private NotificationMode mNotifyMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_notification_picker);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		mwNotify = (RadioGroup)findViewById(R.id.notify);
		mwLockscreen = (CheckBox)findViewById(R.id.lockscreen);
		mwMissedAlarm = (CheckBox)findViewById(R.id.missed_alarm);
		mwSnooze = (CheckBox)findViewById(R.id.snooze);

		// init
		mwLockscreen.setChecked(Preferences.getPrefNotifLockscreen(this));
		mwMissedAlarm.setChecked(Preferences.getPrefNotifMissedAlarm(this));
		mwSnooze.setChecked(Preferences.getPrefNotifSnooze(this));

		// Registered before the stored mode is checked at the end of onCreate, so that check fires
		// this listener and fills mNotifyMode before any save can read it.
		mwNotify.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.notify_0: modeSelected(0); break;
				case R.id.notify_1: modeSelected(1); break;
				case R.id.notify_4: modeSelected(4); break;
				case R.id.notify_2: modeSelected(2); break;
				case R.id.notify_3: modeSelected(3); break;
				}
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
				finish();
			}
		});

		switch(NotificationMode.values()[Preferences.getPrefNotifMode(this)]) {
		case ALWAYS: mwNotify.check(R.id.notify_0); break;
		case ONLY24HR: mwNotify.check(R.id.notify_1); break;
		case RIGHT: mwNotify.check(R.id.notify_2); break;
		case NEVER: mwNotify.check(R.id.notify_3); break;
		case ONLY12HR: mwNotify.check(R.id.notify_4); break;
		}
	}

	/**
	 * Back saves just like OK, so leaving the dialog this way keeps the changes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			save();
			finish();
			handled = true;
		}
		else handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	private void save() {
		Preferences.setPrefNotif(this, mNotifyMode.ordinal(), mwSnooze.isChecked());
		Preferences.setPrefNotifLockscreen(this, mwLockscreen.isChecked());
		Preferences.setPrefNotifMissedAlarm(this, mwMissedAlarm.isChecked());
		cancelLockScreen(this);

		setStatusBarIcon(this, false);
		Alarm.scheduleNextAlarmKeepOngoing(this);
	}


	private void modeSelected(int mode) {
		mNotifyMode = NotificationMode.values()[mode];
	}

	private static void setStatusBarIcon(Context context, boolean enable) {
		// send the statusbar icon notification
		Intent icons = new Intent("android.intent.action.ALARM_CHANGED");
		icons.putExtra("alarmSet", enable);
		context.sendBroadcast(icons);

		Preferences.setPrefLastReceiverAlarmChanged(context, System.currentTimeMillis());
	}

	public static void cancelLockScreen(Context context) {
		// Clearing writes an empty string to the system next-alarm setting.
		android.provider.Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
	}

	public static void setNotification(Context context,AlarmType type, String name, String timeDateStr, long next) {
		Log.i(Activity_DialogNotification.class, "setNotification");
		// Clears any previous notification, lock-screen text and pending icon alarm first, so each
		// call starts from nothing shown.
		cancelNotification(context);

		NotificationMode mode = NotificationMode.values()[Preferences.getPrefNotifMode(context)];
		boolean snooze = Preferences.getPrefNotifSnooze(context);

		if(mode == NotificationMode.RIGHT) {
			Log.w(Util.class, "RIGHT SIDE " + name + " " + timeDateStr);
			setStatusBarIcon(context, true);
		}

		if(Preferences.getPrefNotifLockscreen(context)) {
			android.provider.Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, timeDateStr);
		}

		boolean activateNotification = false;
		long timeToDisplayIcon = 0;

		// ALWAYS falls through into ONLY12HR, so it turns the notification on now and also
		// computes the 12-hour time. RIGHT and NEVER leave timeToDisplayIcon at 0, so no icon
		// alarm is scheduled.
		switch(mode) {
		case ALWAYS:
			activateNotification = true;
		case ONLY12HR:
			timeToDisplayIcon = next - DateUtils.HOUR_IN_MILLIS * 12;
			break;
		case ONLY24HR:
			timeToDisplayIcon = next - DateUtils.DAY_IN_MILLIS;
			break;
		}

		// For ONLY24HR with the alarm 30 hours away, the icon time is 6 hours from now, so an
		// RTC_WAKEUP alarm sends ICON_ALERT then. With the alarm 10 hours away that time has
		// already passed, and the notification is shown now.
		if(timeToDisplayIcon > 0) {
			if(timeToDisplayIcon > System.currentTimeMillis()) {
				Log.i(Util.class, "setnotification setting icon to " + Util.getLogTimeStr(timeToDisplayIcon));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.solvinex.android.gentlealarm.ICON_ALERT"), PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				alarms.set(AlarmManager.RTC_WAKEUP, timeToDisplayIcon, pendingIntent);
			}
			else
				activateNotification = true;
		}

		// With the snooze option on, a snooze shows the notification whatever the mode.
		if(snooze && (type == AlarmType.SNOOZE))
			activateNotification = true;

		if(activateNotification) {
			Intent intent = new Intent(context, Activity_Switchboard.class);
			intent.putExtra("source", Activity_Switchboard.IntentSource.NOTIFICATION.ordinal());

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			String text = "";

			switch(type) {
			case PRE_ALARM:
			case MAIN_ALARM:
				// Alarm names are cut to 15 characters by Util.left before the time is appended.
				text = Util.left(name, 15, true);
				break;
			case SNOOZE:
				text = context.getResources().getString(R.string.text_snooze);
				break;
			}

			text += ": " + timeDateStr; 

			// Ongoing, low priority, with a zero light colour and the alarm time as its timestamp.
			// Tapping it opens Activity_Switchboard tagged with the NOTIFICATION source.
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.stat_notify)
					.setContentTitle(context.getString(R.string.app_gentlealarm))
					.setContentText(text)
					.setWhen(next)
					.setLights(0, 0, 0)
					.setOngoing(true)
					.setPriority(NotificationCompat.PRIORITY_LOW)
					;

			builder.setContentIntent(pendingIntent);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(App.NOTIFICATION_ALARM, builder.build());
		}
	}

	public static void cancelNotification(Context context) {
		NotificationMode mode = NotificationMode.values()[Preferences.getPrefNotifMode(context)];

		if(mode == NotificationMode.RIGHT)
			setStatusBarIcon(context, false);

		if(Preferences.getPrefNotifLockscreen(context))
			cancelLockScreen(context);

		// Any exception from cancelling is swallowed, so the icon alarm below is still cancelled.
		try {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(App.NOTIFICATION_ALARM);
		}
		catch(Exception e) {}

		AlarmManager alarms;
		PendingIntent pendingIntent;

		alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Same action and request code as in setNotification, so this matches the pending icon
		// alarm, which AlarmManager.cancel then removes.
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.solvinex.android.gentlealarm.ICON_ALERT"), PendingIntent.FLAG_CANCEL_CURRENT);
		alarms.cancel(pendingIntent);
	}
}
