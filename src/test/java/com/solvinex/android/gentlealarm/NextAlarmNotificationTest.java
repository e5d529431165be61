/*
 * Checks that an alarm set through the ExternalIntentsTest helpers posts the next-alarm
 * notification and writes the system's NEXT_ALARM_FORMATTED setting. It checks that tapping the
 * notification goes through Activity_Switchboard to Activity_Main, and that disabling the only
 * alarm clears both. Each test runs with the local clock fixed at a Monday 10:00, and the real
 * clock is restored afterwards. The second test steps Activity_DialogNotification through every
 * mode and checks the notification, the ALARM_CHANGED broadcast and the ICON_ALERT alarm.
 */
package com.solvinex.android.gentlealarm;

import static com.solvinex.android.gentlealarm.ExternalIntentsTest.GA;
import static com.solvinex.android.gentlealarm.ExternalIntentsTest.day;
import static com.solvinex.android.gentlealarm.ExternalIntentsTest.local;
import static com.solvinex.android.gentlealarm.ExternalIntentsTest.scheduled;
import static com.solvinex.android.gentlealarm.ExternalIntentsTest.send;
import static com.solvinex.android.gentlealarm.ExternalIntentsTest.setAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.provider.Settings;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The status-bar notification of the next alarm and the system's next-alarm text (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class NextAlarmNotificationTest {

	private Application app;

	@Before
	public void setUp() {
		// Reading Host.SERVER runs Host's static initializer, so the server address is set before
		// the app starts.
		assertNotNull(Host.SERVER);
		app = Host.app();
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.MONDAY, 10, 0);	// unlicensed: no alarm on Wednesdays
	}

	@After
	public void tearDown() {
		Host.realClock();
	}

	@Test
	public void nextAlarmShowsInStatusBarAndTapOpensTheAppUntilNoAlarmIsSet() throws Exception {
		App.mPref.setVSEula(app);
		App.mPref.writePref(app);
		setAlarm(AlarmClock.EXTRA_HOUR, 7, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "Dentist");

		// At the fixed 10:00, 07:30 has already passed today, so the alarm is expected on day(1).
		Calendar at = local(day(1) + " 0730");
		String when = App.mDateFormat.formatDateTimeOrEmpty("EEE", at) + ", " + App.mDateFormat.getTimeWithAmPm(at);
		Notification n = notification();
		assertNotNull(n);
		// The notification shows the alarm's message, a colon and the time, while the system
		// setting holds only the time part.
		assertEquals("Dentist: " + when, shadowOf(n).getContentText().toString());
		assertEquals(when, nextAlarmText());

		// Sending the PendingIntent records the started activity on the application's shadow,
		// where the next lines pick it up.
		n.contentIntent.send();
		Host.idle();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_Switchboard.class.getName(), tap.getComponent().getClassName());
		// The switchboard reads the ordinal in the "source" extra to learn it was started from the
		// notification; -1 would mean the extra is missing.
		assertEquals(Activity_Switchboard.IntentSource.NOTIFICATION.ordinal(), tap.getIntExtra("source", -1));
		Activity screen = Host.follow(Host.start(tap));
		assertTrue(String.valueOf(screen), screen instanceof Activity_Main);

		send(new Intent(GA + "ENABLE_ALARM").putExtra("name", "Dentist").putExtra("enable", false));
		// Once the only alarm is disabled, no next alarm is left: the notification is cancelled
		// and the setting becomes an empty string rather than null.
		assertNull(notification());
		assertEquals("", nextAlarmText());
	}

	@Test
	public void notificationFollowsTheModeChosenInItsDialog() {
		setAlarm(AlarmClock.EXTRA_HOUR, 2, AlarmClock.EXTRA_MINUTES, 0, AlarmClock.EXTRA_MESSAGE, "Night");	// in 16 hours
		// The alarm instant in milliseconds, used below to check when ICON_ALERT is scheduled.
		long main = local(day(1) + " 0200").getTimeInMillis();

		chooseMode(R.id.notify_0);	// always
		assertNotNull(notification());
		chooseMode(R.id.notify_1);	// within 24 hours
		assertNotNull(notification());
		assertFalse(nextAlarmText().isEmpty());

		chooseMode(R.id.notify_3);	// never
		// In "never" mode there is no notification and no ICON_ALERT, yet the system text stays
		// set, so the two are handled separately.
		assertNull(notification());
		assertNull(scheduled(GA + "ICON_ALERT"));
		assertFalse(nextAlarmText().isEmpty());

		chooseMode(R.id.notify_2);	// on the right: the status bar's alarm icon, no notification
		assertNull(notification());
		assertTrue(ExternalIntentsTest.lastBroadcast("android.intent.action.ALARM_CHANGED").getBooleanExtra("alarmSet", false));

		chooseMode(R.id.notify_4);	// within 12 hours: not yet, ICON_ALERT at 14:00 brings it
		assertNull(notification());
		ScheduledAlarm icon = scheduled(GA + "ICON_ALERT");
		assertNotNull(icon);
		// Twelve hours before tomorrow's 02:00 is 14:00 today, which is main minus 43,200,000 ms.
		assertEquals(main - 12 * 3600000L, icon.triggerAtTime);
		assertEquals(Preferences.NotificationMode.ONLY12HR.ordinal(), Preferences.getPrefNotifMode(app));

		// At 14:01 the alarm is 11 h 59 min away, inside the 12-hour window, so firing ICON_ALERT
		// now posts the notification.
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.MONDAY, 14, 1);
		ExternalIntentsTest.fire(icon);
		assertNotNull(notification());
	}

	private void chooseMode(int radio) {
		Activity dialog = Host.start(new Intent(app, Activity_DialogNotification.class));
		dialog.findViewById(radio).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		Host.idle();
		// The dialog must finish after OK, which shows the choice was taken before the next check
		// runs.
		assertTrue(dialog.isFinishing());
	}

	private Notification notification() {
		// Null when no notification is posted under App.NOTIFICATION_ALARM.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(App.NOTIFICATION_ALARM);
	}

	private String nextAlarmText() {
		return Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
	}
}
