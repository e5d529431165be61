/*
 * Checks the scheduling rules behind alarms by asking DbAdapter.getAlarmTime for the next ring
 * time from a fixed "now" in January 2030. It also checks the quick-alarm screen's countdown and
 * time-of-day conversions against the real clock. The helpers build alarm Bundles, create them
 * through App.mDb and reopen the alarm's detail cursor for every query, so each assertion sees the
 * stored row after the latest skip, shift or update. The picker helpers read the View_TimePicker's
 * child NumberPickers by position, so they depend on its layout.
 */
package com.solvinex.android.gentlealarm;

import static com.solvinex.android.gentlealarm.AlarmsTest.fmt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 4, the rules the alarm jobs rest on. The clock is fixed by handing DbAdapter.getAlarmTime its "now":
 * Monday 7 Jan 2030. The app is unlicensed, so it rings on no Wednesday.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

	@Before
	public void setUp() {
		Host.SERVER.getAddress();
		// Every expected value below depends on this premise: if 7 Jan 2030 were not a Monday, the
		// weekday masks and the barred Wednesday 9th would no longer line up.
		assertEquals(Calendar.MONDAY, at(7, 0, 0).get(Calendar.DAY_OF_WEEK));
	}

	/** January 2030, day d, hh:mm */
	static Calendar at(int d, int hour, int minute) {
		// Seconds and milliseconds stay zero, so these times compare equal to whole-minute ring
		// times in the default time zone.
		return new GregorianCalendar(2030, Calendar.JANUARY, d, hour, minute);
	}

	static Long ms(int d, int hour, int minute) {
		return at(d, hour, minute).getTimeInMillis();
	}

	/**
	 * Builds the fields the create and update calls read. Weekdays is a seven-character mask
	 * starting at Monday, date is yyyyMMdd or empty, schedule is a day interval counted from date
	 * (0 for none) and time is HHmm. Every alarm built here is enabled and tied to profile 1.
	 */
	static Bundle alarm(String weekdays, String date, int schedule, String time) {
		Bundle b = new Bundle();
		b.putBoolean("enabled", true);
		b.putString("weekdays", weekdays);
		b.putString("date", date);
		b.putInt("schedule", schedule);
		b.putString("time", time);
		b.putLong("profile_id", 1);
		return b;
	}

	/** the alarm's next time after day d hh:mm, with its shift */
	static Long next(long id, int d, int hour, int minute) {
		return next(id, at(d, hour, minute), false);
	}

	/**
	 * Opens a fresh detail cursor on each call and closes it after the query, so the result
	 * reflects any change made since the last call; ignoreShift=true asks for the plain schedule
	 * without the alarm's shift.
	 */
	static Long next(long id, Calendar now, boolean ignoreShift) {
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(id);
		Long t = App.mDb.getAlarmTime(null, c, now, ignoreShift);
		c.close();
		return t;
	}

	@Test
	public void weeklyAlarmNextTimeWithSkipShiftAndNoWednesday() {
		Bundle b = alarm("1010100", "", 0, "0800");	// Mon, Wed, Fri 08:00
		long id = App.mDb.createAlarm(b);
		// At 07:00 Monday, that day's 08:00 is still ahead, so it is the first match.
		assertEquals(ms(7, 8, 0), next(id, 7, 7, 0));
		assertEquals(ms(11, 8, 0), next(id, 7, 8, 0));	// strictly after now; Wed 9th barred
		// With Monday's 08:00 skipped, the next candidate is Wednesday 9th, which is barred, so
		// Friday 11th follows.
		App.mDb.addSkipTime(id, ms(7, 8, 0));
		assertEquals(ms(11, 8, 0), next(id, 7, 7, 0));	// a skipped day gives way
		// a shift moves the time (off the skipped 08:00); ignoreShift gives the plain time
		App.mDb.setAlarmShift(id, 30);
		assertEquals(ms(7, 8, 30), next(id, 7, 7, 0));
		assertEquals(ms(11, 8, 0), next(id, at(7, 7, 0), true));
		App.mDb.setAlarmShift(id, -90);
		// A -90 shift would put Monday at 06:30, already before 07:00, so the next shifted time is
		// Friday 08:00 minus 90 minutes, 06:30 on the 11th.
		assertEquals(ms(11, 6, 30), next(id, 7, 7, 0));
		// saving the alarm again drops shift and skips
		b.putLong("_id", id);
		// The Bundle needs _id for updateAlarm to target the existing row, and the call returns
		// that same id.
		assertEquals(id, App.mDb.updateAlarm(b));
		assertEquals(ms(7, 8, 0), next(id, 7, 7, 0));
		// off, or only on Wednesdays: never
		App.mDb.enableAlarm(id, false);
		assertNull(next(id, 7, 7, 0));
		// A mask with only Wednesday set leaves no allowed day, so the result is null, the same as
		// for a disabled alarm.
		assertNull(next(App.mDb.createAlarm(alarm("0010000", "", 0, "0800")), 7, 7, 0));
	}

	@Test
	public void datedAndEveryNDaysAlarmNextTimeWithSkipShiftAndNoWednesday() {
		long once = App.mDb.createAlarm(alarm("0000000", "20300108", 0, "0800"));	// Tuesday 8th
		// A dated alarm with schedule 0 rings once: from Monday 09:00 the 8th is still ahead, but
		// from 09:00 on the 8th it has passed, so the result is null.
		assertEquals(ms(8, 8, 0), next(once, 7, 9, 0));
		assertNull(next(once, 8, 9, 0));
		App.mDb.setAlarmShift(once, -15);
		assertEquals(ms(8, 7, 45), next(once, 7, 9, 0));
		App.mDb.setAlarmShift(once, 0);
		App.mDb.addSkipTime(once, ms(8, 8, 0));
		// Skipping its only time leaves a one-off alarm with no time at all.
		assertNull(next(once, 7, 9, 0));
		assertNull(next(App.mDb.createAlarm(alarm("0000000", "20300109", 0, "0800")), 7, 9, 0));	// a Wednesday

		// every 3 days from Tuesday 1st: 1, 4, 7, 10, 13 ...
		long every3 = App.mDb.createAlarm(alarm("0000000", "20300101", 3, "0800"));
		// From 07:00 on day 7, the 08:00 occurrence that day is still ahead; from 09:00 it has
		// passed, so day 10 is next.
		assertEquals(ms(7, 8, 0), next(every3, 7, 7, 0));
		assertEquals(ms(10, 8, 0), next(every3, 7, 9, 0));
		App.mDb.setAlarmShift(every3, 60);
		// At 08:30 the plain 08:00 has passed but the shifted 09:00 has not, so the shift is
		// applied before the time is compared with now.
		assertEquals(ms(7, 9, 0), next(every3, 7, 8, 30));
		App.mDb.setAlarmShift(every3, 0);
		App.mDb.addSkipTime(every3, ms(10, 8, 0));
		assertEquals(ms(13, 8, 0), next(every3, 7, 9, 0));	// the skipped one gives way
		// every 2 days: 7, 9 (a Wednesday, barred), 11
		assertEquals(ms(11, 8, 0), next(App.mDb.createAlarm(alarm("0000000", "20300101", 2, "0800")), 7, 9, 0));
	}

	@Test
	public void systemAlarmIsUniquePerDateAndTime() {
		// The Bundle asks for every weekday, yet the stored mask is all zeros, so a system alarm
		// keeps only its date.
		long id = App.mDb.createSystemAlarm(alarm("1111111", "20300108", 0, "0700"));
		assertTrue(id > 0);
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(id);
		assertTrue(c.getColSystem() && c.getColEnabled());
		assertEquals("0000000", c.getColWeekdays());
		c.close();
		// Same date and time as an existing system alarm: the call returns -1 even though the
		// weekday mask differs.
		assertEquals(-1, App.mDb.createSystemAlarm(alarm("0000000", "20300108", 0, "0700")));
		// One minute later is a different date-and-time pair, so a new row gets a higher id.
		assertTrue(App.mDb.createSystemAlarm(alarm("0000000", "20300108", 0, "0701")) > id);
		assertTrue(App.mDb.createAlarm(alarm("0000000", "20300108", 0, "0700")) > id);	// only system alarms are unique
	}

	/** the time the picker shows, in minutes (0-23 h, also in the 12 h view) */
	static int shown(View_TimePicker p) {
		// Expects the picker's first child to be a row holding the hour at index 0, the minute at
		// 2 and AM/PM at 3; index 1 is never read.
		ViewGroup row = (ViewGroup) p.getChildAt(0);
		NumberPicker ampm = (NumberPicker) row.getChildAt(3);
		int hour = ((NumberPicker) row.getChildAt(0)).getValue();
		// In 12 h view the hour picker shows 1-12. hour % 12 turns 12 into 0 and an AM/PM value of
		// 1 adds 12, so 12 with value 1 gives 12:xx and 12 with value 0 gives 0:xx.
		if (ampm.getVisibility() == View.VISIBLE) hour = hour % 12 + (ampm.getValue() == 1 ? 12 : 0);
		return hour * 60 + ((NumberPicker) row.getChildAt(2)).getValue();
	}

	static boolean shows12h(View_TimePicker p) {
		return ((ViewGroup) p.getChildAt(0)).getChildAt(3).getVisibility() == View.VISIBLE;
	}

	static int minuteOfDay(long t) {
		// Hour (%tH, 00-23) and minute are taken in the default time zone; for example 14:05 gives
		// 845.
		return Integer.parseInt(String.format("%tH", t)) * 60 + Integer.parseInt(String.format("%tM", t));
	}

	/** the minutes from t to the next hh:mm:00 (given as minute of day), a begun minute counted as whole */
	static int countdown(int minuteOfDay, long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		c.set(Calendar.MINUTE, minuteOfDay % 60);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// If today's hh:mm:00 already lies behind t, the target moves to the same time tomorrow.
		if (c.getTimeInMillis() < t) c.add(Calendar.DATE, 1);
		// Worked example: t at 10:00:20 with a target of 11:30 is 89 minutes 40 seconds away,
		// which truncates to 89, plus 1 gives 90.
		return (int) ((c.getTimeInMillis() - t) / 60000) + 1;
	}

	static String day(Activity a, long t) {
		// Only the day of the year (%tj) is compared with the real clock, and any other day is
		// labelled tomorrow.
		return a.getString(String.format("%tj", t).equals(String.format("%tj", System.currentTimeMillis())) ? R.string.text_today : R.string.text_tomorrow);
	}

	/** the time with today/tomorrow, for one of two moments (the clock may pass a minute meanwhile) */
	static void assertShown(Activity a, int id, long t0, long t1) {
		String shown = ((TextView) a.findViewById(id)).getText().toString();
		// Either moment is accepted because the real clock keeps running while the activity
		// starts; on failure the message shows the actual text.
		assertTrue(shown, shown.equals(fmt(t0) + " " + day(a, t0)) || shown.equals(fmt(t1) + " " + day(a, t1)));
	}

	/**
	 * The preferences are stored before the activity starts because it reads them as its start
	 * values. modeTime false means the value is a countdown in minutes; true means it is a minute
	 * of the day.
	 */
	private static Activity startQuickAlarm(boolean modeTime, int value, long profile) {
		Preferences.setPrefQuickAlarmModeTime(Host.app(), modeTime);
		Preferences.setPrefQuickAlarmValue(Host.app(), value);
		Preferences.setPrefQuickAlarmProfile(Host.app(), profile);
		return Host.start(new Intent(Host.app(), Activity_QuickAlarm.class));
	}

	@Test
	public void quickAlarmCountdownAndTimeConversions() {
		// countdown 1:30 with the last used profile "Workday" (pre-alarm 30 min): shown in 24 h
		long t0 = System.currentTimeMillis();
		Activity q = startQuickAlarm(false, 90, 2);
		long t1 = System.currentTimeMillis();
		assertEquals(2L, ((Spinner) q.findViewById(R.id.profile)).getSelectedItemId());
		View_TimePicker picker = (View_TimePicker) q.findViewById(R.id.timePicker);
		assertEquals(90, shown(picker));
		assertTrue(!shows12h(picker));
		assertShown(q, R.id.mainTime, t0 + 90 * 60000L, t1 + 90 * 60000L);
		// The main time is 90 minutes ahead and the pre-alarm comes 30 minutes earlier, so it is
		// 60 minutes from now.
		assertShown(q, R.id.preTime, t0 + 60 * 60000L, t1 + 60 * 60000L);

		// to time of day: the clock time the countdown ends on, in the user's 12/24 h view
		long before = System.currentTimeMillis();
		q.findViewById(R.id.modeTime).performClick();
		long after = System.currentTimeMillis();
		int time = shown(picker);
		// The end time may be read just before or just after the click, and it can differ by a
		// minute, so both are accepted.
		assertTrue(time + "", time == minuteOfDay(before + 90 * 60000L) || time == minuteOfDay(after + 90 * 60000L));
		assertEquals(!App.mDateFormat.is24(), shows12h(picker));
		// and back: the minutes left to that time, a begun minute counted
		before = System.currentTimeMillis();
		q.findViewById(R.id.modeCountdown).performClick();
		after = System.currentTimeMillis();
		int left = shown(picker);
		assertTrue(left + "", left == countdown(time, before) || left == countdown(time, after));	// 90, or 89 past a minute

		// a time of day already past today rings tomorrow; unknown last profile falls back to profile 1
		long now = System.currentTimeMillis();
		// One minute ago has already passed today, except at 00:00, where it wraps to 23:59 of the
		// same day and still lies ahead.
		int passed = minuteOfDay(now - 60000L);
		q = startQuickAlarm(true, passed, 99);
		assertEquals(1L, ((Spinner) q.findViewById(R.id.profile)).getSelectedItemId());
		picker = (View_TimePicker) q.findViewById(R.id.timePicker);
		assertEquals(passed, shown(picker));
		String shown = ((TextView) q.findViewById(R.id.mainTime)).getText().toString();
		// minuteOfDay(now) is 0 only at midnight, the one case where the wrapped 23:59 is still
		// today.
		assertEquals(fmt(now - 60000L) + " " + q.getString(minuteOfDay(now) > 0 ? R.string.text_tomorrow : R.string.text_today), shown);
		before = System.currentTimeMillis();
		q.findViewById(R.id.modeCountdown).performClick();
		after = System.currentTimeMillis();
		left = shown(picker);
		assertTrue(left + "", left == countdown(passed, before) || left == countdown(passed, after));
		// a pre-alarm already past shows "-"
		picker.setCurrentHour(0);
		picker.setCurrentMinute(10);
		assertEquals("-", ((TextView) q.findViewById(R.id.preTime)).getText().toString());
	}
}
