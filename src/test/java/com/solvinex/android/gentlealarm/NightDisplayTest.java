/*
 * Drives the night display end to end under Robolectric and checks what the screen, the audio
 * manager, the window, `App`'s static fields and the stored preferences show afterwards. Each case
 * begins either from the main screen's "Night" button or from a broadcast. Every test first runs
 * `fresh()`, because the night display keeps its state in static `App` fields that outlive a
 * single test in the same process. The static helpers share one pattern for touches, keys, looper
 * time, broadcasts and preference edits. After any step that starts a screen, the test calls
 * `Host.follow` to get the activity it led to before reading that activity's views.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.*;
import static android.media.AudioManager.*;
import static com.solvinex.android.gentlealarm.Preferences.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.*;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** The night display's jobs (issue 7), each from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class NightDisplayTest {

	/**
	 * The application from `Host`, used by the instance helpers such as `battery` and by the
	 * preference calls.
	 */
	private final Application app = Host.app();

	/** A new process: the night display's static state cleared; the EULA accepted. */
	@Before
	public void freshStart() {
		fresh();
	}

	static void fresh() {
		App.mNightdisplayActive = false;
		App.mNightdisplayKeepChangesActive = false;
		App.resetNightdisplaySettings();
		// A leftover bright reading would raise the window brightness that later assertions
		// compare against the brightness preference.
		App.mAmbientLight = 0;
		App.mPref.setVSEula(Host.app());
		App.mPref.writePref(Host.app());
	}

	/** Main screen → "Night" button → night display in front. */
	static Activity_Nightmode startFromMain() {
		Activity main = Host.launch();
		main.findViewById(R.id.menuNightDisplay).performClick();
		Activity night = Host.follow(main);
		// Asserting the type before the cast makes a wrong screen fail as an assertion rather than
		// a ClassCastException.
		assertTrue(night instanceof Activity_Nightmode);
		return (Activity_Nightmode) night;
	}

	/**
	 * Builds one `MotionEvent` with the given down time and event time and meta state 0. It sends
	 * the event to the window's content view, so the whole layout sees it the way it sees a real
	 * touch.
	 */
	static void touch(Activity a, int action, float x, float y, long down, long time) {
		a.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
	}

	/**
	 * Advances the paused main looper by `ms`, which runs every posted task that falls due in that
	 * span. Long presses and timed handlers only fire through this.
	 */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * A 50 ms press at (200, 200), then 400 ms of looper time, so that tasks posted by the tap
	 * have run before the caller looks.
	 */
	static void tap(Activity a) {
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, 200, 200, t, t);
		touch(a, MotionEvent.ACTION_UP, 200, 200, t, t + 50);
		later(400);
	}

	/**
	 * Calls `onKeyDown` directly rather than dispatching the event. The return value is the
	 * activity `Host.follow` yields, so a key that opens or returns to another screen gives that
	 * screen.
	 */
	static Activity key(Activity a, int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		return Host.follow(a);
	}

	static AudioManager audio() {
		return (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Sets an alarm the way other apps do (SET_ALARM). */
	static void setAlarm(Calendar at) {
		// Only hour and minute are sent, so the alarm lands on a whole minute. For an alarm 90
		// minutes ahead, the time left is 90 minutes minus the current seconds, shown as 1 h 29 or
		// 1 h 30 min.
		Host.app().sendBroadcast(new Intent("com.solvinex.android.gentlealarm.SET_ALARM")
				.putExtra("hour", at.get(Calendar.HOUR_OF_DAY)).putExtra("minutes", at.get(Calendar.MINUTE)));
		// Lets the receiver run before the caller inspects alarms or screens.
		Host.idle();
	}

	static SharedPreferences.Editor prefs(Context c) {
		// Returns an editor; callers must `commit()` for the change to be read.
		return PreferenceManager.getDefaultSharedPreferences(c).edit();
	}

	static Intent next() {
		// Consumes one queued start, so consecutive calls return successive started activities.
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private void battery(int level, int scale) {
		// Only level, scale and status are sent; the shown battery level is level·100/scale.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale).putExtra("status", 3));
		Host.idle();
	}

	static float brightness(Activity a) {
		// The window's own brightness override, a fraction of full brightness.
		return a.getWindow().getAttributes().screenBrightness;
	}

	static boolean wednesday(Calendar c) {
		return c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nightDisplayShowsClockInNightColourWithNextAlarmAndBackReturnsToMain() {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 90);
		setAlarm(at);
		Activity_Nightmode night = startFromMain();
		Host.assertLabelsWhole(night.findViewById(R.id.topRowIcons));
		TextView time = (TextView) night.findViewById(R.id.time);
		assertEquals(night.getResources().getColor(R.color.night_display), time.getCurrentTextColor());
		// the unlicensed app rings no alarm on Wednesdays, so none is shown then
		TextView next = (TextView) night.findViewById(R.id.nextAlarm);
		assertEquals(wednesday(at) ? "" : App.mDateFormat.getTimeWithAmPm(at), next.getText().toString());
		// a tap on it shows the time left instead
		next.performClick();
		assertTrue(next.getText().toString(), wednesday(at) ? next.getText().length() == 0 : next.getText().toString().matches("1 h (29|30) min"));
		// the battery line (no status bar wanted)
		battery(45, 50);
		// 45 of 50 is 90 %, and the battery drawable carries that as its level.
		assertEquals(90, ((ImageView) night.findViewById(R.id.battery)).getDrawable().getLevel());
		assertEquals(View.VISIBLE, night.findViewById(R.id.battery).getVisibility());
		// default mode "stays on": fullscreen, a wake lock held, given up on a low battery where set
		assertTrue((night.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// `-1` stands for no night display wake lock held.
		assertNotEquals(-1, App.mNightdisplayWakelockId);
		battery(20, 100);
		// At 20 % the lock is still kept while the low-battery preference is off.
		assertNotEquals(-1, App.mNightdisplayWakelockId);
		prefs(app).putBoolean("battery_25_display", true).commit();
		battery(20, 100);
		// With `battery_25_display` on, the same 20 % reading releases the lock.
		assertEquals(-1, App.mNightdisplayWakelockId);

		Activity front = key(night, KeyEvent.KEYCODE_BACK);
		assertTrue(night.isFinishing());
		assertTrue(front instanceof Activity_Main);
		// Leaving clears both the active flag and the wake lock.
		assertFalse(App.mNightdisplayActive);
		assertEquals(-1, App.mNightdisplayWakelockId);
	}

	@Test
	public void leftEdgeSwipeSetsBrightnessAmbientLightRaisesItVolumeKeysChangeVolume() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A light sensor must exist for the activity to receive the reading sent below.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		setPrefBrightness(app, 4);
		Activity_Nightmode night = startFromMain();

		long t = SystemClock.uptimeMillis();
		// A 100 px upward drag at x = 5, inside the left edge strip, over 200 ms.
		touch(night, MotionEvent.ACTION_DOWN, 5, 300, t, t);
		touch(night, MotionEvent.ACTION_MOVE, 5, 200, t, t + 200);
		touch(night, MotionEvent.ACTION_UP, 5, 200, t, t + 250);
		int b = getPrefBrightness(app);
		assertTrue(b > 4);
		// The hint shows the preference value times 5 as a percent and the window takes value/20;
		// a stored 6, for example, shows "30%" and a brightness of 0.3.
		assertTrue(Host.texts(night).containsAll(Arrays.asList(night.getString(R.string.display_value_brightness), b * 5 + "%")));
		assertEquals(b / 20f, brightness(night), 0.001);

		// bright ambient light raises the brightness
		setPrefBrightness(app, 2);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_LIGHT), new float[] {20000}).build());
		// With the preference at 2 (0.1), a 20000 reading lifts the window to 0.8.
		assertEquals(16 / 20f, brightness(night), 0.001);

		int before = audio().getStreamVolume(STREAM_MUSIC);
		key(night, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(before - 1, audio().getStreamVolume(STREAM_MUSIC));
		assertEquals(before - 1, getPrefNightmodeVolume(app));
		// The percent uses integer division, so 6 of a 15-step maximum shows "40%".
		assertTrue(Host.texts(night).containsAll(Arrays.asList(night.getString(R.string.display_value_volume),
				(before - 1) * 100 / audio().getStreamMaxVolume(STREAM_MUSIC) + "%")));
	}

	@Test
	public void toolboxOffersBrightnessAndFontSizeAndBackgroundChangeRestartsNightDisplay() {
		Activity_Nightmode night = startFromMain();
		// The toolbox icon reveals the four tool buttons.
		night.findViewById(R.id.iconCustomization).performClick();
		for (int id : new int[] {R.id.display_tool_brightness, R.id.display_tool_fontsize, R.id.display_tool_background, R.id.display_tool_color})
			assertTrue(night.findViewById(id).isShown());

		// font size tool: the volume keys now resize the clock
		int orientation = night.getResources().getConfiguration().orientation;
		// Text size is stored per orientation, so the current one is read.
		int size = getPrefNightmodeTextsize(night, orientation);
		night.findViewById(R.id.display_tool_fontsize).performClick();
		key(night, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Volume down shrinks the clock by 10 % with integer rounding, never below 40: 100 becomes
		// 90, and 42 becomes 40 rather than 37.
		assertEquals(Math.max(40, size * 90 / 100), getPrefNightmodeTextsize(night, orientation));

		// background tool → wallpaper dialog → OK: stored for the night display, which restarts
		night.findViewById(R.id.iconCustomization).performClick();
		night.findViewById(R.id.display_tool_background).performClick();
		Activity dialog = Host.follow(night);
		assertTrue(dialog instanceof Activity_DialogWallpaper);
		dialog.findViewById(R.id.internal).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		// Stored under the night display's id, separately from the other screens.
		assertEquals("internal", getPrefBg(app, Display.DisplayID.NIGHT));
		assertTrue(night.isFinishing());
		Activity again = Host.follow(dialog);
		// The restart is a new activity instance, and the active flag stays set across it.
		assertTrue(again instanceof Activity_Nightmode && again != night);
		assertTrue(App.mNightdisplayActive);
	}

	@Test
	public void launcherSlotsShowFullVersionNoticeAndStoreTheAppPicked() {
		// Registers a launcher activity in the shadow package manager so the app list has a row
		// containing "radio".
		ComponentName radio = new ComponentName("org.example.radio", "org.example.radio.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(radio);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(radio, launcher);

		Activity_Nightmode night = startFromMain();
		night.findViewById(R.id.icon0).performClick();
		// In this build a tap on slot 0 only shows the full-version notice.
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_msg);
		assertTrue(msg.getText().toString().contains(night.getString(R.string.msg_full_version_only_2)));
		ShadowDialog.getLatestDialog().dismiss();
		night.findViewById(R.id.icon1).performLongClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// what the licensed branch does: the picker, started for slot 1, returns "app", which is stored
		Intent pick = new Intent(night, Activity_AppList.class);
		night.startActivityForResult(pick, 2);
		Activity list = Host.follow(night);
		ListView lv = ((ListActivity) list).getListView();
		// Rows are built through the adapter's `getView`, since the list may not be laid out.
		// Every row whose label contains "radio" is clicked.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.app_label)).getText().toString().contains("radio")) lv.performItemClick(row, i, i);
		}
		// Robolectric does not pass results between activities, so the list's result is delivered
		// to the night display explicitly.
		shadowOf(night).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("org.example.radio", getPrefNightmodeLauncher(app, 1));
		// The stored app also gives the slot its icon.
		assertNotNull(((ImageButton) night.findViewById(R.id.icon1)).getDrawable());
	}

	@Test
	public void quietNightSetsRingerMutesNotificationsPunchesSleepBotSpeaksAndRestoresOnLeaving() {
		// The ringer mode and notification volume set here are what leaving must restore.
		audio().setRingerMode(RINGER_MODE_NORMAL);
		audio().setStreamVolume(STREAM_NOTIFICATION, 5, 0);
		setPrefNightmodeRingermode(app, RINGER_MODE_SILENT);
		// Turns on notification muting, the PUNCH broadcast and spoken time.
		prefs(app).putBoolean("mute_notifications", true).putBoolean("sb", true).putBoolean("tts", true).commit();
		setPrefTtsMsgNightdisplay(app, "It is %t");

		Activity_Nightmode night = startFromMain();
		assertEquals(RINGER_MODE_SILENT, audio().getRingerMode());
		assertEquals(0, audio().getStreamVolume(STREAM_NOTIFICATION));
		assertEquals(View.VISIBLE, night.findViewById(R.id.ringersilent).getVisibility());
		// `lastPunch` reads the value of the last PUNCH broadcast sent so far.
		assertEquals(2, lastPunch());

		// a long press speaks the time
		long t = SystemClock.uptimeMillis();
		touch(night, MotionEvent.ACTION_DOWN, 200, 200, t, t);
		// Holding for 1000 ms of looper time lets the long-press timeout pass before the release.
		later(1000);
		touch(night, MotionEvent.ACTION_UP, 200, 200, t, t + 1000);
		assertEquals(Service_TTS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		key(night, KeyEvent.KEYCODE_BACK);
		// Back restores the ringer mode and notification volume saved when the night display
		// began.
		assertEquals(RINGER_MODE_NORMAL, audio().getRingerMode());
		assertEquals(5, audio().getStreamVolume(STREAM_NOTIFICATION));
		assertEquals(1, lastPunch());
	}

	private int lastPunch() {
		// Starts at -1, which remains when no PUNCH broadcast was sent or it lacked the extra.
		// Later matches overwrite earlier ones, so the newest wins.
		int punch = -1;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.lslk.sleepbot.extras.PUNCH".equals(i.getAction())) punch = i.getIntExtra("punch", -1);
		return punch;
	}

	@Test
	public void settingsShowValuesPickModesAndRestartNightDisplayMenuForwardsBrightness() {
		setPrefBrightness(app, 6);
		Activity_Nightmode night = startFromMain();
		night.findViewById(R.id.iconSettings).performClick();
		// The same intent is later passed to `receiveResult` so that the result matches this
		// request.
		Intent open = next();
		// `setup()` runs create, start, resume and the following lifecycle steps, so the
		// preference list is filled.
		ActivityController<Activity_PreferencesNightdisplay> ctl = Robolectric.buildActivity(Activity_PreferencesNightdisplay.class, open).setup();
		Activity_PreferencesNightdisplay prefs = ctl.get();
		// The night display passes its brightness on, and the settings window uses it: 6/20 = 0.3.
		assertEquals(6 / 20f, brightness(prefs), 0.001);
		assertEquals(prefs.getString(R.string.nightdisplay_1_title) + prefs.getString(R.string.pref_nd_ringermode_2), summaries(prefs));
		assertNull(prefs.findPreference("flightmode"));	// not settable on this SDK

		clickPref(prefs, "nm_display");
		Activity mode = Host.follow(prefs);
		assertTrue(mode instanceof Activity_DialogNightdisplayMode);
		mode.findViewById(R.id.val_2).performClick();
		clickPref(prefs, "nd_ringermode");
		Host.follow(prefs).findViewById(R.id.val_0).performClick();
		// Pausing and resuming makes the screen rebuild the summaries from the stored choices.
		ctl.pause().resume();
		assertEquals(prefs.getString(R.string.nightdisplay_2_title) + prefs.getString(R.string.pref_nd_ringermode_0), summaries(prefs));

		// Changing the status bar preference makes back return `RESULT_FIRST_USER`, which the
		// night display takes as a reason to restart.
		clickPref(prefs, "nightdisplay_status");
		key(prefs, KeyEvent.KEYCODE_BACK);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(prefs).getResultCode());
		shadowOf(night).receiveResult(open, Activity.RESULT_FIRST_USER, null);
		assertTrue(night.isFinishing());
		Activity again = Host.follow(night);
		assertTrue(again instanceof Activity_Nightmode && again != night);
		// the status bar is wanted now, so the status icons are left to it; the ringer is silenced
		assertEquals(View.GONE, again.findViewById(R.id.battery).getVisibility());
		assertEquals(RINGER_MODE_SILENT, audio().getRingerMode());

		for (int item : new int[] {R.id.menu_alarms, R.id.menu_profiles, R.id.menu_settings, R.id.menu_help}) {
			shadowOf(again).clickMenuItem(item);
			// Every screen reached from the menu gets the brightness 6 as an extra.
			assertEquals(6, next().getIntExtra("brightness", 0));
		}
		shadowOf(again).clickMenuItem(R.id.menu_info);
		assertEquals(Activity_DialogHelp.class.getName(), next().getComponent().getClassName());
	}

	private static String summaries(PreferenceActivity a) {
		// The leading empty string turns the two CharSequence summaries into one String, writing
		// "null" for a missing summary.
		return "" + a.findPreference("nm_display").getSummary() + a.findPreference("nd_ringermode").getSummary();
	}

	private static void clickPref(PreferenceActivity a, String key) {
		// Finds the preference by its adapter position and clicks that list item with no view. The
		// test fails when no item has the key.
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				lv.performItemClick(null, i, i);
				return;
			}
		}
		fail("no preference " + key);
	}

	@Test
	public void alarmComesOnTopThenNightDisplayGoesOnOrEndsAsSet() throws Exception {
		setPrefNightmodeRingermode(app, RINGER_MODE_SILENT);
		// Runs the same scenario twice, first with the night display surviving a dismissed alarm
		// and then with it ending.
		for (boolean kills : new boolean[] {false, true}) {
			prefs(app).putBoolean("dismissing_alarm_kills_nd", kills).commit();
			app.sendBroadcast(new Intent("com.solvinex.android.gentlealarm.START_NIGHTDISPLAY"));
			Host.idle();
			// The broadcast starts the night display with no activity in front, hence
			// `follow(null)`.
			Activity night = Host.follow(null);
			assertTrue(night instanceof Activity_Nightmode);
			// an alarm in a few minutes; the AlarmManager fires it
			Calendar now = Calendar.getInstance(), at = Calendar.getInstance();
			at.add(Calendar.MINUTE, kills ? 3 : 2);
			setAlarm(at);
			// Fires the next scheduled PendingIntent directly; `null` means nothing was scheduled.
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
			if (alarm != null) alarm.operation.send();
			Host.idle();
			Activity front = Host.follow(night);
			// Both the current day and the alarm's day are checked, since an alarm a few minutes
			// ahead can fall on the next day.
			if (wednesday(now) || wednesday(at)) {
				// the unlicensed app rings no alarm on Wednesdays: the night display stays in front
				assertSame(night, front);
				night.finish();
				continue;
			}
			assertTrue(front instanceof Activity_AlarmAlert);
			// The silent ringer chosen for the night display stays set while the alarm rings.
			assertEquals(RINGER_MODE_SILENT, audio().getRingerMode());
			tap(front);	// shows the large buttons, if used
			View dismiss = front.findViewById(R.id.dismissLarge);
			// Falls back to the small dismiss button when the large ones stay hidden.
			if (!dismiss.isShown()) dismiss = front.findViewById(R.id.dismissSmall);
			dismiss.performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.info_pos).performClick();	// "dismiss the alarm?"
			Host.follow(front);
			// With `kills` set, dismissing ends the night display and restores the normal ringer;
			// otherwise the night display stays active and silent.
			assertEquals(kills, night.isFinishing());
			assertEquals(!kills, App.mNightdisplayActive);
			assertEquals(kills ? RINGER_MODE_NORMAL : RINGER_MODE_SILENT, audio().getRingerMode());
			// Finished by hand so that the next pass starts from a single new night display.
			if (!kills) night.finish();
		}
	}
}
