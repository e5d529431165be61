/*
 * Shows the night display settings from R.xml.nightdisplay and keeps two custom summaries, display
 * mode and ringer mode, in step with the stored preferences. Clicking either entry opens a dialog
 * activity, and onResume rereads both values afterwards, redrawing a summary only when its value
 * differs from the cached field. While the screen is resumed, a shared-preference listener watches
 * for changes to nightdisplay_status or battery_10, and the back key turns that flag into the
 * activity result. Optional intent extras set the window brightness and, when unlock is true,
 * disable the keyguard between onResume and onPause.
 */
package com.solvinex.android.gentlealarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;

/**
 * Night display settings screen. The back key reports RESULT_FIRST_USER if night display status or
 * battery_10 changed while the screen was open; otherwise it reports RESULT_OK.
 */
public class Activity_PreferencesNightdisplay extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Last values shown in the summaries; onResume compares fresh preference reads against them to
	 * decide whether the summary text must be rebuilt.
	 */
	private Preferences.NightDisplayMode mDisplayMode;
	private int mSilentMode;
	private int mBrightness;
	private boolean mKeepUnlocked;
	/**
	 * Handle returned by disableKeyguard and passed back to enableKeyguard; -1 means no keyguard
	 * handle is held.
	 */
	private int mKeyguardId;
	
	/**
	 * Set by onSharedPreferenceChanged and never cleared, so one change to either watched key
	 * makes the back key report RESULT_FIRST_USER.
	 */
	private boolean mRestartNightdisplay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App.updateConfigLang(this);
		
		mKeyguardId = -1;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mBrightness = extras.getInt("brightness", 0);
			// A brightness of 0, which is also the default when the extra is missing, leaves the
			// window brightness untouched.
			if (mBrightness > 0)
				App.setDisplayHardwareBrightness(mBrightness, getWindow());
			mKeepUnlocked = extras.getBoolean("unlock", false);
		}

		addPreferencesFromResource(R.xml.nightdisplay);

		// activity orientation
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));
		
		// Both fields are filled before the summary setters run, because those setters switch on
		// the fields rather than reading preferences.
		mDisplayMode = Preferences.getPrefNightmodeDisplay(this);
		mSilentMode = Preferences.getPrefNightmodeRingermode(this);

		// display mode and silent mode summaries
		setSummaryDisplayMode();
		setSummarySilentMode();

		findPreference("nm_display").setOnPreferenceClickListener(this);
		findPreference("nd_ringermode").setOnPreferenceClickListener(this);
		
		// hide flight mode options on SDK 17 and above
		if (Util.getSDKVersion()>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Each preference is removed through its parent category because removePreference only
			// drops direct children of the group it is called on.
			PreferenceCategory cat1 = (PreferenceCategory)findPreference("nd_general");
			Preference flightmode = findPreference("flightmode");
			cat1.removePreference(flightmode);
			PreferenceCategory cat2 = (PreferenceCategory)findPreference("nd_battery");
			Preference battery = findPreference("battery_25_flightmode");
			cat2.removePreference(battery);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mKeepUnlocked) {
			if (Log._VERBOSE) Log.d(getClass(), "onResume disable keyguard");
			mKeyguardId = App.mWakeLock.disableKeyguard(this);
		}
		
		// display mode summary
		Preferences.NightDisplayMode displayMode = Preferences.getPrefNightmodeDisplay(this);
		// The dialogs opened by onPreferenceClick store their choice, so returning from them lands
		// here and the summary is refreshed only if the stored mode changed.
		if (displayMode != mDisplayMode) {
			mDisplayMode = displayMode;
			setSummaryDisplayMode();
		}
		
		// silent mode summary
		int silentMode = Preferences.getPrefNightmodeRingermode(this);
		if (silentMode != mSilentMode) {
			mSilentMode = silentMode;
			setSummarySilentMode();
		}

		// register preferences listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mKeepUnlocked) {
			if (Log._VERBOSE) Log.d(getClass(), "onResume enable keyguard");
			// Re-enabling only happens when a handle was obtained; the call's return value is
			// stored back as the new handle.
			if (mKeyguardId != -1)
				mKeyguardId = App.mWakeLock.enableKeyguard(mKeyguardId);
		}
		
		// unregister preferences listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (Log._VERBOSE) Log.d(getClass(), "onPreferenceClick " + key);

		if ("nm_display".equals(key)) {
			Intent intentDialog = new Intent(this, Activity_DialogNightdisplayMode.class);
			startActivity(intentDialog);
		} else if ("nd_ringermode".equals(key)) {
			Intent intentDialog = new Intent(this, Activity_DialogRingerMode.class);
			// Tells the shared ringer-mode dialog which preference key to edit.
			intentDialog.putExtra("mode", "nd_ringermode");
			startActivity(intentDialog);
		}

		// Returning true marks the click as handled for every key, including keys not matched
		// above.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only called while the listener is registered, that is between onResume and onPause.
		if ("nightdisplay_status".equals(key)) {
			mRestartNightdisplay = true;
		} else if ("battery_10".equals(key)) {
			mRestartNightdisplay = true;
		} 
		
	}

	private void setSummaryDisplayMode() {
		Preference pref = findPreference("nm_display");
		if (pref!=null) {
			switch (mDisplayMode) {
			case AFTER_DELAY:
				pref.setSummary(getString(R.string.nightdisplay_0_title));
				break;
			case STAY_ON:
				pref.setSummary(getString(R.string.nightdisplay_1_title));
				break;
			case TOUCH:
				pref.setSummary(getString(R.string.nightdisplay_2_title));
				break;
			case STAY_ON_SCREENBURN:
				pref.setSummary(getString(R.string.nightdisplay_3_title));
				break;
			case KEEP_ALIVE:
				pref.setSummary(getString(R.string.nightdisplay_5_title));
				break;
			// Modes without a case keep whatever summary the XML gave the entry.
			default:
				break;
			}
		}
	}
	
	private void setSummarySilentMode() {
		Preference pref = findPreference("nd_ringermode");
		if (pref!=null) {
			// Values other than 0, 1 or 2 leave the summary unchanged.
			switch (mSilentMode) {
			case 0:
				pref.setSummary(getString(R.string.pref_nd_ringermode_0));
				break;
			case 1:
				pref.setSummary(getString(R.string.pref_nd_ringermode_1));
				break;
			case 2:
				pref.setSummary(getString(R.string.pref_nd_ringermode_2));
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The result is set before super.onKeyDown so it is in place when the default back
			// handling finishes the activity.
			if (mRestartNightdisplay) {
				// restart nightdisplay
				setResult(RESULT_FIRST_USER);
			} else {
				setResult(RESULT_OK);
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


}
