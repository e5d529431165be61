package com.solvinex.android.gentlealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The night display's jobs (issue 7), each from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class NightDisplayTest {

	private final Application app = Host.app();

	@Before
	public void freshStart() {
		// a new process: the night display's static state starts cleared
		App.mNightdisplayActive = false;
		App.mNightdisplayKeepChangesActive = false;
		App.resetNightdisplaySettings();
		App.mPref.setVSEula(app);
		App.mPref.writePref(app);
	}

	/** Main screen → "Night" button → night display in front. */
	static Activity_Nightmode startFromMain() {
		Activity main = Host.launch();
		main.findViewById(R.id.menuNightDisplay).performClick();
		Activity night = Host.follow(main);
		assertTrue(String.valueOf(night), night instanceof Activity_Nightmode);
		return (Activity_Nightmode) night;
	}

	static void touch(Activity a, int action, float x, float y, long downTime, long time) {
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
		a.findViewById(android.R.id.content).dispatchTouchEvent(e);
		e.recycle();
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void tap(Activity a) {
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, 200, 200, t, t);
		touch(a, MotionEvent.ACTION_UP, 200, 200, t, t + 50);
		later(400);
	}

	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.follow(a);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void nightDisplayShowsClockInNightColourWithNextAlarmAndBackReturnsToMain() {
		// an alarm in 90 minutes, set the way other apps do
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 90);
		boolean wednesday = at.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
		app.sendBroadcast(new Intent("com.solvinex.android.gentlealarm.SET_ALARM")
				.putExtra("hour", at.get(Calendar.HOUR_OF_DAY)).putExtra("minutes", at.get(Calendar.MINUTE)));
		Host.idle();

		Activity_Nightmode night = startFromMain();
		TextView time = (TextView) night.findViewById(R.id.time);
		assertEquals(night.getResources().getColor(R.color.night_display), time.getCurrentTextColor());
		assertTrue(time.getText().toString(), time.getText().toString().matches(".*\\d+:\\d\\d.*"));
		// the unlicensed app rings no alarm on Wednesdays, so none is shown then
		assertEquals(wednesday ? "" : "1 h 30 min", text(night, R.id.nextAlarm));
		// battery line (status bar not wanted): level from the battery broadcast
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50).putExtra("status", 3));
		Host.idle();
		assertEquals(View.VISIBLE, night.findViewById(R.id.battery).getVisibility());
		assertEquals(90, ((android.widget.ImageView) night.findViewById(R.id.battery)).getDrawable().getLevel());
		// default mode "stays on": fullscreen, a dim wake lock held
		assertTrue((night.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNotEquals(-1, App.mNightdisplayWakelockId);

		night.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity front = Host.follow(night);
		assertTrue(night.isFinishing());
		assertTrue(String.valueOf(front), front instanceof Activity_Main);
		assertFalse(App.mNightdisplayActive);
		assertEquals(-1, App.mNightdisplayWakelockId);
	}

	@Test
	public void leftEdgeSwipeSetsBrightnessAmbientLightRaisesItVolumeKeysChangeVolume() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager ssm = shadowOf(sm);
		ssm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		Preferences.setPrefBrightness(app, 4);
		Activity_Nightmode night = startFromMain();
		assertEquals(0.2f, night.getWindow().getAttributes().screenBrightness, 0.001);

		// swipe up along the left edge
		long t = SystemClock.uptimeMillis();
		touch(night, MotionEvent.ACTION_DOWN, 5, 300, t, t);
		touch(night, MotionEvent.ACTION_MOVE, 5, 200, t, t + 200);
		touch(night, MotionEvent.ACTION_UP, 5, 200, t, t + 250);
		int b = Preferences.getPrefBrightness(app);
		assertTrue("brightness " + b, b > 4 && b <= 20);
		assertTrue(Host.texts(night).toString(), Host.texts(night).contains(night.getString(R.string.display_value_brightness)));
		assertTrue(Host.texts(night).contains(b * 5 + "%"));
		assertEquals(b / 20f, night.getWindow().getAttributes().screenBrightness, 0.001);

		// bright ambient light raises the brightness
		Preferences.setPrefBrightness(app, 2);
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_LIGHT), new float[] {20000}).build());
		assertEquals(16 / 20f, night.getWindow().getAttributes().screenBrightness, 0.001);

		// volume keys
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		night.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(before - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(before - 1, Preferences.getPrefNightmodeVolume(app));
		assertTrue(Host.texts(night).contains(night.getString(R.string.display_value_volume)));
		assertTrue(Host.texts(night).contains((before - 1) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "%"));
	}

	@Test
	public void toolboxOffersBrightnessAndFontSizeAndBackgroundChangeRestartsNightDisplay() {
		Activity_Nightmode night = startFromMain();
		night.findViewById(R.id.iconCustomization).performClick();
		assertEquals(View.VISIBLE, night.findViewById(R.id.display_toolbox).getVisibility());
		for (int id : new int[] {R.id.display_tool_brightness, R.id.display_tool_fontsize, R.id.display_tool_background,
				R.id.display_tool_color, R.id.display_tool_font, R.id.display_tool_date, R.id.display_tool_time, R.id.display_tool_orientation})
			assertEquals(View.VISIBLE, night.findViewById(id).getVisibility());

		// font size tool: the volume keys now resize the clock
		int size = Preferences.getPrefNightmodeTextsize(night, night.getResources().getConfiguration().orientation);
		night.findViewById(R.id.display_tool_fontsize).performClick();
		night.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(Math.max(40, size * 90 / 100), Preferences.getPrefNightmodeTextsize(night, night.getResources().getConfiguration().orientation));

		// background tool → wallpaper dialog → OK: stored for the night display, which restarts
		night.findViewById(R.id.iconCustomization).performClick();
		night.findViewById(R.id.display_tool_background).performClick();
		Activity dialog = Host.follow(night);
		assertTrue(String.valueOf(dialog), dialog instanceof Activity_DialogWallpaper);
		dialog.findViewById(R.id.internal).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("internal", Preferences.getPrefBg(app, Display.DisplayID.NIGHT));
		assertTrue(night.isFinishing());
		Activity again = Host.follow(dialog);
		assertTrue(String.valueOf(again), again instanceof Activity_Nightmode && again != night);
		assertTrue(App.mNightdisplayActive);
	}

	@Test
	public void launcherSlotsShowFullVersionNoticeAndStoreTheAppPicked() {
		ComponentName radio = new ComponentName("org.example.radio", "org.example.radio.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(radio);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(radio, launcher);

		Activity_Nightmode night = startFromMain();
		night.findViewById(R.id.icon0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.texts(night).toString(), dialogText().contains(night.getString(R.string.msg_full_version_only_2)));
		ShadowDialog.getLatestDialog().dismiss();
		night.findViewById(R.id.icon1).performLongClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// the licensed branch: the picker started for slot 1 returns "app", which is stored
		Intent pick = new Intent(night, Activity_AppList.class);
		night.startActivityForResult(pick, 2);
		Activity list = Host.follow(night);
		ListView lv = ((ListActivity) list).getListView();
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.app_label)).getText().toString().contains("radio")) pos = i;
		}
		assertTrue(pos > 0);
		lv.performItemClick(null, pos, pos);
		assertTrue(list.isFinishing());
		shadowOf(night).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("org.example.radio", Preferences.getPrefNightmodeLauncher(app, 1));
		assertNotNull(((ImageButton) night.findViewById(R.id.icon1)).getDrawable());
	}

	private static String dialogText() {
		List<String> out = new ArrayList<>();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void quietNightSetsRingerMutesNotificationsPunchesSleepBotSpeaksAndRestoresOnLeaving() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		Preferences.setPrefNightmodeRingermode(app, AudioManager.RINGER_MODE_SILENT);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		sp.edit().putBoolean("mute_notifications", true).putBoolean("flightmode", true).putBoolean("sb", true)
				.putBoolean("tts", true).commit();
		Preferences.setPrefTtsMsgNightdisplay(app, "It is %t");

		Activity_Nightmode night = startFromMain();
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(View.VISIBLE, night.findViewById(R.id.ringersilent).getVisibility());
		assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
		assertEquals(2, lastPunch());

		// long press speaks the time
		long t = SystemClock.uptimeMillis();
		touch(night, MotionEvent.ACTION_DOWN, 200, 200, t, t);
		later(1000);
		touch(night, MotionEvent.ACTION_UP, 200, 200, t, t + 1000);
		Intent tts = shadowOf(app).getNextStartedService();
		assertNotNull(tts);
		assertEquals(Service_TTS.class.getName(), tts.getComponent().getClassName());

		night.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(1, lastPunch());
	}

	private int lastPunch() {
		int punch = -1;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.lslk.sleepbot.extras.PUNCH".equals(i.getAction())) punch = i.getIntExtra("punch", -1);
		return punch;
	}

	@Test
	public void settingsShowValuesPickModeAndRestartNightDisplayMenuForwardsBrightness() {
		Preferences.setPrefBrightness(app, 6);
		Activity_Nightmode night = startFromMain();
		night.findViewById(R.id.iconSettings).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		ActivityController<Activity_PreferencesNightdisplay> ctl = Robolectric.buildActivity(Activity_PreferencesNightdisplay.class, open).setup();
		Activity_PreferencesNightdisplay prefs = ctl.get();
		assertEquals(6 / 20f, prefs.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(prefs.getString(R.string.nightdisplay_1_title), prefs.findPreference("nm_display").getSummary());
		assertEquals(prefs.getString(R.string.pref_nd_ringermode_2), prefs.findPreference("nd_ringermode").getSummary());
		assertNull(prefs.findPreference("flightmode"));	// not settable on this SDK

		// display mode dialog: "touch"
		clickPref(prefs, "nm_display");
		Activity mode = Host.follow(prefs);
		assertTrue(String.valueOf(mode), mode instanceof Activity_DialogNightdisplayMode);
		mode.findViewById(R.id.val_2).performClick();
		assertTrue(mode.isFinishing());
		ctl.pause().resume();
		assertEquals(prefs.getString(R.string.nightdisplay_2_title), prefs.findPreference("nm_display").getSummary());

		clickPref(prefs, "nightdisplay_status");
		assertTrue(Preferences.getXMLPrefNightdisplayStatus(app));
		prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(prefs).getResultCode());
		shadowOf(night).receiveResult(open, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		assertTrue(night.isFinishing());
		Activity again = Host.follow(night);
		assertTrue(again instanceof Activity_Nightmode && again != night);
		// with the status bar wanted, the status icons are left to it
		assertEquals(View.GONE, again.findViewById(R.id.battery).getVisibility());

		// the menu forwards the brightness
		for (int item : new int[] {R.id.menu_alarms, R.id.menu_profiles, R.id.menu_settings, R.id.menu_help}) {
			shadowOf(again).clickMenuItem(item);
			assertEquals(6, shadowOf(app).getNextStartedActivity().getIntExtra("brightness", 0));
		}
		shadowOf(again).clickMenuItem(R.id.menu_info);
		assertEquals(Activity_DialogHelp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static void clickPref(PreferenceActivity a, String key) {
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
}
