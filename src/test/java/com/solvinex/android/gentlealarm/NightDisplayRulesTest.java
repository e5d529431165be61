/*
 * Checks the rules behind the night display. It covers how brightness levels map to window
 * brightness and filter overlays, which wake lock each display mode holds, and what audio, wake
 * and brightness state is restored when the display ends. It also covers how charger, dock and
 * undock events start or end the display, depending on the preferences. Each test starts from
 * NightDisplayTest's fresh() and uses its helpers to start the display and read its state. Events
 * are sent as broadcasts, and the main looper is drained before results are read.
 */
package com.solvinex.android.gentlealarm;

import static android.media.AudioManager.*;
import static com.solvinex.android.gentlealarm.NightDisplayTest.*;
import static com.solvinex.android.gentlealarm.Preferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.view.*;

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
		fresh();
	}

	/** Level of the night display's wake lock, -1 if none is held. */
	private static int wakeLock() {
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		// Only the most recently created lock is checked. Its flags are read from the private
		// mFlags field, so the comparisons below need it to hold exactly the bare level.
		return wl != null && wl.isHeld() ? (Integer) ReflectionHelpers.getField(wl, "mFlags") : -1;
	}

	private static int alpha(View v) {
		// The filter's background must be a ColorDrawable; any other background throws a
		// ClassCastException.
		return ((ColorDrawable) v.getBackground()).getAlpha();
	}

	@Test
	public void brightnessGoesToScreenBrightnessAndFilters() {
		Activity a = startFromMain();
		Window w = a.getWindow();
		View bg = a.findViewById(R.id.filter_bg), fg = a.findViewById(R.id.filter_fg);
		// This call sets a known inactive starting point, so the flag returned by the next call is
		// measured from it.
		App.setBrightness(1, false, w, bg, fg);
		assertFalse(App.setBrightness(20, true, w, bg, fg));
		assertEquals(1f, brightness(a), 0.001);
		// crossing 10 (full/dim wake lock) is reported; low levels darken with both filters
		assertTrue(App.setBrightness(1, true, w, bg, fg));
		// Window brightness is level/20, so level 1 gives 0.05 and level 20 gives 1.0.
		assertEquals(0.05f, brightness(a), 0.001);
		assertTrue(alpha(bg) > 0 && alpha(fg) > 0);
		// Going from 1 to 10 is not reported, so level 10 stays on the same side of the threshold
		// as 1.
		assertFalse(App.setBrightness(10, true, w, bg, fg));
		// ambient light raises, never lowers; the scale is 1..20
		App.mAmbientLight = 16;
		assertEquals(16, App.getAdjustedBrightness(true, 3));
		assertEquals(3, App.getAdjustedBrightness(false, 3));
		// Ambient 16 raises 3 to 16, false ignores the ambient level, and 25 is clamped to 20.
		assertEquals(20, App.getAdjustedBrightness(true, 25));
		assertTrue(App.setBrightness(3, true, w, bg, fg));
		// The level is raised from 3 to 16 before it is applied, so 16/20 gives 0.8, and going
		// from 10 to 16 crosses the threshold.
		assertEquals(0.8f, brightness(a), 0.001);
		// inactive: no override, no filter
		App.setBrightness(1, false, w, bg, fg);
		// BRIGHTNESS_OVERRIDE_NONE leaves the system's own brightness in force.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(a), 0.001);
		assertEquals(0, alpha(bg) + alpha(fg));
	}

	@Test
	public void displayModesDecideTheWakeLockAndTouchModeDarkensAndWakes() {
		// Each row pairs a mode's ordinal with the lock level it should hold, where -1 means no
		// lock.
		int[][] modeAndLock = {{NightDisplayMode.AFTER_DELAY.ordinal(), -1}, {NightDisplayMode.KEEP_ALIVE.ordinal(), PowerManager.PARTIAL_WAKE_LOCK},
				{NightDisplayMode.STAY_ON.ordinal(), PowerManager.SCREEN_BRIGHT_WAKE_LOCK}};	// bright above brightness 10
		// Brightness 15 is above 10, so STAY_ON is expected to take the bright lock, not the dim
		// one.
		setPrefBrightness(app, 15);
		for (int[] m : modeAndLock) {
			setPrefNightmodeDisplay(app, m[0]);
			Activity night = startFromMain();
			assertEquals(m[1], wakeLock());
			key(night, KeyEvent.KEYCODE_BACK);
			// Back must release the lock in each round; otherwise the next mode's check would see
			// the previous lock.
			assertEquals(-1, wakeLock());
		}
		setPrefNightmodeDisplay(app, NightDisplayMode.TOUCH.ordinal());
		Activity night = startFromMain();
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, wakeLock());
		// After 9 seconds without input the dark screen covers the display at brightness 0.01.
		later(9000);
		assertTrue(night.findViewById(R.id.darkscreen).isShown());
		assertEquals(0.01f, brightness(night), 0.001);
		tap(night);	// only wakes it
		assertFalse(night.findViewById(R.id.darkscreen).isShown());
		// Touch mode brings the level back to 0.75.
		assertEquals(0.75f, brightness(night), 0.001);
	}

	@Test
	public void nightDisplayRestoresWhatItChangedButKeepsItAndItsModeAcrossARestart() {
		audio().setRingerMode(RINGER_MODE_NORMAL);
		audio().setStreamVolume(STREAM_MUSIC, 3, 0);
		setPrefNightmodeRingermode(app, RINGER_MODE_VIBRATE);
		setPrefNightmodeVolume(app, 9);
		setPrefNightmodeDisplay(app, NightDisplayMode.TOUCH.ordinal());
		Activity night = startFromMain();
		assertEquals(RINGER_MODE_VIBRATE, audio().getRingerMode());
		assertEquals(9, audio().getStreamVolume(STREAM_MUSIC));
		assertTrue(App.mNightdisplayRingermodeChanged);

		// the settings ask for a restart: changes and touch mode stay
		night.findViewById(R.id.iconSettings).performClick();
		// The settings screen's answer is simulated as RESULT_FIRST_USER for the intent it was
		// started with. The display then starts a new instance of itself, which follow picks up.
		shadowOf(night).receiveResult(next(), Activity.RESULT_FIRST_USER, null);
		Activity again = Host.follow(night);
		assertTrue(again instanceof Activity_Nightmode && again != night);
		assertEquals(RINGER_MODE_VIBRATE, audio().getRingerMode());
		// The restart keeps the ringer change and the touch mode's dim lock instead of restoring
		// them.
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, wakeLock());
		later(9000);
		assertTrue(again.findViewById(R.id.darkscreen).isShown());

		// END_NIGHTDISPLAY ends it; everything is restored
		app.sendBroadcast(new Intent("com.solvinex.android.gentlealarm.END_NIGHTDISPLAY"));
		Host.idle();
		assertTrue(again.isFinishing());
		assertFalse(App.mNightdisplayActive || App.mNightdisplayRingermodeChanged);
		// The ringer mode and music volume return to the values they had before the display
		// started: normal and 3.
		assertEquals(RINGER_MODE_NORMAL, audio().getRingerMode());
		assertEquals(3, audio().getStreamVolume(STREAM_MUSIC));
		assertEquals(-1, wakeLock());
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(again), 0.001);
	}

	/** Where the switchboard started by this intent leads (simple class name), or null. */
	private String routed(Intent switchboard) {
		if (switchboard == null) return null;
		Host.start(switchboard);
		Intent next = next();
		// For a class in the app's package, getShortClassName starts with a dot, which
		// substring(1) drops.
		return next == null ? null : next.getComponent().getShortClassName().substring(1);
	}

	private String powerConnected() {
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Host.idle();
		// Power connected starts the switchboard, and routed follows it one step to where it
		// leads.
		return routed(next());
	}

	private static Intent dock() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DESK_DOCK);
	}

	@Test
	public void chargerAndDockStartWhatTheLaunchModeSays() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The clock is not fixed here, so the expected result for NIGHT_FROM_20_TO_6 depends on
		// the real hour: the night display from 20:00 to 05:59, otherwise nothing.
		String nightHours = (hour >= 20 || hour < 6) ? "Activity_Nightmode" : null;
		assertNull(powerConnected());	// the charger counts only when set instead of the dock
		setPrefChargerInsteadOfDock(app, true);
		assertEquals("Activity_Nightmode", powerConnected());
		setPrefDock(app, LaunchMode.MAIN.ordinal());
		assertEquals("Activity_Main", powerConnected());
		setPrefDock(app, LaunchMode.NEVER.ordinal());
		assertNull(powerConnected());
		setPrefDock(app, LaunchMode.NIGHT_FROM_20_TO_6.ordinal());
		assertEquals(nightHours, powerConnected());
		// In charger mode the dock intent leads nowhere.
		assertNull(routed(dock()));	// the dock is left to the charger

		// the first docking asks for the launch mode
		setPrefChargerInsteadOfDock(app, false);
		Activity ask = Host.follow(Host.start(dock()));
		assertTrue(ask instanceof Activity_DialogLaunchMode);
		ask.findViewById(R.id.val_2).performClick();
		ask.findViewById(R.id.btn_ok).performClick();
		// The val_2 choice is stored as LaunchMode.NIGHT.
		assertEquals(LaunchMode.NIGHT.ordinal(), getPrefDock(app));
		assertEquals("Activity_Nightmode", routed(dock()));
		setPrefDock(app, LaunchMode.MAIN.ordinal());
		assertEquals("Activity_Main", routed(dock()));
		setPrefDock(app, LaunchMode.NIGHT_FROM_20_TO_6.ordinal());
		assertEquals(nightHours, routed(dock()));
	}

	private boolean endsOn(Activity night, Intent event) {
		app.sendBroadcast(event);
		Host.idle();
		// The result is whether the broadcast made the night display finish.
		return night.isFinishing();
	}

	private static Intent dockEvent(int state) {
		return new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state);
	}

	@Test
	public void undockAndPowerLossEndTheNightDisplayWhereSet() {
		Intent powerLoss = new Intent(Intent.ACTION_POWER_DISCONNECTED), undock = dockEvent(Intent.EXTRA_DOCK_STATE_UNDOCKED);
		// A sticky broadcast is kept, so receivers registered later still read the desk state.
		app.sendStickyBroadcast(dockEvent(Intent.EXTRA_DOCK_STATE_DESK));	// the system's dock state
		Activity night = startFromMain();
		assertFalse(endsOn(night, powerLoss));	// counts only in charger mode
		assertTrue(endsOn(night, undock));
		Intent main = next();
		assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
		// Undocking ends the display by starting Activity_Main with the "exit" extra set to true.
		assertTrue(main.getBooleanExtra("exit", false));

		setPrefChargerInsteadOfDock(app, true);
		app.sendStickyBroadcast(dockEvent(Intent.EXTRA_DOCK_STATE_DESK));
		night = startFromMain();
		assertFalse(endsOn(night, undock));
		App.setCurrentActivity(Display.DisplayID.ALARM);	// not while an alarm screen is in front
		assertFalse(endsOn(night, powerLoss));
		App.setCurrentActivity(Display.DisplayID.NIGHT);
		// With the night screen back in front, power loss in charger mode now ends the display.
		assertTrue(endsOn(night, powerLoss));
	}
}
