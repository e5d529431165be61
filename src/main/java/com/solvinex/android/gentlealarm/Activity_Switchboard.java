/*
 * Routes every launch of the app to a screen and then finishes without showing anything itself.
 * route first handles two special extras (download cancel and a restart of the main screen), then
 * takes the source from the "source" extra's ordinal or the desk-dock category. While getDeath()
 * is 0 or less only the main screen opens; otherwise the source and the launch-mode preferences
 * choose the main screen, the night display or nothing, through launchByMode. Any exception from
 * routing is reported, and the activity finishes in every case.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point without UI (launcher, desk dock, notifications, charger). It decides which screen
 * comes up and finishes in onCreate.
 */
public class Activity_Switchboard extends Activity {

	/**
	 * Who started the switchboard, passed as ordinal in the "source" extra. The ordinals only
	 * travel inside this app's own intents.
	 */
	public enum IntentSource { LAUNCHER, NOTIFICATION, CHARGER, DOCK, WIDGET };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getClass(), "onCreate");

		try {
			route(getIntent());
		} catch (Exception ex) {
			Util.reportError(getClass(), "route", ex, true);
		}
		// Called after errors too, so no empty activity stays on screen.
		finish();
	}

	private void route(Intent intent) {
		// the download notification: stop the running download
		if (intent.getBooleanExtra("cancelSounds", false)) {
			Log.i(getClass(), "cancel download");
			startService(new Intent(this, Service_Download.class).putExtra("cancel", true));
			return;
		}

		// the main screen asks for a fresh start of itself (language changed...)
		if (intent.getBooleanExtra("restart", false)) {
			Log.i(getClass(), "restart main");
			startActivity(new Intent(this, Activity_Main.class));
			return;
		}

		IntentSource source = IntentSource.LAUNCHER;
		// -1 marks a missing extra. An ordinal out of range falls through to the dock check and
		// then to LAUNCHER: "source" 3 gives DOCK, 7 gives LAUNCHER unless the intent has the
		// desk-dock category.
		int src = intent.getIntExtra("source", -1);
		if (src >= 0 && src < IntentSource.values().length) {
			source = IntentSource.values()[src];
		} else if (intent.hasCategory(Intent.CATEGORY_DESK_DOCK)) {
			source = IntentSource.DOCK;
		}
		Log.i(getClass(), "source " + source.toString());

		// an expired build only shows the main screen, which tells the user
		if (App.mEncryption.getDeath() <= 0) {
			launchMain();
			return;
		}

		switch (source) {
			case CHARGER:
				// true: outside night hours a charger event still opens the main screen.
				launchByMode(Preferences.getPrefDock(this), true);
				break;

			case DOCK:
				if (Preferences.getPrefChargerInsteadOfDock(this)) {
					// the charger broadcast takes care of it
					Log.i(getClass(), "dock ignored, charger mode");
				} else if (Preferences.getPrefDockFirstTime(this)) {
					startActivity(new Intent(this, Activity_DialogLaunchMode.class).putExtra("trigger", "dock"));
				} else {
					// false: outside night hours a dock event opens nothing.
					launchByMode(Preferences.getPrefDock(this), false);
				}
				break;

			case WIDGET:
				launchByMode(Preferences.getPrefWidgetLaunchmode(this), true);
				break;

			case NOTIFICATION:
				launchMain();
				break;

			default:	// LAUNCHER
				// A launch while the night display is active returns to it instead of the main
				// screen.
				if (App.mNightdisplayActive) {
					launchNightdisplay();
				} else {
					launchMain();
				}
				break;
		}
	}

	/**
	 * Starts the screen the launch mode asks for. Outside 20:00..06:00 NIGHT_FROM_20_TO_6 means
	 * the main screen if mainOtherwise, else nothing; NEVER starts nothing.
	 */
	private void launchByMode(int modeOrdinal, boolean mainOtherwise) {
		// A stored ordinal out of range falls back to NIGHT.
		Preferences.LaunchMode mode = Preferences.LaunchMode.NIGHT;
		if (modeOrdinal >= 0 && modeOrdinal < Preferences.LaunchMode.values().length) {
			mode = Preferences.LaunchMode.values()[modeOrdinal];
		}
		Log.i(getClass(), "launch mode " + mode.toString());

		switch (mode) {
			case NEVER:
				break;
			case MAIN:
				launchMain();
				break;
			case NIGHT:
				launchNightdisplay();
				break;
			case NIGHT_FROM_20_TO_6:
				if (Util.is20To6()) {
					launchNightdisplay();
				} else if (mainOtherwise) {
					launchMain();
				}
				break;
		}
	}

	private void launchMain() {
		Intent intent = new Intent(this, Activity_Main.class);
		// CLEAR_TOP reuses a main screen already in the task and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void launchNightdisplay() {
		// The night display is single; an active one is only brought to the front.
		Intent intent = new Intent(this, Activity_Nightmode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
