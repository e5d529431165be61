/*
 * Drives the alarm screens under Robolectric: the alarm list opened from the main screen, its
 * context-menu actions, the alarm editor and the quick alarm. Results are checked in three places:
 * the database through App.mDb, the toasts and visible texts, and the alarm handed to the
 * AlarmManager, found by its ALARM_ALERT action. Expected ring times come from the real clock
 * through nextWeekly and expectedTrigger, which follow the rules that Wednesdays are barred and
 * that a pre-alarm still ahead is scheduled before the main time. setUp records the EULA and the
 * push message as handled and writes the preferences before any activity starts.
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
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4, the jobs from the app's start: alarm list, alarm editor, quick alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	/**
	 * Holds the main activity so the editor test can return to the main screen after opening the
	 * list and the editor on top of it; openAlarmList and the quick-alarm test set it.
	 */
	private Activity main;

	@Before
	public void setUp() {
		Host.SERVER.getAddress();
		App.mPref.setVSEula(Host.app());
		App.mPref.setVSInfoPush(Host.app(), 1); // the stand-in server's push message, seen
		App.mPref.writePref(Host.app());
	}

	/**
	 * Formats a time as the app shows it, in the user's 12/24 h form, so the expectations follow
	 * the device settings.
	 */
	static String fmt(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return App.mDateFormat.getTimeWithAmPm(c);
	}

	static void assertShows(Activity a, String text) {
		// On failure, the message lists every visible text of the activity.
		assertTrue(Host.texts(a).toString(), Host.texts(a).contains(text));
	}

	static void assertToastShows(String text) {
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(text));
	}

	/** yyyyMMddHHmm */
	static String stamp(long ms) {
		// Locale.US keeps the digits plain, and %< reuses the same argument for each field, so 7
		// Jan 2030 08:00 gives 203001070800.
		return String.format(Locale.US, "%tY%<tm%<td%<tH%<tM", ms);
	}

	static String ymd(Calendar c) {
		// Keeps the first eight characters, yyyyMMdd, the form the alarm's date column holds.
		return stamp(c.getTimeInMillis()).substring(0, 8);
	}

	/** the pending alarm of the app in the AlarmManager (its ALARM_ALERT broadcast), or null */
	static ShadowAlarmManager.ScheduledAlarm scheduled() {
		AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// Other scheduled alarms are skipped; only a pending intent whose saved intent has the
		// ALARM_ALERT action counts.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if ("com.solvinex.android.gentlealarm.ALARM_ALERT".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	/** The next time a weekly alarm rings at hh:mm on the given days; the unlicensed app skips Wednesdays. */
	static long nextWeekly(String days, int hour, int minute) {
		Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Today plus eight more days reaches every weekday at least once after now, even when
		// today's time has already passed.
		for (int i = 0; i < 9; i++, c.add(Calendar.DATE, 1)) {
			// Calendar numbers Sunday 1 and Monday 2, so (DAY_OF_WEEK + 5) % 7 maps Monday to 0
			// and Sunday to 6, the index into the days mask.
			int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;	// 0 = Monday
			// A day counts only if it is strictly after now, is not index 2 (Wednesday) and is set
			// in the mask.
			if (c.getTimeInMillis() > System.currentTimeMillis() && day != 2 && days.charAt(day) == '1') return c.getTimeInMillis();
		}
		throw new AssertionError("no day");
	}

	/** the alarm the app must hand to the AlarmManager for this main time: the pre-alarm when it is still ahead */
	static long expectedTrigger(long mainTime, int earlySeconds) {
		// Example: a main time of 08:00 with 1800 s gives 07:30 while that is still ahead,
		// otherwise the main time itself.
		long pre = mainTime - earlySeconds * 1000L;
		return pre > System.currentTimeMillis() ? pre : mainTime;
	}

	private Activity openAlarmList() {
		main = Host.launch();
		main.findViewById(R.id.menuAlarms).performClick();
		Activity list = Host.follow(main);
		assertTrue(list instanceof Activity_ListAlarms);
		return list;
	}

	private static void contextMenu(Activity list, int position, int item) {
		ListView lv = ((Activity_ListAlarms) list).getListView();
		// The long press opens the menu as an AlertDialog, and its item is found by label text
		// rather than by index.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(position)));
		Host.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		int i = 0;
		while (!list.getString(item).equals(items.getAdapter().getItem(i).toString())) i++;
		items.performItemClick(items.getChildAt(i), i, i);
		Host.idle();
	}

	@Test
	public void alarmListShowsTogglesEditsDuplicatesDeletesAndPurges() {
		// an expired quick alarm from yesterday is purged when the list comes up
		Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DATE, -1);
		// A system alarm dated yesterday at 06:00 has already expired; it is written straight to
		// the database so that the purge can be seen in the list's count.
		assertTrue(App.mDb.createSystemAlarm(AlarmRulesTest.alarm("", ymd(yesterday), 0, "0600")) > 0);

		Activity list = openAlarmList();
		ListView lv = ((Activity_ListAlarms) list).getListView();
		// Only the seed alarm remains, because the expired system alarm was removed when the list
		// opened.
		assertEquals(1, lv.getAdapter().getCount());
		// the seed alarm: 08:00 Mon-Fri, profile "Day off", switched off
		assertShows(list, fmt(new GregorianCalendar(2030, 0, 7, 8, 0).getTimeInMillis()));
		assertShows(list, list.getString(R.string.db_dayoff));
		List<String> texts = Host.texts(list);
		// One text spans the week, starting with Monday's label and ending with Sunday's.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(list.getString(R.string.text_mon)) && t.endsWith(list.getString(R.string.text_sun))));
		Widget_Checkbox box = (Widget_Checkbox) lv.getChildAt(0).findViewById(R.id.enabled);
		assertFalse(box.isChecked());
		// The seed alarm is switched off, so nothing of the app is in the AlarmManager yet.
		assertNull(scheduled());

		// the box enables it and schedules it (its pre-alarm 30 min before)
		box.performClick();
		Host.idle();
		long seed = lv.getAdapter().getItemId(0);
		long next = nextWeekly("1111100", 8, 0);
		// The seed's profile has a 1800 s pre-alarm, so the pre-alarm time is expected unless it
		// has already passed.
		assertEquals(expectedTrigger(next, 1800), scheduled().getTriggerAtMs());
		assertToastShows(fmt(next));
		// The list marks the next ring time with a "> " prefix.
		assertShows(list, "> " + fmt(next));

		// a tap opens the editor on this alarm (the new and edited alarm: see the editor's test)
		lv.performItemClick(lv.getChildAt(0), 0, seed);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(Activity_ItemAlarm.class.getName(), edit.getComponent().getClassName());
		// The editor receives the alarm's stored values as extras, with the time in HHmm form.
		assertEquals("0800", edit.getStringExtra("time"));

		// duplicate asks for a name, proposing "<name> 2"
		contextMenu(list, 0, R.string.context_duplicate);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) ask.findViewById(R.id.textbox);
		// The proposed name is the seed alarm's shown name followed by " 2".
		assertEquals(list.getString(R.string.db_dayoff) + " 2", name.getText().toString());
		name.setText("Copy");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(2, lv.getAdapter().getCount());
		// The copy is looked up by its new name to learn its id.
		DbAdapter.AlarmDetailCursor copy = App.mDb.getAlarmDetails("Copy");
		long copyId = copy.getColId();
		copy.close();
		assertShows(list, "Copy");

		// delete removes it
		int pos = lv.getAdapter().getItemId(0) == copyId ? 0 : 1;
		contextMenu(list, pos, R.string.context_delete);
		assertFalse(App.mDb.existsAlarm(copyId));
		assertEquals(1, lv.getAdapter().getCount());

		// the page's info dialog, menu info and help
		list.findViewById(R.id.info).performClick();
		Host.idle();
		// The info button opens a Dialog_Info, while the menu's info item starts
		// Activity_DialogHelp and help starts Activity_Userguide.
		assertTrue(ShadowDialog.getLatestDialog() instanceof Dialog_Info);
		shadowOf(list).clickMenuItem(R.id.menu_info);
		assertEquals(Activity_DialogHelp.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.menu_help);
		assertEquals(Activity_Userguide.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fireAsksPreOrMainAlarmAndFiresTheRowChosenAfterTheListIsShownAgain() {
		// The copy adds a second row, so choosing position 1 can be told apart from the seed.
		App.mDb.duplicateAlarm(1, "Copy");	// two alarms with a pre-alarm ("Day off")
		Activity list = openAlarmList();
		ListView lv = ((Activity_ListAlarms) list).getListView();
		// The id is read before the list is reloaded, so the later check proves the answer still
		// applies to this row.
		long chosen = lv.getAdapter().getItemId(1);
		contextMenu(list, 1, R.string.context_fire);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.dialog_text_fire_alarm), shadowOf(ask).getMessage().toString());
		// the screen goes off and on before the user answers: the list is read and shown again
		Host.resume(list);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// main alarm
		Host.idle();
		// Firing closes the list and records the chosen alarm and its type as the current alarm.
		assertTrue(list.isFinishing());
		assertEquals(chosen, Alarm.getCurrentAlarm(list).getAlarmId());
		assertEquals(Alarm.AlarmType.MAIN_ALARM, Alarm.getCurrentAlarm(list).getAlarmType());
	}

	@Test
	public void editorSavesNewAndEditedAlarmShownInListAndOnMainScreen() {
		Activity list = openAlarmList();
		shadowOf(list).clickMenuItem(R.id.menu_new_alarm);
		Activity editor = Host.follow(list);

		// a new weekly alarm at 06:45, Saturday added to the preset Mon-Fri
		View_TimePicker picker = (View_TimePicker) editor.findViewById(R.id.timePicker);
		assertEquals(!App.mDateFormat.is24(), AlarmRulesTest.shows12h(picker));	// the user's 12/24 h
		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		// no day: refused
		for (int day : new int[] { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4 }) editor.findViewById(day).performClick();
		editor.findViewById(R.id.save).performClick();
		// Save is refused: the editor stays open and the toast shows item_alarm_no_day.
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.item_alarm_no_day), ShadowToast.getTextOfLatestToast());
		// Mon-Fri clicked again plus Saturday gives the mask 1111110.
		for (int day : new int[] { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5 }) editor.findViewById(day).performClick();
		((EditText) editor.findViewById(R.id.name)).setText("Work");
		((EditText) editor.findViewById(R.id.msg)).setText("Get up");
		editor.findViewById(R.id.save).performClick();
		Host.idle();
		assertTrue(editor.isFinishing());

		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails("Work");
		assertNotNull(c);
		long id = c.getColId();
		assertEquals("0645", c.getColTime());
		assertEquals("1111110", c.getColWeekdays());
		assertEquals("", c.getColDate());
		// A new alarm is enabled and a safe alarm, but not a system alarm.
		assertTrue(c.getColEnabled() && c.getColSafeAlarm() && !c.getColSystem());
		assertEquals(1L, c.getColProfileId());	// the default profile
		assertEquals("Get up", c.getColMessage());
		c.close();
		long next = nextWeekly("1111110", 6, 45);
		assertToastShows(fmt(next));
		assertEquals(expectedTrigger(next, 1800), scheduled().getTriggerAtMs());

		// it appears in the list; a tap edits it: one date a week ahead, every 2 days, profile "Nap"
		Host.resume(list);
		ListView lv = ((Activity_ListAlarms) list).getListView();
		assertShows(list, "Work");
		int pos = lv.getAdapter().getItemId(0) == id ? 0 : 1;
		lv.performItemClick(lv.getChildAt(pos), pos, id);
		editor = Host.follow(list);
		assertEquals("Work", ((EditText) editor.findViewById(R.id.name)).getText().toString());
		// In date mode the saved row has an all-zero weekday mask, as checked below.
		editor.findViewById(R.id.modeDate).performClick();
		Calendar first = new GregorianCalendar();
		first.add(Calendar.DATE, 7);
		editor.findViewById(R.id.date).performClick();
		DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date picked is a week from today.
		pick.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
		pick.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(App.mDateFormat.getDate(first), ((Button) editor.findViewById(R.id.date)).getText().toString());
		((EditText) editor.findViewById(R.id.schedule)).setText("2");
		Spinner profiles = (Spinner) editor.findViewById(R.id.profile);
		profiles.setSelection(1);	// by name: Day off, Nap, Workday
		// Position 1 in name order is Nap, whose id is 3.
		assertEquals(3L, profiles.getSelectedItemId());
		editor.findViewById(R.id.save).performClick();
		Host.idle();
		assertTrue(editor.isFinishing());

		c = App.mDb.getAlarmDetails(id);
		assertEquals(ymd(first), c.getColDate());
		assertEquals("0000000", c.getColWeekdays());
		assertEquals(2, c.getColSchedule());
		assertEquals(3L, c.getColProfileId());
		Long time = App.mDb.getAlarmTime(id, false);
		c.close();
		assertNotNull(time);	// every 2 days: always a next time, Wednesday or not
		assertToastShows(fmt(time));
		assertEquals(time.longValue(), scheduled().getTriggerAtMs());	// "Nap" has no pre-alarm

		Host.resume(list);
		// The interval appears in parentheses at the end of the alarm's text in the list.
		String every = String.format(list.getString(R.string.format_every_x_days), 2);
		assertTrue(Host.texts(list).toString(), Host.texts(list).stream().anyMatch(t -> t.endsWith("(" + every + ")")));
		// the main screen shows it as the next alarm
		Host.resume(main);
		// The main screen shows the same next time that getAlarmTime returns.
		assertShows(main, fmt(time));

		// from the night display the list passes its brightness on to the editor
		Activity dim = Host.start(new Intent(Host.app(), Activity_ListAlarms.class).putExtra("brightness", 10));
		shadowOf(dim).clickMenuItem(R.id.menu_new_alarm);
		editor = Host.follow(dim);
		assertEquals(0.5f, editor.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void quickAlarmCreatesSystemAlarmPowersOnSchedulesAndRemembers() {
		// The power flag starts off, so the later check proves that the quick alarm turns it on.
		App.mPref.setVSPower(Host.app(), false);
		App.mPref.writePref(Host.app());
		main = Host.launch();
		main.findViewById(R.id.menuQuickalarm).performClick();
		Activity quick = Host.follow(main);
		// With no quick-alarm preference stored, profile id 1 is selected.
		assertEquals(1L, ((Spinner) quick.findViewById(R.id.profile)).getSelectedItemId());

		// countdown of 45 minutes
		quick.findViewById(R.id.modeCountdown).performClick();
		View_TimePicker picker = (View_TimePicker) quick.findViewById(R.id.timePicker);
		picker.setCurrentHour(0);
		// The shown end time is now plus 45 minutes at the moment of the update, so clock readings
		// bracket the setter call.
		long before = System.currentTimeMillis() + 45 * 60000L;
		picker.setCurrentMinute(45);
		long after = System.currentTimeMillis() + 45 * 60000L;
		String shown = ((TextView) quick.findViewById(R.id.mainTime)).getText().toString();
		assertTrue(shown, shown.startsWith(fmt(before)) || shown.startsWith(fmt(after)));
		((EditText) quick.findViewById(R.id.msg)).setText("Tea");
		// The click turns the safe-alarm box off, as the stored row and the remembered preference
		// show.
		quick.findViewById(R.id.safeAlarm).performClick();
		Spinner profiles = (Spinner) quick.findViewById(R.id.profile);
		profiles.setSelection(1);	// "Nap": no pre-alarm
		Host.idle();
		assertEquals("-", ((TextView) quick.findViewById(R.id.preTime)).getText().toString());
		before = System.currentTimeMillis() + 45 * 60000L;
		// okButton takes the picker's last child as its OK button; pressing it saves and closes
		// the screen.
		okButton(picker).performClick();
		after = System.currentTimeMillis() + 45 * 60000L;
		Host.idle();
		assertTrue(quick.isFinishing());

		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(quick.getString(R.string.text_quickalarm));
		assertTrue(c.getColSystem() && c.getColEnabled() && !c.getColSafeAlarm());
		// The date and time columns joined together give yyyyMMddHHmm, which must equal the
		// countdown's end at one of the two clock readings.
		String stored = c.getColDate() + c.getColTime();	// yyyyMMddHHmm, the countdown's end
		assertTrue(stored, stored.equals(stamp(before)) || stored.equals(stamp(after)));
		assertEquals("Tea", c.getColMessage());
		// Profile id 3 is Nap, chosen at position 1.
		assertEquals(3L, c.getColProfileId());
		long id = c.getColId();
		c.close();
		assertTrue(App.mPref.getVSPower(Host.app()));
		// remembered for the next time
		assertFalse(Preferences.getPrefQuickAlarmModeTime(Host.app()));
		assertEquals(45, Preferences.getPrefQuickAlarmValue(Host.app()));
		assertEquals(3L, Preferences.getPrefQuickAlarmProfile(Host.app()));
		assertFalse(Preferences.getPrefQuickAlarmSafeAlarm(Host.app()));

		// it is scheduled, shown on the main screen, but not on a Wednesday: the unlicensed app rings none then
		Long time = App.mDb.getAlarmTime(id, false);
		String toast = ShadowToast.getTextOfLatestToast();
		Host.resume(main);
		// Under Locale.US, %ta gives the short English day name of the countdown's end.
		if (String.format(Locale.US, "%ta", before).equals("Wed")) {
			assertNull(time);
			// With no ring time, the toast is msg_alarm_disabled instead of a time, and nothing is
			// scheduled.
			assertEquals(quick.getString(R.string.msg_alarm_disabled), toast);
			assertNull(scheduled());
		} else {
			assertTrue(toast, toast.contains(fmt(time)));
			assertEquals(time.longValue(), scheduled().getTriggerAtMs());
			assertShows(main, fmt(time));
		}
	}

	static Button okButton(View_TimePicker picker) {
		// Relies on the OK button being the picker's last child.
		return (Button) picker.getChildAt(picker.getChildCount() - 1);
	}
}
