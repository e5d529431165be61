/*
 * Edits one alarm profile, held as a Bundle keyed by DbAdapter.ProfileCursor columns, and saves it
 * to the database. onCreate picks the bundle from saved state, from the intent extras or from
 * getNewProfile. Two SoundSection objects and a set of Selector pickers then copy its values into
 * widgets. Values without a widget of their own (the choices, the background, the launch app) are
 * edited directly in mProfile and redrawn by showChoices. readUI merges mProfile with the widget
 * values, and save passes that merge to createProfile or updateProfile before rescheduling. Both
 * sections share one Media preview and an optional MediaSwitcher gallery, and onPause stops or
 * releases both.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.solvinex.android.gentlealarm.Media.SoundType;

/**
 * Profile editor. Edits the profile given by the extras of DbAdapter.setBundleProfile, or a new
 * profile (defaults as the seeded "day off" profile) when there is no "_id" extra. The main alarm
 * and the pre-alarm each have a sound (type and source), shuffle, volume, fade-in, duration, light
 * and a spoken time interval; then come snooze, the puzzles, the background and the app to open
 * after dismiss. Saving writes every key through DbAdapter.createProfile / updateProfile and
 * reschedules.
 */
public class Activity_ItemProfile extends Activity {

	/**
	 * Key under which the bundle from readUI is kept across a restart, so edits not yet saved
	 * survive recreation of the activity.
	 */
	private static final String STATE_PROFILE = "profile";

	// requests of activities started for a result
	private static final int REQUEST_WALLPAPER = 1;
	private static final int REQUEST_APP = 2;
	/**
	 * There is one ringtone request code per section, so onActivityResult can route the uri from
	 * the shared system picker to mMain or mPre.
	 */
	private static final int REQUEST_RINGTONE = 3;
	private static final int REQUEST_RINGTONE_PRE = 4;

	// dialog ids of the value pickers: DIALOG_SELECTOR + index in mSelectors
	private static final int DIALOG_SELECTOR = 100;

	/** the sound types offered, in the order of the type list (TTS is internal only) */
	private static final SoundType[] SOUND_TYPES = {
		SoundType.RINGTONE, SoundType.INTERNAL, SoundType.MUSIC, SoundType.PLAYLIST, SoundType.ARTIST,
		SoundType.GENRE, SoundType.ALBUM, SoundType.COLLECTION, SoundType.FOLDER, SoundType.STREAM,
		SoundType.VIBRATION_ONLY, SoundType.BEEP_VIBRATE, SoundType.SILENCE };
	/**
	 * Runs parallel to SOUND_TYPES: entry i labels SOUND_TYPES[i]. Both arrays must keep the same
	 * length and order, since chooseSoundType and getSoundTypeName index them together.
	 */
	private static final int[] SOUND_TYPE_NAMES = {
		R.string.item_profile_type_ringtone, R.string.item_profile_type_internal, R.string.item_profile_type_music,
		R.string.item_profile_type_playlist, R.string.item_profile_type_artist, R.string.item_profile_type_genre,
		R.string.item_profile_type_album, R.string.item_profile_type_collection, R.string.item_profile_type_folder,
		R.string.item_profile_type_stream, R.string.item_profile_type_vibration, R.string.item_profile_type_beep,
		R.string.item_profile_type_silence };

	/** choices of the most snoozes: 0 = snooze off, 1000 = unlimited (as the seeded profile) */
	private static final int[] SNOOZE_MAX_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1000 };
	/**
	 * Used as a threshold as well as a list value: getChoiceText shows any stored count at or
	 * above it as unlimited.
	 */
	private static final int SNOOZE_UNLIMITED = 1000;
	/**
	 * Used for every choice key that is neither a puzzle key nor the snooze maximum, which here
	 * means the snooze-puzzle-after count.
	 */
	private static final int[] SNOOZE_AFTER_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	/**
	 * Brightness passed in by the caller. A missing value or 0 leaves the window alone. A positive
	 * value is applied here and handed on to the wallpaper and app-list activities.
	 */
	private int mBrightness;
	/** the profile being edited, keys as DbAdapter.setBundleProfile */
	private Bundle mProfile;
	/**
	 * True when the bundle has no _id key, which makes save call createProfile instead of
	 * updateProfile. A restored state keeps the same answer, because _id travels inside the saved
	 * bundle.
	 */
	private boolean mIsNew;

	private SoundSection mMain;
	private SoundSection mPre;
	private Selector mEarlyAlarm;
	private Selector mSnooze;
	private Selector mSnoozeFac;
	/**
	 * Every Selector in creation order. A selector's index here plus DIALOG_SELECTOR is its dialog
	 * id, so entries must not be removed or reordered.
	 */
	private List<Selector> mSelectors = new ArrayList<Selector>();

	/**
	 * One player shared by both sections; togglePreview stops whatever is playing before it starts
	 * again.
	 */
	private Media mPreview;
	/**
	 * The section whose preview is playing, or null. Its button shows the stop label, and its
	 * volume selector drives the live preview volume.
	 */
	private SoundSection mPreviewSection;
	/**
	 * Exists only while the built-in sound gallery is open. mMediaSwitcherStream remembers whose
	 * stream volume was backed up, so releaseGallery restores that same stream.
	 */
	private MediaSwitcher mMediaSwitcher;
	private int mMediaSwitcherStream;
	private Dialog mGalleryDialog;

	private EditText mwName;
	private CheckBox mwTtsDismiss;
	private Button mwSnoozeMax;
	private Button mwSnoozePuzzle;
	private Button mwSnoozePuzzleAfter;
	private Button mwPuzzle;
	private Button mwBackground;
	private Button mwApp;

	//----------------------------------------------------------------------------
	// one sound section: the main alarm or the pre-alarm
	//----------------------------------------------------------------------------

	private class SoundSection {
		/**
		 * Chooses between the main keys and widget ids and their EA/ea counterparts for every
		 * value of the section.
		 */
		final boolean mIsPre;
		/**
		 * The sound being edited: setSound changes it and read copies it back into a bundle.
		 */
		final SoundDetail mSound;
		final Button mwSound;
		final Button mwPreview;
		final CheckBox mwShuffle;
		final CheckBox mwLightFade;
		final Selector mVolume;
		final Selector mFadeIn;
		final Selector mDuration;
		final Selector mLight;
		final Selector mTts;

		SoundSection(boolean pre, Bundle b) {
			mIsPre = pre;
			// A stored ordinal that is negative or not below SoundType.values().length falls back
			// to RINGTONE, so a bad stored value still opens.
			int type = b.getInt(key(DbAdapter.ProfileCursor.SOUNDTYPE, DbAdapter.ProfileCursor.EASOUNDTYPE), SoundType.RINGTONE.ordinal());
			// A missing uri becomes "", so checks such as !"".equals(uri) in chooseRingtone and
			// chooseFolder can run on it.
			String uri = b.getString(key(DbAdapter.ProfileCursor.SOUNDURI, DbAdapter.ProfileCursor.EASOUNDURI));
			// Bundle.getInt gives 0 for absent volume, fade-in and duration keys. The sound id
			// defaults to -1, the "not chosen" value.
			mSound = new SoundDetail(b.getLong(key(DbAdapter.ProfileCursor.SOUND, DbAdapter.ProfileCursor.EASOUND), -1),
					(type >= 0 && type < SoundType.values().length) ? SoundType.values()[type] : SoundType.RINGTONE,
					uri == null ? "" : uri,
					b.getInt(key(DbAdapter.ProfileCursor.VOLUME, DbAdapter.ProfileCursor.EAVOLUME)),
					b.getInt(key(DbAdapter.ProfileCursor.FADEIN, DbAdapter.ProfileCursor.EAFADEIN)),
					b.getInt(key(DbAdapter.ProfileCursor.DURATION, DbAdapter.ProfileCursor.EADURATION)),
					true);

			// Widgets are found by the section's own ids, so the layout must contain both the
			// plain ids and the ea ids.
			mwSound = (Button)findViewById(pre ? R.id.eaSound : R.id.sound);
			mwPreview = (Button)findViewById(pre ? R.id.eaPreview : R.id.preview);
			mwShuffle = (CheckBox)findViewById(pre ? R.id.eaShuffle : R.id.shuffle);
			mwLightFade = (CheckBox)findViewById(pre ? R.id.eaLightFade : R.id.lightFade);

			// Each newSelector call appends to mSelectors, so the order of these calls fixes the
			// section's dialog ids.
			mVolume = newSelector(R.string.item_profile_volume, pre ? R.id.eaVolume : R.id.volume, Selector.SelectorType.VOLUME, 0, null, mSound.volume);
			mFadeIn = newSelector(R.string.item_profile_fadein, pre ? R.id.eaFadeIn : R.id.fadeIn, Selector.SelectorType.TIME, 0, getString(R.string.item_profile_off), mSound.fadeIn);
			// Duration gets a minimum of 10 and no none text. Fade-in allows 0 and passes an off
			// label as its none text.
			mDuration = newSelector(R.string.item_profile_duration, pre ? R.id.eaDuration : R.id.duration, Selector.SelectorType.TIME, 10, null, mSound.duration);
			mLight = newSelector(R.string.item_profile_light, pre ? R.id.eaLight : R.id.light, Selector.SelectorType.VOLUME, 0, null,
					b.getInt(key(DbAdapter.ProfileCursor.LIGHT, DbAdapter.ProfileCursor.EALIGHT)));
			// The spoken-time interval takes its minimum from Preferences.MIN_TTS_RINGING and
			// passes an off label as its none text.
			mTts = newSelector(R.string.item_profile_tts, pre ? R.id.eaTts : R.id.tts, Selector.SelectorType.TIME, Preferences.MIN_TTS_RINGING,
					getString(R.string.item_profile_off), b.getInt(key(DbAdapter.ProfileCursor.TTS, DbAdapter.ProfileCursor.EATTS)));

			mwShuffle.setChecked(b.getBoolean(key(DbAdapter.ProfileCursor.SHUFFLE, DbAdapter.ProfileCursor.EASHUFFLE)));
			mwLightFade.setChecked(b.getBoolean(key(DbAdapter.ProfileCursor.LIGHTFADE, DbAdapter.ProfileCursor.EALIGHTFADE)));

			mwSound.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					chooseSoundType(SoundSection.this);
				}
			});
			mwPreview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					togglePreview(SoundSection.this);
				}
			});
			// The label and the shuffle visibility must match the loaded sound before the first
			// layout.
			showSound();
		}

		/**
		 * Every bundle access in the section goes through this, so one read or write covers both
		 * the main alarm and the pre-alarm.
		 */
		String key(String main, String pre) {
			return mIsPre ? pre : main;
		}

		void setSound(long id, SoundType type, String uri) {
			// A preview of the old sound is stopped first, so it does not keep playing a sound the
			// section no longer holds.
			if (mPreviewSection == this) {
				stopPreview();
			}
			mSound.id = id;
			mSound.type = type;
			mSound.uri = uri;
			showSound();
		}

		void showSound() {
			mwSound.setText(getSoundText(Activity_ItemProfile.this, mSound.id, mSound.type, mSound.uri));
			mwSound.setTextColor(MediaSupport.getSoundTypeColor(Activity_ItemProfile.this, mSound.id, mSound.type));
			// shuffle only means something for the types that play a list
			mwShuffle.setVisibility(Media.isPlaylist(mSound.type) ? View.VISIBLE : View.GONE);
		}

		/**
		 * Writes this section into the bundle.
		 */
		void read(Bundle b) {
			// Only this section's keys are overwritten. Other keys in b stay as they are, which is
			// how readUI keeps SOUNDCHK, BG and the rest.
			b.putLong(key(DbAdapter.ProfileCursor.SOUND, DbAdapter.ProfileCursor.EASOUND), mSound.id);
			b.putString(key(DbAdapter.ProfileCursor.SOUNDURI, DbAdapter.ProfileCursor.EASOUNDURI), mSound.uri);
			b.putInt(key(DbAdapter.ProfileCursor.SOUNDTYPE, DbAdapter.ProfileCursor.EASOUNDTYPE), mSound.type.ordinal());
			b.putBoolean(key(DbAdapter.ProfileCursor.SHUFFLE, DbAdapter.ProfileCursor.EASHUFFLE), mwShuffle.isChecked());
			b.putInt(key(DbAdapter.ProfileCursor.VOLUME, DbAdapter.ProfileCursor.EAVOLUME), mVolume.getValue());
			b.putInt(key(DbAdapter.ProfileCursor.FADEIN, DbAdapter.ProfileCursor.EAFADEIN), mFadeIn.getValue());
			b.putInt(key(DbAdapter.ProfileCursor.DURATION, DbAdapter.ProfileCursor.EADURATION), mDuration.getValue());
			b.putInt(key(DbAdapter.ProfileCursor.LIGHT, DbAdapter.ProfileCursor.EALIGHT), mLight.getValue());
			b.putBoolean(key(DbAdapter.ProfileCursor.LIGHTFADE, DbAdapter.ProfileCursor.EALIGHTFADE), mwLightFade.isChecked());
			b.putInt(key(DbAdapter.ProfileCursor.TTS, DbAdapter.ProfileCursor.EATTS), mTts.getValue());
		}
	}

	//----------------------------------------------------------------------------
	// lifecycle
	//----------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Log._VERBOSE) Log.d(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		// The app language is applied before setContentView, so the layout inflates in that
		// language.
		App.updateConfigLang(this);

		setContentView(R.layout.item_profile);
		// Orientation comes from the preferences, keyed by the current activity.
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Only a positive value is applied; without extras mBrightness stays 0.
			mBrightness = extras.getInt("brightness", 0);
			if (mBrightness > 0) {
				App.setDisplayHardwareBrightness(mBrightness, getWindow());
			}
		}

		// the profile to show: the state kept over a restart, the given profile, or a new one
		if (savedInstanceState != null && savedInstanceState.getBundle(STATE_PROFILE) != null) {
			// A restart restores the bundle that onSaveInstanceState built with readUI, including
			// values held only in mProfile.
			mProfile = savedInstanceState.getBundle(STATE_PROFILE);
		} else if (extras != null && extras.containsKey(DbAdapter.ProfileCursor.ID)) {
			// The extras are copied, so later puts do not touch the intent. The brightness extra
			// is dropped so it is not written out with the profile.
			mProfile = new Bundle(extras);
			mProfile.remove("brightness");
		} else {
			mProfile = getNewProfile();
		}
		// The new-or-existing decision rests only on the _id key. For example, extras without _id
		// fall through to getNewProfile, which puts no _id, so mIsNew is true.
		mIsNew = !mProfile.containsKey(DbAdapter.ProfileCursor.ID);

		// Created before the sections so the preview controls have a player; stopPreview still
		// checks it for null.
		mPreview = new Media(this, Media.MediaID.SELECT, Media.getPreferredAudioStream(this), false);

		mwName = (EditText)findViewById(R.id.name);
		mwName.setText(mProfile.getString(DbAdapter.ProfileCursor.NAME));

		// The main section is built first, then the pre-alarm. Their selectors get dialog ids
		// DIALOG_SELECTOR+0..4 and +5..9, and the three profile-wide selectors below get +10, +11
		// and +12.
		mMain = new SoundSection(false, mProfile);
		mPre = new SoundSection(true, mProfile);
		mwTtsDismiss = (CheckBox)findViewById(R.id.ttsDismiss);
		mwTtsDismiss.setChecked(mProfile.getBoolean(DbAdapter.ProfileCursor.TTSDISMISS));

		// Early alarm and snooze both have a minimum of 60. Only the early alarm passes a none
		// text.
		mEarlyAlarm = newSelector(R.string.item_profile_early, R.id.earlyAlarm, Selector.SelectorType.TIME, 60,
				getString(R.string.item_profile_none), mProfile.getInt(DbAdapter.ProfileCursor.EARLYALARM));
		mSnooze = newSelector(R.string.item_profile_snooze, R.id.snooze, Selector.SelectorType.TIME, 60, null,
				mProfile.getInt(DbAdapter.ProfileCursor.SNOOZE));
		mSnoozeFac = newSelector(R.string.item_profile_snoozefac, R.id.snoozeFac, Selector.SelectorType.TIME, 0,
				getString(R.string.item_profile_none), mProfile.getInt(DbAdapter.ProfileCursor.SNOOZEFAC));

		// These buttons keep their value only in mProfile. showChoices at the end of onCreate sets
		// their text.
		mwSnoozeMax = initChoice(R.id.snoozeMax, DbAdapter.ProfileCursor.SNOOZEMAX, R.string.item_profile_snoozemax);
		mwSnoozePuzzle = initChoice(R.id.snoozePuzzle, DbAdapter.ProfileCursor.SNOOZEPUZZLE, R.string.item_profile_snooze_puzzle);
		mwSnoozePuzzleAfter = initChoice(R.id.snoozePuzzleAfter, DbAdapter.ProfileCursor.SNOOZEPUZZLEAFTER, R.string.item_profile_snooze_puzzle_after);
		mwPuzzle = initChoice(R.id.puzzle, DbAdapter.ProfileCursor.PUZZLE, R.string.item_profile_puzzle);

		mwBackground = (Button)findViewById(R.id.background);
		mwBackground.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Activity_ItemProfile.this, Activity_DialogWallpaper.class);
				intent.putExtra(Activity_DialogWallpaper.EXTRA_CALLER, Activity_DialogWallpaper.CallerDialogWallpaper.ALARMDETAIL.ordinal());
				// The wallpaper dialog gets the current values and returns them under the same
				// extra names in onActivityResult.
				intent.putExtra(Activity_DialogWallpaper.EXTRA_BG, mProfile.getString(DbAdapter.ProfileCursor.BG));
				intent.putExtra(Activity_DialogWallpaper.EXTRA_BGINT, mProfile.getInt(DbAdapter.ProfileCursor.BGINT));
				intent.putExtra(Activity_DialogWallpaper.EXTRA_UIINT, mProfile.getInt(DbAdapter.ProfileCursor.UIINT));
				if (mBrightness > 0) {
					intent.putExtra("brightness", mBrightness);
				}
				startActivityForResult(intent, REQUEST_WALLPAPER);
			}
		});

		mwApp = (Button)findViewById(R.id.app);
		mwApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseApp();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Fills the choice, background and app buttons, which the code above only looked up.
		showChoices();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the merged UI state rather than mProfile alone, so widget edits survive; onCreate
		// prefers this bundle over the intent.
		outState.putBundle(STATE_PROFILE, readUI());
	}

	@Override
	public void onPause() {
		Log.i(getClass(), "onPause");
		// no sound keeps playing once the editor is left
		stopPreview();
		// The gallery is dismissed before releaseGallery. Its own dismiss listener also calls
		// releaseGallery; the second call finds mMediaSwitcher null and only clears
		// mGalleryDialog.
		if (mGalleryDialog != null) {
			mGalleryDialog.dismiss();
		}
		releaseGallery();
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Maps the dialog id back to a selector index. For example, id 112 gives i = 12,
		// mSnoozeFac. Ids outside the list return null.
		int i = id - DIALOG_SELECTOR;
		if (i >= 0 && i < mSelectors.size()) {
			dialog = createDialog(mSelectors.get(i).getDialog(), id);
		}
		return dialog;
	}

	/*
	 * Returns the dialog, removed again when dismissed, so that it is built anew with the current value.
	 */
	private Dialog createDialog(Dialog dlg, final int id) {
		// Without removeDialog the activity would reuse the first dialog it built for this id,
		// with the value it had then.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				removeDialog(id);
			}
		});
		return dlg;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a result without data, leaves the profile and the widgets
		// unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_WALLPAPER:
			mProfile.putString(DbAdapter.ProfileCursor.BG, data.getStringExtra(Activity_DialogWallpaper.EXTRA_BG));
			// Missing extras fall back to 6 and 10, the same values getNewProfile uses.
			mProfile.putInt(DbAdapter.ProfileCursor.BGINT, data.getIntExtra(Activity_DialogWallpaper.EXTRA_BGINT, 6));
			mProfile.putInt(DbAdapter.ProfileCursor.UIINT, data.getIntExtra(Activity_DialogWallpaper.EXTRA_UIINT, 10));
			break;
		case REQUEST_APP:
			String app = data.getStringExtra("app");
			// A null package is stored as "", which showChoices shows as none.
			mProfile.putString(DbAdapter.ProfileCursor.LAUNCHAPP, app == null ? "" : app);
			break;
		case REQUEST_RINGTONE:
		case REQUEST_RINGTONE_PRE:
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				// the id only has to differ from -1 ("not chosen"); the sound is played from the uri
				long id = 0;
				try {
					// parseId reads the last path segment as a number. A negative result is raised
					// to 0, and a non-numeric segment throws and leaves 0. A picked ringtone
					// therefore never ends up with id -1.
					id = Math.max(0, ContentUris.parseId(uri));
				} catch (Exception e) {
					Log.w(getClass(), "ringtone without id: " + uri);
				}
				(requestCode == REQUEST_RINGTONE ? mMain : mPre).setSound(id, SoundType.RINGTONE, uri.toString());
			}
			break;
		}
		// Refreshes the buttons backed by mProfile; a ringtone pick has already updated its
		// section through setSound.
		showChoices();
	}

	//----------------------------------------------------------------------------
	// the profile
	//----------------------------------------------------------------------------

	/**
	 * Defaults of a new profile, as the seeded "day off" profile. Every column is set, since
	 * createProfile reads every key.
	 */
	private Bundle getNewProfile() {
		// No _id key is put, and that absence is what makes mIsNew true.
		Bundle b = new Bundle();
		b.putString(DbAdapter.ProfileCursor.NAME, "");
		b.putString(DbAdapter.ProfileCursor.BG, "wallpaper");
		b.putInt(DbAdapter.ProfileCursor.BGINT, 6);
		b.putInt(DbAdapter.ProfileCursor.UIINT, 10);
		b.putInt(DbAdapter.ProfileCursor.PUZZLE, 0);
		b.putInt(DbAdapter.ProfileCursor.SNOOZE, 480);
		b.putInt(DbAdapter.ProfileCursor.SNOOZEFAC, 0);
		b.putInt(DbAdapter.ProfileCursor.SNOOZEMAX, SNOOZE_UNLIMITED);
		b.putInt(DbAdapter.ProfileCursor.SNOOZEPUZZLE, 0);
		b.putInt(DbAdapter.ProfileCursor.SNOOZEPUZZLEAFTER, 0);
		// -1 = ringtone not chosen: the bundled alarm sound plays
		b.putLong(DbAdapter.ProfileCursor.SOUND, -1);
		// The check strings start empty and are only carried through; nothing in this editor
		// changes them.
		b.putString(DbAdapter.ProfileCursor.SOUNDCHK, "");
		b.putString(DbAdapter.ProfileCursor.SOUNDURI, "");
		b.putInt(DbAdapter.ProfileCursor.SOUNDTYPE, SoundType.RINGTONE.ordinal());
		b.putBoolean(DbAdapter.ProfileCursor.SHUFFLE, true);
		b.putInt(DbAdapter.ProfileCursor.VOLUME, 80);
		b.putInt(DbAdapter.ProfileCursor.FADEIN, 300);
		b.putInt(DbAdapter.ProfileCursor.DURATION, 900);
		b.putInt(DbAdapter.ProfileCursor.LIGHT, 50);
		b.putBoolean(DbAdapter.ProfileCursor.LIGHTFADE, true);
		b.putInt(DbAdapter.ProfileCursor.TTS, 0);
		b.putBoolean(DbAdapter.ProfileCursor.TTSDISMISS, false);
		b.putInt(DbAdapter.ProfileCursor.EARLYALARM, 1800);
		b.putLong(DbAdapter.ProfileCursor.EASOUND, -1);
		b.putString(DbAdapter.ProfileCursor.EASOUNDCHK, "");
		b.putString(DbAdapter.ProfileCursor.EASOUNDURI, "");
		b.putInt(DbAdapter.ProfileCursor.EASOUNDTYPE, SoundType.RINGTONE.ordinal());
		b.putBoolean(DbAdapter.ProfileCursor.EASHUFFLE, true);
		b.putInt(DbAdapter.ProfileCursor.EAVOLUME, 25);
		b.putInt(DbAdapter.ProfileCursor.EAFADEIN, 300);
		b.putInt(DbAdapter.ProfileCursor.EADURATION, 360);
		b.putInt(DbAdapter.ProfileCursor.EALIGHT, 15);
		b.putBoolean(DbAdapter.ProfileCursor.EALIGHTFADE, true);
		b.putInt(DbAdapter.ProfileCursor.EATTS, 0);
		b.putString(DbAdapter.ProfileCursor.LAUNCHAPP, "");
		return b;
	}

	/**
	 * The profile as shown: the kept values (soundChk, bg, app, choices …) with the edited ones.
	 */
	private Bundle readUI() {
		// Starts from a copy of mProfile, so keys without a widget (_id, bg, choices, app,
		// soundChk) pass through unchanged. The keys the widgets own are then overwritten.
		// mProfile itself is not modified.
		Bundle b = new Bundle(mProfile);
		b.putString(DbAdapter.ProfileCursor.NAME, mwName.getText().toString());
		mMain.read(b);
		mPre.read(b);
		b.putBoolean(DbAdapter.ProfileCursor.TTSDISMISS, mwTtsDismiss.isChecked());
		b.putInt(DbAdapter.ProfileCursor.EARLYALARM, mEarlyAlarm.getValue());
		b.putInt(DbAdapter.ProfileCursor.SNOOZE, mSnooze.getValue());
		b.putInt(DbAdapter.ProfileCursor.SNOOZEFAC, mSnoozeFac.getValue());
		return b;
	}

	private void save() {
		// Stopped first so no preview keeps playing after finish.
		stopPreview();
		Bundle b = readUI();
		long id;
		if (mIsNew) {
			// Both calls return -1 on failure, which is checked below.
			id = App.mDb.createProfile(b);
		} else {
			id = App.mDb.updateProfile(b);
		}
		Log.i(getClass(), "save id=" + id);
		// On failure the editor stays open with the edits still in place, so saving can be tried
		// again.
		if (id == -1) {
			Util.reportError(getClass(), "save failed, new=" + mIsNew, null, true);
			ToastManager.displayToastLong(this, R.string.item_profile_not_saved, true);
			return;
		}
		// the pre-alarm time, the sounds and the name shown for the next alarm may have changed
		Alarm.scheduleNextAlarmKeepOngoing(this);

		setResult(RESULT_OK);
		finish();
	}

	//----------------------------------------------------------------------------
	// value pickers
	//----------------------------------------------------------------------------

	private Selector newSelector(int titleId, int buttonId, Selector.SelectorType type, int minVal, String noneText, int value) {
		// The order of registration in mSelectors fixes the dialog id that onStart opens and
		// onCreateDialog resolves.
		Selector selector = new Selector(this, getString(titleId), buttonId, type, minVal, noneText, mSelectorListener);
		selector.setValue(value);
		mSelectors.add(selector);
		return selector;
	}

	private final Selector.SelectorListener mSelectorListener = new Selector.SelectorListener() {
		public void onStart(Selector selector) {
			// indexOf gives the selector's slot. For example, mSnooze at index 11 opens dialog
			// 111, which onCreateDialog maps back to it.
			Util.showMyDialog(Activity_ItemProfile.this, DIALOG_SELECTOR + mSelectors.indexOf(selector));
		}
		public void onChange(Selector selector, int val) {
			// live volume of the sound being previewed
			if (mPreviewSection != null && selector == mPreviewSection.mVolume) {
				mPreview.setVolume(val);
			}
		}
		public void onEnd(Selector selector) {
		}
	};

	/**
	 * A button that picks one of a few int values of the profile (snooze count, puzzles).
	 */
	private Button initChoice(int buttonId, final String key, final int titleId) {
		// The list is rebuilt on every click, so labels and the checked row always follow the
		// value currently in mProfile.
		Button button = (Button)findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int[] values = getChoiceValues(key);
				String[] labels = new String[values.length];
				// getChoiceValues always includes the current value, so the loop below always sets
				// checked.
				int checked = -1;
				for (int i = 0; i < values.length; i++) {
					labels[i] = getChoiceText(key, values[i]);
					if (values[i] == mProfile.getInt(key)) {
						checked = i;
					}
				}
				new AlertDialog.Builder(Activity_ItemProfile.this)
					.setTitle(titleId)
					.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The value goes straight into mProfile, and readUI later carries it
							// into the saved bundle.
							mProfile.putInt(key, values[which]);
							showChoices();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.button_cancel, null)
					.show();
			}
		});
		return button;
	}

	private int[] getChoiceValues(String key) {
		int[] values;
		// Puzzle keys offer every PuzzleType ordinal, from 0 to values().length - 1.
		if (DbAdapter.ProfileCursor.PUZZLE.equals(key) || DbAdapter.ProfileCursor.SNOOZEPUZZLE.equals(key)) {
			values = new int[Dialog_Puzzle.PuzzleType.values().length];
			for (int i = 0; i < values.length; i++) {
				values[i] = i;
			}
		} else if (DbAdapter.ProfileCursor.SNOOZEMAX.equals(key)) {
			values = SNOOZE_MAX_VALUES;
		} else {
			values = SNOOZE_AFTER_VALUES;
		}
		// a stored value outside the list stays selectable
		int current = mProfile.getInt(key);
		for (int v : values) {
			if (v == current) {
				return values;
			}
		}
		// For example, a stored snooze maximum of 20 yields the 12 list values plus 20, so the
		// dialog can still show it as checked.
		int[] more = new int[values.length + 1];
		System.arraycopy(values, 0, more, 0, values.length);
		more[values.length] = current;
		return more;
	}

	private String getChoiceText(String key, int value) {
		if (DbAdapter.ProfileCursor.PUZZLE.equals(key) || DbAdapter.ProfileCursor.SNOOZEPUZZLE.equals(key)) {
			// 0 or below means no puzzle. Other values are named through getPuzzleType, and types
			// without a label here show their enum name.
			if (value <= 0) {
				return getString(R.string.item_profile_none);
			}
			Dialog_Puzzle.PuzzleType type = Dialog_Puzzle.getPuzzleType(value);
			if (type == Dialog_Puzzle.PuzzleType.DOTS) {
				return getString(R.string.item_profile_puzzle_dots);
			} else if (type == Dialog_Puzzle.PuzzleType.MATH) {
				return getString(R.string.item_profile_puzzle_math);
			}
			return type.name();
		} else if (DbAdapter.ProfileCursor.SNOOZEMAX.equals(key)) {
			if (value == 0) {
				return getString(R.string.item_profile_off);
			} else if (value >= SNOOZE_UNLIMITED) {
				return getString(R.string.item_profile_unlimited);
			}
		}
		// Other counts, and every snooze-puzzle-after value, show as plain numbers.
		return String.valueOf(value);
	}

	/**
	 * Shows the values kept in mProfile: the choices, the background and the app.
	 */
	private void showChoices() {
		mwSnoozeMax.setText(getChoiceText(DbAdapter.ProfileCursor.SNOOZEMAX, mProfile.getInt(DbAdapter.ProfileCursor.SNOOZEMAX)));
		mwSnoozePuzzle.setText(getChoiceText(DbAdapter.ProfileCursor.SNOOZEPUZZLE, mProfile.getInt(DbAdapter.ProfileCursor.SNOOZEPUZZLE)));
		mwSnoozePuzzleAfter.setText(getChoiceText(DbAdapter.ProfileCursor.SNOOZEPUZZLEAFTER, mProfile.getInt(DbAdapter.ProfileCursor.SNOOZEPUZZLEAFTER)));
		mwPuzzle.setText(getChoiceText(DbAdapter.ProfileCursor.PUZZLE, mProfile.getInt(DbAdapter.ProfileCursor.PUZZLE)));

		// background: "wallpaper" | "internal" | "solid" | "#aarrggbb" | image path
		String bg = mProfile.getString(DbAdapter.ProfileCursor.BG);
		// Null and values shorter than two characters, such as "", show as the wallpaper.
		if (bg == null || bg.length() < 2 || "wallpaper".equals(bg)) {
			mwBackground.setText(R.string.item_profile_bg_wallpaper);
		} else if ("internal".equals(bg)) {
			mwBackground.setText(R.string.item_profile_bg_internal);
		} else if ("solid".equals(bg) || bg.charAt(0) == '#') {
			mwBackground.setText(getString(R.string.item_profile_bg_color) + ("solid".equals(bg) ? "" : " " + bg));
		} else {
			// Anything else is treated as a file path, and only its last name component is shown.
			mwBackground.setText(new File(bg).getName());
		}

		// the app opened after dismiss, "" = none
		String pkg = mProfile.getString(DbAdapter.ProfileCursor.LAUNCHAPP);
		if (pkg == null || "".equals(pkg)) {
			mwApp.setText(R.string.item_profile_none);
		} else {
			String label = pkg;
			// If getApplicationInfo throws, for example for a package that is not installed, the
			// raw package name stays as the label.
			try {
				PackageManager pm = getPackageManager();
				label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
			} catch (Exception e) {
				Log.w(getClass(), "app not found: " + pkg);
			}
			mwApp.setText(label);
		}
	}

	private void chooseApp() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.item_profile_app)
			.setItems(new String[] { getString(R.string.item_profile_app_choose), getString(R.string.item_profile_none) },
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Row 0 opens the app list, whose result arrives under REQUEST_APP; row 1
					// clears the app at once.
					if (which == 0) {
						Intent intent = new Intent(Activity_ItemProfile.this, Activity_AppList.class);
						if (mBrightness > 0) {
							intent.putExtra("brightness", mBrightness);
						}
						startActivityForResult(intent, REQUEST_APP);
					} else {
						mProfile.putString(DbAdapter.ProfileCursor.LAUNCHAPP, "");
						showChoices();
					}
				}
			})
			.show();
	}

	//----------------------------------------------------------------------------
	// sounds
	//----------------------------------------------------------------------------

	/**
	 * The text shown for a sound: its type and source.
	 */
	static String getSoundText(Context ctx, long id, SoundType type, String uri) {
		// Beep and silence have no source, so only their type name is shown. Every other type asks
		// MediaSupport for a description.
		switch (type) {
		case BEEP_VIBRATE:
			return ctx.getString(R.string.item_profile_type_beep);
		case SILENCE:
			return ctx.getString(R.string.item_profile_type_silence);
		default:
			break;
		}
		try {
			return MediaSupport.toString(MediaSupport.getSoundVisualDescription(ctx, id, type, uri, 0));
		} catch (Exception e) {
			Log.e(Activity_ItemProfile.class, "getSoundText " + type + " " + id, e);
			return getSoundTypeName(ctx, type);
		}
	}

	private static String getSoundTypeName(Context ctx, SoundType type) {
		// Linear search over SOUND_TYPES. A type not offered there, such as TTS, falls back to its
		// enum name.
		for (int i = 0; i < SOUND_TYPES.length; i++) {
			if (SOUND_TYPES[i] == type) {
				return ctx.getString(SOUND_TYPE_NAMES[i]);
			}
		}
		return type.name();
	}

	private void chooseSoundType(final SoundSection s) {
		String[] labels = new String[SOUND_TYPES.length];
		int checked = -1;
		for (int i = 0; i < SOUND_TYPES.length; i++) {
			labels[i] = getString(SOUND_TYPE_NAMES[i]);
			// checked marks the section's current type and stays -1 for a type not in SOUND_TYPES.
			if (SOUND_TYPES[i] == s.mSound.type) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.item_profile_sound)
			.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dismissed before the source step, so only the next dialog or picker is on
					// screen.
					dialog.dismiss();
					chooseSource(s, SOUND_TYPES[which]);
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}

	/**
	 * Asks for the source of the sound type, or sets types without a source at once.
	 */
	private void chooseSource(SoundSection s, SoundType type) {
		// Every branch ends in setSound, either at once or through the dialog or activity result
		// it opens.
		switch (type) {
		case RINGTONE:
			chooseRingtone(s);
			break;
		case INTERNAL:
			chooseInternal(s);
			break;
		case MUSIC:
		case PLAYLIST:
		case ARTIST:
		case GENRE:
		case ALBUM:
			chooseMedia(s, type);
			break;
		case FOLDER:
			chooseFolder(s);
			break;
		case STREAM:
			chooseStream(s);
			break;
		case COLLECTION:
			// the whole library; the players need an id >= 0
			s.setSound(0, type, "");
			break;
		default:
			// vibration only, beep and vibration, silence: no source
			s.setSound(-1, type, "");
			break;
		}
	}

	private void chooseRingtone(SoundSection s) {
		// No preview plays while the system picker is open.
		stopPreview();
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		// With the default and silent entries hidden, any picked uri names a concrete sound.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.item_profile_type_ringtone));
		// The current ringtone is preselected only if one was chosen and its uri was stored.
		if (s.mSound.type == SoundType.RINGTONE && s.mSound.id != -1 && !"".equals(s.mSound.uri)) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(s.mSound.uri));
		}
		try {
			startActivityForResult(intent, s.mIsPre ? REQUEST_RINGTONE_PRE : REQUEST_RINGTONE);
		} catch (ActivityNotFoundException e) {
			Log.w(getClass(), "no ringtone picker");
			ToastManager.displayToastLong(this, R.string.item_profile_no_picker, true);
		}
	}

	/**
	 * The built-in sounds in Gallery_Sound; the selected one plays through a MediaSwitcher.
	 */
	private void chooseInternal(final SoundSection s) {
		// Any earlier preview or gallery player is ended before a new MediaSwitcher is created.
		stopPreview();
		releaseGallery();

		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_sound_gallery, null);
		final Gallery_Sound gallery = (Gallery_Sound)layout.findViewById(R.id.gallery);
		TextView text = (TextView)layout.findViewById(R.id.galleryText);
		// Without local sounds the OK button is left out. A download button starts
		// Service_Download and closes the dialog instead.
		final boolean local = DownloadManager.areSoundsLocal();
		if (!local) {
			View download = layout.findViewById(R.id.download);
			download.setVisibility(View.VISIBLE);
			download.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startService(new Intent(Activity_ItemProfile.this, Service_Download.class));
					if (mGalleryDialog != null) {
						mGalleryDialog.dismiss();
					}
				}
			});
		}

		// the switcher leaves the stream volume to its owner
		mMediaSwitcherStream = Media.getPreferredAudioStream(this);
		// The stream volume is backed up and raised to maximum, so the switcher volume, taken from
		// the section's volume selector, sets the loudness. releaseGallery restores the backup.
		MediaSupport.backupStreamVolume(this, mMediaSwitcherStream);
		MediaSupport.setStreamMaxVolume(this, mMediaSwitcherStream);
		mMediaSwitcher = new MediaSwitcher(this, mMediaSwitcherStream);
		mMediaSwitcher.setVolume(s.mVolume.getValue());

		int current = 0;
		// The gallery opens on the section's built-in sound only if its id lies in
		// 0..NUM_INTERNAL_FILES-1; otherwise it starts at 0.
		if (s.mSound.type == SoundType.INTERNAL && s.mSound.id >= 0 && s.mSound.id < Media.NUM_INTERNAL_FILES) {
			current = (int)s.mSound.id;
		}
		gallery.initGallery(mMediaSwitcher, text, current, local, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.item_profile_type_internal)
			.setView(layout)
			.setNegativeButton(R.string.button_cancel, null);
		if (local) {
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A negative position means nothing is selected, and the sound is left
					// unchanged.
					int pos = gallery.getSelectedItemPosition();
					if (pos >= 0) {
						s.setSound(pos, SoundType.INTERNAL, "");
					}
				}
			});
		}
		mGalleryDialog = builder.create();
		// Every way the dialog closes (OK, cancel, download, onPause) runs releaseGallery through
		// this listener.
		mGalleryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				releaseGallery();
			}
		});
		mGalleryDialog.show();
	}

	private void releaseGallery() {
		// The volume is restored only when a switcher existed, so a second call does not restore
		// it twice.
		if (mMediaSwitcher != null) {
			mMediaSwitcher.release();
			mMediaSwitcher = null;
			MediaSupport.restoreStreamVolume(this, mMediaSwitcherStream);
		}
		mGalleryDialog = null;
	}

	/**
	 * A song, playlist, artist, genre or album from the media store; its _ID becomes the sound id.
	 */
	private void chooseMedia(final SoundSection s, final SoundType type) {
		// The label column also serves as the sort order of the query below.
		String labelCol;
		switch (type) {
		case PLAYLIST: labelCol = MediaStore.Audio.Playlists.NAME; break;
		case ARTIST: labelCol = MediaStore.Audio.Artists.ARTIST; break;
		case GENRE: labelCol = MediaStore.Audio.Genres.NAME; break;
		case ALBUM: labelCol = MediaStore.Audio.Albums.ALBUM; break;
		default: labelCol = MediaStore.Audio.Media.TITLE; break;
		}
		// Songs also read the artist, which is shown in parentheses after the title.
		String[] cols = (type == SoundType.MUSIC)
				? new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST }
				: new String[] { MediaStore.Audio.Media._ID, labelCol };
		// Only songs are filtered to music entries; the other types list every row.
		String selection = (type == SoundType.MUSIC) ? MediaStore.Audio.Media.IS_MUSIC + " != 0" : null;

		final List<Long> ids = new ArrayList<Long>();
		List<String> labels = new ArrayList<String>();
		Cursor c = null;
		try {
			c = getContentResolver().query(MediaSupport.getURI(type, ""), cols, selection, null, labelCol);
			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ids.add(c.getLong(0));
					String label = c.getString(1);
					if (type == SoundType.MUSIC && c.getString(2) != null) {
						label += " (" + c.getString(2) + ")";
					}
					// A null label shows as -. ids and labels stay aligned by index for the click
					// handler.
					labels.add(label == null ? "-" : label);
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), "chooseMedia " + type, e);
		} finally {
			// The cursor is closed even if reading fails; rows read before the failure are still
			// offered.
			if (c != null) c.close();
		}
		// An empty result, including one from a failed query, shows a toast and changes nothing.
		if (ids.isEmpty()) {
			ToastManager.displayToastLong(this, R.string.item_profile_nothing_found, true);
			return;
		}

		// indexOf compares the boxed id. It gives -1 when the type differs or the stored item is
		// no longer listed.
		int checked = (s.mSound.type == type) ? ids.indexOf(s.mSound.id) : -1;
		new AlertDialog.Builder(this)
			.setTitle(getSoundTypeName(this, type))
			.setSingleChoiceItems(labels.toArray(new String[labels.size()]), checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					s.setSound(ids.get(which), type, "");
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}

	/**
	 * The rows of the folder browser: the entries of one directory (IconFile.extractDirectory).
	 */
	private class FolderAdapter extends BaseAdapter {
		/**
		 * The directory currently listed; the positive button saves it as the chosen folder.
		 */
		File mDir;
		List<IconFile> mFiles;

		FolderAdapter(File dir) {
			setDir(dir);
		}

		void setDir(File dir) {
			mDir = dir;
			// Every setDir call rereads the directory and refreshes the list.
			mFiles = IconFile.extractDirectory(Activity_ItemProfile.this, dir);
			notifyDataSetChanged();
		}

		public int getCount() {
			return mFiles.size();
		}

		public IconFile getItem(int position) {
			return mFiles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return new IconFileView(Activity_ItemProfile.this, mFiles.get(position));
		}
	}

	/**
	 * A folder (all its audio files) or a single audio file; the path becomes the sound uri.
	 */
	private void chooseFolder(final SoundSection s) {
		File start = null;
		// Starts in the current folder, or in the parent of the current file, when the section
		// already uses a folder sound.
		if (s.mSound.type == SoundType.FOLDER && !"".equals(s.mSound.uri)) {
			start = new File(s.mSound.uri);
			if (!start.isDirectory()) {
				start = start.getParentFile();
			}
		}
		// Falls back to external storage when no usable start directory exists.
		if (start == null || !start.isDirectory()) {
			start = Environment.getExternalStorageDirectory();
		}

		final FolderAdapter adapter = new FolderAdapter(start);
		ListView list = new ListView(this);
		list.setAdapter(adapter);

		final AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(start.getPath())
			.setView(list)
			.setPositiveButton(R.string.item_profile_folder_use, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The folder is stored as an absolute path in the uri, with id 0.
					s.setSound(0, SoundType.FOLDER, adapter.mDir.getAbsolutePath());
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.create();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IconFile f = adapter.getItem(position);
				File dir;
				// The .. entry moves up. At the root getParentFile returns null, and the list
				// stays where it is.
				if ("..".equals(f.getText())) {
					dir = adapter.mDir.getParentFile();
				} else if (f.isDirectory()) {
					dir = f.getFile();
				} else {
					// one audio file
					s.setSound(0, SoundType.FOLDER, f.getFile().getAbsolutePath());
					dlg.dismiss();
					return;
				}
				if (dir != null) {
					adapter.setDir(dir);
					// The title tracks the listed directory, which is also what the positive
					// button will save.
					dlg.setTitle(dir.getPath());
				}
			}
		});
		dlg.show();
	}

	/**
	 * The URL of an internet stream (also an .m3u or .pls list).
	 */
	private void chooseStream(final SoundSection s) {
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_textbox, null);
		((TextView)layout.findViewById(R.id.msg)).setText(R.string.item_profile_stream_url);
		final EditText url = (EditText)layout.findViewById(R.id.textbox);
		url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		url.setText(s.mSound.type == SoundType.STREAM ? s.mSound.uri : "http://");
		new AlertDialog.Builder(this)
			.setTitle(R.string.item_profile_type_stream)
			.setView(layout)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String u = url.getText().toString().trim();
					// A blank entry leaves the sound unchanged; anything else is stored trimmed,
					// with id 0.
					if (u.length() > 0) {
						s.setSound(0, SoundType.STREAM, u);
					}
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}

	//----------------------------------------------------------------------------
	// preview
	//----------------------------------------------------------------------------

	private void togglePreview(SoundSection s) {
		// Tapping the playing section's button only stops it. Tapping the other section's button
		// stops the first preview and starts this one.
		boolean same = (mPreviewSection == s);
		stopPreview();
		if (same) {
			return;
		}
		mPreviewSection = s;
		s.mwPreview.setText(R.string.item_profile_stop);
		// Plays from the widgets' current, unsaved volume and shuffle values and the section's
		// current sound.
		mPreview.start(0, 2, s.mVolume.getValue(), s.mSound.id, s.mSound.type, s.mSound.uri, s.mwShuffle.isChecked(), true, mPreviewListener);
	}

	private void stopPreview() {
		if (mPreview != null) {
			// stop runs even when nothing is playing; only the button reset depends on
			// mPreviewSection.
			mPreview.stop(0, 0);
		}
		if (mPreviewSection != null) {
			mPreviewSection.mwPreview.setText(R.string.item_profile_play);
			mPreviewSection = null;
		}
	}

	private final Media.OnMediaListener mPreviewListener = new Media.OnMediaListener() {
		public void mediaStarted(Media.MediaID mediaId) {
		}
		public void mediaChanged(Media.MediaID mediaId, String[] info) {
		}
		public void mediaEnded(Media.MediaID mediaId) {
			previewEnded();
		}
		public void mediaError(Media.MediaID mediaId) {
			Log.w(Activity_ItemProfile.class, "preview error");
			previewEnded();
		}
	};

	private void previewEnded() {
		// The label and mPreviewSection are changed on the UI thread, where togglePreview and
		// stopPreview also change them.
		runOnUiThread(new Runnable() {
			public void run() {
				// Null when the preview was already stopped, in which case there is nothing to
				// reset.
				if (mPreviewSection != null) {
					mPreviewSection.mwPreview.setText(R.string.item_profile_play);
					mPreviewSection = null;
				}
			}
		});
	}
}
