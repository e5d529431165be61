/*
 * Checks backup and restore from the settings screen and from a new install's info dialogs, and
 * that settings written to backup.json load back unchanged. Between backup and restore the tests
 * change alarm 1's enabled flag and the widget date format, so restored values can be told from
 * current ones. The next AlarmManager alarm and the last ALARM_INFO broadcast show that a restore
 * reschedules and republishes. Restores finish asynchronously, so waitFor polls the latest dialog
 * while running queued work.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solvinex.android.gentlealarm.SettingsTest.click;
import static com.solvinex.android.gentlealarm.SettingsTest.str;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 8: backup and restore of the alarms (backup.db) and the settings (backup.json). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private Context mApp;

	@Before
	public void acceptEula() {
		mApp = Host.app();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has its SD card
		App.mPref.setVSEula(mApp);
		App.mPref.setVSInfoPush(mApp, 1); // the stand-in server's push message, seen
		App.mPref.writePref(mApp);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, running idle work between checks so
		// the restore's result dialog can appear.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static String message(android.app.Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	private static boolean alarmEnabled() {
		// Alarm 1's enabled flag is the marker that tells the backed-up state from the current
		// one.
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(1L);
		boolean on = c.getColEnabled();
		c.close();
		return on;
	}

	private AlarmManager alarms() {
		return (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
	}

	// ---- job 6: backup and restore from the settings ----

	@Test
	public void backupWarnsBeforeOverwritingAndRestoreBringsBackAlarmsAndSettings() throws Exception {
		Activity main = Host.launch();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity_Preferences prefs = (Activity_Preferences) Host.follow(main);

		// no backup yet: restore says so
		click(prefs, "db_restore");
		assertEquals(str(R.string.error_no_backup), message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		// These are the values to find again after the restore: alarm 1 on and the date format
		// d.M.
		App.mDb.enableAlarm(1, true);
		Preferences.setPrefWidgetDateFormat(prefs, "d.M.");
		click(prefs, "db_backup");
		assertEquals(str(R.string.msg_backup_success), message(ShadowDialog.getLatestDialog()));
		File db = FileData.appFile("backup.db"), json = FileData.appFile("backup.json");
		assertTrue(db.length() > 0);
		// The settings file holds the date format as plain text.
		assertTrue(FileData.readFromFile(json).contains("d.M."));

		// a second backup asks first
		db.setLastModified(db.lastModified() - 3600000L);
		long before = db.lastModified();
		click(prefs, "db_backup");
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		// The warning names the time of the existing backup.
		assertEquals(String.format(str(R.string.warning_backup_exists), Util.getLogTimeStr(before)), message(warning));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(db.lastModified() > before);

		// the user changes things, then restores
		App.mDb.enableAlarm(1, false);
		// Rescheduling with alarm 1 off leaves nothing pending, so the assertion after the restore
		// shows the restore scheduled again.
		Alarm.scheduleNextAlarmKeepOngoing(prefs);
		assertEquals(null, shadowOf(alarms()).getNextScheduledAlarm());
		Preferences.setPrefWidgetDateFormat(prefs, "yyyy");
		click(prefs, "db_restore");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation names the backup's modification time.
		assertTrue(message(ask).contains(Util.getLogTimeStr(db.lastModified())));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& str(R.string.msg_restore_success).equals(message(ShadowDialog.getLatestDialog())));
		assertTrue(alarmEnabled());
		assertEquals("d.M.", Preferences.getPrefWidgetDateFormat(prefs));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		// the widget gets the restored alarm in the restored date format
		Intent info = shadowOf((android.app.Application) mApp).getBroadcastIntents().stream().filter(i -> "com.solvinex.android.gentlealarm.ALARM_INFO".equals(i.getAction())).reduce((a, b) -> b).get();
		// line2 holds the alarm time formatted with the restored pattern.
		assertEquals(new SimpleDateFormat("d.M.").format(new Date(info.getLongExtra("time", 0))), info.getStringExtra("line2"));

		// the backup is gone (card taken out) by the time the user says yes: the restore says it failed
		click(prefs, "db_restore");
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The file is removed after the question is shown but before the answer, so the restore
		// meets a missing file.
		assertTrue(db.delete());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& str(R.string.msg_restore_failure).equals(message(ShadowDialog.getLatestDialog())));
		// A failed restore leaves the database as it was, with alarm 1 still on.
		assertTrue(alarmEnabled());
	}

	// ---- job 6: a new install with a backup on the card offers the restore ----

	@Test
	public void newInstallWithABackupOffersTheRestoreOnTheMainScreen() throws Exception {
		App.mDb.enableAlarm(1, true);
		File backup = FileData.appFile("backup.db");
		// The live database with alarm 1 enabled is copied as the backup, then the alarm is turned
		// off, so alarm 1 being on again proves the restore worked.
		FileData.copyFile(mApp.getDatabasePath("GentleAlarm"), backup, true);
		App.mDb.enableAlarm(1, false);
		Activity main = Host.launch();
		// The info dialogs come in order: the trial notice, then the welcome text, then the
		// restore offer.
		assertTrue(infoMsg().startsWith(str(R.string.info_msg_unlicensed)));
		infoButton(R.id.info_neg); // trial notice: not now
		assertTrue(infoMsg().startsWith(str(R.string.info_msg_common1)));
		infoButton(R.id.info_pos); // welcome text
		assertEquals(String.format(str(R.string.msg_restore), Util.getLogTimeStr(backup.lastModified())), infoMsg());
		infoButton(R.id.info_pos);
		waitFor(() -> str(R.string.msg_restore_success).equals(infoMsg()));
		assertTrue(alarmEnabled());
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
	}

	/** The message of the Dialog_Info in front; "" while another dialog (the restore's progress) is. */
	private static String infoMsg() {
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_msg);
		// A dialog without an info_msg view yields "", so waitFor keeps polling.
		return msg == null ? "" : msg.getText().toString();
	}

	private static void infoButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Host.idle();
	}

	// ---- rule: savePreferences → loadPreferences gives back every value ----

	@Test
	public void savedSettingsLoadBackWithEveryValueAndABrokenFileChangesNothing() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		// store every backed-up setting, then give each one a value other than its default
		Preferences.savePreferences(mApp);
		Preferences.loadPreferences(mApp);
		JSONObject keys = new JSONObject(FileData.readFromFile(FileData.appFile("backup.json")));
		SharedPreferences.Editor e = sp.edit();
		for (Map.Entry<String, ?> p : sp.getAll().entrySet()) {
			Object v = p.getValue();
			// Only keys present in the backup are changed, since no other key could come back from
			// the file.
			if (!keys.has(p.getKey())) continue;
			if (v instanceof Boolean) e.putBoolean(p.getKey(), !(Boolean) v);
			else if (v instanceof Integer) e.putInt(p.getKey(), (Integer) v + 1);
			else if (v instanceof Long) e.putLong(p.getKey(), (Long) v + 1);
			else if (v instanceof Float) e.putFloat(p.getKey(), (Float) v / 2);
			else if (((String) v).matches("\\d+")) e.putString(p.getKey(), String.valueOf(Integer.parseInt((String) v) + 1));
			else e.putString(p.getKey(), v + "x");
		}
		// commit writes synchronously, so the save below sees the changed values.
		e.commit();
		Preferences.savePreferences(mApp);
		JSONObject json = new JSONObject(FileData.readFromFile(FileData.appFile("backup.json")));
		// The file records the app's version code under VERSION.
		assertEquals(VersionInfo.getVersionCodeApp(mApp), json.getInt("VERSION"));
		Map<String, Object> saved = new HashMap<>(sp.getAll());

		// Clearing every preference proves that the load alone brings each value back.
		sp.edit().clear().commit();
		Preferences.loadPreferences(mApp);
		int n = 0;
		for (Iterator<String> k = json.keys(); k.hasNext(); n++) {
			String key = k.next();
			// read as false from SDK 17 on, whatever is stored
			if (key.equals("VERSION") || key.equals("flightmode") || key.equals("battery_25_flightmode")) continue;
			assertNotNull(key, saved.get(key));
			assertEquals(key, saved.get(key), sp.getAll().get(key));
		}
		// n counts every key, skipped ones included; more than 60 rules out a near-empty file
		// passing the loop.
		assertTrue(n > 60);

		// a broken settings file neither throws nor changes anything
		FileData.writeToFile(FileData.appFile("backup.json"), "[1, 2", false);
		Preferences.loadPreferences(mApp);
		FileData.writeToFile(FileData.appFile("backup.json"), "[1, 2]", false);
		Preferences.loadPreferences(mApp);
		// widget_date still holds the value saved before the clear, so neither broken file changed
		// anything.
		assertEquals(saved.get("widget_date"), Preferences.getPrefWidgetDateFormat(mApp));
	}
}
