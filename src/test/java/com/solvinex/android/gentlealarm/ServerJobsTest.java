/*
 * Drives the app's server jobs through Robolectric: the sound and widget downloads, the licence
 * check, the update check, the online push message and ACRA error reporting, all against the
 * server named by Host.SERVER and the gentlealarm.server system property. setUp mounts external
 * storage and accepts the EULA before each test. Tests then launch the main activity, click away
 * start-up dialogs with launchAndSettle, pick menu entries with chooseMenu, and poll for
 * asynchronous results with waitFor. Between polls waitFor runs Host.idle, so main-looper work
 * posted by background threads gets done. Tests that repoint the server property restore it in a
 * finally block, so later tests still see the original value.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.acra.ErrorReporter;
import org.acra.ReportField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the vendor's servers, run against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Application context from Host.app(), set anew before every test and used for strings,
	 * preferences and the notification manager.
	 */
	private Context mCtx;

	@Before
	public void setUp() {
		// Every test here needs Host.SERVER, so a null value fails the test before any request is
		// made.
		assertNotNull(Host.SERVER);
		// Mounted storage is the baseline; downloadThatFailsOrBreaksOffLeavesNoFile switches it to
		// removed to provoke ERROR_SDCARD.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mCtx = Host.app();
		// The EULA is marked accepted and the preferences are written out before any activity
		// starts, so each launch begins from that state.
		App.mPref.setVSEula(mCtx);
		App.mPref.writePref(mCtx);
	}

	/**
	 * Polls at most 200 times with 25 ms sleeps, about 5 s, and runs Host.idle after each sleep so
	 * results posted to the main looper arrive. The final assert evaluates the condition once
	 * more, so a timeout fails with the given message.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			Host.idle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Launches the app and answers its start-up dialogs as a user in a hurry does ("not now", "OK"), until none comes. */
	private static Activity launchAndSettle() throws InterruptedException {
		Activity main = Host.launch();
		// quiet counts rounds since the last answered dialog, and each click resets it to 0. The
		// loop therefore ends only after 40 rounds, about 1 s, with no dialog showing. A dialog
		// that stays open after a click is clicked again in the next round.
		for (int quiet = 0; quiet < 40; quiet++) {
			Thread.sleep(25);
			Host.idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				// The negative button is preferred when it is visible; otherwise the positive
				// info_pos button is clicked.
				View neg = d.findViewById(R.id.info_neg);
				(neg != null && neg.getVisibility() == View.VISIBLE ? neg : d.findViewById(R.id.info_pos)).performClick();
				quiet = 0;
			}
		}
		return main;
	}

	/** Chooses the options menu entry with the given title, as the user does. */
	private static void chooseMenu(Activity activity, int titleId) {
		// A fresh RoboMenu is filled by onPrepareOptionsMenu, so only entries the activity
		// currently offers can be found. Titles are compared with contentEquals because MenuItem
		// titles are CharSequences.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getString(titleId).contentEquals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
				Host.idle();
				return;
			}
		}
		// Reaching this line means no entry has that title in the current state, which fails the
		// test.
		throw new AssertionError("no menu entry " + activity.getString(titleId));
	}

	@Test
	public void downloadSoundsFetchesAllTwelveWithNotifications() throws Exception {
		// a cancel (the progress notification's tap) with no download running starts none
		Robolectric.buildService(Service_Download.class, new Intent().putExtra("cancel", true)).create().startCommand(0, 1);
		// The service works off the main thread; the sleep and idle give it time to act before the
		// test checks that no sound file appeared.
		Thread.sleep(200);
		Host.idle();
		assertFalse(FileData.appFile("snd_0.ogg").exists());
		// started again while it runs, the one download goes on alone, and the cancel ends it
		ServiceController<Service_Download> running = Robolectric.buildService(Service_Download.class).create().startCommand(0, 1).startCommand(0, 2);
		running.get().onStart(new Intent().putExtra("cancel", true), 3);
		// After 1.5 s the cancel must have stopped the download before all sounds were local.
		Thread.sleep(1500);
		Host.idle();
		assertFalse("cancelled", DownloadManager.areSoundsLocal());
		Activity main = launchAndSettle();
		// The sounds entry asks for confirmation. Its positive button only requests the service,
		// so the test takes the recorded start intent and runs Service_Download itself with it.
		chooseMenu(main, R.string.menu_sounds);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent start = shadowOf(Host.app()).getNextStartedService();
		assertEquals(Service_Download.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(Service_Download.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("sounds downloaded", DownloadManager::areSoundsLocal);
		// The final notification is looked up under App.NOTIFICATION_DOWNLOAD and must carry the
		// download_done text.
		waitFor("result notification", () -> shadowOf(nm).getNotification(App.NOTIFICATION_DOWNLOAD) != null
				&& mCtx.getString(R.string.download_done).equals(shadowOf(shadowOf(nm).getNotification(App.NOTIFICATION_DOWNLOAD)).getContentText().toString()));
		// Comparing the byte length of the last sound with the server's source file shows the file
		// was written whole.
		assertEquals(new File("stubs/standin/data/downloads/sounds/snd_11.ogg").length(), FileData.appFile("snd_11.ogg").length());
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		// Once the sounds are local, onPrepareOptionsMenu leaves the download entry out.
		assertNull("no more download entry", menu.findMenuItem(main.getString(R.string.menu_sounds)));
	}

	@Test
	public void downloadThatFailsOrBreaksOffLeavesNoFile() throws Exception {
		// The property is saved so the finally block can restore it for later tests.
		String server = System.getProperty("gentlealarm.server");
		try {
			// A file the server lacks yields ERROR_NETWORK and leaves no partial file behind.
			assertEquals(DownloadManager.Result.ERROR_NETWORK, DownloadManager.downloadFileFromServer(new URL("https://www.download.example/downloads/sounds/missing.ogg"), "missing.ogg"));
			assertFalse(FileData.appFile("missing.ogg").exists());
			// Only the property changes here, yet a download of an existing sound now fails. So
			// requests go to the server the property names, not to the host in the URL.
			System.setProperty("gentlealarm.server", "http://127.0.0.1:1");
			assertEquals(DownloadManager.Result.ERROR_NETWORK, DownloadManager.downloadFileFromServer(new URL("https://www.download.example/downloads/sounds/snd_0.ogg"), "snd_0.ogg"));
			assertFalse(FileData.appFile("snd_0.ogg").exists());
		} finally {
			System.setProperty("gentlealarm.server", server);
		}
		// This runs after the server is restored, so ERROR_SDCARD can only come from the removed
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(DownloadManager.Result.ERROR_SDCARD, DownloadManager.downloadFileFromServer(new URL("https://www.download.example/downloads/sounds/snd_0.ogg"), "snd_0.ogg"));
	}

	@Test
	public void licenceKeyIsRefusedByTheServerAndTheAppStaysInTrial() throws Exception {
		Activity main = launchAndSettle();
		chooseMenu(main, R.string.menu_unlock);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.textbox)).setText(" Someone@Example.org ");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String wrongKey = mCtx.getString(R.string.info_title_wrong_key);
		// The server's refusal arrives asynchronously, so the test polls until a showing dialog's
		// title equals the wrong-key text.
		waitFor("wrong key dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView title = d == null ? null : (TextView) d.findViewById(R.id.info_title);
			return d != null && d.isShowing() && title != null && wrongKey.contentEquals(title.getText());
		});
		assertEquals("someone@example.org", App.mPref.getVSEmail(mCtx));
		assertFalse(App.mEncryption.isLicensed());
	}

	@Test
	public void licenceCheckWithoutServerGivesNetworkError() {
		String server = System.getProperty("gentlealarm.server");
		try {
			System.setProperty("gentlealarm.server", "http://127.0.0.1:1");
			// setPermissions returns a string resource id for its outcome; with the connection
			// failing, that id is error_license_network, compared as an Integer.
			assertEquals(Integer.valueOf(R.string.error_license_network), App.mEncryption.setPermissions(mCtx, "someone@example.org"));
			assertFalse(App.mEncryption.isLicensed());
		} finally {
			System.setProperty("gentlealarm.server", server);
		}
	}

	@Test
	public void updateCheckStoresTheOnlineVersionAndTellsOfANewerApp() throws Exception {
		launchAndSettle();
		// The expected toast text is the app name, a colon and a space, then msg_version.
		String expected = mCtx.getString(R.string.app_gentlealarm) + ": " + mCtx.getString(R.string.msg_version);
		waitFor("newer version toast", () -> ShadowToast.showedToast(expected));
		// The online version string is kept in preferences and parsed back here; the server's
		// reply must give app version 80 and widget version 3.
		VersionInfo stored = VersionInfo.extractVersionInfo(App.mPref.getVSOnlineVersion(mCtx));
		assertEquals(80, stored.versionApp);
		assertEquals(3, stored.versionWidget);
		assertTrue(App.mPref.getVSLastVersionCheck(mCtx) > 0);
		// An empty or unparsable string gives zero fields instead of throwing.
		assertEquals(0, VersionInfo.extractVersionInfo("").versionApp);
		assertEquals(0, VersionInfo.extractVersionInfo("garbage 3").versionWidget);
	}

	@Test
	public void widgetDownloadOpensTheInstaller() throws Exception {
		Activity main = launchAndSettle();
		// Clearing earlier started activities lets peekNextStartedActivity reach the installer
		// intent.
		shadowOf(Host.app()).clearNextStartedActivities();
		chooseMenu(main, R.string.menu_widget);
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.info_msg_btn).performClick();
		// The installer is recognised by the APK MIME type set on the intent.
		waitFor("installer started", () -> {
			Intent i = shadowOf(Host.app()).peekNextStartedActivity();
			return i != null && "application/vnd.android.package-archive".equals(i.getType());
		});
		// Equal byte lengths with the server's APK show the widget file was downloaded whole.
		assertEquals(new File("stubs/standin/data/downloads/GentleAlarmWidget.apk").length(), FileData.appFile("widget.apk").length());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pushMessageShowsOnceAndItsNeverButtonIsRemembered() throws Exception {
		String title = "News from the stand-in server";
		Host.launch();
		// The wait ends once the ad provider preference reads NONE, the value the online
		// configuration must set.
		waitFor("ad provider from the online configuration", () -> Preferences.getPrefAdProvider(mCtx) == AdViewWrp.AdProvider.NONE.ordinal());
		// the trial notice and the install info come first; each is closed as a user does
		waitFor("push message", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The condition returns true once the push message itself is showing. Any other
			// showing dialog is answered and the poll continues.
			if (d == null || !d.isShowing() || title.contentEquals(((TextView) d.findViewById(R.id.info_title)).getText())) return d != null && d.isShowing();
			View neg = d.findViewById(R.id.info_neg);
			(neg.getVisibility() == View.VISIBLE ? neg : d.findViewById(R.id.info_pos)).performClick();
			return false;
		});
		// Host.assertLabelsWhole inspects the push dialog's whole decor view; this test runs in
		// native graphics mode.
		Host.assertLabelsWhole(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		ShadowDialog.getLatestDialog().findViewById(R.id.info_neg).performClick();
		// The never button stores 1 in VSInfoPush, the same value SettingsTest's setup writes to
		// mark the message as seen.
		assertEquals(1, App.mPref.getVSInfoPush(mCtx));
		// Resetting ShadowDialog drops earlier dialogs, so getShownDialogs below lists only what
		// the second launch showed.
		ShadowDialog.reset();
		launchAndSettle();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = (TextView) d.findViewById(R.id.info_title);
			assertFalse("push message again", t != null && title.contentEquals(t.getText()));
		}
	}

	@Test
	public void reportedErrorsReachAcra() throws Exception {
		assertTrue(App.mUseACRA);
		List<String> reports = new CopyOnWriteArrayList<>();
		// the crash-report server can't be had: a sender in its place receives what ACRA sends
		ErrorReporter.getInstance().setReportSender(data -> reports.add(data.get(ReportField.STACK_TRACE)));
		Util.reportError(getClass(), "test report", new IllegalStateException("test"), true);
		waitFor("report sent", () -> !reports.isEmpty());
		// The failure message is the report itself, so a mismatch shows what ACRA actually sent.
		assertTrue(reports.get(0), reports.get(0).contains("IllegalStateException: test"));
	}
}
