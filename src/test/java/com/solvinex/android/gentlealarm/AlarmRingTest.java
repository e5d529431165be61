/*
 * Drives the app end to end under Robolectric. Each test fixes a weekday and time, stores profile
 * values and settings the way the app does, and creates the alarm through the app's screens. It
 * then acts as the system by firing the pending alert broadcast and stepping the main looper.
 * Helpers read back what the user would see and hear: texts, brightness, the playing MediaPlayer
 * and its volume, vibration, toasts, dialogs, notifications and the next scheduled alert. Local
 * time moves by shifting the default time zone, so setUp resets the app's statics and tearDown
 * restores the zone.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.*;
import static com.solvinex.android.gentlealarm.DbAdapter.ProfileCursor.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.function.Consumer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a ringing alarm and the rules they rest on. Every alarm is set in the app (alarm editor,
 * quick alarm) and rings when the test, as the system, sends its scheduled ALARM_ALERT broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

	/**
	 * JUnit builds a new instance for every test, so this holds the zone in force before the test,
	 * which tearDown restores after advanceClock has replaced it.
	 */
	private final TimeZone mZone = TimeZone.getDefault();
	/** the MediaPlayers the app created, in order */
	private final List<MediaPlayer> mPlayers = new ArrayList<>();

	@Before
	public void setUp() {
		// a new process starts without an alarm on screen (the app's statics outlive Robolectric's application)
		App.mAlarmUIActive = false;
		App.mAlarmIntentInfo = null;
		App.mPref.setVSEula(Host.app());
		App.mPref.writePref(Host.app());
		// the host's media: every source plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Every MediaPlayer the app creates is recorded in order; player() scans this list from
		// the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		// A registered accelerometer gives the app a sensor for the flip and shake tests, which
		// sense() then feeds.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	// ---- the host: clock, alarm manager, looper, speech engine ----

	/** Moves the local clock on (within the app's 10 minute tolerance for an alarm's time). */
	static void advanceClock(long ms) {
		// Only the zone's raw offset changes, never the instant: with offset 0 and ms = 60000, an
		// instant that read 07:59 now reads 08:00, while System.currentTimeMillis stays the same.
		TimeZone.setDefault(new SimpleTimeZone((int) (TimeZone.getDefault().getRawOffset() + ms), "Fixed"));
	}

	/** the local time of an instant, e.g. "Thu 08:00" */
	static String local(long time) {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(time);
		// %< reuses the same Calendar argument, so one value yields the weekday, hour and minute,
		// e.g. "Thu 08:00".
		return String.format(Locale.US, "%ta %<tH:%<tM", c);
	}

	static AlarmManager am() {
		return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
	}

	/** the pending ALARM_ALERT broadcast, or null */
	static ScheduledAlarm nextAlert() {
		ScheduledAlarm found = null;
		for (ScheduledAlarm a : shadowOf(am()).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// The last match in the shadow's list wins, skipping cancelled and unrelated alarms;
			// the result is null when nothing matches.
			if ("com.solvinex.android.gentlealarm.ALARM_ALERT".equals(i.getAction()) && !shadowOf(a.operation).isCanceled()) found = a;
		}
		return found;
	}

	static double nextAlertIn() {
		// Seconds from now to the pending alert, which must exist. The tests allow 3 s either way,
		// e.g. 480 ± 3 for an 8 minute snooze.
		return (nextAlert().triggerAtTime - System.currentTimeMillis()) / 1000.0;
	}

	/** When the alarm's time has come the system sends the scheduled broadcast; returns the screen it opened, or null. */
	static Activity ring() {
		ScheduledAlarm a = nextAlert();
		assertNotNull("no alarm scheduled", a);
		// Moves local time to one second past the trigger; max(0, ...) keeps an alarm that is
		// already due from moving the clock back.
		advanceClock(Math.max(0, a.triggerAtTime - System.currentTimeMillis()) + 1000);
		shadowOf(am()).fireAlarm(a);
		Host.idle();
		// The result is null when the broadcast opened no screen, as the lateness and Wednesday
		// tests expect.
		return Host.follow(null);
	}

	/** lets seconds pass on the main looper (fades, durations, timers) */
	static void pass(int seconds) {
		// Runs every task posted to the main looper that falls due within this span of simulated
		// time; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The system starts the speech service the app asked for, the engine initialises; returns what was spoken. */
	static String speak() {
		Intent intent = shadowOf(Host.app()).getNextStartedService();
		assertEquals(Service_TTS.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(Service_TTS.class, intent).create().startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The synthesis result is set before onInit, so it is in place for the synthesis that
		// follows the engine's start.
		shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Host.idle();
		// The text last passed to synthesizeToFile, which the tests compare word for word.
		return shadowOf(tts).getLastSynthesizeToFileText();
	}

	static SensorManager sensors() {
		return (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
	}

	static void sense(float z) {
		// Only z carries gravity: +9.8 reads as lying face up, -9.8 as face down, and the tests
		// use larger values such as 22 for shaking.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, z}).build());
	}

	static ShadowVibrator vibrator() {
		return shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE));
	}

	static Notification missedNotification() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(App.NOTIFICATION_MISSED_ALARM);
	}

	/** the last MediaPlayer the app started that is playing */
	MediaPlayer player() {
		// Scanning from the newest means a beep or speech started after the alarm sound is found
		// first; null when nothing is playing.
		for (int i = mPlayers.size() - 1; i >= 0; i--) if (shadowOf(mPlayers.get(i)).isReallyPlaying()) return mPlayers.get(i);
		return null;
	}

	// ---- the app's own ways to set things ----

	/** Main → Alarms → New alarm → Save; the editor's defaults: weekly Mon-Fri 08:00 with safe alarm, profile "Day off". */
	static long setAlarm(String name, String msg, Consumer<Activity> edit) {
		Activity main = Host.launch();
		// Main screen, then the alarm list, then its new-alarm menu item; edit runs on the editor
		// before Save so it can change the defaults.
		main.findViewById(R.id.menuAlarms).performClick();
		Activity list = Host.follow(main);
		shadowOf(list).clickMenuItem(R.id.menu_new_alarm);
		Activity editor = Host.follow(list);
		((EditText) editor.findViewById(R.id.name)).setText(name);
		((EditText) editor.findViewById(R.id.msg)).setText(msg);
		if (edit != null) edit.accept(editor);
		editor.findViewById(R.id.save).performClick();
		Host.idle();
		// The id is looked up by name, so alarms in one test must have different names.
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(name);
		long id = c.getColId();
		c.close();
		return id;
	}

	/** Changes profile 1 ("Day off") as its editor saves it (keys of DbAdapter.ProfileCursor). */
	static void profile(Object... keyValues) {
		// Starts from the stored profile 1, so keys that are not passed keep their values.
		DbAdapter.ProfileCursor c = App.mDb.getProfiles(1);
		Bundle b = App.mDb.setBundleProfile(1L, c);
		c.close();
		// Arguments alternate key and value. The value's type picks the Bundle method and anything
		// else is cast to Integer, so a long value must be written as 7L and an int as 7; an odd
		// count fails.
		for (int i = 0; i < keyValues.length; i += 2) {
			String k = (String) keyValues[i];
			Object v = keyValues[i + 1];
			if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
			else if (v instanceof Long) b.putLong(k, (Long) v);
			else if (v instanceof String) b.putString(k, (String) v);
			else b.putInt(k, (Integer) v);
		}
		App.mDb.updateProfile(b);
	}

	/** a setting as the settings screen stores it */
	static void setting(String key, Object value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
		// Booleans are stored as booleans and everything else as its string, e.g. 3 becomes "3";
		// commit writes synchronously before the app reads the value.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, value.toString());
		e.commit();
	}

	// ---- jobs ----

	@Test
	public void ringingPlaysTheProfilesSoundFadesInLightsUpShowsTheAlarmAndEndsAfterItsDuration() {
		// Thursday 07:59 is one minute before the editor's default 08:00.
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		String tone = "content://media/internal/audio/media/7";
		profile(SOUND, 7L, SOUNDURI, tone);
		// With the safe alarm off, the end of the duration snoozes instead of beeping.
		setAlarm("Work", "Get up", e -> ((CheckBox) e.findViewById(R.id.safeAlarm)).setChecked(false));
		assertEquals("Thu 08:00", local(nextAlert().triggerAtTime));

		Activity alert = ring();
		List<String> texts = Host.texts(alert);
		assertTrue(texts.toString(), texts.contains("Work") && texts.contains("Get up") && texts.contains("8:00 AM"));
		MediaPlayer player = player();
		assertEquals(DataSource.toDataSource(tone), shadowOf(player).getDataSource());
		assertTrue(shadowOf(player).isReallyPlaying());
		float startVol = shadowOf(player).getLeftVolume();
		// Brightness starts at 0.05 and rises with the fade to 0.5, the profile's light 50 read as
		// a fraction.
		assertEquals(0.05f, alert.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals("Fri 07:30", local(nextAlert().triggerAtTime));	// the next: tomorrow's pre-alarm (early alarm 30 min)

		pass(310);		// the profile's fade-in (300 s) to volume 80 and light 50
		float fullVol = shadowOf(player).getLeftVolume();
		assertTrue(startVol + " -> " + fullVol, fullVol > startVol * 5);
		assertEquals(0.5f, alert.getWindow().getAttributes().screenBrightness, 0.001f);
		// One more minute shows that the volume holds once the fade is over.
		pass(60);
		assertEquals(fullVol, shadowOf(player).getLeftVolume(), 0f);
		assertFalse(alert.isFinishing());

		pass(530);		// its duration (900 s) is over: without a safe alarm it snoozes
		assertFalse(shadowOf(player).isReallyPlaying());
		assertTrue(alert.isFinishing());
		// 480 s is the 8 minute snooze, counted from the end of the duration at 310 + 60 + 530 =
		// 900 s.
		assertEquals(480, nextAlertIn(), 3);
	}

	@Test
	public void preAlarmRingsFirstWithItsOwnSettingsThenTheMainAlarm() {
		// 07:54 is one minute before the pre-alarm, which is EARLYALARM = 300 s ahead of 08:00.
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 54);
		String tone = "content://media/internal/audio/media/8";
		profile(EARLYALARM, 300, EAFADEIN, 120, EASOUND, 8L, EASOUNDURI, tone);
		setAlarm("Work", "", null);
		assertEquals("Thu 07:55", local(nextAlert().triggerAtTime));

		Activity pre = ring();
		List<String> texts = Host.texts(pre);
		assertTrue(texts.toString(), texts.contains(pre.getString(R.string.button_early_alarm)) && texts.stream().anyMatch(t -> t.startsWith(pre.getString(R.string.alert_prealarm))));
		MediaPlayer prePlayer = player();
		assertEquals(DataSource.toDataSource(tone), shadowOf(prePlayer).getDataSource());
		// While the pre-alarm rings, the next alert is already the main alarm.
		assertEquals("Thu 08:00", local(nextAlert().triggerAtTime));
		pass(125);		// its fade-in to volume 25 and light 15
		float preVol = shadowOf(prePlayer).getLeftVolume();
		assertEquals(0.15f, pre.getWindow().getAttributes().screenBrightness, 0.001f);
		assertFalse(pre.isFinishing());
		pass(170);		// its duration (360 s) ends 10 s before the main alarm
		assertTrue(pre.isFinishing());
		assertFalse(shadowOf(prePlayer).isReallyPlaying());

		Activity main = ring();
		assertTrue(Host.texts(main).contains(main.getString(R.string.button_snooze)));
		// The main alarm uses the main sound, not the pre-alarm's.
		assertNotEquals(DataSource.toDataSource(tone), shadowOf(player()).getDataSource());
		pass(310);
		assertTrue(shadowOf(player()).getLeftVolume() > preVol);
		assertEquals(0.5f, main.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void snoozeButtonSnoozeDialogAndFlipScheduleTheAlarmAgain() throws Exception {
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		setting(Preferences.XML_BOOL_SNOOZE_VIBRATE, true);
		setting(Preferences.XML_BOOL_FLIP_SNOOZE, true);
		setAlarm("Work", "", null);

		Activity alert = ring();
		alert.findViewById(R.id.snoozeSmall).performClick();
		// The snooze vibration lasts 60 ms.
		assertEquals(60, vibrator().getMilliseconds());
		assertEquals(alert.getString(R.string.text_snooze_for, "8:00 min"), ShadowToast.getTextOfLatestToast());
		pass(1);
		assertTrue(alert.isFinishing());
		assertEquals(480, nextAlertIn(), 3);

		// the snooze rings; a long press or the options button open the snooze dialog, whose choice comes back in seconds
		Activity snoozed = ring();
		// The number of snoozes so far ends one of the texts, after a newline.
		assertTrue(Host.texts(snoozed).stream().anyMatch(t -> t.endsWith("\n" + snoozed.getString(R.string.alert_cnt_snoozes) + " 1")));
		snoozed.findViewById(R.id.snoozeSmall).performLongClick();
		// The long press is only checked for starting the dialog; the request from the options
		// button is the one that gets answered.
		assertEquals(Activity_DialogSnooze.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		snoozed.findViewById(R.id.snoozeOptionsSmall).performClick();
		Intent request = shadowOf(Host.app()).getNextStartedActivity();
		Activity dialog = Host.start(request);
		shadowOf((ListView) dialog.findViewById(R.id.snooze_list)).clickFirstItemContainingText("10 min");
		assertTrue(dialog.isFinishing());
		// The dialog's result is handed to the alarm screen here, as the system would deliver it
		// when the dialog finishes.
		shadowOf(snoozed).receiveResult(request, shadowOf(dialog).getResultCode(), null);
		pass(1);
		assertTrue(snoozed.isFinishing());
		assertEquals(600, nextAlertIn(), 3);

		// turning the phone face down snoozes
		Activity third = ring();
		// Face up first, then face down twice, with the second face-down reading coming 400 ms of
		// real time later rather than looper time.
		sense(9.8f);
		sense(-9.8f);
		Thread.sleep(400);
		sense(-9.8f);
		pass(1);
		assertTrue(third.isFinishing());
		assertEquals(480, nextAlertIn(), 3);
	}

	@Test
	public void dismissDisablesAOneTimeAlarmAfterConfirmationAndShakingDeletesAQuickAlarm() throws Exception {
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		setting(Preferences.XML_BOOL_SHAKE_DISMISS, true);
		// modeDate makes this a one-time alarm.
		long once = setAlarm("Once", "", e -> e.findViewById(R.id.modeDate).performClick());
		Activity main = Host.launch();		// and a quick alarm in 2 minutes (a system alarm)
		main.findViewById(R.id.menuQuickalarm).performClick();
		Activity quick = Host.follow(main);
		quick.findViewById(R.id.modeCountdown).performClick();
		View_TimePicker picker = quick.findViewById(R.id.timePicker);
		picker.setCurrentHour(0);
		picker.setCurrentMinute(2);
		picker.getChildAt(1).performClick();
		long system = App.mDb.getAlarmDetails(quick.getString(R.string.text_quickalarm)).getColId();

		Activity alert = ring();
		MediaPlayer player = player();
		alert.findViewById(R.id.dismissSmall).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The sound keeps playing while the confirmation is open.
		assertTrue(confirm.isShowing() && shadowOf(player).isReallyPlaying());
		confirm.findViewById(R.id.info_pos).performClick();
		Host.idle();
		assertFalse(shadowOf(player).isReallyPlaying());
		assertTrue(alert.isFinishing());
		DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails(once);
		assertFalse(c.getColEnabled());
		c.close();
		assertTrue(Host.follow(null) instanceof Activity_Main);	// unlicensed: the main screen, not the profile's app

		alert = ring();
		Dialog before = ShadowDialog.getLatestDialog();
		long still = System.currentTimeMillis() + 5200;		// lying still first, then shaken
		// Each step sends one reading, sleeps 20 ms of real time and runs any due looper tasks.
		// After 5.2 s lying still, readings alternate 9.8 and 22 for up to 3 s, or until the
		// screen finishes.
		for (int i = 0; System.currentTimeMillis() < still + 3000 && !alert.isFinishing(); i++) {
			sense(System.currentTimeMillis() < still || i % 2 == 0 ? 9.8f : 22f);
			Thread.sleep(20);
			pass(0);
		}
		pass(1);
		assertTrue(alert.isFinishing());
		assertSame(before, ShadowDialog.getLatestDialog());	// no confirmation
		// The shaken quick alarm is deleted, and with the one-time alarm disabled no alert is
		// left.
		assertFalse(App.mDb.existsAlarm(system));
		assertNull(nextAlert());
	}

	@Test
	public void safeAlarmBeepsAndVibratesWhenTheSoundEndsUndismissedThenSnoozesAndReportsMissed() {
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		setAlarm("Work", "", null);

		Activity alert = ring();
		MediaPlayer sound = player();
		assertFalse(vibrator().isVibrating());
		pass(905);		// the profile's duration
		assertFalse(shadowOf(sound).isReallyPlaying());
		MediaPlayer beep = player();
		assertTrue(beep != sound && shadowOf(beep).isReallyPlaying());
		assertTrue(vibrator().isVibrating());
		assertTrue(Host.texts(alert).stream().anyMatch(t -> t.startsWith(alert.getString(R.string.text_safe_alarm) + ": ")));
		// The safe alarm lights the screen fully, at 1.0.
		assertEquals(1.0f, alert.getWindow().getAttributes().screenBrightness, 0.001f);
		// No missed-alarm notification yet; it appears only once the safe alarm ends undismissed.
		assertNull(missedNotification());

		pass(185);		// the safe alarm's 180 s
		assertFalse(shadowOf(beep).isReallyPlaying() || vibrator().isVibrating());
		assertTrue(alert.isFinishing());
		assertEquals(480, nextAlertIn(), 3);
		assertNotNull(missedNotification());
	}

	/** Lateness needs the app's own clock to move: instrumented, the app's System.currentTimeMillis reads Robolectric's clock. */
	@Test
	@Config(instrumentedPackages = "com.solvinex.android.gentlealarm")
	public void anAlarmDeliveredLateIsNotPlayedAndLeavesTheMissedAlarmNotification() {
		// Robolectric's clock starts at the real current time, so the app's clock and the local
		// clock begin together.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		setAlarm("Work", "", null);
		ScheduledAlarm a = nextAlert();
		// Both clocks are moved 6 minutes past the trigger; e.g. a trigger 60 s away gives 60000 +
		// 360000 ms.
		long late = a.triggerAtTime - System.currentTimeMillis() + 6 * 60000;
		ShadowSystemClock.advanceBy(Duration.ofMillis(late));
		advanceClock(late);
		shadowOf(am()).fireAlarm(a);
		Host.idle();
		assertNull(Host.follow(null));
		String text = missedNotification().extras.getString(Notification.EXTRA_TEXT);
		assertTrue(text, text.endsWith("(Work): alarm missed"));
		// The next alert is Friday's pre-alarm, 30 minutes before 08:00.
		assertEquals("Fri 07:30", local(nextAlert().triggerAtTime));
	}

	/** Rings "Work" ("Get up") on Thursday at 08:00 with the time spoken each minute and a dismiss message. */
	private static Activity ringSpeaking() {
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		setting(Preferences.XML_BOOL_TTS, true);
		// With confirmation off, a dismiss click dismisses and speaks the message at once.
		setting(Preferences.XML_BOOL_CONFIRM_ON_DISMISS, false);
		profile(TTS, 60, TTSDISMISS, true);
		// The engine must report US English as available.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		setAlarm("Work", "Get up", null);
		return ring();
	}

	@Test
	public void spokenTimeAtTheProfilesIntervalAndTheDismissMessage() {
		Activity alert = ringSpeaking();
		MediaPlayer alarm = player();
		// Nothing is spoken before the first 60 s interval.
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		pass(61);
		float loud = shadowOf(alarm).getLeftVolume();
		assertEquals("It is 8 o'clock in the morning . Work . Get up", speak());	// the local clock stands at 08:00
		assertNotSame(alarm, player());		// the speech plays
		assertTrue(shadowOf(alarm).getLeftVolume() < loud);		// quieter while it speaks
		pass(60);
		// The interval repeats: another speech request comes after the next 60 s.
		assertNotNull(speak());

		alert.findViewById(R.id.dismissSmall).performClick();
		String spoken = speak();
		assertTrue(spoken, spoken.matches("Alarm dismissed after \\d+ minutes \\. Have a nice Thursday \\."));
	}

	@Test
	public void speechThatCannotBeMadeStillEndsAndARequestWhileTheEngineStartsIsDroppedAsWhileItSpeaks() {
		Activity alert = ringSpeaking();

		// the engine never reports the spoken time done: after the app's 15 s the speech service ends
		pass(61);
		ServiceController<Service_TTS> service = Robolectric.buildService(Service_TTS.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		pass(16);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// the memory card is gone, so the speech has no file to go to: the service ends at once
		File card = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/null/card"));
		// 61 + 16 + 44 = 121 s after ringing, past the second interval at 120 s, so the next
		// speech request is pending.
		pass(44);
		service = Robolectric.buildService(Service_TTS.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());

		// dismissed while the engine for the next spoken time still starts: that time is spoken, the dismiss message is dropped
		pass(60);
		// A further 60 s reaches 181 s, past the third interval at 180 s.
		service = Robolectric.buildService(Service_TTS.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		alert.findViewById(R.id.dismissSmall).performClick();
		// The dismiss request reaches the same service as start 2, before its engine has
		// initialised.
		service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
		shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Host.idle();
		assertEquals("It is 8 o'clock in the morning . Work . Get up", shadowOf(engine).getLastSynthesizeToFileText());
		// No new engine was created for the dismiss message.
		assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void aRadioAlarmSnoozedAfterItsPlaylistFailedStaysSilentAndLeavesTheRingerSettingAsItWas() throws Exception {
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		// SOUNDTYPE selects streaming, with the playlist URL as the sound and no sound id.
		profile(SOUNDTYPE, Media.SoundType.STREAM.ordinal(), SOUND, 0L, SOUNDURI, "http://radio.example/live.m3u");
		setAlarm("Work", "", null);
		String ringerStreams = "mode_ringer_streams_affected";		// the phone's: the streams its silent mode silences
		// The value is set before ringing and must read the same after the snooze.
		Settings.System.putInt(Host.app().getContentResolver(), ringerStreams, 166);
		// Port 0 takes any free local port; the gentlealarm.server property points the app at it.
		try (ServerSocket station = new ServerSocket(0)) {
			System.setProperty("gentlealarm.server", "http://127.0.0.1:" + station.getLocalPort());
			Activity alert = ring();		// it asks the station for the playlist; the station has none
			try (Socket s = station.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the empty line that ends them, then answers.
				while (!request.readLine().isEmpty()) {}
				s.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
			}
			// Waits up to 500 × 10 ms = 5 s of real time until the answer has posted work to the
			// main looper.
			for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);	// the answer is in
			alert.findViewById(R.id.snoozeSmall).performClick();	// before the app has turned to its beep
			pass(1);
		} finally {
			// Restored in finally so later tests reach Host.SERVER again even if this one fails.
			System.setProperty("gentlealarm.server", Host.SERVER.getAddress());
		}
		assertNull(player());
		assertEquals(166, Settings.System.getInt(Host.app().getContentResolver(), ringerStreams, 0));
		assertEquals(480, nextAlertIn(), 3);
	}

	@Test
	public void unlicensedNoAlarmRingsOnWednesday() {
		// Tuesday 23:57 is one minute before the alarm set for 23:58.
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.TUESDAY, 23, 57);
		setAlarm("Late", "", e -> {
			View_TimePicker picker = e.findViewById(R.id.timePicker);
			picker.setCurrentHour(23);
			picker.setCurrentMinute(58);
		});
		assertEquals("Tue 23:58", local(nextAlert().triggerAtTime));

		Activity tuesday = ring();
		assertTrue(tuesday instanceof Activity_AlarmAlert);
		assertEquals("Thu 23:28", local(nextAlert().triggerAtTime));	// Wednesday's is left out: Thursday's pre-alarm
		// The 8 minute snooze from 23:58 crosses midnight into Wednesday.
		tuesday.findViewById(R.id.snoozeSmall).performClick();
		pass(1);
		assertNull(ring());		// the snooze falls on Wednesday 00:06: not played
		assertEquals("Thu 23:28", local(nextAlert().triggerAtTime));
	}

	// ---- rules ----

	@Test
	public void snoozeShrinksByItsStepDownToTheStepIsRefusedAtItsLimitAndTheSafeAlarmEndsTheAlarm() {
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		// Snooze 300 s, shrinking by 120 s each time, at most 3 snoozes.
		profile(SNOOZE, 300, SNOOZEFAC, 120, SNOOZEMAX, 3);
		setAlarm("Work", "", null);
		// 300, then 300 - 120 = 180, then 180 - 120 = 60, which is raised to the step of 120.
		for (int length : new int[] {300, 180, 120}) {
			ring().findViewById(R.id.snoozeSmall).performClick();
			pass(1);
			assertEquals(length, nextAlertIn(), 3);
		}
		Activity last = ring();
		// The fourth ring has no snooze left.
		assertFalse(last.findViewById(R.id.snoozeSmall).isEnabled());
		assertTrue(Host.texts(last).contains(last.getString(R.string.button_no_snooze)));
		// a snooze ending undismissed brings the safe alarm; when that ends too no snooze is left: dismissed
		pass(905);
		assertTrue(Host.texts(last).stream().anyMatch(t -> t.startsWith(last.getString(R.string.text_safe_alarm))));
		pass(185);
		assertTrue(last.isFinishing());
		assertEquals("Fri 07:30", local(nextAlert().triggerAtTime));
		assertNotNull(missedNotification());
	}

	@Test
	public void puzzlesLetOnlyTheRightAnswerSnoozeOrDismiss() {
		Host.fixClock(Calendar.DAY_OF_WEEK, Calendar.THURSDAY, 7, 59);
		// Three sums, 20 s to answer them all, and a dot path of four.
		setting(Preferences.XML_STR_PUZZLE_MATH_CNT, 3);
		setting(Preferences.XML_STR_PUZZLE_MATH_TIME, 20);
		setting(Preferences.XML_STR_PUZZLE_DOTS_PATH_LENGTH, 4);
		// Dots must be solved to dismiss, and sums to snooze once one snooze has been taken.
		profile(PUZZLE, Dialog_Puzzle.PuzzleType.DOTS.ordinal(),
				SNOOZEPUZZLE, Dialog_Puzzle.PuzzleType.MATH.ordinal(), SNOOZEPUZZLEAFTER, 1);
		setAlarm("Work", "", null);

		Activity alert = ring();		// no snooze puzzle before the first snooze
		alert.findViewById(R.id.snoozeSmall).performClick();
		pass(1);
		assertTrue(alert.isFinishing());

		alert = ring();				// then the sums
		alert.findViewById(R.id.snoozeSmall).performClick();
		Dialog math = ShadowDialog.getLatestDialog();
		TextView problem = math.findViewById(R.id.puzzle_math_problem);
		TextView status = math.findViewById(R.id.puzzle_math_status), feedback = math.findViewById(R.id.puzzle_math_feedback);
		// One more than the correct answer is always wrong.
		answer(math, solve(problem.getText().toString()) + 1);
		assertEquals(alert.getString(R.string.puzzle_wrong), feedback.getText().toString());
		answer(math, solve(problem.getText().toString()));
		assertTrue(status.getText().toString().startsWith("Sum 2 of 3"));
		pass(21);		// the time (20 s) is up: from the first sum again
		assertEquals(alert.getString(R.string.puzzle_math_timeout), feedback.getText().toString());
		for (int i = 1; i <= 3; i++) {
			assertFalse(alert.isFinishing());
			assertTrue(status.getText().toString().startsWith("Sum " + i + " of 3"));
			answer(math, solve(problem.getText().toString()));
		}
		pass(1);
		assertFalse(math.isShowing());
		assertTrue(alert.isFinishing());
		assertEquals(480, nextAlertIn(), 3);

		alert = ring();				// the dots before dismissing
		alert.findViewById(R.id.dismissSmall).performClick();
		Dialog dots = ShadowDialog.getLatestDialog();
		List<Integer> path = watch(dots);
		assertEquals(4, path.size());
		// (first + 1) % 16 is a different dot of the 4 × 4 grid, e.g. 15 gives 0, so the first tap
		// is wrong.
		dot(dots, (path.get(0) + 1) % 16).performClick();
		assertEquals(alert.getString(R.string.puzzle_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals(path, watch(dots));	// shown again
		assertFalse(alert.isFinishing());
		// wrong again, and in the wait before the replay help is opened and then cancelled: shown once, whole
		dot(dots, (path.get(0) + 1) % 16).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
		dots.findViewById(R.id.help).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.info_pos).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(path, watch(dots));
		for (int p : path) dot(dots, p).performClick();
		assertEquals(alert.getString(R.string.puzzle_correct), ShadowToast.getTextOfLatestToast());
		pass(1);
		assertTrue(alert.isFinishing());
		assertEquals("Fri 07:30", local(nextAlert().triggerAtTime));
	}

	/** the user's arithmetic on "a op b =" */
	static int solve(String sum) {
		// Splits on single spaces, e.g. "3 - 5 =" gives -2; any operator other than + and - is
		// treated as multiplication.
		String[] p = sum.split(" ");
		int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[2]);
		return p[1].equals("+") ? a + b : p[1].equals("-") ? a - b : a * b;
	}

	static void answer(Dialog math, int value) {
		((EditText) math.findViewById(R.id.puzzle_math_answer)).setText(String.valueOf(value));
		math.findViewById(R.id.puzzle_math_ok).performClick();
	}

	static ImageView dot(Dialog d, int i) {
		ViewGroup rows = d.findViewById(R.id.captcha_dots);
		// Index i is row i / 4, column i % 4 of the 4 × 4 grid, e.g. 6 is row 1, column 2.
		return (ImageView) ((ViewGroup) rows.getChildAt(i / 4)).getChildAt(i % 4);
	}

	/** watches the dots light up one after the other, as the user does */
	static List<Integer> watch(Dialog d) {
		List<Integer> path = new ArrayList<>();
		// Samples every 100 ms for 10 s of looper time. A lit dot is added only when it differs
		// from the last one added, so a dot lit across several samples counts once.
		for (int t = 0; t < 100; t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (int i = 0; i < 16; i++) {
				boolean on = shadowOf(dot(d, i).getDrawable()).getCreatedFromResId() == R.drawable.dot_on;
				if (on && (path.isEmpty() || path.get(path.size() - 1) != i)) path.add(i);
			}
		}
		return path;
	}
}
