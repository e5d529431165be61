package com.solvinex.android.gentlealarm;

import static com.solvinex.android.gentlealarm.NightDisplayTest.later;
import static com.solvinex.android.gentlealarm.NightDisplayTest.startFromMain;
import static com.solvinex.android.gentlealarm.NightDisplayTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The rules the night display rests on (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class NightDisplayRulesTest {

	private final Application app = Host.app();

	@Before
	public void freshStart() {
		App.mNightdisplayActive = false;
		App.mNightdisplayKeepChangesActive = false;
		App.resetNightdisplaySettings();
		App.mAmbientLight = 0;
		App.mPref.setVSEula(app);
		App.mPref.writePref(app);
	}

	private static int wakeLockLevel() {
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		return wl.isHeld() ? (Integer) ReflectionHelpers.getField(wl, "mFlags") : -1;
	}

	@Test
	public void brightnessGoesToScreenBrightnessAndFilters() {
		Activity a = startFromMain();
		View bg = a.findViewById(R.id.filter_bg), fg = a.findViewById(R.id.filter_fg);
		App.setBrightness(1, false, a.getWindow(), bg, fg);
		assertFalse(App.setBrightness(20, true, a.getWindow(), bg, fg));
		assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0.001);
		// the full/dim wake lock threshold is crossed at 10
		assertTrue(App.setBrightness(1, true, a.getWindow(), bg, fg));
		assertEquals(0.05f, a.getWindow().getAttributes().screenBrightness, 0.001);
		assertTrue(alpha(bg) > 0 && alpha(fg) > 0);
		assertFalse(App.setBrightness(10, true, a.getWindow(), bg, fg));
		assertTrue(alpha(fg) == 0);
		// ambient light raises, never lowers, and the scale ends at 20
		App.mAmbientLight = 16;
		assertEquals(16, App.getAdjustedBrightness(true, 3));
		assertEquals(3, App.getAdjustedBrightness(false, 3));
		assertEquals(18, App.getAdjustedBrightness(true, 18));
		assertEquals(20, App.getAdjustedBrightness(true, 25));
		assertEquals(1, App.getAdjustedBrightness(false, 0));
		assertTrue(App.setBrightness(3, true, a.getWindow(), bg, fg));
		assertEquals(0.8f, a.getWindow().getAttributes().screenBrightness, 0.001);
		// inactive: no override, no filter
		App.setBrightness(1, false, a.getWindow(), bg, fg);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(0, alpha(bg));
		assertEquals(0, alpha(fg));
	}

	private static int alpha(View v) {
		return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getAlpha();
	}

	@Test
	public void displayModesDecideWakeLockAndTouchModeDarkensAndWakes() {
		Preferences.setPrefNightmodeDisplay(app, Preferences.NightDisplayMode.KEEP_ALIVE.ordinal());
		Activity_Nightmode night = startFromMain();
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, wakeLockLevel());
		NightDisplayTest.back(night);
		assertEquals(-1, wakeLockLevel());

		Preferences.setPrefBrightness(app, 15);
		Preferences.setPrefNightmodeDisplay(app, Preferences.NightDisplayMode.STAY_ON.ordinal());
		night = startFromMain();
		assertEquals(10, wakeLockLevel());	// bright screen above brightness 10
		NightDisplayTest.back(night);

		Preferences.setPrefNightmodeDisplay(app, Preferences.NightDisplayMode.TOUCH.ordinal());
		night = startFromMain();
		assertEquals(6, wakeLockLevel());	// dim
		later(9000);
		assertEquals(View.VISIBLE, night.findViewById(R.id.darkscreen).getVisibility());
		assertEquals(0.01f, night.getWindow().getAttributes().screenBrightness, 0.001);
		tap(night);
		assertEquals(View.INVISIBLE, night.findViewById(R.id.darkscreen).getVisibility());
		assertEquals(0.75f, night.getWindow().getAttributes().screenBrightness, 0.001);
		// still touch mode after the settings ask for a restart
		tap(night);
		night.findViewById(R.id.iconSettings).performClick();
		shadowOf(night).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_FIRST_USER, null);
		Activity again = Host.follow(night);
		assertTrue(again instanceof Activity_Nightmode && again != night);
		later(9000);
		assertEquals(View.VISIBLE, again.findViewById(R.id.darkscreen).getVisibility());
	}

	@Test
	public void nightDisplayRestoresWhatItChangedButKeepsItAcrossSettingsAndRestart() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Preferences.setPrefNightmodeRingermode(app, AudioManager.RINGER_MODE_VIBRATE);
		Preferences.setPrefNightmodeVolume(app, 9);
		Activity_Nightmode night = startFromMain();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(App.mNightdisplayRingermodeChanged);

		// the settings screen keeps the changes; its "restart" result too
		night.findViewById(R.id.iconSettings).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		shadowOf(night).receiveResult(settings, Activity.RESULT_FIRST_USER, null);
		Activity again = Host.follow(night);
		assertTrue(again instanceof Activity_Nightmode && again != night);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertNotEquals(-1, wakeLockLevel());

		// END_NIGHTDISPLAY ends it and everything is restored
		app.sendBroadcast(new Intent("com.solvinex.android.gentlealarm.END_NIGHTDISPLAY"));
		Host.idle();
		assertTrue(again.isFinishing());
		assertFalse(App.mNightdisplayActive);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(-1, wakeLockLevel());
		assertFalse(App.mNightdisplayRingermodeChanged);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, again.getWindow().getAttributes().screenBrightness, 0.001);
	}
}
