/*
 * Drives the app's set-alarm screen and its receivers with the intents other apps and the system
 * send, under Robolectric, and checks what results: rows in App.mDb, ALARM_ALERT and ALARM_INIT
 * entries in the shadow AlarmManager, toasts, started screens and answering broadcasts. Every test
 * asks Host for a clock fixed on a Monday at 10:00, so an alarm at 07:30 falls on the next day and
 * day(1) names its date; tearDown hands the real clock back. send() and deliver() idle the main
 * looper after each broadcast, so the receivers have done their work before the assertions run.
 * assertScheduled checks that the stored next-alarm id and display time agree with the pending
 * ALARM_ALERT in the AlarmManager.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.AlarmClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** Jobs other apps and the system start: SET_ALARM (Activity_SetAlarm), Receiver_Action, Receiver_Init (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentsTest {

	/**
	 * Prefix of the app's own action names; ALERT is the action of the pending intent that wakes
	 * an alarm.
	 */
	static final String GA = "com.solvinex.android.gentlealarm.";
	static final String ALERT = GA + "ALARM_ALERT";
	private Application app;

	@Before
	public void setUp() {
		assertNotNull(Host.SERVER);
		app = Host.app();
		// At 10:00 on a Monday, 07:30 has already passed today, so a new 07:30 alarm lands on
		// Tuesday and never on the Wednesday named here.
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.MONDAY, 10, 0);	// unlicensed: no alarm on Wednesdays
	}

	@After
	public void tearDown() {
		// Restores real time so that later tests do not inherit the fixed clock.
		Host.realClock();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void setAlarmIntentMakesScheduledOneTimeAlarmOrToastOrOpensMain() {
		// Taken before both SET_ALARM starts, so the count later shows that only the Dentist start
		// added a row.
		int rows = count();
		Activity a = setAlarm(AlarmClock.EXTRA_HOUR, 7, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "Dentist");
		// The set-alarm activity shows nothing of its own: it does its work and finishes straight
		// away.
		assertTrue(a.isFinishing());
		Row r = row("Dentist");
		// 07:30 is earlier than the fixed 10:00, so the row is dated tomorrow, for example a
		// Monday the 5th gives day(1) + " 0730" for Tuesday the 6th.
		assertEquals(day(1) + " 0730", r.when);
		assertTrue(r.system && r.enabled);
		assertEquals(Preferences.getPrefDefaultProfile(app), r.profile);
		assertScheduled(r, day(1) + " 0730");
		// Only the start of the toast is compared: msg_alarmtime filled with "tomorrow," and not
		// the part that follows.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith(app.getString(R.string.msg_alarmtime, app.getString(R.string.text_tomorrow) + ",")));

		// without minutes: only the toast, no alarm
		setAlarm(AlarmClock.EXTRA_HOUR, 9, AlarmClock.EXTRA_MESSAGE, "NoMinutes");
		assertEquals(app.getString(R.string.msg_alarm_disabled), ShadowToast.getTextOfLatestToast());
		assertNull(row("NoMinutes"));
		// Exactly one more row than before, namely Dentist, which proves NoMinutes was not stored
		// either.
		assertEquals(rows + 1, count());

		// without extras: the main screen
		App.mPref.setVSEula(app);
		// Sets and persists the EULA flag, so the first-start state does not decide which screen
		// the bare intent reaches.
		App.mPref.writePref(app);
		// Host.follow starts whatever the set-alarm activity itself started, so the test sees the
		// screen the bare intent ends on.
		Activity screen = Host.follow(Host.start(new Intent(AlarmClock.ACTION_SET_ALARM)));
		assertTrue(String.valueOf(screen), screen instanceof Activity_Main);
	}

	@Test
	public void thirdPartyBroadcastsSetEnableAndPowerAlarms() {
		Calendar tuesday = new GregorianCalendar();
		// Tomorrow under the fixed clock; the broadcast takes its month as 1 to 12, hence the + 1
		// below.
		tuesday.add(Calendar.DATE, 1);
		send(new Intent(GA + "SET_ALARM").putExtra("name", "Pills").putExtra("hour", 8).putExtra("minutes", 15)
				.putExtra("day", tuesday.get(Calendar.DAY_OF_MONTH)).putExtra("month", tuesday.get(Calendar.MONTH) + 1).putExtra("message", "Take two"));
		Row r = row("Pills");
		assertEquals(day(1) + " 0815", r.when);
		assertEquals("Take two", r.msg);
		assertEquals(Preferences.getPrefDefaultProfile(app), r.profile);
		assertScheduled(r, day(1) + " 0815");

		// Disabling the only alarm must remove ALARM_ALERT, and enabling it again must restore the
		// same time.
		send(new Intent(GA + "ENABLE_ALARM").putExtra("name", "Pills").putExtra("enable", false));
		assertFalse(row("Pills").enabled);
		assertNull(scheduled(ALERT));
		send(new Intent(GA + "ENABLE_ALARM").putExtra("name", "Pills").putExtra("enable", true));
		assertTrue(row("Pills").enabled);
		assertScheduled(r, day(1) + " 0815");

		// The power switch cancels every alarm and, when switched back on, schedules the next one
		// again.
		send(new Intent(GA + "POWER").putExtra("power", false));
		assertFalse(App.mPref.getVSPower(app));
		assertNull(scheduled(ALERT));
		send(new Intent(GA + "POWER").putExtra("power", true));
		assertTrue(App.mPref.getVSPower(app));
		assertScheduled(r, day(1) + " 0815");
	}

	@Test
	public void broadcastsOpenNightDisplayAndSwitchboardAndAnswerTheWidget() {
		send(new Intent(GA + "START_NIGHTDISPLAY"));
		// The first request starts the night display; the next assertions depend on an instance of
		// it already running.
		Intent night = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_Nightmode.class.getName(), night.getComponent().getClassName());
		// Builds and runs the activity in its own right, so that the second request finds it
		// active.
		ActivityController<Activity_Nightmode> running = Robolectric.buildActivity(Activity_Nightmode.class, night).setup();
		try {
			send(new Intent(GA + "START_NIGHTDISPLAY"));
			assertNull("runs already", shadowOf(app).getNextStartedActivity());
		} finally {
			// Torn down in finally, so a running night display cannot carry over into the checks
			// that follow.
			running.pause().stop().destroy();
		}

		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		// With charger-instead-of-dock off, connecting power starts no screen at all.
		assertNull(shadowOf(app).getNextStartedActivity());
		Preferences.setPrefChargerInsteadOfDock(app, true);
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		Intent sw = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_Switchboard.class.getName(), sw.getComponent().getClassName());
		assertEquals(Activity_Switchboard.IntentSource.CHARGER.ordinal(), sw.getIntExtra("source", -1));

		send(new Intent("com.solvinex.android.gentlealarmwidget.REQUEST_INFO"));
		// The widget's request is answered by an ALARM_INFO broadcast; with no alarm yet, line1
		// holds the no-alarm text.
		Intent info = lastBroadcast(GA + "ALARM_INFO");
		assertEquals(app.getString(R.string.widget_no_alarm_scheduled_line_1), info.getStringExtra("line1"));
		setAlarm(AlarmClock.EXTRA_HOUR, 7, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "Gym");
		// lastBroadcast searches from the newest intent, so clearing first ensures the ALARM_INFO
		// it finds answers this second request and not an earlier one.
		shadowOf(app).clearBroadcastIntents();
		send(new Intent("com.solvinex.android.gentlealarmwidget.REQUEST_INFO"));
		info = lastBroadcast(GA + "ALARM_INFO");
		assertEquals("Gym", info.getStringExtra("line1"));
		// line3 is the Gym alarm's time, tomorrow at 07:30, formatted with the app's AM/PM time
		// format.
		assertEquals(App.mDateFormat.getTimeWithAmPm(local(day(1) + " 0730")), info.getStringExtra("line3"));
		assertEquals(Color.BLACK, info.getIntExtra("color", 0)); // the widget's default text colour
		assertEquals(Preferences.getPrefWidgetBgColor(app), info.getIntExtra("bg", 0));
	}

	@Test
	public void timeZoneChangeAndUpdateRescheduleTheNextAlarm() {
		setAlarm(AlarmClock.EXTRA_HOUR, 7, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "Trip");
		Row r = row("Trip");
		// Display time before the zone change, in epoch milliseconds.
		long before = App.mPref.getVSDisplayTime(app);

		// The clock now reads 13:00 at the same instant, so local 07:30 tomorrow comes 3 h sooner
		// and the display time drops by 3 × 3,600,000 = 10,800,000 ms, checked within one minute.
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.MONDAY, 13, 0);	// three hours east: 07:30 comes three hours sooner
		send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		assertScheduled(r, day(1) + " 0730");
		assertEquals(3 * 3600000L, before - App.mPref.getVSDisplayTime(app), 60000);

		// the app was updated: the new version's process starts, then the system says so
		dropAlarms();
		// Stores version 1 as the old version and writes it out, so the onCreate below sees a
		// version change.
		App.mPref.setVSOldVersion(app, 1);
		App.mPref.writePref(app);
		App.mDb.close();
		((App) app).onCreate();
		// The intent carries a package: data URI, so it must go through deliver() and not
		// sendBroadcast.
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertScheduled(r, day(1) + " 0730");
	}

	@Test
	public void bootSchedulesAtOnceAndInitsAgainTwoMinutesLater() {
		setAlarm(AlarmClock.EXTRA_HOUR, 7, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "Boot");
		Row r = row("Boot");
		dropAlarms();

		// Time of sending; the ALARM_INIT entry must fall 120,000 ms (two minutes) after it,
		// within 5 s.
		long sent = System.currentTimeMillis();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertScheduled(r, day(1) + " 0730");
		ScheduledAlarm init = scheduled(GA + "ALARM_INIT");
		assertNotNull(init);
		assertTrue(Math.abs(init.triggerAtTime - sent - 120000) < 5000);

		// With every alarm gone, only the two-minute init itself can bring ALARM_ALERT back.
		dropAlarms();
		fire(init);
		assertScheduled(r, day(1) + " 0730");
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void setAlarmDateArithmetic() {
		// Clock on the 15th at 10:00: day 10 is past, so next month; day 20 is this month; day of
		// year + 3 is the 18th; 09:59 is past, so the 16th; 11:00 is still ahead, so the 15th.
		Host.fixClock(Calendar.DAY_OF_MONTH, 15, 10, 0);
		String dom = "android.intent.extra.alarm.DAY_OF_MONTH";
		setAlarm(dom, 10, AlarmClock.EXTRA_HOUR, 9, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "past day");
		assertEquals(date(1, 10) + " 0930", row("past day").when);
		setAlarm(dom, 20, AlarmClock.EXTRA_HOUR, 9, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "coming day");
		assertEquals(date(0, 20) + " 0930", row("coming day").when);
		int doy = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
		setAlarm("android.intent.extra.alarm.DAY_OF_YEAR", doy + 3, AlarmClock.EXTRA_HOUR, 6, AlarmClock.EXTRA_MINUTES, 0, AlarmClock.EXTRA_MESSAGE, "year day");
		assertEquals(date(0, 18) + " 0600", row("year day").when);
		setAlarm(AlarmClock.EXTRA_HOUR, 9, AlarmClock.EXTRA_MINUTES, 59, AlarmClock.EXTRA_MESSAGE, "time past");
		assertEquals(date(0, 16) + " 0959", row("time past").when);
		setAlarm(AlarmClock.EXTRA_HOUR, 11, AlarmClock.EXTRA_MINUTES, 0, AlarmClock.EXTRA_MESSAGE, "time coming");
		assertEquals(date(0, 15) + " 1100", row("time coming").when);

		// the broadcast's day and month (1-12): a date gone by this year is next year's
		send(new Intent(GA + "SET_ALARM").putExtra("name", "b date").putExtra("hour", 9).putExtra("minutes", 0)
				.putExtra("day", 10).putExtra("month", month() + 1));
		// The 10th of the current month is gone under a clock on the 15th, so the broadcast's date
		// moves to the same day next year, date(12, 10).
		assertEquals(date(12, 10) + " 0900", row("b date").when);
		send(new Intent(GA + "SET_ALARM").putExtra("name", "b day").putExtra("hour", 9).putExtra("minutes", 0).putExtra("day", 10));
		// A day without a month moves to the next month when it is past, the 10th of the following
		// month here.
		assertEquals(date(1, 10) + " 0900", row("b day").when);
	}

	@Test
	public void initBroadcastsWaitHalfAnHourAfterTheLastInitButBootAlwaysSchedules() {
		setAlarm(AlarmClock.EXTRA_HOUR, 7, AlarmClock.EXTRA_MINUTES, 30, AlarmClock.EXTRA_MESSAGE, "Guard");
		Row r = row("Guard");
		// The boot stores the time of its init, which the half-hour wait below is measured from.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));

		dropAlarms();
		send(new Intent(Intent.ACTION_TIME_CHANGED));
		assertNull("within half an hour of the boot's init", scheduled(ALERT));

		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertScheduled(r, day(1) + " 0730");

		dropAlarms();
		// Backdates the last init by 31 minutes, just past the half-hour wait, and writes it so
		// the receiver reads it.
		App.mPref.setVSLastReceiverInit(app, System.currentTimeMillis() - 31 * 60000L);	// the last init was 31 min ago
		App.mPref.writePref(app);
		send(new Intent(Intent.ACTION_TIME_CHANGED));
		assertScheduled(r, day(1) + " 0730");
		dropAlarms();
		send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// The time change above recorded a fresh init, so a zone change right after falls inside
		// the wait.
		assertNull("within half an hour of the time change's init", scheduled(ALERT));
	}

	// ---------------------------------------------------------------- helpers

	static final class Row {
		/**
		 * Fields copied from one alarm row; when is "yyyyMMdd HHmm".
		 */
		long id, profile;
		String when, msg;
		boolean enabled, system;
	}

	static Row row(String name) {
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(name);
		// A null cursor means there is no alarm of that name, which the tests assert with
		// assertNull.
		if (c == null) return null;
		Row r = new Row();
		r.id = c.getColId();
		r.when = c.getColDate() + " " + c.getColTime();
		r.msg = c.getColMessage();
		r.profile = c.getColProfileId();
		r.enabled = c.getColEnabled();
		r.system = c.getColSystem();
		// Closed once the values are copied, so Row holds no cursor.
		c.close();
		return r;
	}

	static int count() {
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails();
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Starts Activity_SetAlarm as another app does, with the given extras (name, value, ...). */
	static Activity setAlarm(Object... extras) {
		Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
		// extras are name/value pairs; an Integer value is put as an int extra, every other value
		// is cast to String.
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (Integer) extras[k + 1]);
			else i.putExtra((String) extras[k], (String) extras[k + 1]);
		}
		return Host.start(i);
	}

	static void send(Intent broadcast) {
		Host.app().sendBroadcast(broadcast);
		// Runs the queued work of the receivers before the caller asserts.
		Host.idle();
	}

	/**
	 * Robolectric registers manifest receivers without their data schemes, so an intent with data reaches
	 * no one through sendBroadcast: hand it to each receiver the manifest names for it.
	 */
	static void deliver(Intent broadcast) {
		List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(broadcast, 0);
		// An empty list would mean the test delivers to no one, so it fails at once.
		assertFalse(receivers.isEmpty());
		try {
			for (ResolveInfo r : receivers) {
				((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(Host.app(), broadcast);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Host.idle();
	}

	static int month() {
		return new GregorianCalendar().get(Calendar.MONTH);
	}

	/** "yyyyMMdd" of the given day, months after this one (the clock's local date). */
	static String date(int months, int day) {
		Calendar c = new GregorianCalendar();
		// Goes to the 1st of the current month, then moves the months, then sets the day; for
		// example date(12, 10) on 15 March gives next year's "…0310".
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, day);
		// Month + 1 because Calendar months count from 0.
		return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, day);
	}

	/** "yyyyMMdd" of the day so many days from today. */
	static String day(int days) {
		Calendar c = new GregorianCalendar();
		c.add(Calendar.DATE, days);
		return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** "yyyyMMdd HHmm" as a local time. */
	static Calendar local(String when) {
		// Parses yyyy, MM, dd, HH and mm from fixed positions; position 8 is the space and is
		// skipped.
		Calendar c = new GregorianCalendar(Integer.parseInt(when.substring(0, 4)), Integer.parseInt(when.substring(4, 6)) - 1,
				Integer.parseInt(when.substring(6, 8)), Integer.parseInt(when.substring(9, 11)), Integer.parseInt(when.substring(11, 13)));
		return c;
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
	}

	static ScheduledAlarm scheduled(String action) {
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			// Returns the first alarm whose pending intent carries this action; entries without an
			// operation are passed over.
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	/** The alarm of this row is the app's next one and the system will wake it for it (at its time or its pre-alarm). */
	static void assertScheduled(Row r, String when) {
		assertEquals(r.id, (long) App.mPref.getVSId(Host.app()));
		long main = local(when).getTimeInMillis();
		assertEquals(main, (long) App.mPref.getVSDisplayTime(Host.app()));
		ScheduledAlarm alert = scheduled(ALERT);
		assertNotNull("ALARM_ALERT scheduled", alert);
		// The wake-up may come early for a pre-alarm, but by no more than an hour: for 07:30
		// anywhere from 06:30 to 07:30.
		assertTrue(alert.triggerAtTime <= main && alert.triggerAtTime >= main - 3600000L);
	}

	/** The system loses its alarms (as on a power off). */
	static void dropAlarms() {
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			// Cancels each pending intent, so scheduled() returns null until the app schedules
			// again.
			if (a.operation != null) alarmManager().cancel(a.operation);
		}
	}

	static void fire(ScheduledAlarm a) {
		try {
			// Runs the pending intent as the AlarmManager would at its time; any failure fails the
			// test.
			a.operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Host.idle();
	}

	static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// Searches newest first, so the latest broadcast with this action wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) return sent.get(i);
		}
		throw new AssertionError("no broadcast " + action);
	}
}
