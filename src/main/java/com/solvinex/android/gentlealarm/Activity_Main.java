/*
 * Main clock screen of the alarm app: it shows the time, the next scheduled alarm, license state
 * and a power toggle, and offers shortcuts to the other screens. Start-up work runs through
 * doTask, a resumable sequence driven by boolean flags. Each step either shows one dialog or
 * starts a ThreadHandler job and returns. The dialog's dismiss callback or the job's onDone runs
 * mDoTask or doTask again, so the sequence goes on where it stopped. mAlarm holds the current
 * alarm; loadCurrentAlarm reloads it and redraws the alarm panel after every scheduling change.
 */
package com.solvinex.android.gentlealarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lslk.sleepbot.extras.SleepBotConnect;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import org.acra.ErrorReporter;

public class Activity_Main extends Activity implements Eula.OnEulaAgreedTo {

	/**
	 * Ids passed to Util.showMyDialog and handled in onCreateDialog. Values must stay unique
	 * because the activity's managed-dialog cache is keyed by them.
	 */
	private static final int DIALOG_TRIAL = 1;
	private static final int DIALOG_INSTALL = 2;
	private static final int DIALOG_UPDATE_INSTALLED = 3;
	private static final int DIALOG_SOLVINEX = 4;
	private static final int DIALOG_RESTORE = 6;
	private static final int DIALOG_RESTORE_SUCCESS = 7;
	private static final int DIALOG_RESTORE_FAILURE = 8;
	private static final int DIALOG_PROMPT_KEY = 9;
	private static final int DIALOG_INSTALL_SDCARD = 10;
	private static final int DIALOG_INVALID_DB = 11;
	private static final int DIALOG_POWER_CONFIRM = 12;
	private static final int DIALOG_DISMISS_ALARM = 13;
	private static final int DIALOG_SKIP_NEXT_ALARM = 14;
	private static final int DIALOG_CAPTCHA_DISMISS = 15;
	private static final int DIALOG_CAPTCHA_POWER = 16;
	private static final int DIALOG_KEY_WRONG = 17;
	private static final int DIALOG_DOWNLOAD_SOUNDS = 18;
	private static final int DIALOG_DOWNLOAD_WIDGET = 19;
	private static final int DIALOG_PUSH_MESSAGE = 20;
	private static final int DIALOG_PREF_DEFECT = 21;

	/**
	 * Request code matched in onActivityResult; a RESULT_OK result restarts the EULA and start-up
	 * sequence, a RESULT_CANCELED result finishes the activity.
	 */
	private static final int MOBIROO_RESULT = 99;

	/**
	 * Options menu ids added in code next to the inflated menu resource, kept high so they cannot
	 * collide with the resource ids handled in onOptionsItemSelected.
	 */
	private static final int MENU_UNLOCK = 9999;
	private static final int MENU_DOWNLOAD_WIDGET = 9998;
	private static final int MENU_DOWNLOAD_SOUNDS = 9997;

	/**
	 * Actions behind the entries of the alarm-panel list dialog; mCmd maps each list position to
	 * one of these.
	 */
	public enum AlarmCmd { SHIFT, EDIT_A, EDIT_P, SKIP, REACT };

	/**
	 * Created in onCreate and used only to post and remove the delayed auto-cancel of the skip
	 * confirmation.
	 */
	private Handler mHandler;

	/**
	 * Current or next alarm, replaced by loadCurrentAlarm; getAlarmId() of -1 means no alarm is
	 * scheduled.
	 */
	private Alarm mAlarm;
	/**
	 * Puzzle dialog guarding the dismiss button; cancelled in onPause and cleared by its listener
	 * once solved or cancelled.
	 */
	private Dialog mPuzzle;
	/**
	 * Step flags for doTask: set once in the mTaskInit block and each cleared just before its step
	 * runs, so a step done before a return is not repeated when doTask resumes.
	 */
	private boolean mTaskInit;
	private boolean mTaskCheckUpdate;
	private boolean mTaskCheckLicense;
	private boolean mTaskStartUI;
	private boolean mTaskLoadConfig;
	/**
	 * Pending start-up dialogs, decided once in the startUI step and cleared as each one is
	 * offered.
	 */
	private boolean mDialogTrial;
	private boolean mDialogSolvinexShop;
	private boolean mDialogRestoreBackup;
	private boolean mDialogInstallSDcard;
	private boolean mDialogInvalidDb;
	private boolean mDialogDownloadWidget;
	private boolean mDialogWelcome;
	private boolean mDialogPushMessages;
	private boolean mDialogPrefsDefect;
	private boolean mShowUserguide;

	/**
	 * Set by the long click on the night-display button to force the unlock menu entry.
	 */
	private boolean mShowLicenseMenu;
	private boolean mDatabaseRestored;
	/**
	 * True when the intent asked the activity to exit, so later lifecycle callbacks skip their UI
	 * work.
	 */
	private boolean mExiting;
	/**
	 * False while paused; doTask returns at once in that state, so background callbacks arriving
	 * after onPause do nothing.
	 */
	private boolean mUIVisible;
    /**
     * Written by a background license job and read in its onDone: null means no message, otherwise
     * a string resource id for the toast.
     */
    private Integer mThreadResult;
    private String mKey;

	/**
	 * Command for each row of the list currently shown by mOnAlarmTimeClickListener; rebuilt on
	 * every click so indices match the trimmed item array.
	 */
	private AlarmCmd[] mCmd;

	private BroadcastReceiver mTimeTickReceiver;
    /**
     * Version numbers read from the cache or the update server by checkVersion; a value of 0 means
     * unknown and suppresses the update toast.
     */
    private VersionInfo mOnlineVersion;
    private Animation mAnimCancel;
    /**
     * Most recent background job; only this one is killed in onPause, since each new job
     * overwrites the field.
     */
    private ThreadHandler mThreadBackground;

    /**
     * Index of the pushed message loaded by loadOnlineConfiguration; it is shown only while it is
     * greater than the index stored by the "show never" button.
     */
    private int mPushMessageIdx;
    private String mPushMessageTitle;
    private String mPushMessageData;

	private ClockView mwClock;
	private TextView mwNextAlarm1;
	private TextView mwNextAlarm2;
	private TextView mwNextAlarm3;
	private TextView mwNextAlarmProfile;
	private TextView mwNextAlarmSkipped;
	private TextView mwVersion;
	private TextView mwTextNextAlarm;
	private Button mwButtonDismiss;
	private View mwNextAlarmIcon;
	private View mwNextAlarmLayout;
	private ImageButton mwMenuPower;
	private EditText mwEditKey;
	private AdViewWrp mAdViewWrp;

	private Calendar mCalendar;

	public Activity_Main() {
		super();
	}

	/**
	 * Shared callback that dialogs and jobs use to resume doTask after they finish.
	 */
	private final Runnable mDoTask = new Runnable() {
		public void run() { doTask(); }
	};

	/**
	 * Posted for five seconds by skipNextAlarmDialog; it closes the skip confirmation if the user
	 * has not answered. Exceptions are swallowed because the dialog may already be gone.
	 */
	private final Runnable mCancelDialog = new Runnable() {
	    public void run() {
	        try { dismissDialog(DIALOG_SKIP_NEXT_ALARM); removeDialog(DIALOG_SKIP_NEXT_ALARM); }
	        catch (Throwable th) { }
	    }
	};

    /**
     * Runs every start-up step in a fixed order. Any step that shows a dialog or starts a
     * background job returns, and resumes later through mDoTask. Each flag is cleared before its
     * step acts, so repeated calls move forward through the list and never loop. Once all flags
     * are false, a call only logs "doTask done".
     */
    private void doTask() {

        if (!mUIVisible) return;

        // deferred initialization - not all tasks are run every time
        
        if (mTaskInit) {
			Log.i(getClass(), "doTask init");
            // tasks to be run only once after the app is created
            mTaskStartUI = true;
            // Update and license checks run only when their server features are built in, so no
            // flag is set for them otherwise.
            mTaskCheckUpdate = App.USE_UPDATE_SERVER_APP;
            mTaskCheckLicense = App.USE_PAYPAL_KEY_SERVER;
            mTaskLoadConfig = true;

            if (isFinishing()) return;

            // Moves a log file from an old fixed location into the app data directory, only when
            // external storage is mounted and the target can be resolved.
            if (FileData.isMediaCardMounted(true)) {
				// move legacy file to new location
            	File fileOld = new File("/sdcard/solvinex_ga.log");
            	if (fileOld.exists()) {
	            	File fileNew = FileData.appFile("gentlealarm.log");
	            	if (fileNew != null) {
	            		FileData.moveFile(fileOld, fileNew, false);
	            	}
            	}
            }

            mTaskInit = false;
			Log.i(getClass(), "doTask background process");
        }
 
        // When the job starts, its onDone calls doTask again. If it did not start (already
        // licensed and out of grace), the sequence goes straight on.
        if (mTaskCheckLicense && App.USE_PAYPAL_KEY_SERVER) { // break here if checkLicense goes into background
			Log.i(getClass(), "doTask license");
            mTaskCheckLicense = false;
            if (checkLicenseInBackground()) return;
        }

        if (mTaskLoadConfig) { // break here if the online configuration loads in the background
            mTaskLoadConfig = false;
            if (loadOnlineConfigurationInBackground()) return;
        }

        if (mTaskStartUI) { // one-time UI startup
			Log.i(getClass(), "doTask startUI");
        	mTaskStartUI = false;
            mDialogTrial = !App.mEncryption.isLicensed();
            // Shows the vendor dialog on about one start in five (nextInt(5) == 0), only for
            // regular starts that are neither a new install nor an update.
            mDialogSolvinexShop = App.SHOW_SOLVINEX_ADS && !App.mIsNewInstall && !App.mIsUpdate && (new Random().nextInt(5) == 0) ? true : false;
			mDialogWelcome = true;
			mDialogInvalidDb = !App.mDbValid;
			mDialogRestoreBackup = Dialog_Info.getBoolInfoRetained(this, Dialog_Info.Info.install);
			mDialogDownloadWidget = !App.mIsNewInstall && !App.mIsUpdate && !VersionInfo.isWidgetInstalled(this);
			// The external-storage hint depends on the widget hint, so it is only offered when the
			// widget is also missing.
			mDialogInstallSDcard = mDialogDownloadWidget && App.mVersionedCode.isInstalledOnExternal(this);
			mShowUserguide = App.mPref.getVSUserguideShown(this) == false;
			mDialogPrefsDefect = !App.mPref.isStorageWorking();
        }

		// An invalid database and a missing license take priority: each shows its dialog without a
		// return, and the dismiss callback resumes the sequence.
		if (mDialogInvalidDb) {
			Log.i(getClass(), "invalid db");
			mDialogInvalidDb = false;
			Util.showMyDialog(this, DIALOG_INVALID_DB);
		} else if (mDialogTrial) { // nagscreen each start for trial
			Log.i(getClass(), "trial");
			mDialogTrial = false;
			Util.showMyDialog(this, DIALOG_TRIAL);
		} else {

			if (mDialogWelcome) {
				Log.i(getClass(), "welcome");
				mDialogWelcome = false;
				// Install and update notes return here, and their setOnDismissed(mDoTask) starts
				// the next round.
				if (Dialog_Info.willBeShown(this, Dialog_Info.Info.install)) {
					Util.showMyDialog(this, DIALOG_INSTALL);
					return;
				}
				if (Dialog_Info.willBeShown(this, Dialog_Info.Info.update)) {
					Util.showMyDialog(this, DIALOG_UPDATE_INSTALLED);
					return;
				}
			}
			
			// Set only by loadOnlineConfiguration. The stored index check keeps a message that was
			// dismissed with "show never" from showing again.
			if (mDialogPushMessages && App.mPref.getVSInfoPush(this) < mPushMessageIdx) {
				Log.i(getClass(), "push message");
				mDialogPushMessages = false;
				Util.showMyDialog(this, DIALOG_PUSH_MESSAGE);
			} else if (mDialogPrefsDefect) {
				Log.i(getClass(), "prefs defect");
				mDialogPrefsDefect = false;
				Util.showMyDialog(this, DIALOG_PREF_DEFECT);
				
			} else {

				if (mDialogDownloadWidget) {
					Log.i(getClass(), "download widget");
					mDialogDownloadWidget = false;
					if (Dialog_Info.willBeShown(this, Dialog_Info.Info.widget)) {
						Util.showMyDialog(this, DIALOG_DOWNLOAD_WIDGET);
						return;
					}
				}

				if (mDialogInstallSDcard) {
					Log.i(getClass(), "install sdcard");
					mDialogInstallSDcard = false;
					if (Dialog_Info.willBeShown(this, Dialog_Info.Info.install_sd)) {
						Util.showMyDialog(this, DIALOG_INSTALL_SDCARD);
						return;
					}
				}

				if (mDialogSolvinexShop) {
					Log.i(getClass(), "vendor");
					mDialogSolvinexShop = false;
					if (Dialog_Info.willBeShown(this, Dialog_Info.Info.solvinex)) {
						Util.showMyDialog(this, DIALOG_SOLVINEX);
						return;
					}
				}
				
				// A restore is offered only when a non-empty backup.db exists in a usable app data
				// directory; the flag is cleared first, so the check is done once.
				if (mDialogRestoreBackup && FileData.isMediaCardMounted(true)) {
					Log.i(getClass(), "restore backup");
					mDialogRestoreBackup = false;
					File backup = FileData.appFile("backup.db");
					if (FileData.ensureAppDataDir() != null && backup.exists() && backup.length() > 0) {
						Util.showMyDialog(this, DIALOG_RESTORE);
						return;
					}
				}
	
				// The user guide flag is saved before the guide opens, so it shows only once even
				// if the activity is recreated.
				if (mShowUserguide) {
					mShowUserguide = false;
					App.mPref.setVSUserguideShown(this, true);
					App.mPref.writePref(this);
					startActivity(new Intent(this, Activity_Userguide.class));
				}

		        // Runs last, after all dialogs, so its toasts do not overlap them. On a true
		        // return, onDone calls doTask, which then reaches the log line.
		        if (mTaskCheckUpdate) { // break here if checkForUpdate goes into background
					Log.i(getClass(), "doTask update");
		        	mTaskCheckUpdate = false;
		            if (checkForUpdateInBackground()) return;
		        }

				Log.i(getClass(), "doTask done");
       	
			}
		}
    }


    /**
     * Copies backup.db over the live GentleAlarm database on a worker thread behind a progress
     * dialog, then reloads preferences. The UI-thread callback reloads and validates the database.
     * A restored database that fails validation is deleted, and the failure dialog is shown.
     */
    private void restoreDatabase() {
        mDatabaseRestored = false;
        mThreadBackground = new ThreadHandler(
            new Runnable() {
                public void run() {
                    Activity_DialogNotification.cancelNotification(Activity_Main.this);
    	            File file = FileData.appFile("backup.db");
    	            if (file != null && file.exists()) {
    	            	// The result decides the outcome in onDone; it stays false when the backup
    	            	// is missing or the copy fails.
    	            	mDatabaseRestored = FileData.copyFile(FileData.appFile("backup.db"), getDatabasePath("GentleAlarm"), true);
    	            }
                    Preferences.loadPreferences(Activity_Main.this);
                }
    		}
		).setOnDone(
            new Runnable() {
                public void run() {
                    if (mDatabaseRestored) {
                    	App.reloadDb(Activity_Main.this);
		                if (App.mDbValid) {
		                	// Rescheduling must follow the reload so the next alarm is computed
		                	// from the restored rows.
		                	scheduleNextAlarmAndLoad();
		                	Util.showMyDialog(Activity_Main.this, DIALOG_RESTORE_SUCCESS);
		                } else {
		                	deleteDb(); Util.showMyDialog(Activity_Main.this, DIALOG_RESTORE_FAILURE);
		                }
                    } else Util.showMyDialog(Activity_Main.this, DIALOG_RESTORE_FAILURE);
                }
            }
        ).setOnAbort(
            new Runnable() {
                public void run() {
                    Util.showMyDialog(Activity_Main.this, DIALOG_RESTORE_FAILURE);
                }
            }
	    ).showProgressDialog(this, getString(R.string.text_wait), false);
        mThreadBackground.start();
    }
    
	/**
	 * Callback method from {@link Eula#show(android.app.Activity)}
	 * indicating that the user has accepted the license.
	 */
	public void onEulaAgreedTo() { if (Log._VERBOSE) Log.i(getClass(), "onEulaAgreedTo"); doTask(); }

	/**
	 * Builds each dialog on first request. Most go through createDialog, so they are dropped from
	 * the cache once dismissed and rebuilt with fresh text next time. A null return means nothing
	 * is shown for that id.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRIAL:
				// The trial nag is built only while unlicensed. Once licensed, the case has no
				// break and builds the install dialog instead.
				if (!App.mEncryption.isLicensed()) {
					dialog = createDialog(new Dialog_Info(this, R.style.dialogError).
						setMsg(R.string.info_title_unlicensed, getString(R.string.info_msg_unlicensed) + getString(R.string.info_msg_limitations)).
						setMsgBtn(0, R.string.menu_unlock, new OnClickListener(){ public void onClick(View v){ Util.showMyDialog(Activity_Main.this, DIALOG_PROMPT_KEY);}}).
						setOnCancel(mDoTask).
						setButtons(R.string.button_purchase, R.string.button_not_now, new Runnable() {
								public void run() {
	            					// Purchase opens the store or payment page that matches the
	            					// build's distribution channel. Other channels open the help
	            					// dialog. Launch errors are ignored so a missing browser or
	            					// store app does not crash the screen.
	            					switch (App.DISTRO) {
	            						case GOOGLE: try {
	            							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pub:vendor")));
	            						} catch (Exception e) { /* surpress */ }
	            						break;
	            						case PAYPAL: try {
	            							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.paypal))));
	            						} catch (Exception e) { /* surpress */ }
		            					break;
	            						case AMAZON: try {
	            							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=vendor")));
	            						} catch (Exception e) { /* surpress */ }
		            					break;
	            						default:
	            							startActivity(new Intent(Activity_Main.this, Activity_DialogHelp.class));
            					}
							}
						}, mDoTask), id, null);
					break;
				}
				// when licensed, continue with the install dialog
			case DIALOG_INSTALL:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
						setMsg(getString(R.string.info_title_install), getString(R.string.info_msg_common1) + getString(R.string.info_msg_install_only) + getString(R.string.info_msg_common2)).
						setSection(Dialog_Info.Info.install).
						setOnDismissed(mDoTask), id, Dialog_Info.Info.install);
				break;
			case DIALOG_UPDATE_INSTALLED:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
						setMsg(getString(R.string.info_title_update), getString(R.string.info_msg_common1) + getString(R.string.info_msg_update_only) + getString(R.string.info_msg_common2)).
						setSection(Dialog_Info.Info.update).
						setOnDismissed(mDoTask), id, Dialog_Info.Info.update);
				break;
			case DIALOG_SOLVINEX:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
						setMsg(R.string.info_title_solvinex, R.string.info_msg_solvinex).
						setMsgImg(0, R.drawable.sleepnow).
						setSection(Dialog_Info.Info.solvinex).
						setOnDismissed(mDoTask), id, Dialog_Info.Info.solvinex);
				break;
			case DIALOG_RESTORE:
				File backup = FileData.appFile("backup.db");
				// FileData.appFile can return null when storage is not usable; the dialog is then
				// skipped.
				if (backup == null) dialog = null;
				else {
					dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
							setMsg(R.string.pref_db_restore_title, String.format(getString(R.string.msg_restore), Util.getLogTimeStr(backup.lastModified()))).
							setButtons(R.string.button_yes, R.string.button_no, new Runnable(){ public void run() { restoreDatabase(); } }, mDoTask).
							setOnCancel(mDoTask), id, null);
				}
				break;
			case DIALOG_RESTORE_SUCCESS:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
						setMsg(R.string.pref_db_restore_title, R.string.msg_restore_success).
						setOnDismissed(mDoTask), id, null);
				break;
			case DIALOG_RESTORE_FAILURE:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
						setMsg(R.string.pref_db_restore_title, R.string.msg_restore_failure).
						setOnDismissed(mDoTask), id, null);
				break;
			case DIALOG_PROMPT_KEY:
			{
				// Key entry exists only with the key server; otherwise no dialog is created.
				if (!App.USE_PAYPAL_KEY_SERVER) { dialog = null; break; }

				View layout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_textbox, null);
	    		((TextView)layout.findViewById(R.id.msg)).setText(R.string.msg_enter_key);
	    		((TextView)layout.findViewById(R.id.msg2)).setText(R.string.msg_enter_key2);											
				layout.findViewById(R.id.msg2).setVisibility(View.VISIBLE);
				mwEditKey = (EditText)layout.findViewById(R.id.textbox);
		        mwEditKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		        mwEditKey.setText(App.mPref.getVSEmail(this));
			    dialog = createDialog(new AlertDialog.Builder(this).
				    setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			             public void onClick(final DialogInterface dialog, final int id) {
	            	         // The entered value is trimmed and lower-cased before it is saved and
	            	         // sent. When setNewKeyInBackground does not start a job (offline),
	            	         // doTask is called directly so the start-up sequence still resumes.
	            	         mKey = mwEditKey.getText().toString().trim().toLowerCase(Locale.US);
	            	         if (App.mUseACRA) ErrorReporter.getInstance().putCustomData("email", mKey);
	            	         App.mPref.setVSEmail(Activity_Main.this, mKey); App.mPref.writePref(Activity_Main.this);
	            	         if (!setNewKeyInBackground(mKey)) { doTask(); }
			        	 }
				    }).
				    setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			             public void onClick(final DialogInterface dialog, final int id) {
			            	 doTask();
			             }
				    }).
			        setCancelable(false).
	    			setView(layout).
			        create(), id, null);
			}
			break;
			case DIALOG_INSTALL_SDCARD:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
						setMsg(R.string.info_title_install_sd, R.string.info_msg_install_sd).
						setOnDismissed(mDoTask).
						setSection(Dialog_Info.Info.install_sd), id, null);
				break;
			case DIALOG_INVALID_DB:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogError).
						setMsg(getString(R.string.info_title_invalid_db), getString(R.string.info_msg_invalid_db)).
			 			setNotCancelable().
			 			setOnDismissed(new Runnable(){ public void run(){ deleteDb(); doTask(); }}), id, null);
				break;
			case DIALOG_POWER_CONFIRM:
	        	dialog = new AlertDialog.Builder(this)
		        	.setCancelable(true)
		        	.setMessage(R.string.msg_power_off)
		        	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
			                App.mPref.setVSPower(Activity_Main.this, false); App.mPref.writePref(Activity_Main.this); setState();
		        		}
					})
		        	.setNegativeButton(R.string.button_cancel, null)
		        	.create();
				break;
			case DIALOG_DISMISS_ALARM:
    			dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
    				setMsg(0, R.string.text_dismiss_alarm).
    				setInfoModeKeyCallback(this).
    				setButtons(R.string.button_ok, R.string.button_cancel, new Runnable() {
    						public void run() { dismissCurrentAlarm(); }
    					}, null).
    				setLargeUI(), id, null);
    			break;
			case DIALOG_SKIP_NEXT_ALARM:
    			dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
    				setMsg(0, R.string.text_skip_alarm).
    				setButtons(R.string.button_ok, R.string.button_cancel, new Runnable() {
    					// Both buttons remove the pending auto-cancel so it cannot close a later
    					// instance of this dialog.
    					public void run() { mHandler.removeCallbacks(mCancelDialog); skipNextAlarm(); }
    				}, new Runnable() {
    					public void run() { mHandler.removeCallbacks(mCancelDialog); }
    				}).
    				setLargeUI(), id, null);
    			break;
    		case DIALOG_CAPTCHA_DISMISS:
    			// Keeps a reference so onPause can cancel the puzzle and the listener can clear
    			// it; the puzzle type comes from the alarm's puzzle setting.
    			mPuzzle = Dialog_Puzzle.createPuzzleDialog(this, mAlarm, true, Dialog_Puzzle.getPuzzleType(mAlarm.getAlarmPuzzle()), 
    				new Dialog_Puzzle.PuzzleListener() {
    					public void onPuzzleSolved() { dismissCurrentAlarm(); mPuzzle = null; }
    					public void onPuzzleCancelled() { mPuzzle = null; }
    				});
    			dialog = createDialog(mPuzzle, id, null);
    			break;
    		case DIALOG_CAPTCHA_POWER:
    			dialog = createDialog(Dialog_Puzzle.createPuzzleDialog(this, mAlarm, true, Dialog_Puzzle.getPuzzleType(mAlarm.getAlarmPuzzle()), 
    				new Dialog_Puzzle.PuzzleListener() {
    					public void onPuzzleSolved() {
	                		App.mPref.setVSPower(Activity_Main.this, false); App.mPref.writePref(Activity_Main.this); setState();
    					}
    					public void onPuzzleCancelled() { }
    				}), id, null);
    			break;
    		case DIALOG_KEY_WRONG:
    			dialog = createDialog(new Dialog_Info(this, R.style.dialogError).
    				setMsg(R.string.info_title_wrong_key, R.string.info_msg_wrong_key), id, null);
    			break;
    		case DIALOG_DOWNLOAD_SOUNDS:
				dialog = new AlertDialog.Builder(this).
            		setCancelable(true).
            		setMessage(R.string.download_sounds_text).
            		setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	               		public void onClick(DialogInterface dialog, int which) {
							startService(new Intent(Activity_Main.this, Service_Download.class));
                		}
            		}).
            		setNegativeButton(R.string.button_cancel, null).
            		create();
    			break;
    		case DIALOG_DOWNLOAD_WIDGET:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo).
    				setMsg(R.string.info_title_widget, R.string.info_msg_widget).
    				setMsgBtn(0, R.string.button_download, new OnClickListener(){ public void onClick(View v){
    					if (App.DISTRO == App.Distribution.GOOGLE) {
    						try {
    							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.solvinex.android.gentlealarmwidget")));
    						} catch (Exception e) { /* surpress */ }
    					} else VersionInfo.downloadAndInstallInBackground(Activity_Main.this, "https://www.vendor.example/downloads/GentleAlarmWidget.apk", "widget.apk");
    				}}).
					setOnDismissed(mDoTask).
					setSection(Dialog_Info.Info.widget), id, null);
    			break;
    		case DIALOG_PUSH_MESSAGE:
    			// The index is checked again here because the dialog can also be created by the
    			// platform when the activity is restored.
    			dialog = App.mPref.getVSInfoPush(this) >= mPushMessageIdx ? null : createDialog(new Dialog_Info(this, R.style.dialogInfo).
	    				setMsg(mPushMessageTitle, mPushMessageData).
	    				setButtons(R.string.button_close, R.string.button_show_never, null, new Runnable() {
		    				public void run() { App.mPref.setVSInfoPush(Activity_Main.this, mPushMessageIdx); App.mPref.writePref(Activity_Main.this); }
		    			}).
						setOnDismissed(mDoTask), id, null);
    			break;
    		case DIALOG_PREF_DEFECT:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogError).
						setMsg(R.string.info_title_pref_defect, R.string.info_msg_pref_defect).
						setOnDismissed(mDoTask), id, null);
				break;
		}
		return dialog;
	}

	// drops info dialogs that are not to be shown again, otherwise removes the dialog once dismissed
	private Dialog createDialog(Dialog dlg, final int id, Dialog_Info.Info section) {
		if (section != null && !Dialog_Info.willBeShown(this, section)) {
			dlg = null;
		} else {
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Activity_Main.this.removeDialog(id);
				}
			});
		}
		return dlg;
	}
	
    /**
     * Returns true when it hands control to the alarm screen and finishes this activity. That
     * happens when the intent carries an alarm extra, or when shared alarm info is less than 60000
     * ms old. For example, info stamped 30 s ago forwards, and info stamped 90 s ago returns
     * false.
     */
    public boolean forwardAlarmIntent(Intent intent) {
    	boolean result = true;
        if (intent.hasExtra("com.solvinex.android.gentlealarm.EXTRA_ALARM")) {
			Log.i(getClass(), "onCreate launching alarm UI because of intent");
	        Intent pi = new Intent(this, Activity_AlarmAlert.class);
			pi.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        pi.putExtra("com.solvinex.android.gentlealarm.EXTRA_ALARM", (Parcelable)(intent.getParcelableExtra("com.solvinex.android.gentlealarm.EXTRA_ALARM")));
	        startActivity(pi);
	        finish();
    	} else if (App.mAlarmIntentInfo != null) {
   			long time = App.mAlarmIntentInfo.mAlarmTime;
        	if (System.currentTimeMillis() - time < 60000) {
				Log.i(getClass(), "onCreate launching alarm UI because of shared info");
		        Intent pi = new Intent(this, Activity_AlarmAlert.class);
				pi.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		        startActivity(pi);
		        finish();
        	} else result = false;
        } else result = false;
    	return result;
    }
    
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle state) {
		
		// The theme must be set before super.onCreate for it to apply to the window.
		if (Util.getSDKVersion() >= Build.VERSION_CODES.ECLAIR) setTheme(Util.getWallpaperTheme());
        
		Log.i(getClass(), "onCreate");
		super.onCreate(state);

		// Exit and alarm forwarding are checked before any view is built, because both finish the
		// activity.
		if (checkForExit(getIntent())) return;
		if (forwardAlarmIntent(getIntent())) return;
		
        Window win = getWindow();
		// requestFeature has to run before setContentView, which setLayout calls later.
		if (Util.getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) win.requestFeature(Window.FEATURE_NO_TITLE);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mUIVisible = true;
        mTaskInit = true;
        mOnlineVersion = new VersionInfo();
        mShowLicenseMenu = false;
        Activity_DialogNotification.cancelNotification(this);

		mHandler = new Handler();
		mAlarm = Alarm.getAlarmWithoutInfo(this);
		mAdViewWrp = AdViewWrp.getInstance(this);
		
	    if (isFinishing()) return;
		setLayout(Preferences.getPrefOrientation(this, Display.DisplayID.MAIN));
    	// One distribution channel skips the EULA here; for all others doTask starts at once only
    	// when Eula.show returns true, and otherwise it runs later through onEulaAgreedTo.
    	if (App.DISTRO == App.Distribution.MOBIROO) {
			Log.i(Activity_Main.class, "launching mobiroo");
    	} else {
	    	if (Eula.show(this)) doTask();
    	}
    }
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case MOBIROO_RESULT:
            	Log.i(Activity_Main.class, "mobiroo done");
            	if (resultCode==RESULT_OK) {
    				Log.i(Activity_Main.class, "launching mobiroo");
		        	if (Eula.show(this)) doTask();
	            } else
	            if (resultCode==RESULT_CANCELED) {
		            finish();
	            }
       		break;
        }
    }

	@Override
    public void onNewIntent(final Intent intent) {
		Log.i(Activity_Main.class, "onNewIntent");
        super.onNewIntent(intent);
		if (checkForExit(intent)) return;
		forwardAlarmIntent(intent);
    }

    /**
     * An exit request is honoured only within two minutes of its "time" extra. For example, a
     * stamp 3 minutes old logs "expired" and the activity stays open. A missing "time" defaults to
     * 0 and is always treated as expired.
     */
    private boolean checkForExit(Intent intent) {
		mExiting = intent != null && intent.getBooleanExtra("exit", false);
		if (mExiting) {
			long time = intent.getLongExtra("time", 0);
			Log.i(getClass(), "exit switch " + Util.getLogTimeStr(time));
			if (System.currentTimeMillis() - time <= 2 * 60000) { finish(); return true; }
			else Log.w(getClass(), "expired");
		}
		return false;
    }
    
    /**
     * Drops the database file and opens a fresh adapter, so App.mDb and App.mDbValid describe the
     * new empty database.
     */
    private void deleteDb() {
        Log.w(Activity_Main.class, "deleteDb");
		deleteDatabase("GentleAlarm");
		App.mDb = new DbAdapter(this);
		App.mDbValid = App.mDb.validateDb();
    }

	/**
	 * Query the update server for the newest version information.
	 */
	private boolean checkForUpdateInBackground() {
		boolean result;
		if (!Util.isOnline(this)) {
			result = false;
		} else {
			mThreadBackground = new ThreadHandler(
				new Runnable() {
					public void run() { checkVersion(); }
				}
		    ).setOnDone(
				new Runnable() {
					public void run() {
						// No toasts while an alarm is running. The widget toast also needs an
						// installed widget, since its version code is 0 when it is missing.
						if (!isAlarmOngoing()) {
							if (App.USE_UPDATE_SERVER_APP && mOnlineVersion.versionApp != 0) {
								int code = VersionInfo.getVersionCodeApp(Activity_Main.this);
								Log.i(Activity_Main.class, "VersionCheck app " + mOnlineVersion.versionApp+ " " + code);
								if (mOnlineVersion.versionApp > code) {
									ToastManager.displayToastLong(Activity_Main.this, getString(R.string.app_gentlealarm) + ": " + getString(R.string.msg_version), false);
								}
							}
							if (mOnlineVersion.versionWidget != 0) {
								int code = VersionInfo.getVersionCodeWidget(Activity_Main.this);
								Log.i(Activity_Main.class, "VersionCheck widget "+ mOnlineVersion.versionWidget + " " + code);
								if (mOnlineVersion.versionWidget > code && code != 0) {
									ToastManager.displayToastLong(Activity_Main.this, getString(R.string.pref_widget) + ": " + getString(R.string.msg_version), false);
								}
							}
						}
						doTask();
					}
				}
			);
			mThreadBackground.start();
			result = true;
		}
		return result;
	}

	/**
	 * Query the server for live configuration info.
	 */
	private boolean loadOnlineConfigurationInBackground() {
		boolean result;
		if (!Util.isOnline(this)) {
			result = false;
		} else {
			mThreadBackground = new ThreadHandler(
				new Runnable() {
					public void run() { loadOnlineConfiguration(); }
				}
		    ).setOnDone(mDoTask);
			mThreadBackground.start();
			result = true;
		}
		return result;
	}
	
	/**
	 * Re-keys with no new key when unlicensed or in the grace period. The ad view is set up again
	 * afterwards because the license can change which ads are shown.
	 */
	private boolean checkLicenseInBackground() {
		boolean result;
		if (App.mEncryption.isLicensed() && !App.mEncryption.isGracePeriod(this)) {
			Log.i(getClass(), "licensed");
			result = false;
		} else {
			Log.i(getClass(), "checkLicense rekeying...");
			mThreadBackground = new ThreadHandler(
				new Runnable() {
					public void run() { mThreadResult = App.mEncryption.setPermissions(Activity_Main.this, null); }
				}
		    ).setOnDone(
				new Runnable() {
					public void run() {
						mAdViewWrp.init(Activity_Main.this, null);
						displayLicenseResult(mThreadResult, false);
						doTask();
					}
				}
		    ).showProgressDialog(this, getString(R.string.text_checking_license), true);
			mThreadBackground.start();
			result = true;
		}
		return result;
	}
	
	/**
	 * Sends the entered key on a worker thread. It returns false without starting a job when the
	 * key server is off or the device is offline, and the offline case shows a network error
	 * toast.
	 */
	private boolean setNewKeyInBackground(final String key) {
		boolean result;
		if (App.USE_PAYPAL_KEY_SERVER) {
			Log.i(getClass(), "setNewKey");
		    if (!Util.isOnline(this)) {
		    	ToastManager.displayToastLong(this, R.string.error_license_network, true);
			    result = false;
		    } else {
				mThreadBackground = new ThreadHandler(
					new Runnable() {
						public void run() { mThreadResult = App.mEncryption.setPermissions(Activity_Main.this, key); }
					}
				).setOnDone(
					new Runnable() {
						public void run() {
							// A null result with no license means the key was rejected; this is
							// reported and then shown as the wrong-key dialog.
							if (mThreadResult == null && !App.mEncryption.isLicensed()) {
								Util.reportError(Activity_Main.class, "wrong key", null, true);
							}
							mAdViewWrp.init(Activity_Main.this, null);
							setState();
							displayLicenseResult(mThreadResult, true);
							doTask(); // call deferred dialogs
						}
					}
				).showProgressDialog(this, getString(R.string.text_checking_license), true);
				mThreadBackground.start();
				result = true;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * A null result shows success when licensed, or the wrong-key dialog only when asked for. A
	 * non-null value is shown as a toast. The version line is redrawn in both cases.
	 */
	private void displayLicenseResult(Integer result, boolean showInvalidKeyMessage) {
		if (result == null) {
			if (App.mEncryption.isLicensed()) {
				ToastManager.displayToastLong(this, R.string.msg_key_ok, true);
			} else if (showInvalidKeyMessage) {
				Util.showMyDialog(this, DIALOG_KEY_WRONG);
			}
		} else {
			ToastManager.displayToastLong(this, mThreadResult.intValue(), true);
		}
		updateDisplay();
	}
	
	/**
	 * Runs on a worker thread. The cached version string is used when it has an app version and
	 * the last check lies within the last 4 days, not in the future. For example, a check made 2
	 * days ago is skipped, and one made 5 days ago queries the server again.
	 */
	private void checkVersion() {
		Log.i(getClass(), "checkVersion");
		long timestamp = App.mPref.getVSLastVersionCheck(this);
		long now = System.currentTimeMillis();
		mOnlineVersion = VersionInfo.extractVersionInfo(App.mPref.getVSOnlineVersion(this));
	    // check online at most every 4 days
		if (!Util.isOnline(this) || (mOnlineVersion.versionApp > 0 && timestamp > now - 4 * 86400000L && timestamp < now)) {
			Log.i(getClass(), "checkVersion skip");
		} else {
			mOnlineVersion = VersionInfo.checkOnlineVersions(this);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		Log.i(getClass(), "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// After an exit request the views are left alone because the activity is finishing.
		if (mExiting) return;
		
		setLayout(Preferences.getPrefOrientation(this, Display.DisplayID.MAIN));
       	initDisplay();
       	loadCurrentAlarm();
    }

	private boolean checkAction() {
		boolean result = true;
        // Used to guard every navigation button: when getDeath() is zero or less, an
        // update-required toast is shown and the action is blocked.
        if (App.mEncryption.getDeath() <= 0) {
    		ToastManager.displayToastLong(this, R.string.error_update_required, true);
        	result = false;
        }
		return result;
	}
	
	/**
	 * Rebuilds the content view and looks up every widget again. It is called on create, on
	 * configuration change and from the orientation setting, so all listeners are attached again
	 * each time.
	 */
	private void setLayout(final int orientation) {
		
		Log.i(getClass(), "setLayout " + orientation);

		App.updateConfigLang(this);
        setContentView(R.layout.main);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(orientation));

		findViewById(R.id.filter_fg).setBackgroundColor(Color.BLACK);
		
		App.setDisplayMetrics(this);

		if (Util.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) App.mVersionedCode.showActionBar(this, false);

        mAdViewWrp.init(this, null); 

        mwButtonDismiss = (Button)findViewById(R.id.dismiss);

		mwClock = (ClockView)findViewById(R.id.clock);
		mwClock.adjustSizeOnSmallDisplay();
		// The text size is scaled by the display size factor from its current pixel size, so it is
		// applied once per fresh inflate.
		mwButtonDismiss.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getDisplaySizeFactor() * mwButtonDismiss.getTextSize());
		mwVersion = (TextView)findViewById(R.id.version);
		mwTextNextAlarm = (TextView)findViewById(R.id.textNextAlarm);
		mwNextAlarmSkipped = (TextView)findViewById(R.id.skipped);
		mwNextAlarm1 = (TextView)findViewById(R.id.nextAlarm1);
		mwNextAlarm2 = (TextView)findViewById(R.id.nextAlarm2);
		mwNextAlarm3 = (TextView)findViewById(R.id.nextAlarm3);
		mwNextAlarmProfile = (TextView)findViewById(R.id.nextAlarmProfile);
		mwNextAlarmLayout = findViewById(R.id.nextAlarmLayout);
		mwNextAlarmIcon = findViewById(R.id.nextAlarmIcon);
	    mCalendar = Calendar.getInstance();

		mwNextAlarmLayout.setOnClickListener(mOnAlarmTimeClickListener);
        mAnimCancel = AnimationUtils.loadAnimation(this, R.anim.cancel_next);
        mAnimCancel.setAnimationListener(
            new AnimationListener() {
    	        public void onAnimationStart(Animation animation) { }
    	        // The alarm text is redrawn when the animation ends, so the cancel animation plays
    	        // over the old values.
    	        public void onAnimationEnd(Animation animation) { displayScheduledAlarm(); }
    	        public void onAnimationRepeat(Animation animation) { }
            }
        );
        
        mwMenuPower = (ImageButton)findViewById(R.id.menuPower);
        mwMenuPower.setOnClickListener(new OnClickListener() {
        		public void onClick(View v) {
					if (App.mDisplay.isToolboxMode()) return;
					// Switching power off while an alarm with a puzzle is running needs the
					// puzzle; otherwise a confirmation is asked. Switching on needs no
					// confirmation.
					if (App.mPref.getVSPower(Activity_Main.this) && isAlarmOngoing() && mAlarm.getAlarmPuzzle() > 0) {
						Util.showMyDialog(Activity_Main.this, DIALOG_CAPTCHA_POWER);
					} else if (App.mPref.getVSPower(Activity_Main.this)) {
						Util.showMyDialog(Activity_Main.this, DIALOG_POWER_CONFIRM);
					} else {
						App.mPref.setVSPower(Activity_Main.this, true); App.mPref.writePref(Activity_Main.this); setState();
					}
        		}
        });

        findViewById(R.id.menuQuickalarm).setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
				if (App.mDisplay.isToolboxMode()) return;
				if (!checkAction()) return; 
				startActivity(new Intent(Activity_Main.this, Activity_QuickAlarm.class));
			}            	
        });
        findViewById(R.id.menuAlarms).setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
				if (App.mDisplay.isToolboxMode()) return;
				if (!checkAction()) return; 
				startActivity(new Intent(Activity_Main.this, Activity_ListAlarms.class));
			}            	
        });
        findViewById(R.id.menuProfiles).setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
				if (App.mDisplay.isToolboxMode()) return;
				if (!checkAction()) return; 
				startActivity(new Intent(Activity_Main.this, Activity_ListProfiles.class));
			}            	
        });
        View menuNightDisplay = findViewById(R.id.menuNightDisplay);
        menuNightDisplay.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
					if (App.mDisplay.isToolboxMode()) return;
					if (!checkAction()) return; 
					Activity_Main.this.startActivity(new Intent(Activity_Main.this, Activity_Nightmode.class));
				}            	
        });
        // long click dumps alarms and profiles to the log and enables the license menu
        menuNightDisplay.setOnLongClickListener(new OnLongClickListener() {
        		public boolean onLongClick(View v) {
					// Returns false in toolbox mode so the long click is not consumed.
					if (App.mDisplay.isToolboxMode()) return false;
            		DbAdapter.AlarmDetailCursor alarms = App.mDb.getAlarmDetails();
            		while (! alarms.isAfterLast()) {
            			long id = alarms.getColId();
            			Long time = App.mDb.getAlarmTime(id, false);
            			Log.w(Activity_Main.class, id + " '" + alarms.getColName() + "' " + (time == null ? "-" : Util.getLogTimeStr(time)));
            			alarms.moveToNext();
            		}
            		alarms.close();
            		DbAdapter.ProfileCursor cp = App.mDb.getProfiles();
            		while (! cp.isAfterLast()) {
	        			Log.w(Activity_Main.class, cp.getColId() + " '" + cp.getColName() + "' " + cp.getColSoundType(true).toString() + " " + cp.getColSound(true) + " '" + cp.getColSoundURI(true) + "': " + MediaSupport.getSoundLabel(Activity_Main.this, cp.getColSound(true), cp.getColSoundType(true), cp.getColSoundURI(true), false).replace('\n', ':'));
	        			Log.w(Activity_Main.class, cp.getColId() + " '" + cp.getColName() + "' " + cp.getColSoundType(false).toString() + " " + cp.getColSound(false) + " '" + cp.getColSoundURI(false) + "': " + MediaSupport.getSoundLabel(Activity_Main.this, cp.getColSound(false), cp.getColSoundType(false), cp.getColSoundURI(false), false).replace('\n', ':'));
            			cp.moveToNext();
            		}
            		cp.close();
            		mShowLicenseMenu = true;
            		return true;
        		}
    	});

        // Before Honeycomb the dots button is hidden and the night button takes the right-edge
        // background; from Honeycomb on, the dots open the options menu.
        if (Util.getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) {
        	menuNightDisplay.setBackgroundResource(R.drawable.btn_menu_right);
        	findViewById(R.id.menuDots).setVisibility(View.GONE);
        } else {
	        findViewById(R.id.menuDots).setOnClickListener(new OnClickListener() {
	        		public void onClick(View view) {
						if (App.mDisplay.isToolboxMode()) return;
						if (!checkAction()) return; 
			    		openOptionsMenu();
					}            	
	        });
        }
		Log.i(getClass(), "setLayout done");
    }

	/**
	 * Registers this screen with the shared display controller and its tool buttons. The callbacks
	 * redraw the clock after color, font, date or orientation changes, so the controller must not
	 * call them before setLayout has bound the views.
	 */
	private void initDisplay() {
		Log.i(getClass(), "initDisplay");
		App.setCurrentActivity(Display.DisplayID.MAIN);
		App.mDisplay.init(Display.DisplayID.MAIN, this, null, null);
		Display.ToolButton.BACKGROUND.setVisibility(true);
		Display.ToolButton.COLOR.setVisibility(true);
		Display.ToolButton.DATE.setVisibility(true);
		Display.ToolButton.FONT.setVisibility(true);
		Display.ToolButton.ORIENTATION.setVisibility(true);
		Display.ToolButton.TIME.setVisibility(true);
		App.mDisplay.setOnColorChangedListener(new Display.OnSettingChangedListener() {
			public void onSettingChanged(Integer color) { setColor(color); }
		});
		App.mDisplay.setOnFontChangedListener(new Display.OnSettingChangedListener() {
			public void onSettingChanged(Integer font) { mwClock.setFont(font); displayTime(); }
		});
		App.mDisplay.setOnOrientationChangedListener(new Display.OnSettingChangedListener() {
			public void onSettingChanged(Integer orientation) { setLayout(orientation); }
		});
		App.mDisplay.setOnDateChangedListener(new Display.OnSettingChangedListener() {
			public void onSettingChanged(Integer none) { mwClock.showDateOrHide(); displayTime(); }
		});
		updateDisplay();
		displayTime();
	}

	/**
	 * Power is on only when getDeath() is greater than zero and the power preference is set. On,
	 * it reschedules the next alarm; off, it cancels the scheduled one. The panel is reloaded in
	 * both cases.
	 */
	private void setState() {
        boolean power = App.mEncryption.getDeath() > 0 && App.mPref.getVSPower(this);
		Log.i(getClass(), "setState " + Util.toString(power));
        updatePowerButton();
        if (power) { if (mAlarm != null) Alarm.scheduleNextAlarm(this, null); }
        else Alarm.cancelScheduledAlarm(this, true);
        loadCurrentAlarm();
	}

	private void updatePowerButton() {
        mwMenuPower.setImageResource(App.mPref.getVSPower(this) ? R.drawable.power_on : R.drawable.power_off);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(getClass(), "onResume");
		if (mExiting) return;

		loadCurrentAlarm();
        // Reschedules on resume unless a test alarm is playing or scheduling ran in the last 3000
        // ms. The alarm is then loaded again to show the new result.
        if (!mAlarm.isPlayAsTest() && (App.mAlarmSet < System.currentTimeMillis() - 3000)) {
        	Alarm.scheduleNextAlarm(this, mAlarm);
        	loadCurrentAlarm();
        }

        mUIVisible = true;
		{
			// power + license
	        if (App.mEncryption.getDeath() <= 0) { App.mPref.setVSPower(this, false); App.mPref.writePref(this); setState(); }
		}
	    if (App.mMainScreenMustRestart) {
    		Log.i(getClass(), "restarting");
	    	App.mMainScreenMustRestart = false;
	    	// The activity finishes and the switchboard is started with a restart flag, so the
	    	// receiver and display setup below are skipped.
	    	finish(); Intent i = new Intent(this, Activity_Switchboard.class); i.putExtra("restart", true); startActivity(i);
	    } else {

	    	// refresh the clock on time ticks, time changes and time zone changes
	    	IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_TIME_TICK);
	        filter.addAction(Intent.ACTION_TIME_CHANGED);
	        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	        mTimeTickReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
			        if (Log._VERBOSE) Log.d(Activity_Main.class, "TimeTickReceiver");
	            	// A new Calendar is taken on time zone changes so displayTime uses the new
	            	// zone.
	            	if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) mCalendar = Calendar.getInstance();
	            	displayTime();
	            	try {
	            		displayScheduledAlarm();
	            	} catch (Exception ex) {
	            		Log.e(Activity_Main.class, "mTimeTickReceiver", ex);
	            	}
	            }
	        };
	        // Registered on every resume and unregistered in onPause; the two must stay paired.
	        registerReceiver(mTimeTickReceiver, filter);
	   	
        	initDisplay();
			Log.i(getClass(), "onResume done");
	    }

	}

	@Override
	public void onPause() {
		Log.i(getClass(), "onPause");
		super.onPause();
		if (mPuzzle != null) mPuzzle.cancel();
		
		mUIVisible = false;
		// Stops the running start-up job. Its callbacks would find mUIVisible false anyway.
		if (mThreadBackground != null) mThreadBackground.kill();
		try { if (mTimeTickReceiver != null) unregisterReceiver(mTimeTickReceiver); } catch (Exception ex) { Log.e(getClass(), "onPause", ex); }
	}

	@Override
	public void onDestroy() { Log.i(getClass(), "onDestroy"); super.onDestroy(); }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the display controller handles back, the key is consumed and the activity stays
			// open.
			if (App.mDisplay.onBackKeyDown()) return true;
		}

        return super.onKeyDown(keyCode, event);
	}

	private void setColor(int color) {
        // The panel alpha grows with the intensity preference: intensity 4 gives 4 * 25 + 5 = 105,
        // and intensity 10 gives 255.
        mwNextAlarmLayout.getBackground().setAlpha(Preferences.getPrefUiIntensity(this) * 25 + 5);
        mwClock.setColor(color);
        mwTextNextAlarm.setTextColor(color);
		mwNextAlarm1.setTextColor(color);
		mwNextAlarm2.setTextColor(color);
		// nextAlarm3 may be missing from the inflated layout, so every use checks it for null.
		if (mwNextAlarm3 != null) mwNextAlarm3.setTextColor(color);
		mwNextAlarmProfile .setTextColor(color);
	}
	
	private void updateDisplay() {
		if (Log._VERBOSE) Log.d(getClass(), "updatedisplay");

		updatePowerButton();
		
		if (!App.mEncryption.isLicensed()) {
			mwVersion.setVisibility(View.VISIBLE);
			mwVersion.setTextColor(Color.RED);
			mwVersion.setText(getString(R.string.app_gentlealarm) + " (" + getString(R.string.text_not_licensed) + ")");
		} else if (App.USE_PAYPAL_KEY_SERVER && App.mEncryption.isGracePeriod(this)) {
			mwVersion.setVisibility(View.VISIBLE);
			mwVersion.setTextColor(Color.RED);
			// Days left are whole days, found by integer division of the remaining milliseconds;
			// for example, 36 hours left shows 1.
			mwVersion.setText(getString(R.string.app_gentlealarm) + " (" + ((Preferences.getPrefGracePeriod(this) - System.currentTimeMillis()) / 86400000) + " " + getString(R.string.msg_days) + ")");
		} else mwVersion.setVisibility(View.GONE);

        mwClock.setFont(Preferences.getPrefFontId(this));
        setColor(Preferences.getPrefTimeColor(this, Display.DisplayID.MAIN));
	}
	
	private void displayScheduledAlarm() {

		if (Log._VERBOSE) Log.d(getClass(), "displayScheduledAlarm");
		
        // Expired skip times are purged before counting, so the "skipped" line shows only pending
        // skips.
        App.mDb.purgeOldSkipTimesForAll();
		App.mDb.logSkipTimes();
		int cntSkipped = App.mDb.getSkipTimesCountForUser();
        if (cntSkipped == 0) mwNextAlarmSkipped.setVisibility(View.GONE);
        else {
            mwNextAlarmSkipped.setVisibility(View.VISIBLE);
    		mwNextAlarmSkipped.setText(getString(R.string.text_skipped_alarms) + " " + cntSkipped);
        }
		
		if (mAlarm.getAlarmId() == -1) {
			mwNextAlarmProfile.setVisibility(View.GONE);
			if (mwNextAlarm3 != null) mwNextAlarm3.setVisibility(View.GONE);
            mwNextAlarmIcon.setVisibility(View.GONE);
			mwNextAlarm1.setText(R.string.text_no_alarm_scheduled);
			mwNextAlarm2.setVisibility(View.GONE);
		} else {
			mwNextAlarmProfile.setVisibility(View.VISIBLE);
			if (mwNextAlarm3 != null) mwNextAlarm3.setVisibility(View.VISIBLE);
            mwNextAlarmIcon.setVisibility(View.VISIBLE);
			mwNextAlarmProfile.setText(mAlarm.getAlarmName());
			CharSequence alarmTimeText = "";
			if (mAlarm.getAlarmType() == Alarm.AlarmType.SNOOZE) {
				alarmTimeText = getString(R.string.text_alarm_snoozing) + "\n";
			}
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mAlarm.getAlarmDisplayTime());
			alarmTimeText = alarmTimeText + App.mDateFormat.getTimeWithAmPm(cal);
			int shift = App.mDb.getAlarmShift(mAlarm.getAlarmId());
			if (shift != 0) {
				// The shift is added in minutes with a sign, for example " (+15min)" or "
				// (-10min)". The unit is dropped on displays with a size factor of 0.9 or less.
				alarmTimeText = alarmTimeText + " (" + (shift > 0 ? "+" : "") + shift;
				if (App.getDisplaySizeFactor() > 0.9F) { alarmTimeText += getString(R.string.text_min); }
				alarmTimeText += ")";
			}
			mwNextAlarm1.setText(alarmTimeText);
			
			mwNextAlarm2.setVisibility(View.VISIBLE);
			mwNextAlarm2.setText(App.mDateFormat.getDate(cal));

			if (mwNextAlarm3 != null) mwNextAlarm3.setText(Util.getDurationUntilText(this, mAlarm.getAlarmDisplayTime()));
		}
	}

	private void displayTime() {
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mwClock.displayTime(mCalendar);
	}

	/**
	 * Offers a list that changes the next alarm's shift, with no action when there is no alarm.
	 * The chosen value is added to the stored shift; a sum of zero, or the cancel entry, resets
	 * it. Afterwards the alarm is rescheduled and the panel redrawn.
	 */
	private void quickchangeAlarm() {
		if (Log._VERBOSE) Log.d(getClass(), "quickchangeAlarm");
		if (mAlarm.getAlarmId() == -1) return;
		String min = getString(R.string.text_min);
		{
			final int[] values = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 10, 15, 20, 30, 45, 60, 90, 120 };
			// entry 0 cancels the shift, the others are negative and positive shifts in minutes
			CharSequence[] items = new String[values.length];
			// Fills the nine leading zeros with the negated tail: values[1] = -120, values[2] =
			// -90, down to values[9] = -5. values[0] stays 0 for the cancel entry.
			for (int i = 1; i <= values.length / 2; i++) values[i] = -values[values.length - i];
			items[0] = getString(R.string.text_cancel_shift);
			for (int i = 1; i < items.length; i++) items[i] = String.format("%+d%s", values[i], min);
			
			AlertDialog.Builder bui = new AlertDialog.Builder(this).
				setTitle(R.string.text_shift_next_alarm).
				setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						long id = mAlarm.getAlarmId();
						// The shift adds up: an existing +15 plus a chosen -15 gives 0, which
						// takes the reset branch.
						int shift = App.mDb.getAlarmShift(id) + values[item];
						// Read before the new shift is saved; the positive-shift branch compares
						// against it.
						Long tCurrent = App.mDb.getAlarmTime(id, false); // at this point: next time with old shift
						App.mDb.deleteAllSkipTimesForAll(id);
						App.mDb.setAlarmShift(id, shift);
						if (values[item] == 0 || shift == 0) {
							App.mDb.setAlarmShift(id, 0);
							ToastManager.displayToastLong(Activity_Main.this, R.string.msg_shift_alarm_none, true);
						} else {
							if (shift < 0) {
								Long tCurrentWithoutShift = App.mDb.getAlarmTime(id, true);
								// A net negative shift stores a skip time under the negated alarm
								// id at the unshifted time.
								if (tCurrentWithoutShift != null) App.mDb.addSkipTime(-id, tCurrentWithoutShift);
							}
							if (shift > 0) {
								Long tNext = App.mDb.getAlarmTime(id, false);
								if (tCurrent != null && tNext != null) {
									Calendar now = new GregorianCalendar();
									Calendar cur = Calendar.getInstance();
									cur.setTimeInMillis(tCurrent);
									Calendar next = Calendar.getInstance();
									next.setTimeInMillis(tNext);
									// A positive shift that moves the alarm from another day onto
									// today also stores a skip time under the negated id, for the
									// new time.
									if (cur.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) && next.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
										App.mDb.addSkipTime(-id, tNext);
									}
								}
							}
							ToastManager.displayToastLong(Activity_Main.this, R.string.msg_shift_alarm, true);
						}
						scheduleNextAlarmAndLoad();
					}
			});
			bui.create().show();
		}
	}

    /**
     * With confirm-on-dismiss enabled, a confirmation is shown and closed after 5000 ms if
     * unanswered; otherwise the skip happens at once.
     */
    private void skipNextAlarmDialog() {
    	Log.i(getClass(), "skip next alarm dialog");
    	if (Preferences.getXMLPrefConfirmOnDismiss(this)) {
            Util.showMyDialog(this, DIALOG_SKIP_NEXT_ALARM);
    		mHandler.postDelayed(mCancelDialog, 5000);
    	} else skipNextAlarm();
    }

    /**
     * For pre- and main alarms the skip is stored in the database; other alarm types are
     * cancelled. The cancel animation starts first, and its end redraws the panel after
     * scheduleNextAlarmAndLoad has updated mAlarm.
     */
    private void skipNextAlarm() {
		Log.i(getClass(), "skipNextAlarmAction");
		mwNextAlarmLayout.startAnimation(mAnimCancel);
		if (mAlarm != null && (mAlarm.getAlarmType() == Alarm.AlarmType.PRE_ALARM || mAlarm.getAlarmType() == Alarm.AlarmType.MAIN_ALARM)) {
			long id = mAlarm.getAlarmId();
			int shift = App.mDb.getAlarmShift(id);
			Long tCurrent = App.mDb.getAlarmTime(id, false);
			Long tCurrentWithoutShift = App.mDb.getAlarmTime(id, true);
			// Removes the shift from the current time to find the unshifted slot. For example,
			// shift 10 and tCurrent T + 600000 unhide the skip time at T.
			if (tCurrent != null) App.mDb.unhideSkipTime(id, tCurrent - shift * 60000L);
			App.mDb.setAlarmShift(id, 0);
			// After the shift is reset, the next time is stored as skipped only when the unshifted
			// time matches the shifted time minus the shift.
			if (tCurrentWithoutShift != null && tCurrent != null && tCurrentWithoutShift == tCurrent - shift * 60000L) App.mDb.addSkipTime(id, App.mDb.getAlarmTime(id, false));
		} else {
			Alarm.cancelScheduledAlarm(this, false);
		}
		scheduleNextAlarmAndLoad();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		App.updateConfigLang(this);
		// The menu is cleared and built again on every open, so its entries follow the current
		// license, widget and sound state.
		menu.clear();
		if (App.USE_PAYPAL_KEY_SERVER && (!App.mEncryption.isLicensed() || Preferences.getPrefGracePeriod(this) != 0 || mShowLicenseMenu)) {
			menu.add(0, MENU_UNLOCK, 0, R.string.menu_unlock).setIcon(R.drawable.ic_menu_login);
		}
		if (!VersionInfo.isWidgetInstalled(this)) {
			menu.add(0, MENU_DOWNLOAD_WIDGET, 0, R.string.menu_widget).setIcon(R.drawable.ic_menu_my_calendar);
		}
		if (!DownloadManager.areSoundsLocal()) {
			menu.add(0, MENU_DOWNLOAD_SOUNDS, 0, R.string.menu_sounds).setIcon(R.drawable.ic_menu_music);
		}
	    getMenuInflater().inflate(R.menu.main, menu);
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
    		case R.id.menu_customization: ToastManager.displayHint(this, ToastManager.Hint.H_SETTINGS); App.mDisplay.setToolboxMode(true, true); break;
    		case MENU_UNLOCK: Util.showMyDialog(this, DIALOG_PROMPT_KEY); break;
    		case MENU_DOWNLOAD_SOUNDS: Util.showMyDialog(this, DIALOG_DOWNLOAD_SOUNDS); break;
    		case MENU_DOWNLOAD_WIDGET: Util.showMyDialog(this, DIALOG_DOWNLOAD_WIDGET); break;
    		case R.id.menu_info: launchHelp(false); break;
    		case R.id.menu_help: startActivity(new Intent(this, Activity_Userguide.class)); break;
    		case R.id.menu_settings: startActivityForResult(new Intent(this, Activity_Preferences.class), 0); break;
            default: result = false; break;
		}
		return result;
	}

	private void launchHelp(boolean death) {
		Intent intent = new Intent(this, Activity_DialogHelp.class);
		intent.putExtra("death", death);
		startActivity(intent);
	}

	private void loadOnlineConfiguration() {
		try {
			Log.i(Util.class, "loadOnlineConfiguration");
			// The first line of the configuration picks the ad provider by keyword. A second line
			// of the form "index target" names a push message: the target must be ALL or this
			// build's distribution. For example, "3 ALL" loads message 3. The first line of that
			// message is the title and the rest is the body. Network and parse errors end the load
			// quietly.
			String text = DownloadManager.readTextFromServer(new URL("http://vendor.example/status/ga.cfg"), true);
			if (text != null) {
				String[] cfg = text.split("\n");
				if (cfg.length >= 1) {
					if ("noads".equals(cfg[0])) Preferences.setPrefAdProvider(this, AdViewWrp.AdProvider.NONE.ordinal());
					else
					if ("config".equals(cfg[0])) Preferences.setPrefAdProvider(this, AdViewWrp.AdProvider.CONFIG.ordinal());
					else
					if ("admob".equals(cfg[0])) Preferences.setPrefAdProvider(this, AdViewWrp.AdProvider.ADMOB.ordinal());
				}
				if (cfg.length >= 2) {
					String[] args = cfg[1].split(" ");
					if (args.length >= 2 && ("ALL".equals(args[1]) || App.DISTRO.toString().equals(args[1]))) {
						try { mPushMessageIdx = Integer.valueOf(args[0]); } catch (NumberFormatException ex) { Util.reportError(getClass(), "pushinfo " + args[0], ex, true); return; }
						text = DownloadManager.readTextFromServer(new URL("http://vendor.example/status/ga_" + args[0] + ".txt"), true);
						// A failed message download resets the index, so the doTask check cannot
						// show a stale message.
						if (text == null) mPushMessageIdx = 0; else {
							int pos = text.indexOf('\n');
							// The message is used only when its first newline is not at position
							// 0; otherwise no dialog is flagged.
							if (pos > 0 && text.length() > pos) {
								mPushMessageTitle = text.substring(0, pos);
								mPushMessageData = text.substring(pos + 1, text.length());
								mDialogPushMessages = true;
							}
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			// do nothing - just abort the retrieval
		} catch (IOException e) {
		} catch (NumberFormatException ex) {
		}
	}
	
	private void scheduleNextAlarmAndLoad() {
		Alarm.scheduleNextAlarm(this, null);
		loadCurrentAlarm();
	}
	
	/**
	 * Reads the current alarm and redraws the panel. The dismiss button is shown only while an
	 * alarm is running, and its listener picks between puzzle, confirmation and direct dismissal.
	 */
	private void loadCurrentAlarm() {
		Log.i(getClass(), "loadCurrentAlarm");
		mAlarm = Alarm.getCurrentAlarm(this);
		displayScheduledAlarm();
		if (isAlarmOngoing()) {
			mwButtonDismiss.setVisibility(View.VISIBLE);
			mwButtonDismiss.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.w(Activity_Main.class, "awake button");
					if (mAlarm.getAlarmPuzzle() > 0) Util.showMyDialog(Activity_Main.this, DIALOG_CAPTCHA_DISMISS);
					else
					if (Preferences.getXMLPrefConfirmOnDismiss(Activity_Main.this)) Util.showMyDialog(Activity_Main.this, DIALOG_DISMISS_ALARM);
					else dismissCurrentAlarm();
				}
			});
		} else mwButtonDismiss.setVisibility(View.GONE);
	}

	/**
	 * Click on the alarm panel. With no alarm and no skips it opens the alarm list. Otherwise it
	 * shows a command list: with no alarm, only reactivate; with an alarm, edit alarm, edit
	 * profile, skip and shift. Picking any command also turns power on.
	 */
	private final OnClickListener mOnAlarmTimeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
			if (App.mDisplay.isToolboxMode()) return;
    		if (!checkAction()) return; 
            int cntSkipped = App.mDb.getSkipTimesCountForUser();
        	CharSequence[] items;
        	if (mAlarm.getAlarmId() == -1) {
        		items = new CharSequence[] {
        			getString(R.string.menu_reactivate)
    			};
        		mCmd = new AlarmCmd[] {
        			AlarmCmd.REACT
    			};
        	} else {
        		items = new CharSequence[5];
				items[0] = getString(R.string.context_edit_alarm);
				items[1] = getString(R.string.context_edit_profile);
				items[2] = getString(R.string.context_skip_alarm);
				items[3] = getString(R.string.context_shift_alarm);
				items[4] = "";
				mCmd = new AlarmCmd[] {
					AlarmCmd.EDIT_A, AlarmCmd.EDIT_P, AlarmCmd.SKIP, AlarmCmd.SHIFT, AlarmCmd.SHIFT
				};
				// the last slot is reserved for the reactivate entry
				int len = items.length - 1 - (isAlarmOngoing() ? 2 : 0);
				if (cntSkipped != 0) {
					items[len] = getString(R.string.menu_reactivate); mCmd[len] = AlarmCmd.REACT; len++;
				}
				if (len < items.length) {
					CharSequence[] tmpItems = new CharSequence[len]; AlarmCmd[] tmpCmd = new AlarmCmd[len];
					System.arraycopy(items, 0, tmpItems, 0, len); System.arraycopy(mCmd, 0, tmpCmd, 0, len); items = tmpItems; mCmd = tmpCmd;
				}
			}
    		if (mAlarm.getAlarmId() == -1 && cntSkipped == 0) startActivity(new Intent(Activity_Main.this, Activity_ListAlarms.class));
    		else {
	    		AlertDialog.Builder bui = new AlertDialog.Builder(Activity_Main.this).setTitle("").setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						AlarmCmd cmd = mCmd[item];
		                App.mPref.setVSPower(Activity_Main.this, true); App.mPref.writePref(Activity_Main.this); updatePowerButton();
		                if (cmd == AlarmCmd.REACT) { App.mDb.purgeSkipTimesForUser(); scheduleNextAlarmAndLoad(); mwNextAlarmLayout.startAnimation(mAnimCancel); }
		                else
		                if (cmd == AlarmCmd.SHIFT) { quickchangeAlarm(); }
		                else
		                if (cmd == AlarmCmd.SKIP) { skipNextAlarmDialog(); }
		                else {
				        	DbAdapter.AlarmDetailCursor cursor = App.mDb.getAlarmDetails(mAlarm.getAlarmId());
				    		// The cursor is positioned only when the alarm row exists; a missing
				    		// row is logged, and the cursor is still closed.
				    		if (cursor.isFirst()) {
					    		if (cmd == AlarmCmd.EDIT_A) {
						    		Intent i = new Intent(Activity_Main.this, Activity_ItemAlarm.class);
						    		i.putExtras(App.mDb.setBundleAlarm(mAlarm.getAlarmId(), cursor));
						    		startActivity(i);
					    		} else {
						    		DbAdapter.ProfileCursor cursorProfile = App.mDb.getProfiles(cursor.getColProfileId());
						    		if (!cursorProfile.isAfterLast()) {
							    		Intent i = new Intent(Activity_Main.this, Activity_ItemProfile.class);
							    		i.putExtras(App.mDb.setBundleProfile(cursorProfile.getColId(), cursorProfile));
							    		startActivity(i);
						    		}
						    		cursorProfile.close();
					    		}
				    		} else Log.w(getClass(), "onSingleTapUp id=" + mAlarm.getAlarmId() + " not found");
				    		cursor.close();
		                }
					}
				});
	    		bui.create().show();
    		}
        }
    };
	
    /**
     * Details are loaded first because the launch package and the alarm's own data come from them.
     * The chosen app is launched, any tracking hooks are triggered, and the alarm is dismissed and
     * the next one scheduled. A launch failure is logged and does not stop the dismissal.
     */
    private void dismissCurrentAlarm() {
		mAlarm.loadAlarmDetails(this, false);
        mAlarm.deleteTTS();
    	try {
    		String app = mAlarm.getLaunchAppPkg();
    		if (app != null && !"".equals(app)) startActivity(getPackageManager().getLaunchIntentForPackage(app));
    	} catch (Exception e) { Log.e(getClass(), "launchApp " + mAlarm.getLaunchAppPkg(), e); }
		if (Preferences.getXMLPrefSleepbot(this)) {
			Log.i(getClass(), "dismissCurrentAlarm: sleepbot/sleepmeter punching out");
			SleepBotConnect.PunchTrigger(this, 1, true, getPackageName(), "");
			Util.sleepmeter(this, "sleepmeter.waketime");
		}
		mAlarm.dismiss(this);
        scheduleNextAlarmAndLoad();
	}
    
	/**
	 * Running means a scheduled alarm that began less than 120 minutes ago (whole minutes), with a
	 * next alarm time less than 60 minutes ahead. For example, a start 30 minutes ago with the
	 * next time 10 minutes away counts; a next time 90 minutes away does not.
	 */
	private boolean isAlarmOngoing() {
    	if (mAlarm == null || mAlarm.getAlarmId() == -1 || mAlarm.getAlarmTime() == 0) return false;
    	long now = System.currentTimeMillis();
    	long timeSinceStart = now - App.mPref.getVSAlarmTimeBegin(this);
    	long timeToNextAlarm = mAlarm.getAlarmTime() - now;
    	return (timeSinceStart / 60000 < 120 && timeToNextAlarm > 0 && timeToNextAlarm / 60000 < 60);
	}

}
