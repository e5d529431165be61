/*
 * Activity that shows the app's preference screen, keeps each entry's summary text in step with
 * the stored values, and sends clicks to dialogs or to other settings activities. It also copies
 * the database file to a backup file in the app data directory and back. A restore runs on a
 * worker thread and then reloads preferences, the in-memory database and the next alarm. Choosing
 * a language stores it, rebuilds the date format and restarts this activity. Summaries are rebuilt
 * in onResume. The change listener is registered there and removed in onPause, so live updates
 * happen only while the screen is visible.
 */
package com.solvinex.android.gentlealarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;

/**
 * Preference editor.
 */
public class Activity_Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Dialog ids passed to Util.showMyDialog and handled in onCreateDialog. Managed dialogs are
     * cached per id, so each id must stay distinct.
     */
    private static final int DIALOG_BACKUP          = 0;
    private static final int DIALOG_RESTORE         = 1;
    private static final int DIALOG_BACKUP_SUCCESS  = 2;
    private static final int DIALOG_RESTORE_SUCCESS = 3;
    private static final int DIALOG_RESTORE_FAILURE = 4;
    private static final int DIALOG_LOCALE          = 5;

    /**
     * Source and target files for backup and restore. They are assigned in onCreateDialog, and
     * backupDb and the restore worker read them later, so those steps only work after the matching
     * dialog case has set them.
     */
    private File mFileDatabase, mFileBackup;
    /**
     * Parallel arrays loaded in onCreate: the display label at index i belongs to the integer
     * string at the same index. getPrefKey relies on this pairing.
     */
    private CharSequence[] mPuzzleDotsSpeed, mPuzzleDotsValues, mPuzzleMathDifficulty, mPuzzleMathDifficultyValues;
    /**
     * Parallel arrays: the description at index i names the locale code at index i. Both the
     * locale dialog and setSummaryLocale rely on this pairing.
     */
    private CharSequence[] mLocaleDescriptions, mLocaleValues;
    private Preference_ColorPicker mWidgetColorPicker, mWidgetBgColorPicker;
    /**
     * Created in onCreate only to probe language support. Its init callback shuts it down once the
     * info summary is set.
     */
    private TTS                 mTTS;
    private Preference          mPrefTTSInfo;

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Stays null when the id matches no case, or when the backup case copies at once without a
        // prompt.
        Dialog result = null;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        switch(id) {
            case DIALOG_BACKUP:
                dlg.setTitle(R.string.pref_db_backup_title);
                dlg.setCancelable(true);
                // A null data directory means nothing can be written, so the dialog only reports
                // the error.
                if ( null == FileData.ensureAppDataDir()) {
                    dlg.setMessage(R.string.error_no_writable_sdcard);
                    dlg.setPositiveButton(R.string.button_ok, null);
                    result = createDialog(dlg.create(), id);
                } else {
                    mFileDatabase = this.getDatabasePath("GentleAlarm");
                    mFileBackup   = FileData.appFile("backup.db");
                    // If appFile yields null, no dialog is built and null is returned.
                    if ( null != mFileBackup) {
                        if (!mFileDatabase.exists()) { // we always need a database to backup
                            dlg.setMessage(R.string.error_no_database);
                            dlg.setPositiveButton(R.string.button_ok, null);
                            result = createDialog(dlg.create(), id);
                        } else {
                            // An existing backup is overwritten only after the user answers Yes.
                            // With no backup present, the copy runs at once and backupDb shows its
                            // own success dialog.
                            if (mFileBackup.exists()) {
                                dlg.setMessage(String.format(getString(R.string.warning_backup_exists), Util.getLogTimeStr(mFileBackup.lastModified())));
                                dlg.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        backupDb();
                                    }
                                });
                                dlg.setNegativeButton(R.string.button_no, null);
                                result = createDialog(dlg.create(), id);
                            } else {
                                backupDb();
                            }
                        }
                    }
                }
                break;
            case DIALOG_RESTORE:
                dlg.setTitle(R.string.pref_db_restore_title);
                dlg.setCancelable(true);
                mFileDatabase = this.getDatabasePath("GentleAlarm");
                mFileBackup   = FileData.appFile("backup.db");
                // Restore needs the data directory and a non-empty backup file. A zero-length file
                // is treated the same as no backup.
                if ( null == FileData.ensureAppDataDir() || mFileBackup.exists() == false || mFileBackup.length() == 0) {
                    dlg.setMessage(R.string.error_no_backup);
                    dlg.setPositiveButton(R.string.button_ok, null);
                    result = createDialog(dlg.create(), id);
                } else {
                    dlg.setMessage(String.format(getString(R.string.msg_restore), Util.getLogTimeStr(mFileBackup.lastModified())));
                    dlg.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The copy runs on a ThreadHandler worker while a progress dialog with
                            // the wait text is shown. An exception in run() leads to the onAbort
                            // callback instead of onDone.
                            new ThreadHandler(new Runnable() {
                                public void run() {
                                    Activity_DialogNotification.cancelNotification(Activity_Preferences.this);
                                    // The backup overwrites the live database. Preferences and the
                                    // in-memory database are reloaded only if the copy succeeds; a
                                    // failed copy leaves both as they were and ends in onAbort.
                                    if (FileData.copyFile(mFileBackup,mFileDatabase, true)) {
                                        Preferences.loadPreferences(Activity_Preferences.this);
                                        App.reloadDb(Activity_Preferences.this);
                                    } else throw new IllegalStateException("restore: copying the backup failed");
                                }
                            }).setOnDone(new Runnable() {
                                public void run() {
                                    // Both outcomes reschedule the next alarm from whatever
                                    // database is now in place, then report the result.
                                    Alarm.scheduleNextAlarmKeepOngoing(Activity_Preferences.this);
                                    Util.showMyDialog(Activity_Preferences.this, DIALOG_RESTORE_SUCCESS);
                                }
                            }).setOnAbort(new Runnable() {
                                public void run() {
                                    Alarm.scheduleNextAlarmKeepOngoing(Activity_Preferences.this);
                                    Util.showMyDialog(Activity_Preferences.this, DIALOG_RESTORE_FAILURE);
                                }
                            }).showProgressDialog(Activity_Preferences.this, getString(R.string.text_wait), false).start();
                        }
                    });
                    dlg.setNegativeButton(R.string.button_no, null);
                    result = createDialog(dlg.create(), id);
                }
                break;
            case DIALOG_BACKUP_SUCCESS:
                // Backup success and restore failure are not wrapped in createDialog, so the
                // activity keeps and reuses them after dismissal. Their text is fixed, so reuse is
                // harmless.
                dlg.setCancelable(true).setMessage(R.string.msg_backup_success)
                                       .setPositiveButton(R.string.button_ok, null);
                result = dlg.create();
                break;
            case DIALOG_RESTORE_SUCCESS:
                dlg.setCancelable(true).setMessage(R.string.msg_restore_success)
                                       .setPositiveButton(R.string.button_ok, null);
                // Wrapped so the dialog is removed on dismiss and a later restore builds it again.
                result = createDialog(dlg.create(), id);
                break;
            case DIALOG_RESTORE_FAILURE:
                dlg.setCancelable(true).setMessage(R.string.msg_restore_failure)
                                       .setPositiveButton(R.string.button_ok, null);
                result = dlg.create();
                break;
            case DIALOG_LOCALE:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The tapped item index selects the locale code at the same index in
                // mLocaleValues.
                builder.setItems(mLocaleDescriptions, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int item) {
                            App.mPref.setVSLocale(Activity_Preferences.this, (String)mLocaleValues[item]);
                            App.mPref.writePref(Activity_Preferences.this);
                            App.updateConfigLang(Activity_Preferences.this);
                            App.mDateFormat = new UtilDateFormat(Activity_Preferences.this);
                            // Tells the main screen to restart under the new language. The result
                            // reports the change to the caller. A fresh instance is then started
                            // so onCreate applies the locale before inflating titles.
                            App.mMainScreenMustRestart = true;
                            setResult(RESULT_OK, new Intent());
                            finish();
                            startActivity(new Intent(Activity_Preferences.this, Activity_Preferences.class)); // restart preferences with new language
                        }
                });
                result = builder.create();
            break;
        }
        return result;
    }

    // Removes the dialog as soon as it is dismissed, so it doesn't get shown again.
    private Dialog createDialog(Dialog dlg, final int id) {
        // Managed dialogs are created once per id and then reused. Removing the dialog on dismiss
        // makes onCreateDialog run again next time, so the file checks and the backup timestamp in
        // the message are re-read.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(id);
                }
        });
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The orientation preference stored for the current activity is mapped to an Activity
		// orientation constant before any content is built.
		int o = Preferences.getPrefOrientation(this, App.getCurrentActivity());
		this.setRequestedOrientation(Activity_DialogOrientation.getOrientation(o));

        // Applied before addPreferencesFromResource so the inflated titles and summaries use the
        // chosen language.
        App.updateConfigLang(this); // fix locale

        addPreferencesFromResource(R.xml.preferences);

        // load internal settings
        Resources res = getResources();
        // Loaded here because onResume and the locale dialog read these arrays before any
        // preference change arrives.
        mPuzzleDotsSpeed            = res.getTextArray(R.array.puzzle_dots_speed);
        mPuzzleDotsValues           = res.getTextArray(R.array.puzzle_dots_speed_values);
        mPuzzleMathDifficulty       = res.getTextArray(R.array.puzzle_math_difficulty);
        mPuzzleMathDifficultyValues = res.getTextArray(R.array.puzzle_math_difficulty_values);
        mLocaleDescriptions         = res.getTextArray(R.array.locale);
        mLocaleValues               = res.getTextArray(R.array.locale_values);

        // custom dialog
        ((DialogPreference)findPreference("eula")).setDialogMessage(Eula.readEula(this));

        //
        // listen to user actions
        //

        findPreference("dock").setOnPreferenceClickListener(this);
        // Every key listed here must exist in R.xml.preferences; otherwise findPreference returns
        // null and this call throws NullPointerException. All of these clicks are handled in
        // onPreferenceClick.
        findPreference("db_backup").setOnPreferenceClickListener(this);
        findPreference("db_restore").setOnPreferenceClickListener(this);
        findPreference("locale").setOnPreferenceClickListener(this);
        findPreference("nd_screen").setOnPreferenceClickListener(this);
        findPreference("notify").setOnPreferenceClickListener(this);
        findPreference("tts_nightdisplay").setOnPreferenceClickListener(this);
        findPreference("tts_alarm").setOnPreferenceClickListener(this);
        findPreference("tts_dismiss").setOnPreferenceClickListener(this);
        findPreference("widget_date").setOnPreferenceClickListener(this);
        findPreference("widget_launchmode").setOnPreferenceClickListener(this);

        findPreference("yield_ringermode").setOnPreferenceClickListener(this);

        //
        // set up custom Views and keep references
        //

        mWidgetColorPicker   = (Preference_ColorPicker)findPreference("widget_color");
        mWidgetBgColorPicker = (Preference_ColorPicker)findPreference("widget_bg_color");
        // Kept as a field so the TTS callback can update this entry once availability is known.
        mPrefTTSInfo = findPreference("tts_info");

        //
        // initialize TTS
        //

        mTTS = new TTS(this, false, new Runnable() {
            // Runs when the TTS engine finishes initialising and writes one of three
            // language-support texts into the tts_info summary.
            public void run() {
                switch (mTTS.getTTSLangAvailability()) {
                    case FULL:
                        mPrefTTSInfo.setSummary(R.string.tts_lang_user);
                        break;
                    case ENGLISH_ONLY:
                        mPrefTTSInfo.setSummary(R.string.tts_lang_english);
                        break;
                    case NONE:
                        mPrefTTSInfo.setSummary(R.string.tts_lang_none);
                        break;
                }
                mTTS.shutdown(); // we don't need TTS anymore
            }
        });

        //
        // disable dock charging if os is below 4
        //

        if (Util.getSDKVersion() < Build.VERSION_CODES.DONUT)
            findPreference("charger_dock").setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume because the child activities opened from this screen change
        // values while it is paused and the listener is unregistered.
        setSummaryLaunchmodes();
        setSummaryRingermode();
        setSummaryPuzzleDotsShowSpeed();
        setSummaryPuzzleDotsPathLength();
        setSummaryPuzzleMathDifficulty();
        setSummaryPuzzleMathCnt();
        setSummaryPuzzleMathTime();
        setSummaryNotification();
        setSummaryTTS();
        setSummaryLocale();

        // Pushes the stored widget colours into the picker views so they show the current values.
        mWidgetColorPicker.colorChanged(Preferences.getPrefWidgetColor(this));
        mWidgetBgColorPicker.colorChanged(Preferences.getPrefWidgetBgColor(this));

        // Paired with the unregister in onPause, so summaries update live only while this screen
        // is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this); // Set up a listener whenever a key changes
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Re-reads the logging settings, which may have been changed on this screen.
        Log.init(this); // maybe log has changed
    }

    // Process a key-value click.
    public boolean onPreferenceClick(Preference preference) {
        // The key selects the action. The method returns true in every case, so each click counts
        // as handled.
        String key = preference.getKey();
        if (Log._VERBOSE)
            Log.d(getClass(), "onPreferenceClick "+key);
        if ("db_backup".equals(key)) {
            // The dialog opens only if FileData reports the media card as mounted. The boolean
            // argument differs between backup and restore.
            if (FileData.isMediaCardMounted(true))
                Util.showMyDialog(this, DIALOG_BACKUP);
        } else if ("db_restore".equals(key)) {
            if (FileData.isMediaCardMounted(false))
                Util.showMyDialog(this, DIALOG_RESTORE);
        } else if ("dock".equals(key)) {
            chooseLaunchmode(key);
        } else if ("yield_ringermode".equals(key)) {
            Intent intent = new Intent(this, Activity_DialogRingerMode.class);
            intent.putExtra("mode", "yield_ringermode");
            startActivity(intent);
        } else if ("widget_launchmode".equals(key)) {
            chooseLaunchmode(key);
        } else if ("nd_screen".equals(key)) {
            startActivity(new Intent(this, Activity_PreferencesNightdisplay.class));
        } else if ("notify".equals(key)) {
            startActivity(new Intent(this, Activity_DialogNotification.class));
        } else if ("widget_date".equals(key)) {
            Intent intent = new Intent(this, Activity_DialogDateFormat.class);
            intent.putExtra("widget", true);
            startActivity(intent);
        } else if ("tts_nightdisplay".equals(key)) {
            Intent intent = new Intent(this, Activity_DialogTtsFormat.class);
            // The mode is passed as an enum ordinal, so the receiving activity must decode it with
            // the same TTS_MODE order.
            intent.putExtra("mode", Activity_DialogTtsFormat.TTS_MODE.NIGHTDISPLAY.ordinal());
            startActivity(intent);
        } else if ("tts_alarm".equals(key)) {
            Intent intent = new Intent(this, Activity_DialogTtsFormat.class);
            intent.putExtra("mode", Activity_DialogTtsFormat.TTS_MODE.ALARM.ordinal());
            startActivity(intent);
        } else if ("tts_dismiss".equals(key)) {
            Intent intent = new Intent(this, Activity_DialogTtsFormat.class);
            intent.putExtra("mode", Activity_DialogTtsFormat.TTS_MODE.DISMISS.ordinal());
            startActivity(intent);
        } else if ("locale".equals(key)) {
            Util.showMyDialog(this, DIALOG_LOCALE);
        }
        return true;
    }

    // Start a new activity - the one where the user can select a launchmode.
    private void chooseLaunchmode(String pref) {
        Intent intent = new Intent(this, Activity_DialogLaunchMode.class);
        // The trigger extra carries the clicked key, "dock" or "widget_launchmode", so the
        // launch-mode activity knows which setting to edit.
        intent.putExtra("trigger", pref);
        startActivity(intent);
    }

    // Update summaries and settings when a preference changes.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only puzzle summaries and logging keys are handled here. Values edited in other
        // activities are picked up in onResume.
        if ("captcha_show_speed".equals(key)) {
            setSummaryPuzzleDotsShowSpeed();
        } else if ("captcha_path_length".equals(key)) {
            setSummaryPuzzleDotsPathLength();
        } else if ("math_diff".equals(key)) {
            setSummaryPuzzleMathDifficulty();
        } else if ("math_cnt".equals(key)) {
            setSummaryPuzzleMathCnt();
        } else if ("math_time".equals(key)) {
            setSummaryPuzzleMathTime();
        } else if ("debug".equals(key)) {
            Log.init(this);
        } else if ("debugchoice".equals(key)) {
        	// A change of this key only flags the main screen for a restart.
        	App.mMainScreenMustRestart = true;
        } else if ("debug".equals(key)) {
        	Log.checkLogMode(Preferences.getXMLPrefDebug(this));
        }
    }

    private void setSummaryRingermode() {
        Preference pref = findPreference("yield_ringermode");
        if (pref != null) {
            // Stored values other than 0 to 2 leave the summary as it was.
            switch (Preferences.getPrefYieldRingermode(this)) {
            case 0: pref.setSummary(R.string.pref_ringer_mode_0); break;
            case 1: pref.setSummary(R.string.pref_ringer_mode_1); break;
            case 2: pref.setSummary(R.string.pref_ringer_mode_2); break;
            }
        }
    }

    private void setSummaryLaunchmodes() {
        Preference dock = findPreference("dock");
        if (null != dock) {
            // The stored int indexes LaunchMode.values(), so the enum order must match the stored
            // numbers. A value outside the array throws ArrayIndexOutOfBoundsException.
            switch (Preferences.LaunchMode.values()[Preferences.getPrefDock(this)]) {
            case NEVER:               dock.setSummary(R.string.pref_dock_0); break;
            case MAIN:                dock.setSummary(R.string.pref_dock_1); break;
            case NIGHT:               dock.setSummary(R.string.pref_dock_2); break;
            case NIGHT_FROM_20_TO_6:  dock.setSummary(R.string.pref_dock_3); break;
            }
        }
        Preference widget = findPreference("widget_launchmode");
        if (null != widget) {
            switch (Preferences.LaunchMode.values()[Preferences.getPrefWidgetLaunchmode(this)]) {
            case MAIN:                widget.setSummary(R.string.pref_widget_1); break;
            case NIGHT:               widget.setSummary(R.string.pref_widget_2); break;
            case NIGHT_FROM_20_TO_6:  widget.setSummary(R.string.pref_widget_3); break;
            }
        }
    }

    private void setSummaryPuzzleDotsShowSpeed() {
        Preference pref = findPreference("captcha_show_speed");
        if (null != pref)
            pref.setSummary(String.format(getString(R.string.pref_puzzle_dots_show_speed_summary), getPrefKey(mPuzzleDotsSpeed, mPuzzleDotsValues, Preferences.getXMLPrefPuzzleDotsShowSpeed(this))));
    }

    private void setSummaryPuzzleDotsPathLength() {
        Preference pref = findPreference("captcha_path_length");
        if (null != pref) {
            pref.setSummary(String.format(getString(R.string.pref_puzzle_dots_path_length_summary), Preferences.getXMLPrefPuzzleDotsPathLength(this)));
        }
    }

    private void setSummaryPuzzleMathDifficulty() {
        Preference pref = findPreference("math_diff");
        if (null != pref)
            pref.setSummary(getPrefKey(mPuzzleMathDifficulty, mPuzzleMathDifficultyValues, Preferences.getXMLPrefPuzzleMathDifficulty(this)));
    }

    private void setSummaryPuzzleMathCnt() {
        Preference pref = findPreference("math_cnt");
        if (null != pref)
            pref.setSummary(String.format(getString(R.string.pref_puzzle_math_cnt_summary), Preferences.getXMLPrefPuzzleMathCnt(this)));
    }

    private void setSummaryPuzzleMathTime() {
        Preference pref = findPreference("math_time");
        if (null != pref)
            pref.setSummary(String.format(getString(R.string.pref_puzzle_math_time_summary), Preferences.getXMLPrefPuzzleMathTime(this)));
    }

    private void setSummaryNotification() {
        Preference pref = findPreference("notify");
        // Same ordinal rule as the launch modes: the stored int indexes NotificationMode.values().
        switch (Preferences.NotificationMode.values()[Preferences.getPrefNotifMode(this)]) {
        case ALWAYS: pref.setSummary(R.string.pref_notify_detail_0); break;
        case ONLY24HR: pref.setSummary(R.string.pref_notify_detail_1); break;
        case RIGHT: pref.setSummary(R.string.pref_notify_detail_2); break;
        case NEVER: pref.setSummary(R.string.pref_notify_detail_3); break;
        case ONLY12HR: pref.setSummary(R.string.pref_notify_detail_4); break;
        }
    }

    private void setSummaryTTS() {
        setSummaryTTS(findPreference("tts_nightdisplay"), Preferences.getPrefTtsMsgNightdisplay(this));
        setSummaryTTS(findPreference("tts_alarm"),        Preferences.getPrefTtsMsgAlarm(this));
        setSummaryTTS(findPreference("tts_dismiss"),      Preferences.getPrefTtsMsgDismiss(this));
    }

    private void setSummaryTTS(Preference pref, String ttsMsg) {
        // An empty message means speech is off for that event, so the "disabled" text is shown
        // instead.
        pref.setSummary("".equals(ttsMsg) ? getString(R.string.text_disabled) : ttsMsg);
    }

    private void setSummaryLocale() {
        String vsLocale = App.mPref.getVSLocale(this);
        // Linear search over the locale codes. If the stored code is not found, the summary keeps
        // its XML default.
        for (int i = 0; i < mLocaleValues.length; i++) {
            if (mLocaleValues[i].equals(vsLocale)) {
                findPreference("locale").setSummary(mLocaleDescriptions[i]);
                break;
            }
        }
    }

    /**
     * Parses each value string as an int and returns the label at the first matching index. For
     * example, values {"1","2"}, labels {"Slow","Fast"} and value 2 give "Fast"; no match gives
     * "-". A non-numeric value string throws NumberFormatException.
     */
    private String getPrefKey(CharSequence[] keys, CharSequence[] values, int value) {
        for (int i = 0; i < keys.length; i++) {
            if (value == Integer.parseInt((String)values[i])) {
                return (String)keys[i];
            }
        }
        return "-";
    }

    private void backupDb() {
        // Only after a successful database copy are the preferences saved and the success dialog
        // shown. A failed copy shows no message.
        if (FileData.copyFile(mFileDatabase, mFileBackup, true)) {
            Preferences.savePreferences(this);
            Util.showMyDialog(this, DIALOG_BACKUP_SUCCESS);
        }
    }
}
