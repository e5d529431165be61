/*
 * Tests the app's front end under Robolectric: which screen the switchboard starts for each intent
 * source and launch mode, the first-start dialogs, the main screen's clock, the next-alarm panel
 * with its skip, shift and reactivate menu, the customization toolbox, help and user guide, and
 * the options menu. Most tests first move the default time zone with fixClock or setZone and set
 * up the seed alarm with alarmIn. They then open the main screen with main(), which routes a
 * launcher intent through the switchboard and clears the first-start dialogs; tearDown restores
 * the zone and the static App flags the tests change. The static sMain controller holds that main
 * screen, so tool() and backToMain() can pause and resume it around other screens. Dialogs appear
 * after background work, so info() and settle() poll while idling the looper.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** Issue 3, the program's front: start routes, first start, main screen, next-alarm menu, toolbox, help, menus. */
@RunWith(RobolectricTestRunner.class)
public class FrontTest {

	/**
	 * The default zone as it was when the class loaded; setZone changes the default, and tearDown
	 * puts this one back.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	/**
	 * One minute and one week in milliseconds: WEEK is 604,800,000.
	 */
	private static final long MIN = 60000L, WEEK = 7 * 86400000L;
	/**
	 * Set by main() and used by the helpers that need the running main screen.
	 */
	private static ActivityController<Activity_Main> sMain;

	@Before
	public void setUp() {
		assertNotNull(Host.SERVER);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(ZONE);
		// Static flags some tests set; cleared so they do not leak into other tests.
		App.mNightdisplayActive = false;
		App.mMainScreenMustRestart = false;
	}

	@Test
	public void startRoutes() {
		assertTrue(Host.launch() instanceof Activity_Main);

		// charger, dock launch mode "main screen": the power broadcast reaches the switchboard
		Preferences.setPrefChargerInsteadOfDock(app(), true);
		Preferences.setPrefDock(app(), Preferences.LaunchMode.MAIN.ordinal());
		// Empties the queue, so the next started activity read is the one the power broadcast
		// caused.
		drainStarted();
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app().getPackageName()));
		Host.idle();
		Intent sw = nextStarted();
		// In launch mode MAIN, the switchboard finishes at once and starts Activity_Main.
		assertTrue(Host.start(sw).isFinishing());
		assertEquals("Activity_Main", screen(nextStarted()));

		// after a language change the main screen starts afresh
		Activity_Main main = main();
		App.mMainScreenMustRestart = true;
		// Pausing and resuming with the restart flag set makes the main screen finish and start an
		// intent carrying restart=true.
		sMain.pause().resume();
		assertTrue(main.isFinishing());
		Intent restart = nextStarted();
		assertTrue(restart.getBooleanExtra("restart", false));
		assertEquals("Activity_Main", screen(route(restart)));
	}

	@Test
	public void switchboardRoutesBySourceAndLaunchMode() {
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		Intent notification = new Intent().putExtra("source", Activity_Switchboard.IntentSource.NOTIFICATION.ordinal());
		Intent charger = new Intent().putExtra("source", Activity_Switchboard.IntentSource.CHARGER.ordinal());
		assertEquals("Activity_Main", screen(route(launcher)));
		assertEquals("Activity_Main", screen(route(notification)));
		App.mNightdisplayActive = true;
		Intent night = route(launcher);
		assertEquals("Activity_Nightmode", screen(night));
		// Reorder-to-front brings the night display already running to the front instead of
		// stacking a new one.
		assertTrue((night.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		// A notification or restart intent still leads to the main screen while the night display
		// is active.
		assertEquals("Activity_Main", screen(route(notification)));
		assertEquals("Activity_Main", screen(route(new Intent().putExtra("restart", true))));
		App.mNightdisplayActive = false;

		// charger: by the dock launch mode; "from 20 to 6" where it is 22:00 and where it is 12:00
		String[] expected = { null, "Activity_Nightmode", "Activity_Nightmode", "Activity_Main" };
		// Picks a zone where it is 22:00 now, which is inside the 20-to-6 window.
		setZone(c -> c.get(Calendar.HOUR_OF_DAY) == 22);
		for (Preferences.LaunchMode mode : Preferences.LaunchMode.values()) {
			Preferences.setPrefDock(app(), mode.ordinal());
			assertEquals(mode.toString(), expected[mode.ordinal()], screen(route(charger)));
		}
		Preferences.setPrefDock(app(), Preferences.LaunchMode.NIGHT_FROM_20_TO_6.ordinal());
		// At 12:00, outside 20 to 6, the same mode gives the main screen.
		setZone(c -> c.get(Calendar.HOUR_OF_DAY) == 12);
		assertEquals("Activity_Main", screen(route(charger)));

		// the download notification cancels the download, no screen
		Service_Download.postProgress(app(), 3);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification's content intent, sent through the switchboard, starts no
		// activity at all.
		assertNull(route(shadowOf(shadowOf(nm).getNotification(App.NOTIFICATION_DOWNLOAD).contentIntent).getSavedIntent()));
		// Instead it starts a service with cancel=true.
		assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("cancel", false));
	}

	@Test
	public void firstStart() {
		Activity_Main main = (Activity_Main) Host.launch();
		AlertDialog eula = alert();
		// A first launch shows the EULA; OK stores the acceptance.
		assertEquals(s(R.string.eula_text), shadowOf(eula).getMessage().toString());
		ok(eula);
		assertTrue(App.mPref.getVSEula(main));
		Dialog_Info trial = info(R.string.info_title_unlicensed);
		assertEquals(s(R.string.button_purchase), text(trial, R.id.info_pos));
		tap(trial, R.id.info_neg);
		// The install info comes after the trial notice; the push message follows, and only after
		// that the user guide.
		tap(info(R.string.info_title_install), R.id.info_pos);
		closePushMessage();
		assertEquals("Activity_Userguide", screen(nextStarted()));
		assertTrue(App.mPref.getVSUserguideShown(main));

		// next starts: no EULA, the trial notice; Purchase opens the shop, its link the key prompt
		settle(null);
		Host.launch();
		tap(info(R.string.info_title_unlicensed), R.id.info_pos);
		// Purchase opens a view of the R.string.paypal address.
		assertEquals(s(R.string.paypal), nextStarted().getDataString());
		Host.launch();
		tap(info(R.string.info_title_unlicensed), R.id.info_msg_btn);
		// The link inside the trial notice opens the key prompt.
		assertEquals(s(R.string.msg_enter_key), text(alert(), R.id.msg));
	}

	@Test
	public void dialogInfoRemembersClosedSections() throws Exception {
		// A mounted external storage and a backup file make the app offer a restore; dropping
		// Profiles makes the database invalid.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new FileOutputStream(FileData.appFile("backup.db")).write(1);
		App.mDb.getWritableDatabase().execSQL("DROP TABLE Profiles");
		App.reloadDb(app());
		Host.launch();
		ok(alert());
		// Positive on the invalid-database info repairs it, which mDbValid shows.
		tap(info(R.string.info_title_invalid_db), R.id.info_pos);
		assertTrue(App.mDbValid);
		tap(info(R.string.info_title_unlicensed), R.id.info_neg);
		// closed by Back: remembered, and with it the update info of a fresh install; other sections not
		info(R.string.info_title_install).cancel();
		Host.idle();
		assertFalse(shown(Dialog_Info.Info.install));
		assertFalse(shown(Dialog_Info.Info.update));
		assertTrue(shown(Dialog_Info.Info.widget));
		closePushMessage();
		// a backup is offered while the install info is pending
		tap(info(R.string.pref_db_restore_title), R.id.info_neg);
		assertEquals("Activity_Userguide", screen(nextStarted()));

		// the next process start, after an update: the update info once, no install info
		App.mPref.setVSOldVersion(app(), VersionInfo.getVersionCodeApp(app()) - 1);
		App.mPref.writePref(app());
		settle(null);
		// The next process start: onCreate runs again and reads the stored old version.
		app().onCreate();
		assertTrue(App.mIsUpdate);
		Host.launch();
		tap(info(R.string.info_title_unlicensed), R.id.info_neg);
		tap(info(R.string.info_title_update), R.id.info_pos);
		// A further start after the update info was confirmed shows it no more.
		app().onCreate();
		assertFalse(shown(Dialog_Info.Info.update));
		assertFalse(shown(Dialog_Info.Info.install));
	}

	@Test
	public void mainScreen() {
		fixClock();
		Preferences.setPrefTimeColor(app(), Display.DisplayID.MAIN, 0xFF00FF00);
		// The seed alarm 60 minutes from now with profile 3, which this test expects to show as
		// db_nap.
		long time = alarmIn(60, 3);
		Activity_Main main = main();
		assertClock("HH:mm");
		assertEquals(0xFF00FF00, time(main).getCurrentTextColor());
		java.text.DateFormat date = android.text.format.DateFormat.getMediumDateFormat(main);
		assertEquals(date.format(new Date()), text(main, R.id.clock_date));
		assertEquals(hhmm(time), text(main, R.id.nextAlarm1));
		assertEquals(date.format(new Date(time)), text(main, R.id.nextAlarm2));
		String left = text(main, R.id.nextAlarm3), format = s(R.string.format_duration);
		// Seconds pass between setting the alarm and drawing the panel, so the duration may show
		// either of two values.
		assertTrue(left, left.equals(String.format(format, 0, 0, 59)) || left.equals(String.format(format, 0, 1, 0)));
		assertEquals(s(R.string.db_nap), text(main, R.id.nextAlarmProfile));
		// The ALARM_ALERT time equals the alarm to the millisecond, since alarmIn zeroes seconds
		// and milliseconds.
		assertEquals(Long.valueOf(time), scheduled());

		// off asks first and cancels the alarm, on schedules it again
		tap(main, R.id.menuPower);
		assertEquals(s(R.string.msg_power_off), shadowOf(alert()).getMessage().toString());
		ok(alert());
		assertNull(scheduled());
		tap(main, R.id.menuPower);
		assertEquals(Long.valueOf(time), scheduled());

		// each minute and on a zone change the clock is drawn anew
		Preferences.setPrefTimeFormat(main, "HH.mm");
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Host.idle();
		assertClock("HH.mm");
		// Moves 11 hours to the other side of UTC, so the local time surely changes and the
		// redrawn clock is checked against it.
		TimeZone.setDefault(TimeZone.getTimeZone(TimeZone.getDefault().getRawOffset() >= 0 ? "GMT-11:00" : "GMT+11:00"));
		app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		Host.idle();
		assertClock("HH.mm");
	}

	@Test
	public void mainScreenWhileAnAlarmIsOngoing() {
		fixClock();
		alarmIn(40, 2);	// workday: the pre-alarm 30 min before, and a puzzle
		// The alarm began a minute ago, so it is ongoing and the dismiss button shows.
		App.mPref.setVSAlarmTimeBegin(app(), System.currentTimeMillis() - MIN);
		Activity_Main main = main();
		assertEquals(View.VISIBLE, vis(main, R.id.dismiss));
		tap(main, R.id.menuPower);
		// With a puzzle set, the power button asks for the puzzle before anything else.
		assertTrue(dialog() instanceof Dialog_Captcha);
		dialog().cancel();
		Host.idle();

		// without a puzzle: a confirmation, then the alarm is dismissed
		alarmIn(40, 1);
		main = main();
		tap(main, R.id.dismiss);
		assertEquals(s(R.string.text_dismiss_alarm), text(dialog(), R.id.info_msg));
		tap(dialog(), R.id.info_pos);
		assertEquals(View.GONE, vis(main, R.id.dismiss));
	}

	@Test
	public void nextAlarmMenu() {
		fixClock();
		long time = alarmIn(60, 3);
		Activity_Main main = main();
		drainStarted();
		panelMenu(main, R.string.context_edit_alarm);
		Intent edit = nextStarted();
		assertEquals("Activity_ItemAlarm", screen(edit));
		// The seed alarm has id 1, which the edit screen receives.
		assertEquals(1L, edit.getLongExtra(DbAdapter.AlarmDetailCursor.ID, -1));
		panelMenu(main, R.string.context_edit_profile);
		edit = nextStarted();
		assertEquals("Activity_ItemProfile", screen(edit));
		assertEquals(s(R.string.db_nap), edit.getStringExtra(DbAdapter.ProfileCursor.NAME));

		// skip: the confirmation closes by itself after 5 s and skips nothing
		panelMenu(main, R.string.context_skip_alarm);
		Dialog confirm = dialog();
		assertEquals(s(R.string.text_skip_alarm), text(confirm, R.id.info_msg));
		// Five seconds of looper time close the confirmation by themselves.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(confirm.isShowing());
		// The alarm time is unchanged, so nothing was skipped.
		assertEquals(Long.valueOf(time), scheduled());
		panelMenu(main, R.string.context_skip_alarm);
		tap(dialog(), R.id.info_pos);
		assertEquals(s(R.string.text_skipped_alarms) + " 1", text(main, R.id.skipped));
		shift(main, "+30");
		assertEquals(s(R.string.msg_shift_alarm), ShadowToast.getTextOfLatestToast());
		// The panel shows the shifted time followed by "(+30".
		assertTrue(text(main, R.id.nextAlarm1), text(main, R.id.nextAlarm1).startsWith(hhmm(time + 30 * MIN) + " (+30"));

		// nothing scheduled (power off) and nothing skipped: a tap opens the alarm list
		tap(main, R.id.menuPower);
		ok(alert());
		// With the power off, the panel shows the no-alarm text, and a tap on it opens the alarm
		// list instead of the menu.
		assertEquals(s(R.string.text_no_alarm_scheduled), text(main, R.id.nextAlarm1));
		drainStarted();
		tap(main, R.id.nextAlarmLayout);
		assertEquals("Activity_ListAlarms", screen(nextStarted()));
	}

	@Test
	public void nextAlarmTimeAfterSkipShiftAndReactivate() {
		fixClock();
		long time = alarmIn(60, 3);
		Activity_Main main = main();
		// Without the confirmation, skip and reactivate act at once, so panelMenu alone completes
		// them.
		Preferences.setPrefBool(main, Preferences.XML_BOOL_CONFIRM_ON_DISMISS, false);
		shift(main, "+30");
		assertEquals(Long.valueOf(time + 30 * MIN), scheduled());
		shift(main, "-15");
		// Shifts add up: +30 followed by -15 leaves +15.
		assertEquals(Long.valueOf(time + 15 * MIN), scheduled());
		// The empty entry cancels the shift, so the alarm returns to its own time.
		shift(main, "");
		assertEquals(s(R.string.msg_shift_alarm_none), ShadowToast.getTextOfLatestToast());
		assertEquals(Long.valueOf(time), scheduled());
		assertEquals(hhmm(time), text(main, R.id.nextAlarm1));

		// shifted earlier, then skipped: a week later, unshifted; skipped again: two weeks
		shift(main, "-15");
		assertEquals(Long.valueOf(time - 15 * MIN), scheduled());
		panelMenu(main, R.string.context_skip_alarm);
		// Skipping drops the shift and moves the alarm to the same weekday one week later.
		assertEquals(Long.valueOf(time + WEEK), scheduled());
		assertEquals(1, App.mDb.getSkipTimesCountForUser());
		panelMenu(main, R.string.context_skip_alarm);
		assertEquals(Long.valueOf(time + 2 * WEEK), scheduled());

		panelMenu(main, R.string.menu_reactivate);
		// Reactivating clears every skip and brings the alarm back to its own time.
		assertEquals(0, App.mDb.getSkipTimesCountForUser());
		assertEquals(Long.valueOf(time), scheduled());
	}

	@Test
	public void oneTimeAlarmShiftedEarlierThenSkippedCountsAsSkippedAndComesBack() {
		fixClock();
		long time = alarmIn(60, 3);
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(1);
		Bundle b = App.mDb.setBundleAlarm(1L, c);
		c.close();
		// No weekdays and today's date make the seed alarm a one-time alarm.
		b.putString(DbAdapter.AlarmDetailCursor.WEEKDAYS, "0000000");
		b.putString(DbAdapter.AlarmDetailCursor.DATE, new SimpleDateFormat("yyyyMMdd").format(new Date(time)));	// today only
		App.mDb.updateAlarm(b);
		Activity_Main main = main();
		Preferences.setPrefBool(main, Preferences.XML_BOOL_CONFIRM_ON_DISMISS, false);
		shift(main, "-15");
		assertEquals(Long.valueOf(time - 15 * MIN), scheduled());
		panelMenu(main, R.string.context_skip_alarm);
		// A skipped one-time alarm has no later date, so nothing is scheduled at all.
		assertNull(scheduled());
		assertEquals(s(R.string.text_skipped_alarms) + " 1", text(main, R.id.skipped));
		panelMenu(main, R.string.menu_reactivate);
		assertEquals(Long.valueOf(time), scheduled());
	}

	@Test
	public void customizationToolbox() {
		Activity_Main main = main();
		menu(main, R.id.menu_customization);
		// The first opening of the toolbox shows a hint toast.
		assertEquals(s(R.string.hint_settings), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, vis(main, R.id.display_toolbox));

		Activity tool = tool(R.id.display_tool_color, "Activity_DialogColorPicker");
		Dialog picker = dialog();
		SeekBar saturation = (SeekBar) picker.findViewById(R.id.saturation);
		// Full saturation, so the color picked differs from the earlier one.
		saturation.setProgress(saturation.getMax());
		tap(picker, R.id.ok);
		backToMain();
		assertEquals(Preferences.getPrefTimeColor(main, Display.DisplayID.MAIN), time(main).getCurrentTextColor());

		for (int id : new int[] { R.id.display_tool_time, R.id.display_tool_date }) {
			tool = tool(id, id == R.id.display_tool_time ? "Activity_DialogTimeFormat" : "Activity_DialogDateFormat");
			// Custom opens the pattern field; the time and date tools share these ids.
			tap(tool, R.id.custom);
			((EditText) tool.findViewById(R.id.format)).setText(id == R.id.display_tool_time ? "HH.mm" : "'year' yyyy");
			tap(tool, R.id.btn_ok);
			backToMain();
		}
		assertClock("HH.mm");
		assertEquals(new SimpleDateFormat("'year' yyyy").format(new Date()), text(main, R.id.clock_date));

		// The font tool steps through five fonts and wraps from 4 back to 0.
		int font = (Preferences.getPrefFontId(main) + 1) % 5;
		tap(main, R.id.display_tool_font);
		assertEquals(font, Preferences.getPrefFontId(main));
		assertEquals(Util.getFont(main, font, false), time(main).getTypeface());

		tool = tool(R.id.display_tool_background, "Activity_DialogWallpaper");
		tap(tool, R.id.internal);
		tap(tool, R.id.btn_ok);
		backToMain();
		assertEquals(R.drawable.display_bg_internal, shadowOf(main.findViewById(R.id.display_bg).getBackground()).getCreatedFromResId());

		tool = tool(R.id.display_tool_orientation, "Activity_DialogOrientation");
		// The third choice gives landscape, and the toolbox stays open.
		tap(tool, R.id.val_2);
		backToMain();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertEquals(View.VISIBLE, vis(main, R.id.display_toolbox));
		assertClock("HH.mm");

		// Back closes the toolbox; the hint does not come again
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, vis(main, R.id.display_toolbox));
		int toasts = ShadowToast.shownToastCount();
		menu(main, R.id.menu_customization);
		// No new toast, so the hint was shown once only.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void help() {
		Activity_Main main = main();
		drainStarted();
		menu(main, R.id.menu_info);
		Activity help = Host.start(nextStarted());
		Host.assertLabelsWhole(help.getWindow().getDecorView());
		assertTrue(text(help, R.id.help_version).contains(s(R.string.text_not_licensed)));
		// The help_death part stays hidden unless the intent has death=true.
		assertEquals(View.GONE, vis(help, R.id.help_death));
		tap(help, R.id.help_email);
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
		assertEquals(s(R.string.about_email), nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		help = Host.start(new Intent(main, Activity_DialogHelp.class).putExtra("death", true));
		assertEquals(View.VISIBLE, vis(help, R.id.help_death));

		menu(main, R.id.menu_help);
		Activity guide = Host.start(nextStarted());
		assertEquals(s(R.string.userguide_title_0), text(guide, R.id.userguide_title));
		// Prev is disabled on the first page of the guide.
		assertFalse(guide.findViewById(R.id.userguide_prev).isEnabled());
		tap(guide, R.id.userguide_next);
		assertEquals(s(R.string.userguide_text_1), text(guide, R.id.userguide_text));
		tap(guide, R.id.userguide_prev);
		assertEquals(s(R.string.userguide_title_0), text(guide, R.id.userguide_title));

		// from the dark night display: at the page asked for, in its brightness
		guide = Host.start(new Intent(main, Activity_Userguide.class).putExtra("page", 1).putExtra("brightness", 4));
		assertEquals(s(R.string.userguide_title_1), text(guide, R.id.userguide_title));
		// A brightness extra of 4 gives a window brightness of 0.2.
		assertEquals(0.2f, guide.getWindow().getAttributes().screenBrightness, 0.001f);
		help = Host.start(new Intent(main, Activity_DialogHelp.class).putExtra("brightness", 4));
		assertEquals(0.2f, help.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void menusAndChecks() throws Exception {
		fixClock();
		alarmIn(60, 3);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity_Main main = main();
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		for (int id : new int[] { 9999, 9998, 9997, R.id.menu_customization, R.id.menu_settings, R.id.menu_help, R.id.menu_info })
			assertNotNull(String.valueOf(id), menu.findItem(id));
		drainStarted();
		menu(main, R.id.menu_settings);
		assertEquals("Activity_Preferences", screen(shadowOf(main).getNextStartedActivityForResult().intent));
		// sounds there, widget installed: their entries go; unlock stays while unlicensed
		for (int i = 0; i < 12; i++) new FileOutputStream(FileData.appFile("snd_" + i + ".ogg")).close();
		PackageInfo widget = new PackageInfo();
		widget.packageName = "com.solvinex.android.gentlealarmwidget";
		shadowOf(main.getPackageManager()).installPackage(widget);
		menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(9998));
		assertNull(menu.findItem(9997));
		assertNotNull(menu.findItem(9999));

		// an expired build: power off, and the screen's actions say "update required"
		App.mEncryption = new Encryption(main) { @Override public int getDeath() { return 0; } };
		// Pause and resume make the main screen check again and switch the power off.
		sMain.pause().resume();
		assertNull(scheduled());
		drainStarted();
		for (int id : new int[] { R.id.menuAlarms, R.id.menuQuickalarm, R.id.menuProfiles, R.id.menuNightDisplay, R.id.menuDots, R.id.nextAlarmLayout }) {
			// Reset, so the toast read belongs to this tap.
			ShadowToast.reset();
			tap(main, id);
			assertEquals(s(R.string.error_update_required), ShadowToast.getTextOfLatestToast());
			assertNull(nextStarted());
		}
	}

	static Application app() { return Host.app(); }

	static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

	static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static String s(int id) { return app().getString(id); }

	/**
	 * Finds the view in a Dialog or in an Activity, so the helpers accept either.
	 */
	static View find(Object w, int id) { return w instanceof Dialog ? ((Dialog) w).findViewById(id) : ((Activity) w).findViewById(id); }

	static String text(Object w, int id) { return ((TextView) find(w, id)).getText().toString(); }

	/**
	 * Idles after the click, so the work the click queued has run.
	 */
	static void tap(Object w, int id) { find(w, id).performClick(); Host.idle(); }

	static void ok(AlertDialog d) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle(); }

	static int vis(Object w, int id) { return find(w, id).getVisibility(); }

	static boolean shown(Dialog_Info.Info section) { return Dialog_Info.willBeShown(app(), section); }

	static TextView time(Activity a) { return (TextView) find(a, R.id.time); }

	/** Lets background work end and its results arrive (null: for half a second). */
	static void settle(BooleanSupplier done) {
		// At most 100 rounds of 50 ms, about 5 s, while done is false; with null, exactly 10
		// rounds, half a second.
		for (int i = 0; i < 100 && (done == null ? i < 10 : !done.getAsBoolean()); i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
			Host.idle();
		}
		// Fails when the condition is still false after the last round.
		assertTrue("timed out", done == null || done.getAsBoolean());
	}

	/** Closes the stand-in server's push message, which the start-up shows after the install info. */
	static void closePushMessage() {
		// Waits for a showing Dialog_Info whose title starts with "News", then confirms it.
		settle(() -> dialog() instanceof Dialog_Info && dialog().isShowing() && text(dialog(), R.id.info_title).startsWith("News"));
		tap(dialog(), R.id.info_pos);
	}

	/** Waits for the Dialog_Info with this title in front. */
	static Dialog_Info info(int titleId) {
		// Waits until the newest dialog is a showing Dialog_Info with this title.
		settle(() -> dialog() instanceof Dialog_Info && dialog().isShowing() && s(titleId).equals(text(dialog(), R.id.info_title)));
		return (Dialog_Info) dialog();
	}

	static Intent nextStarted() { return shadowOf(app()).getNextStartedActivity(); }

	/**
	 * Takes started activities until none is left, so a later nextStarted sees only newer ones.
	 */
	static void drainStarted() { while (nextStarted() != null) { } }

	/**
	 * Short class names start with a dot, such as ".Activity_Main", and the dot is cut off.
	 */
	static String screen(Intent started) { return started == null ? null : started.getComponent().getShortClassName().substring(1); }

	/** Starts the switchboard; returns what it started. */
	static Intent route(Intent intent) {
		drainStarted();
		// Builds the switchboard on the intent given; setClass rewrites that same intent to target
		// it.
		Robolectric.buildActivity(Activity_Switchboard.class, intent.setClass(app(), Activity_Switchboard.class)).setup();
		Host.idle();
		return nextStarted();
	}

	/** The main screen from a launcher start, the first start being over (EULA, install info, guide). */
	static Activity_Main main() {
		// Marks EULA and guide as done and the install and update infos as not pending, so only
		// the trial notice is left to close.
		App.mPref.setVSEula(app());
		App.mPref.setVSUserguideShown(app(), true);
		// Resets the pattern so that assertClock("HH:mm") holds on a fresh main screen.
		Preferences.setPrefTimeFormat(app(), "HH:mm");
		Dialog_Info.setBoolInfoRetained(app(), Dialog_Info.Info.install, false);
		Dialog_Info.setBoolInfoRetained(app(), Dialog_Info.Info.update, false);
		// The main screen is built from the intent the switchboard started for a launcher intent.
		sMain = Robolectric.buildActivity(Activity_Main.class, route(new Intent(Intent.ACTION_MAIN))).setup();
		tap(info(R.string.info_title_unlicensed), R.id.info_neg);
		settle(null);
		return sMain.get();
	}

	static void menu(Activity a, int itemId) {
		RoboMenu menu = new RoboMenu(a);
		// Prepares the menu the way the system would, so the item exists before it is chosen.
		a.onPrepareOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(itemId));
		Host.idle();
	}

	/** Taps a tool: its screen comes up over the main screen. */
	static Activity tool(int toolId, String screen) {
		drainStarted();
		sMain.get().findViewById(toolId).performClick();
		Intent intent = nextStarted();
		assertEquals(screen, screen(intent));
		// Pausing the main screen is what a screen coming on top of it would cause.
		sMain.pause();
		return Host.start(intent);
	}

	/** The tool closed: the main screen is in front again. */
	static void backToMain() {
		// Resuming it lets the main screen read back what the tool changed.
		sMain.resume();
		Host.idle();
	}

	static void assertClock(String pattern) {
		String shown = text(sMain.get(), R.id.time);
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		long now = System.currentTimeMillis();
		// The minute may change between drawing and checking, so the previous minute also passes.
		assertTrue(shown, shown.equals(f.format(new Date(now))) || shown.equals(f.format(new Date(now - MIN))));
	}

	/** Sets the first zone (whole hours from UTC) whose local time passes the check. */
	static void setZone(Predicate<Calendar> ok) {
		for (int h = -12; h <= 14; h++) {
			// Zone ids such as "GMT-05:00" or "GMT+03:00", tried from -12 to +14.
			TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", h));
			if (ok.test(Calendar.getInstance(zone))) { TimeZone.setDefault(zone); return; }
		}
		throw new AssertionError("no zone");
	}

	/** A day that is no Wednesday (the unlicensed app rings no alarm then), with an hour of it left at least. */
	static void fixClock() {
		// At most 22:00 leaves an hour or more before midnight, so an alarm 60 minutes on stays on
		// the same weekday.
		setZone(c -> c.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY && c.get(Calendar.HOUR_OF_DAY) <= 22);
	}

	/** Makes the seed alarm one for today's weekday only, in the given minutes; returns its time. */
	static long alarmIn(int minutes, long profileId) {
		Calendar t = Calendar.getInstance();
		t.add(Calendar.MINUTE, minutes);
		t.set(Calendar.SECOND, 0);
		t.set(Calendar.MILLISECOND, 0);
		char[] days = "0000000".toCharArray();
		// Indexes the weekday string from Monday: Calendar's Monday (2) gives (2 + 5) % 7 = 0, and
		// Sunday (1) gives 6.
		days[(t.get(Calendar.DAY_OF_WEEK) + 5) % 7] = '1';
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(1);
		Bundle b = App.mDb.setBundleAlarm(1L, c);
		c.close();
		// Enables the seed alarm, sets only that weekday, and stores the time as "HHmm" with the
		// given profile.
		b.putBoolean(DbAdapter.AlarmDetailCursor.ENABLED, true);
		b.putString(DbAdapter.AlarmDetailCursor.WEEKDAYS, new String(days));
		b.putString(DbAdapter.AlarmDetailCursor.TIME, String.format("%02d%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE)));
		b.putLong(DbAdapter.AlarmDetailCursor.PROFILE_ID, profileId);
		App.mDb.updateAlarm(b);
		return t.getTimeInMillis();
	}

	static String hhmm(long time) { return new SimpleDateFormat("HH:mm").format(new Date(time)); }

	/** The time of the alarm set in the AlarmManager (null: none). */
	static Long scheduled() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// The time of the first ALARM_ALERT entry, in epoch milliseconds.
			if ("com.solvinex.android.gentlealarm.ALARM_ALERT".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a.triggerAtTime;
		}
		return null;
	}

	/** Taps the next-alarm panel and picks the menu entry with this text. */
	static void panelMenu(Activity_Main main, int itemText) {
		tap(main, R.id.nextAlarmLayout);
		pick(main.getString(itemText));
	}

	static void pick(String item) {
		CharSequence[] items = shadowOf(alert()).getItems();
		// Position of the item by its text; the assertion lists all items when the text is
		// missing.
		int i = Arrays.asList(items).stream().map(CharSequence::toString).toList().indexOf(item);
		assertTrue(item + " in " + Arrays.toString(items), i >= 0);
		shadowOf(alert()).clickOnItem(i);
		Host.idle();
	}

	/** Shifts the next alarm ("+30": 30 minutes later, "": cancel the shift). */
	static void shift(Activity_Main main, String minutes) {
		panelMenu(main, R.string.context_shift_alarm);
		// "+30" becomes "+30" followed by R.string.text_min; an empty string picks the
		// cancel-shift entry.
		pick(minutes.isEmpty() ? s(R.string.text_cancel_shift) : minutes + s(R.string.text_min));
	}
}
