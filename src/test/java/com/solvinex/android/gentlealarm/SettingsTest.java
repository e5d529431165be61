/*
 * Exercises the settings screen and the display tools through Robolectric as a user would: every
 * preference entry, the language choice, custom time and date patterns, volume calibration, the
 * about dialog and the hint reset. startApp prepares the stored state and launches Activity_Main
 * before every test, and openSettings goes from its menu to Activity_Preferences. click finds a
 * preference by key in the list adapter, taps it, keeps its row in sRow and returns the intent of
 * any activity it started. Many entries open a separate dialog activity, which the test runs
 * itself with Host.start. Afterwards reshow pauses and resumes the settings screen before the
 * summaries are checked, and positive confirms a DialogPreference dialog.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.media.AudioManager.STREAM_ALARM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: settings screen and its dialogs, language, time/date formats, volume calibration, about, hints. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Main activity launched before each test; tests navigate from it and check that it restarts
	 * or shows new formats.
	 */
	private Activity_Main mMain;

	@Before
	public void startApp() {
		// The state is written before launching, so the main screen starts with the EULA accepted.
		App.mPref.setVSEula(Host.app());
		App.mPref.setVSInfoPush(Host.app(), 1); // the stand-in server's push message, seen
		App.mPref.writePref(Host.app());
		mMain = (Activity_Main) Host.launch();
	}

	// main screen → menu → settings

	private Activity_Preferences openSettings() {
		// The result of Host.follow is cast to Activity_Preferences, so the test fails if the menu
		// tap opened something else.
		shadowOf(mMain).clickMenuItem(R.id.menu_settings);
		return (Activity_Preferences) Host.follow(mMain);
	}

	/** The row of the entry tapped last. */
	static View sRow;

	/** Taps the entry (scrolled into view); returns the activity it asks for, or null. */
	static Intent click(PreferenceActivity a, String key) {
		// The adapter is searched rather than the visible children, so entries further down the
		// list are found too; the row for sRow is built with getView.
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				sRow = ad.getView(i, null, lv);
				// performItemClick goes through the PreferenceActivity's list click handling, as a
				// tap does. After idling, the next started activity's intent is returned, or null
				// if none started.
				lv.performItemClick(null, i, ad.getItemId(i));
				Host.idle();
				return shadowOf(Host.app()).getNextStartedActivity();
			}
		}
		// fail throws AssertionError, so the null return after it only ends the method formally.
		fail("no entry " + key);
		return null;
	}

	static String str(int id) {
		return Host.app().getString(id);
	}

	static CharSequence summary(PreferenceActivity a, String key) {
		return a.findPreference(key).getSummary();
	}

	/** The screen comes back to the front after a dialog activity closed. */
	static void reshow(Activity a) {
		// The Instrumentation is read from the activity's private mInstrumentation field. Pausing
		// and then resuming runs onPause and onResume, as happens when a dialog activity on top
		// closes.
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		Host.idle();
	}

	/**
	 * Clicks the positive button of the preference's open dialog; getDialog is non-null only while
	 * that dialog is showing, so the entry must have been clicked first.
	 */
	static void positive(DialogPreference p) {
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	// ---- job 1: every entry of the settings screen ----

	@Test
	public void settingsEntriesOpenTheirDialogsStoreTheChoiceAndShowItInTheSummary() throws Exception {
		Activity_Preferences prefs = openSettings();
		// Before any choice, the dock entry's summary is pref_dock_2.
		assertEquals(str(R.string.pref_dock_2), summary(prefs, "dock"));

		// launch mode when docked: choose the main screen
		Intent i = click(prefs, "dock");
		// The entry starts its dialog activity with the preference key in the trigger extra.
		assertEquals("dock", i.getStringExtra("trigger"));
		// Host.start runs the intent as an activity; picking val_1 and pressing OK stores the dock
		// choice.
		Activity d = Host.start(i);
		d.findViewById(R.id.val_1).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		// launch mode of the widget; ringer mode
		i = click(prefs, "widget_launchmode");
		assertEquals("widget_launchmode", i.getStringExtra("trigger"));
		d = Host.start(i);
		d.findViewById(R.id.val_2).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		i = click(prefs, "yield_ringermode");
		// The ringer mode dialog gets no OK press; picking val_1 alone is enough for the summary
		// check below.
		Host.start(i).findViewById(R.id.val_1).performClick();
		// notification: only right before the alarm
		d = Host.start(click(prefs, "notify"));
		d.findViewById(R.id.notify_2).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		// spoken night display message: switch on with its default text
		i = click(prefs, "tts_nightdisplay");
		assertEquals(Activity_DialogTtsFormat.TTS_MODE.NIGHTDISPLAY.ordinal(), i.getIntExtra("mode", -1));
		d = Host.start(i);
		d.findViewById(R.id.enable).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		// Only after reshow do the summaries reflect the five choices made in the dialog
		// activities.
		reshow(prefs);
		assertEquals(str(R.string.pref_dock_1), summary(prefs, "dock"));
		assertEquals(str(R.string.pref_widget_2), summary(prefs, "widget_launchmode"));
		assertEquals(str(R.string.pref_ringer_mode_1), summary(prefs, "yield_ringermode"));
		assertEquals(str(R.string.pref_notify_detail_2), summary(prefs, "notify"));
		assertEquals(str(R.string.tts_nightdisplay_default), summary(prefs, "tts_nightdisplay"));

		// the widget's date format
		i = click(prefs, "widget_date");
		// The date entry opens the format dialog with widget set to true, so the pattern goes to
		// the widget's own date format.
		assertTrue(i.getBooleanExtra("widget", false));
		d = Host.start(i);
		((EditText) d.findViewById(R.id.format)).setText("d.M.");
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals("d.M.", Preferences.getPrefWidgetDateFormat(prefs));

		// widget colours: the background keeps its transparency
		i = click(prefs, "widget_bg_color");
		// The background colour picker is asked to allow transparency; confirming it keeps an
		// alpha of 0xA0.
		assertTrue(i.getBooleanExtra("trans", false));
		Host.start(i);
		Dialog_ColorPicker picker = (Dialog_ColorPicker) ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.ok).performClick();
		Host.idle();
		assertEquals(0xA0, Color.alpha(Preferences.getPrefWidgetBgColor(prefs)));
		// The text colour entry only has to start an activity.
		assertNotNull(click(prefs, "widget_color"));

		// font: each tap takes the next one and the entry shows it
		int font = Preferences.getPrefFontId(prefs);
		click(prefs, "font");
		assertEquals((font + 1) % 4, Preferences.getPrefFontId(prefs));
		assertEquals(Util.getFont(prefs, (font + 1) % 4, false), ((TextView) sRow.findViewById(R.id.font)).getTypeface());

		// puzzle setting: the list's choice goes to the summary
		click(prefs, "math_diff");
		// The ListPreference's dialog is read from the preference itself. Clicking item 2 stores
		// that value, and the summary shows entry 2 of puzzle_math_difficulty.
		AlertDialog list = (AlertDialog) ((ListPreference) prefs.findPreference("math_diff")).getDialog();
		shadowOf(list).clickOnItem(2);
		Host.idle();
		assertEquals(prefs.getResources().getTextArray(R.array.puzzle_math_difficulty)[2], summary(prefs, "math_diff"));

		// check box read by the code; debug log to a file
		click(prefs, "shake_dismiss");
		// One tap turns each check box on, so both start off here.
		assertTrue(Preferences.getXMLPrefShakeDismiss(prefs));
		click(prefs, "debug");
		assertTrue(Preferences.getXMLPrefDebug(prefs));

		// night display settings (the tap is now written to the debug log); EULA text
		assertEquals(Activity_PreferencesNightdisplay.class.getName(), click(prefs, "nd_screen").getComponent().getClassName());
		assertTrue(FileData.readFromFile(FileData.appFile("log.txt")).contains("onPreferenceClick nd_screen"));
		click(prefs, "eula");
		// The EULA entry opens an AlertDialog whose message is the whole eula_text.
		assertEquals(str(R.string.eula_text), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	// ---- job 2: language ----

	@Test
	@Config(qualifiers = "de")
	public void choosingALanguageAppliesItToTheResourcesAndRestartsTheScreens() {
		Activity_Preferences prefs = openSettings();
		assertEquals("de", prefs.getResources().getConfiguration().locale.getLanguage());
		click(prefs, "locale");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // English
		// Choosing a language finishes the settings screen and stores the code in VSLocale;
		// Host.follow then yields the restarted screen.
		assertTrue(prefs.isFinishing());
		assertEquals("en", App.mPref.getVSLocale(prefs));
		Activity_Preferences again = (Activity_Preferences) Host.follow(prefs);
		assertEquals("English", summary(again, "locale"));
		assertEquals("en", again.getResources().getConfiguration().locale.getLanguage());
		// The application's resources switch as well, not only those of the new activity.
		assertEquals("en", Host.app().getResources().getConfiguration().locale.getLanguage());

		// back on the main screen: it starts again (through the switchboard) in the new language
		reshow(mMain);
		assertTrue(mMain.isFinishing());
		Activity main = Host.follow(mMain);
		assertTrue(main instanceof Activity_Main && main != mMain);
		assertFalse(App.mMainScreenMustRestart);
		assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());

		// "system language" gives the phone's language back
		click(again, "locale");
		// Item 0 is the system language, so the restarted screen is German again.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("de", Host.follow(again).getResources().getConfiguration().locale.getLanguage());
	}

	// ---- job 3: time and date formats (main screen → menu → customization → time / date tool) ----

	@Test
	public void customTimeAndDatePatternsShowAsInTheExampleAndABrokenOneDoesNotThrow() {
		// The customization menu shows the display tools on the main screen; display_tool_time
		// opens Activity_DialogTimeFormat.
		shadowOf(mMain).clickMenuItem(R.id.menu_customization);
		mMain.findViewById(R.id.display_tool_time).performClick();
		Activity t = Host.follow(mMain);
		assertTrue(t instanceof Activity_DialogTimeFormat);
		// The system example has the form --> "..." and contains a digit, a colon and two digits.
		assertTrue(((TextView) t.findViewById(R.id.system_example)).getText().toString().matches("--> \".*\\d:\\d\\d.*\""));
		// The help table must hold more than one child row.
		assertTrue(((ViewGroup) t.findViewById(R.id.table_help)).getChildCount() > 1);
		// Switching to custom enables the format field; the example below it updates on every
		// setText.
		t.findViewById(R.id.custom).performClick();
		EditText format = t.findViewById(R.id.format);
		TextView example = t.findViewById(R.id.custom_example);
		format.setText("HH 'h' mm");
		String shown = example.getText().toString();
		// 'h' is quoted literal text, so the example reads two digits, " h ", and two digits.
		assertTrue(shown, shown.matches("--> \"\\d\\d h \\d\\d\""));
		// a broken pattern shows nothing and throws nowhere (example, clock); it comes back for mending
		format.setText("HH bb 'x");
		assertEquals("--> \"\"", example.getText().toString());
		// OK stores the broken pattern anyway, and the next opening shows it again in the field.
		t.findViewById(R.id.btn_ok).performClick();
		Host.idle();
		mMain.findViewById(R.id.display_tool_time).performClick();
		t = Host.follow(mMain);
		format = t.findViewById(R.id.format);
		assertEquals("HH bb 'x", format.getText().toString());
		format.setText("HH 'h' mm");
		t.findViewById(R.id.btn_ok).performClick();
		Host.idle();
		// After mending, the preference holds the new pattern and one of the main screen's texts
		// is a time in that form.
		assertEquals("HH 'h' mm", Preferences.getPrefTimeFormat(mMain));
		assertTrue(Host.texts(mMain).toString(), Host.texts(mMain).stream().anyMatch(s -> s.matches("\\d\\d h \\d\\d")));

		mMain.findViewById(R.id.display_tool_date).performClick();
		Activity d = Host.follow(mMain);
		assertTrue(d instanceof Activity_DialogDateFormat);
		d.findViewById(R.id.custom).performClick();
		((EditText) d.findViewById(R.id.format)).setText("'day' D");
		// The expected text is formatted the same way in the default locale, so the test holds on
		// any day. 'D' is the day of the year: on 1 February it gives "day 32".
		String day = new SimpleDateFormat("'day' D", Locale.getDefault()).format(new GregorianCalendar().getTime());
		assertEquals("--> \"" + day + "\"", ((TextView) d.findViewById(R.id.custom_example)).getText().toString());
		d.findViewById(R.id.btn_ok).performClick();
		Host.idle();
		assertTrue(Host.texts(mMain).toString(), Host.texts(mMain).contains(day));

		// the alarm list uses the new time format too (default alarm at 08:00)
		mMain.findViewById(R.id.display_tool_close).performClick();
		mMain.findViewById(R.id.menuAlarms).performClick();
		Activity list = Host.follow(mMain);
		assertTrue(Host.texts(list).toString(), Host.texts(list).stream().anyMatch(s -> s.contains("08 h 00")));
		// and so does the next-alarm notification once the alarm is switched on
		((ListView) list.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.enabled).performClick();
		Host.idle();
		Notification n = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Title and text are joined, so the time may appear in either.
		String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
		assertTrue(text, text.contains("08 h 00"));

		// Back keeps an edited pattern as OK does, and the clock shows it at once
		shadowOf(mMain).clickMenuItem(R.id.menu_customization);
		mMain.findViewById(R.id.display_tool_time).performClick();
		t = Host.follow(mMain);
		((EditText) t.findViewById(R.id.format)).setText("HH.mm");
		// onKeyDown is called directly with BACK; the pattern must be stored just as OK would
		// store it.
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertEquals("HH.mm", Preferences.getPrefTimeFormat(mMain));
		// HH.mm has a literal dot, so the clock shows a text such as 07.45.
		assertTrue(Host.texts(mMain).toString(), Host.texts(mMain).stream().anyMatch(s -> s.matches("\\d\\d\\.\\d\\d")));
	}

	// ---- job 4: volume calibration ----

	@Test
	public void volumeCalibrationStoresLoudestAndQuietestLevelAndRebuildsTheVolumeTable() throws Exception {
		Activity_Preferences prefs = openSettings();
		// The calibration entry is a DialogPreference; confirming it opens
		// Activity_VolumeCalibration.
		click(prefs, "volume_calib");
		positive((DialogPreference) prefs.findPreference("volume_calib"));
		Activity cal = Host.follow(prefs);
		assertTrue(cal instanceof Activity_VolumeCalibration);
		// the phone plays the bundled alarm sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioManager am = (AudioManager) cal.getSystemService(Context.AUDIO_SERVICE);
		// The alarm volume is set to 2, so the test can check after saving that it is restored.
		am.setStreamVolume(STREAM_ALARM, 2, 0);
		TextView maxTest = cal.findViewById(R.id.calib_max_test);
		maxTest.performClick(); // test tone at the loudest level, on the alarm stream turned up
		Host.idle();
		assertEquals(str(R.string.calib_stop), maxTest.getText().toString());
		// While the tone plays, the button reads calib_stop and the alarm stream is at its
		// maximum.
		assertEquals(am.getStreamMaxVolume(STREAM_ALARM), am.getStreamVolume(STREAM_ALARM));
		((SeekBar) cal.findViewById(R.id.calib_max)).setProgress(40);
		((SeekBar) cal.findViewById(R.id.calib_min)).setProgress(50);
		// With the max bar at 40, its label reads 50 %, so bar positions are not shown as percent
		// values directly.
		assertEquals("50 %", ((TextView) cal.findViewById(R.id.calib_max_value)).getText().toString());
		// Saving finishes the activity, stops the tone so the button reads calib_test again, and
		// puts the alarm volume back to 2.
		cal.findViewById(R.id.calib_save).performClick();
		assertTrue(cal.isFinishing());
		assertEquals(str(R.string.calib_test), maxTest.getText().toString());
		assertEquals(2, am.getStreamVolume(STREAM_ALARM));
		// The stored levels are 0.5 for the loudest and 0.0001 for the quietest.
		assertEquals(0.5f, Preferences.getPrefMaxVol(cal), 1e-4f);
		assertEquals(0.0001f, Preferences.getPrefMinVol(cal), 1e-6f);
		// AudioPlayer's private static sVOL_SCALE is rebuilt from the stored levels: index 40
		// gives 0.5 and index 1 gives 0.0001.
		float[] scale = ReflectionHelpers.getStaticField(AudioPlayer.class, "sVOL_SCALE");
		assertEquals(0.5f, scale[40], 1e-6f);
		assertEquals(0.0001f, scale[1], 1e-6f);
	}

	// ---- job 5: about and hints ----

	@Test
	public void aboutShowsVersionAndLicenceAndMailsTheVendorAndHintsCanBeReset() {
		Activity_Preferences prefs = openSettings();
		// The about dialog's version text must contain the app version and the not-licensed note.
		click(prefs, "about");
		AlertDialog about = (AlertDialog) ((DialogPreference) prefs.findPreference("about")).getDialog();
		String version = ((TextView) about.findViewById(R.id.version)).getText().toString();
		assertTrue(version, version.contains(VersionInfo.getVersionApp(prefs, true)));
		assertTrue(version, version.contains(str(R.string.text_not_licensed)));
		about.findViewById(R.id.email).performClick();
		// The mail button starts a chooser; the send intent inside it, under EXTRA_INTENT, is
		// addressed to about_email.
		Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(str(R.string.about_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// all hints and infos observed: none shows; after the reset they show again
		App.mPref.setVSInfoPanel(prefs, 0);
		shadowOf(mMain).clickMenuItem(R.id.menu_customization);
		assertEquals(0, ShadowToast.shownToastCount());
		click(prefs, "hints");
		// Confirming the reset changes the summary to the active text; night_exit will show again,
		// while install stays hidden.
		positive((DialogPreference) prefs.findPreference("hints"));
		assertEquals(str(R.string.pref_hints_active_summary), summary(prefs, "hints"));
		assertTrue(Dialog_Info.willBeShown(prefs, Dialog_Info.Info.night_exit));
		assertFalse(Dialog_Info.willBeShown(prefs, Dialog_Info.Info.install));
		shadowOf(mMain).clickMenuItem(R.id.menu_customization);
		// After the reset, opening customization shows hint_settings as a toast.
		assertEquals(str(R.string.hint_settings), ShadowToast.getTextOfLatestToast());
	}
}
