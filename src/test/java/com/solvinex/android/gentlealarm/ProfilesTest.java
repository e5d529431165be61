/*
 * Exercises the profile list, the profile editor with its sound and background choosers, and the
 * app picker through the UI, starting each flow from the main screen. Results are checked in the
 * database through `App.mDb`. The tests rely on seeded data: profiles "Day off", "Nap" and
 * "Workday" shown in that order, and alarm 1 using "Day off". The helpers at the end open these
 * screens, click dialog entries by their visible text, set seek bars and look up profile rows by
 * name, so tests name profiles rather than ids. Results from pickers are handed back explicitly
 * with `receiveResult` or `Host.result`.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.solvinex.android.gentlealarm.Media.SoundType;

/** Issue 5: the profile list, the profile editor and the app picker, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	@Before
	public void acceptEula() {
		// Stored before every test, and written out, so that launches go past the agreement and
		// the push message.
		App.mPref.setVSEula(Host.app());
		App.mPref.setVSInfoPush(Host.app(), 1); // the stand-in server's push message, seen
		App.mPref.writePref(Host.app());
	}

	// ---- job 1: the profile list ------------------------------------------------------------

	@Test
	public void profileListOpensEditorDuplicatesDeletesAndCreates() {
		ListActivity list = openProfiles();
		List<String> texts = Host.texts(list);
		assertTrue(texts.toString(), texts.containsAll(List.of("Day off", "Nap", "Workday")));
		// A profile without a chosen ringtone lists its sound as "not chosen" on a second line.
		assertTrue(texts.toString(), texts.contains(list.getString(R.string.text_ringtone) + "\n" + list.getString(R.string.text_not_chosen)));

		// a tap opens the editor on that profile
		ListView lv = list.getListView();
		// Row 2 is "Workday" in the seeded order.
		lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
		Activity editor = Host.follow(list);
		assertTrue(editor instanceof Activity_ItemProfile);
		assertEquals("Workday", ((EditText) editor.findViewById(R.id.name)).getText().toString());
		// The editor receives the profile's row id as `_id`.
		assertEquals(profileId("Workday"), editor.getIntent().getLongExtra("_id", -1));

		// duplicate asks for the name, proposing "Nap 2"
		contextItem(list, 1, list.getString(R.string.context_duplicate));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Nap 2", ((EditText) ask.findViewById(R.id.textbox)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(Host.texts(list).contains("Nap 2"));
		// Every stored column after the id and the name is copied.
		assertEquals(columns("Nap"), columns("Nap 2"));

		// delete removes an unused profile
		contextItem(list, 2, list.getString(R.string.context_delete));
		assertFalse(Host.texts(list).contains("Nap 2"));
		assertEquals(3, App.mDb.getProfileCount());

		// new opens an empty editor; info and help open their screens
		shadowOf(list).clickMenuItem(R.id.menu_new_profile);
		editor = Host.follow(list);
		assertTrue(editor instanceof Activity_ItemProfile);
		// A new profile is opened without `_id`, and the name starts empty.
		assertFalse(editor.getIntent().hasExtra("_id"));
		assertEquals("", ((EditText) editor.findViewById(R.id.name)).getText().toString());
		shadowOf(list).clickMenuItem(R.id.menu_info);
		assertEquals(Activity_DialogHelp.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.menu_help);
		assertEquals(Activity_Userguide.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteIsRefusedWhileAnAlarmUsesTheProfileAndForTheLastOne() {
		// Makes "Nap" the default so that deleting it tests the fallback.
		Preferences.setPrefDefaultProfile(Host.app(), profileId("Nap"));
		ListActivity list = openProfiles();
		// the seeded alarm uses "Day off"
		contextItem(list, 0, list.getString(R.string.context_delete));
		assertEquals(list.getString(R.string.list_profiles_in_use), ShadowToast.getTextOfLatestToast());
		assertEquals(3, App.mDb.getProfileCount());

		// the default profile falls back to one that exists
		contextItem(list, 1, list.getString(R.string.context_delete));
		assertEquals(2, App.mDb.getProfileCount());
		assertTrue(App.mDb.existsProfile(Preferences.getPrefDefaultProfile(Host.app())));

		// With alarm 1 gone, the rows are "Day off" and "Workday". "Workday" at row 1 is deleted,
		// then deleting the remaining row 0 is refused as the last profile.
		App.mDb.deleteAlarm(1);
		contextItem(list, 1, list.getString(R.string.context_delete));
		contextItem(list, 0, list.getString(R.string.context_delete));
		assertEquals(list.getString(R.string.list_profiles_last), ShadowToast.getTextOfLatestToast());
		assertEquals(1, App.mDb.getProfileCount());
	}

	// ---- job 2: the profile editor -----------------------------------------------------------

	@Test
	public void editorFromNextAlarmPanelSavesEveryFieldAndReschedules() {
		// Enabling alarm 1 makes the next-alarm panel show it, so its profile "Day off" is the one
		// edited.
		App.mDb.enableAlarm(1, true);
		Activity main = Host.launch();
		main.findViewById(R.id.nextAlarmLayout).performClick();
		Host.idle();
		choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(R.string.context_edit_profile));
		Activity editor = Host.follow(main);
		assertTrue(editor instanceof Activity_ItemProfile);
		assertEquals("Day off", ((EditText) editor.findViewById(R.id.name)).getText().toString());

		((EditText) editor.findViewById(R.id.name)).setText("Sunday");
		pick(editor, R.id.volume, 9);			// 50 %
		pick(editor, R.id.earlyAlarm, 0);		// no pre-alarm
		pick(editor, R.id.eaVolume, 1);		// 10 %
		pick(editor, R.id.snooze, 6);			// 300 s (from 60 s on)
		editor.findViewById(R.id.snoozeMax).performClick();
		choose((AlertDialog) ShadowDialog.getLatestDialog(), "2");
		editor.findViewById(R.id.puzzle).performClick();
		choose((AlertDialog) ShadowDialog.getLatestDialog(), editor.getString(R.string.item_profile_puzzle_math));
		editor.findViewById(R.id.ttsDismiss).performClick();

		// the background through the wallpaper dialog, as a result
		editor.findViewById(R.id.background).performClick();
		Intent wallpaper = shadowOf(Host.app()).getNextStartedActivity();
		// The `caller` extra tells the wallpaper dialog that a profile editor opened it.
		assertEquals(Activity_DialogWallpaper.CallerDialogWallpaper.ALARMDETAIL.ordinal(), wallpaper.getIntExtra("caller", -1));
		Activity dialog = Host.start(wallpaper);
		dialog.findViewById(R.id.internal).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		// Passes the dialog's result back to the editor before saving.
		Host.result(editor, dialog);

		editor.findViewById(R.id.save).performClick();
		Host.idle();
		assertTrue(editor.isFinishing());
		DbAdapter.ProfileCursor c = App.mDb.getProfiles(1);
		assertEquals("Sunday", c.getColName());
		assertEquals(50, c.getColVolume(false));
		assertEquals(0, c.getColEarlyAlarm());
		assertEquals(10, c.getColVolume(true));
		assertEquals(300, c.getColSnooze());
		assertEquals(2, c.getColSnoozeMax());
		assertEquals(Dialog_Puzzle.PuzzleType.MATH.ordinal(), c.getColPuzzle());
		assertTrue(c.getColTTSDismiss());
		assertEquals("internal", c.getColBg());
		c.close();
		// rescheduled: without a pre-alarm the main alarm time itself is set
		AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// Stays 0 when no `ALARM_ALERT` alarm is scheduled. With several, the last one listed
		// wins.
		long ringsAt = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if ("com.solvinex.android.gentlealarm.ALARM_ALERT".equals(shadowOf(a.operation).getSavedIntent().getAction())) ringsAt = a.triggerAtTime;
		}
		// Without a pre-alarm, the scheduled time equals alarm 1's main time.
		assertEquals(App.mDb.getAlarmTime(1L, false).longValue(), ringsAt);
	}

	@Test
	public void valuePickerDoneUnmovedKeepsTheValueItShows() {
		Activity editor = openNap();
		pick(editor, R.id.volume, 0);			// 5 %: the bar's start
		editor.findViewById(R.id.volume).performClick();
		Host.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.seekbar)).setProgress(9);
		d.cancel();							// 50 % tried, then given up
		Host.idle();
		editor.findViewById(R.id.volume).performClick();
		Host.idle();
		// Pressing done on the reopened picker must keep the 5 % the button shows, not the
		// cancelled 50 %.
		ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();	// shows 5 %, not moved
		assertEquals("5%", ((Button) editor.findViewById(R.id.volume)).getText().toString());
		editor.findViewById(R.id.save).performClick();
		Host.idle();
		DbAdapter.ProfileCursor c = App.mDb.getProfiles(profileId("Nap"));
		assertEquals(5, c.getColVolume(false));
		c.close();
	}

	@Test
	public void pickedImageGoesBackToTheProfileOnlyAndOneGoneMeanwhileIsNotFound() {
		// Registers `GalleryStandIn` under the authority `gallery`, where the picked URIs point.
		Robolectric.buildContentProvider(GalleryStandIn.class).create("gallery");
		Activity editor = openNap();
		editor.findViewById(R.id.background).performClick();
		Activity dialog = Host.start(shadowOf(Host.app()).getNextStartedActivity());
		// The main and night screen backgrounds are saved here to show that a profile pick leaves
		// them untouched.
		String main = Preferences.getPrefBg(editor, Display.DisplayID.MAIN), night = Preferences.getPrefBg(editor, Display.DisplayID.NIGHT);

		pickImage(dialog, "content://gallery/images/gone");
		// A URI with no row gives the not-found message, and the dialog stays open for another
		// choice.
		assertEquals(editor.getString(R.string.msg_image_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(dialog.isFinishing());

		// picked and OK: the profile gets it, the screens keep theirs
		pickImage(dialog, "content://gallery/images/1");
		dialog.findViewById(R.id.btn_ok).performClick();
		// The URI is resolved to the file path in its row, and that path is returned as `bg`.
		assertEquals("/sdcard/DCIM/sunrise.jpg", shadowOf(dialog).getResultIntent().getStringExtra("bg"));
		assertEquals(main, Preferences.getPrefBg(editor, Display.DisplayID.MAIN));
		assertEquals(night, Preferences.getPrefBg(editor, Display.DisplayID.NIGHT));
	}

	@Test
	public void newProfileStoresEveryColumnAsTheSeededDayOff() {
		ListActivity list = openProfiles();
		shadowOf(list).clickMenuItem(R.id.menu_new_profile);
		Activity editor = Host.follow(list);
		((EditText) editor.findViewById(R.id.name)).setText("Fresh");
		editor.findViewById(R.id.save).performClick();
		Host.idle();
		assertTrue(editor.isFinishing());

		List<String> fresh = columns("Fresh");
		// A new profile writes every column; none stays NULL.
		assertFalse(fresh.toString(), fresh.contains(null));
		assertEquals(columns("Day off"), fresh);
		DbAdapter.ProfileCursor c = App.mDb.getProfiles(profileId("Fresh"));
		// The new profile has no sound chosen for either the main alarm or the pre-alarm.
		assertEquals(-1, c.getColSound(false));
		assertEquals(-1, c.getColSound(true));
		assertEquals(SoundType.RINGTONE, c.getColSoundType(false));
		c.close();
	}

	@Test
	public void editorStoresTheSourceOfEachSoundType() throws Exception {
		ListActivity list = openProfiles();

		Activity e = editNap(list, R.id.sound, R.string.item_profile_type_ringtone);
		Intent picker = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(e).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The stored sound id is the URI's last path segment, 7, and the URI is kept as well.
		assertSaved(e, false, 7, SoundType.RINGTONE, tone.toString());

		// the built-in sounds, once downloaded to the memory card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Copies twelve sound files into the app's files so that the internal sound gallery finds
		// them.
		for (int i = 0; i < 12; i++) {
			Files.copy(new File("stubs/standin/data/downloads/sounds/snd_" + i + ".ogg").toPath(), FileData.appFile("snd_" + i + ".ogg").toPath());
		}
		e = editNap(list, R.id.sound, R.string.item_profile_type_internal);
		AlertDialog gallery = (AlertDialog) ShadowDialog.getLatestDialog();
		((Gallery_Sound) gallery.findViewById(R.id.gallery)).setSelection(3);
		gallery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The gallery position is stored as the sound id, with no URI.
		assertSaved(e, false, 3, SoundType.INTERNAL, "");

		// a song from the media store
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
		e = editNap(list, R.id.sound, R.string.item_profile_type_music);
		choose((AlertDialog) ShadowDialog.getLatestDialog(), "Morning (Band)");
		assertSaved(e, false, 42, SoundType.MUSIC, "");

		e = editNap(list, R.id.sound, R.string.item_profile_type_collection);
		assertSaved(e, false, 0, SoundType.COLLECTION, "");

		File dir = new File(Environment.getExternalStorageDirectory(), "wake");
		dir.mkdirs();
		new File(dir, "a.mp3").createNewFile();
		e = editNap(list, R.id.sound, R.string.item_profile_type_folder);
		AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
		choose(browser, "wake");
		browser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A folder is stored as its absolute path with sound 0.
		assertSaved(e, false, 0, SoundType.FOLDER, dir.getAbsolutePath());

		// the pre-alarm's own columns
		e = editNap(list, R.id.eaSound, R.string.item_profile_type_stream);
		AlertDialog url = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) url.findViewById(R.id.textbox)).setText("http://radio.example/live.m3u");
		url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertSaved(e, true, 0, SoundType.STREAM, "http://radio.example/live.m3u");

		int[] names = { R.string.item_profile_type_vibration, R.string.item_profile_type_beep, R.string.item_profile_type_silence };
		SoundType[] types = { SoundType.VIBRATION_ONLY, SoundType.BEEP_VIBRATE, SoundType.SILENCE };
		for (int i = 0; i < names.length; i++) {
			e = editNap(list, R.id.sound, names[i]);
			// These types store no sound (-1) and no URI.
			assertSaved(e, false, -1, types[i], "");
		}
	}

	@Test
	public void soundGalleryFadesTheSoundUpToTheProfilesVolumeAndClosingItRightAfterAChoiceLeavesItSilent() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every player reports a 60 s length with no preparation delay, and each created player is
		// recorded so the test can find the newest.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < 12; i++) {
			Files.copy(new File("stubs/standin/data/downloads/sounds/snd_" + i + ".ogg").toPath(), FileData.appFile("snd_" + i + ".ogg").toPath());
		}
		editNap(openProfiles(), R.id.sound, R.string.item_profile_type_internal);
		AlertDialog gallery = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));	// the gallery plays its sound
		MediaPlayer sound = players.get(players.size() - 1);
		assertTrue(shadowOf(sound).isReallyPlaying());
		// The left channel volume is read as the fade's level.
		float start = shadowOf(sound).getLeftVolume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));		// its fade-in
		assertTrue(start + " -> " + shadowOf(sound).getLeftVolume(), shadowOf(sound).getLeftVolume() > start);

		((Gallery_Sound) gallery.findViewById(R.id.gallery)).setSelection(5);	// another sound, and at once Cancel
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		gallery.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After 3 more seconds, no player created during the test may still be playing, including
		// one started after the cancel.
		assertTrue(players.stream().noneMatch(p -> shadowOf(p).isReallyPlaying()));
	}

	// ---- job 3: the app picker ---------------------------------------------------------------

	@Test
	public void appPickerReturnsTheChosenAppToTheProfile() {
		ListActivity list = openProfiles();
		Activity editor = editNap(list, R.id.app, R.string.item_profile_app_choose);
		Activity picker = Host.start(shadowOf(Host.app()).getNextStartedActivity());
		assertTrue(picker instanceof Activity_AppList);
		List<String> texts = Host.texts(picker);
		assertTrue(texts.toString(), texts.contains(picker.getString(R.string.applist_none)) && texts.contains("Gentle Alarm"));

		ListView lv = ((ListActivity) picker).getListView();
		// Row 0 is the "none" entry, so row 1 is this app.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker returns the chosen app's package name as `app`.
		assertEquals(Host.app().getPackageName(), shadowOf(picker).getResultIntent().getStringExtra("app"));

		Host.result(editor, picker);
		// The editor shows the app's label, not its package name.
		assertEquals("Gentle Alarm", ((Button) editor.findViewById(R.id.app)).getText().toString());
		editor.findViewById(R.id.save).performClick();
		Host.idle();
		DbAdapter.ProfileCursor c = App.mDb.getProfiles(profileId("Nap"));
		assertEquals(Host.app().getPackageName(), c.getColLaunchAppPkg());
		c.close();
	}

	// ---- helpers -----------------------------------------------------------------------------

	/** The system's media store, with one song. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Builds a cursor with exactly the requested columns and one row: 42L for `_id`, "Morning"
		 * for `title`, and "Band" for any other column. The remaining overrides do nothing.
		 */
		@Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			List<Object> row = new ArrayList<>();
			for (String col : cols) row.add("_id".equals(col) ? (Object) 42L : "title".equals(col) ? "Morning" : "Band");
			c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A gallery app's images: each one resolves to its file, one gone meanwhile to no row. */
	public static class GalleryStandIn extends MediaStoreStandIn {
		/**
		 * The row holds a single value, so it fits only a one-column projection. Paths ending in
		 * "gone" return an empty cursor.
		 */
		@Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			if (!uri.getPath().endsWith("gone")) c.addRow(new Object[] {"/sdcard/DCIM/sunrise.jpg"});
			return c;
		}
	}

	/** Custom background: the gallery app returns the picture. */
	private static void pickImage(Activity wallpaper, String uri) {
		wallpaper.findViewById(R.id.custom).performClick();
		// Takes the started pick request and answers it with `RESULT_OK` and the given URI as
		// data.
		Intent pick = shadowOf(wallpaper).getNextStartedActivityForResult().intent;
		shadowOf(wallpaper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
		Host.idle();
	}

	/** The editor on "Nap", opened from the profile list. */
	private static Activity openNap() {
		ListActivity list = openProfiles();
		ListView lv = list.getListView();
		// Row 1 is "Nap" in the seeded order.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		return Host.follow(list);
	}

	private static ListActivity openProfiles() {
		Activity main = Host.launch();
		main.findViewById(R.id.menuProfiles).performClick();
		Host.idle();
		Activity list = Host.follow(main);
		// The profile button leads to the profile list, which is a `ListActivity`.
		assertTrue(list instanceof Activity_ListProfiles);
		return (ListActivity) list;
	}

	/** Opens "Nap" in the editor and clicks the button, then the list entry with the given text. */
	private static Activity editNap(ListActivity list, int button, int entry) {
		ListView lv = list.getListView();
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		Activity editor = Host.follow(list);
		assertEquals("Nap", ((EditText) editor.findViewById(R.id.name)).getText().toString());
		editor.findViewById(button).performClick();
		Host.idle();
		choose((AlertDialog) ShadowDialog.getLatestDialog(), editor.getString(entry));
		return editor;
	}

	private static void assertSaved(Activity editor, boolean pre, long sound, SoundType type, String uri) {
		// Idles before saving so that pending dialog callbacks have applied the choice. The
		// messages name the type and `pre`, so a failing case shows which sound was checked.
		Host.idle();
		editor.findViewById(R.id.save).performClick();
		Host.idle();
		assertTrue(editor.isFinishing());
		DbAdapter.ProfileCursor c = App.mDb.getProfiles(profileId("Nap"));
		assertEquals(type + " " + pre, type, c.getColSoundType(pre));
		assertEquals(type + " " + pre, sound, c.getColSound(pre));
		assertEquals(type + " " + pre, uri, c.getColSoundURI(pre));
		c.close();
	}

	/** Opens the row's context menu and clicks the entry. */
	private static void contextItem(ListActivity list, int row, String entry) {
		ListView lv = list.getListView();
		// `showContextMenuForChild` must report that the row has a context menu; the menu is then
		// read as the latest dialog.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(row)));
		Host.idle();
		choose((AlertDialog) ShadowDialog.getLatestDialog(), entry);
	}

	/** Clicks the entry with the given text in the dialog's list (a ListView in its view tree). */
	private static void choose(Dialog d, String entry) {
		// Prefers the AlertDialog's own list and otherwise takes the first ListView in the
		// dialog's view tree.
		ListView lv = d instanceof AlertDialog && ((AlertDialog) d).getListView() != null ? ((AlertDialog) d).getListView()
				: (ListView) findList(d.getWindow().getDecorView());
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Builds each row view anew. It matches the row's text, or the item's string when the
			// row is not a TextView, or an `IconFile`'s own text, and clicks only the first match.
			android.view.View v = a.getView(i, null, lv);
			String text = v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(a.getItem(i));
			if (entry.equals(text) || (a.getItem(i) instanceof IconFile && entry.equals(((IconFile) a.getItem(i)).getText()))) {
				lv.performItemClick(v, i, a.getItemId(i));
				Host.idle();
				return;
			}
		}
		fail("no entry " + entry);
	}

	private static android.view.View findList(android.view.View v) {
		// A depth-first search in view order that returns the first ListView, or null when there
		// is none.
		if (v instanceof ListView) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View f = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Opens a value picker, moves its seek bar and confirms. */
	private static void pick(Activity editor, int button, int progress) {
		// The picker opens as the latest dialog; the chosen progress is set directly on its seek
		// bar.
		editor.findViewById(button).performClick();
		Host.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.seekbar)).setProgress(progress);
		d.findViewById(R.id.done).performClick();
		Host.idle();
	}

	private static long profileId(String name) {
		DbAdapter.ProfileCursor c = App.mDb.getProfiles();
		try {
			// Scans from the cursor's current position, and the cursor is closed in `finally` even
			// when the name is found. A missing name fails the test.
			for (; !c.isAfterLast(); c.moveToNext()) if (name.equals(c.getColName())) return c.getColId();
		} finally {
			c.close();
		}
		throw new AssertionError("no profile " + name);
	}

	/** Every column of the profile's row after _id and name, as stored. */
	private static List<String> columns(String name) {
		DbAdapter.ProfileCursor c = App.mDb.getProfiles(profileId(name));
		List<String> out = new ArrayList<>();
		// Starts at column 2 and keeps NULL as `null`, so callers can compare two profiles' stored
		// values or detect unwritten ones.
		for (int i = 2; i < c.getColumnCount(); i++) out.add(c.isNull(i) ? null : c.getString(i));
		c.close();
		return out;
	}
}
