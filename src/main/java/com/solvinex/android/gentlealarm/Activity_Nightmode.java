/*
 * Runs the bedside night display: a full-screen clock with date, next-alarm countdown, status
 * icons and app shortcuts, controlled by swipes, taps, long presses and the hardware keys. On a
 * fresh start it applies device changes (screen wake lock, flight mode, ringer and notification
 * muting, keyguard handling) and records what it changed in static fields of App. A recreated
 * instance restores that record from its saved state, and a restart or a visit to the settings
 * screen keeps the changes by setting App.mNightdisplayKeepChangesActive. onShutdown runs once,
 * guarded by mShutdown, from finish, onPause or onDestroy; unless that flag is set it reverts the
 * changes, and in any case it cancels the timers and unregisters the receivers. Broadcast
 * receivers react to battery, time, dock, power and alarm events, and Handler runnables time the
 * ad countdown, icon hiding, touch-mode screen off, font-size mode and screen-burn shifting.
 */
package com.solvinex.android.gentlealarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lslk.sleepbot.extras.SleepBotConnect;
import com.solvinex.android.gentlealarm.Alarm.AlarmType;
import com.solvinex.android.gentlealarm.Dialog_Info.Info;
import com.solvinex.android.gentlealarm.Display.DisplayID;
import com.solvinex.android.gentlealarm.Display.OnSettingChangedListener;
import com.solvinex.android.gentlealarm.DisplayValuePanel.ValuePanelMode;
import com.solvinex.android.gentlealarm.Gestures.OnTapEvent;
import com.solvinex.android.gentlealarm.Preferences.NightDisplayMode;
import com.solvinex.android.gentlealarm.ToastManager.Hint;

import java.util.Calendar;

/**
 * The device changes live in static App fields rather than in this instance, so they outlive a
 * recreation; the instance fields hold only view references, timers and transient UI state such as
 * icon visibility, font-size mode and the dark touch-mode screen.
 */
public class Activity_Nightmode extends Activity {

	/**
	 * Dialog ids passed to Util.showMyDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_EXIT_WARNING = 0;
	private static final int DIALOG_FULL_VERSION_ONLY = 1;

	/**
	 * Pixel offset used by ShiftDisplay as page padding; setTextsize also subtracts it twice from
	 * the display width and height so the clock still fits when shifted.
	 */
	final int SHIFT = 50;

	private AdViewWrp mAdViewWrp;

	/**
	 * Compared against the action in mReceiverPowerDisconnected; the same string is the filter
	 * registered in onCreate.
	 */
	private final String ACTION_POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";

	/**
	 * Request codes: settings uses 0, and each launcher slot idx uses ACTIVITY_SELECT_APP + idx,
	 * so slots 0 to 2 map to codes 1 to 3, which onActivityResult maps back.
	 */
	private final int ACTIVITY_SETTINGS = 0, ACTIVITY_SELECT_APP = 1;

	private final int NUM_LAUNCHER_ICONS = 3;

	/**
	 * All in milliseconds; AD_TIMEOUT / 1000 gives the 60 second countdown shown in mwAdTimeout.
	 */
	private final int SHOW_ICONS_DURATION = 5000,
			ANIM_LAUNCHER_ICONS = 400, FONTSIZE_MODE_DURATION = 15000,
			DISPLAY_TOUCH_TIMEOUT = 6000, AD_TIMEOUT = 60000;

	private DisplayValuePanel mValuePanel;
	private TextView mwDateView, mwNextAlarm, mwAdTimeout;
	private ImageView mwBattery, mwFlightmode, mwRingerSilent,
			mwRingerVibrate, mwSnooze;
	private Calendar mCalendar;
	private Handler mHandler;
	private ImageButton[] mwLauncherIcon;
	private ClockView mClock;
	private ShiftDisplay mShiftDisplay;
	private Alarm mAlarm;
	private boolean mIconsVisible, mFontSizeMode, mTouchModeHidden, mDontShowAdsAgain,
			mBatteryCharging, mRingerIsBroken,
			mReceiverDockInitialized, mPhonecallActive, mFlashlightActive;
	/**
	 * mTTSVolume is an absolute index on the music stream, from 0 to its maximum, and not a
	 * percentage; mBackupVolume is the music volume found in onCreate and restored in onShutdown.
	 */
	private int mBatteryLevel, mBackupVolume, mOrientation, mTTSVolume;
	private LightSensor mLightSensor;
	private long mTimeAdToastShown;

	private boolean mBackPressed, mShutdown, mAdsAreShown;

	// for detecting configuration changes
	private Configuration mConfig;
	private View mwPage, mwFilterFg, mwFilterBg, mwDarkscreen, mwBottomRowIconGroup;
	private View mwTopRowStatusGroup, mwTopRowIconGroup;
	private int mAdTimeout, mScreenburnDelay;
	/**
	 * Read from preferences in onCreate and again whenever handleDisplayMode takes a new wake
	 * lock; TOUCH enables the timed screen-off, STAY_ON_SCREENBURN enables ShiftDisplay.
	 */
	private Preferences.NightDisplayMode mDisplayMode;

	// state management
	private final String NM_FLIGHTMODE = "fm";
	private final String NM_VOLUME = "vol";
	private final String NM_SILENTMODE = "sm";
	private final String NM_RINGERMODE_CHANGED = "rmc";
	private final String NM_SILENTMODE_ORIG = "smo";
	private final String NM_MUTENOTIF_ORIGVIB = "mnovi";
	private final String NM_MUTENOTIF_ORIGVOL = "mnovo";
	private final String NM_MUTENOTIF_ORIGFOLLOW = "mnofo";

	/**
	 * Receives vertical drags from the shared Display; the same gesture changes text size while
	 * font-size mode is active and brightness otherwise.
	 */
	private final Gestures.OnGestureEvent mGestureEvent = new Gestures.OnGestureEvent() {
		@Override
		public void onVerticalMove(int delta) {
			// Each drag step scales the text by three percent, for example delta 2 calls
			// adjustTextsize(6), turning a stored size of 200 into 212; startFontSizeMode first
			// extends the 15 second window.
			if (mFontSizeMode) {
				startFontSizeMode();
				if (delta != 0)
					adjustTextsize(delta * 3);
			}
			else if (delta != 0) {
				// Brightness is kept in steps from 1 to 20 and shown as a percentage, for example
				// 18 plus a delta of 4 gives 22, is clamped to 20 and the panel shows 100.
				int brightness = Preferences.getPrefBrightness(Activity_Nightmode.this);
				brightness += delta;
				brightness = Math.max(1, Math.min(20, brightness));

				mValuePanel.setMode(ValuePanelMode.BRIGHTNESS);
				mValuePanel.setValue(brightness * 5);
				Preferences.setPrefBrightness(Activity_Nightmode.this, brightness);

				// recreate display mode window flag
				if (! isFinishing() && App.setBrightness(
						brightness, true, getWindow(), mwFilterBg, mwFilterFg)) {
					handleDisplayMode(false);
					handleDisplayMode(true);
				}
			}
			// In touch mode every gesture counts as activity and restarts the six second
			// screen-off timer.
			if (mDisplayMode == NightDisplayMode.TOUCH)
				displayTurnOnShort();
		}

		@Override
		public void onHorizontalFling(boolean left2right) {
			// none
		}
	};

	/**
	 * Counts down once per second from mAdTimeout, set to 60 by adResult; the tick that sets the
	 * text to 0 drives the counter to -1, hides the view and sets mDontShowAdsAgain so the next
	 * makeStatusChanges goes straight to flight mode.
	 */
	private final Runnable mAdTimeoutTick = new Runnable() {
		public void run() {
			if (mwAdTimeout != null) {
				mwAdTimeout.setText("" + mAdTimeout);
				if (--mAdTimeout >= 0) {
					mwAdTimeout.setVisibility(View.VISIBLE);
					mHandler.postDelayed(mAdTimeoutTick, 1000);
				} else {
					mwAdTimeout.setVisibility(View.GONE);
					mDontShowAdsAgain = true;
				}
			}
		}
	};

	/**
	 * Runs AD_TIMEOUT after an ad was received, or at once from adResult when none was; it hides
	 * the ad, applies flight mode if configured and refreshes icons and display.
	 */
	private final Runnable mTurnOffAdsAndHandleFlightmode = new Runnable() {
		public void run() {
			Log.i(Activity_Nightmode.class, "turnOffAdsAndHandleFlightmode");
			mAdsAreShown = false;
			mAdViewWrp.setEnabled(false);
			handleFlightmode(true);
			updateStatusIcons();
			updateDisplay();
		}
	};

	/**
	 * Posted by displayTurnOnShort; the screen is not darkened while an ad is showing.
	 */
	private final Runnable mTurnOffDisplay = new Runnable () {
		@Override
		public void run() {
			if (! mAdsAreShown)
				displayTurnOff();
		}
	};


	/**
	 * Posted by showIcons after 2 or 5 seconds; in touch mode hiding the icons also restarts the
	 * screen-off timer so the display stays lit a while longer.
	 */
	private final Runnable mHideIcons = new Runnable () {
		@Override
		public void run() {
			if (mDisplayMode == NightDisplayMode.TOUCH)
				displayTurnOnShort();
			showIcons(false);
		}
	};

	private final Runnable mEndFontSizeMode = new Runnable () {
		@Override
		public void run() {
			mFontSizeMode = false;
		}
	};

	/**
	 * Posted by setTextsize two seconds after an accepted size, so the size is checked again once
	 * the clock has been laid out at its new width.
	 */
	private final Runnable mVerifyTextSize = new Runnable() {
		@Override
		public void run() {
			setTextsize(Preferences.getPrefNightmodeTextsize(
					Activity_Nightmode.this, mOrientation));
		}
	};

	/**
	 * Tap events from the shared Display; they toggle the icon rows, end the flashlight, and in
	 * touch mode the first tap on a dark screen only wakes it.
	 */
	private final OnTapEvent mTapEventCallback = new OnTapEvent() {
		@Override
		public void onTouch(int x) {
			// - touch down: no action
		}
		@Override
		public boolean excludeLeftEdge() {
			return false;
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onSingleTap() {
			Log.i(Activity_Nightmode.class, "onSingleTap");
			boolean doTapAction = true;
			// While the flashlight is on, a tap only turns it off and touches neither icons nor
			// the touch-mode timer.
			if (mFlashlightActive) {
				flashlight(false);
			} else {
				if (mDisplayMode == NightDisplayMode.TOUCH) {
					// A tap on the dark touch-mode screen is used up by waking the display below;
					// the hint toast shows while the touch_mode info flag is still set, and that
					// flag is cleared by the first tap on a lit screen.
					if (mTouchModeHidden) {
						if (Dialog_Info.getBoolInfoRetained(Activity_Nightmode.this, Dialog_Info.Info.touch_mode))
							ToastManager.displayToastLong(Activity_Nightmode.this, R.string.msg_touch_mode, true);
						doTapAction = false;
					} else
						Dialog_Info.setBoolInfoRetained(Activity_Nightmode.this, Dialog_Info.Info.touch_mode, false);
				}
				if (doTapAction) {
					if (mIconsVisible)
						showIcons(false);
					else {
						showIcons(true);
						if (Preferences.getXMLPrefTts(Activity_Nightmode.this))
							ToastManager.displayHint(Activity_Nightmode.this, ToastManager.Hint.H_NIGHTDISPLAY_TTS, 1, Gravity.CENTER);
					}
				}
				if (mDisplayMode == NightDisplayMode.TOUCH)
					displayTurnOnShort();
			}
		};
		@Override
		public void onDoubleTap() {
			// none
		};
		@Override
		public void onLongPress() {
			Log.i(Activity_Nightmode.class, "onLongPress");
			// A long press speaks the configured message through Service_TTS and shows the music
			// volume on the panel, for example volume 7 of a maximum 15 shows 46 percent; an empty
			// message does nothing.
			if (Preferences.getXMLPrefTts(Activity_Nightmode.this)) {
				ToastManager.hintObserved(Activity_Nightmode.this, ToastManager.Hint.H_NIGHTDISPLAY_TTS);
				String ttsMsg = Preferences.getPrefTtsMsgNightdisplay(Activity_Nightmode.this);
				if (!"".equals(ttsMsg)) {
					mValuePanel.setMode(ValuePanelMode.VOLUME);
					AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					mTTSVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mValuePanel.setValue(mTTSVolume * 100 / maxVolume);
					Service_TTS.TTS_speakFormatAlarm(
							Activity_Nightmode.this, ttsMsg, mAlarm, 0, 100, true);
				}
			}
		};
	};


	/**
	 * Toolbox mode on (value 1) keeps the touch-mode screen lit by cancelling the pending
	 * turn-off; any other value restarts the six second timer.
	 */
	private final Display.OnSettingChangedListener mOnToolboxModeListener = new OnSettingChangedListener() {
		public void onSettingChanged(Integer on) {
			if (mDisplayMode == NightDisplayMode.TOUCH) {
				if (on == 1)
					mHandler.removeCallbacks(mTurnOffDisplay);
				else
					displayTurnOnShort();
			}
		};
	};


	/**
	 * A click on the next-alarm text flips between showing the alarm clock time and the remaining
	 * duration, and redraws it at once.
	 */
	final private View.OnClickListener mOnClickNextAlarm = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Preferences.setPrefNightmodeNextAlarm(
					Activity_Nightmode.this,
					! Preferences.getPrefNightmodeNextAlarm(Activity_Nightmode.this));
			displayScheduledAlarm();
		}
	};

	/**
	 * Ends the night display when the phone is taken out of its dock, if configured; the dock
	 * broadcast is sticky, so registering in onCreate delivers the current state at once and that
	 * first delivery only sets mReceiverDockInitialized.
	 */
	private final BroadcastReceiver mReceiverDock = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Activity_Nightmode.class, "mIntentReceiverDock");

			if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
				int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
				if (state == Intent.EXTRA_DOCK_STATE_DESK)
					Log.i(Activity_Nightmode.class, "docked");
			}

			if (! mReceiverDockInitialized) {
				Log.i(Activity_Nightmode.class, "mIntentReceiverDock initializing");
				mReceiverDockInitialized = true;
			} else {
				boolean charger = Preferences.getPrefChargerInsteadOfDock(
						Activity_Nightmode.this);
				boolean dock = Preferences.getPrefDockOff(Activity_Nightmode.this);
				Log.i(Activity_Nightmode.class, "phone " + Util.toString(mPhonecallActive) + ", charger " + Util.toString(charger) + ", off " + Util.toString(dock));

				// Exits only with no call in progress, on an undock event, with the dock-off
				// preference set and the charger preference not set, and never while the alarm
				// screen is the current activity.
				if (! mPhonecallActive
						&& Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
					int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
					// undocked
					if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED
							&& !charger && dock) {
						Log.i(Activity_Nightmode.class, "undocked");
						if (App.getCurrentActivity() != Display.DisplayID.ALARM) {
							Util.launchMainOrExit(Activity_Nightmode.this, true);
							finish();
						}
					}
				}
			}
		}
	};
	
	/**
	 * The charger variant of the dock exit: unplugging power ends the night display only when both
	 * the charger preference and the dock-off preference are set, no call is active and the alarm
	 * screen is not current.
	 */
	private final BroadcastReceiver mReceiverPowerDisconnected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Activity_Nightmode.class, "mIntentPowerDisconnected");

			if (!mPhonecallActive && ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
				boolean charger = Preferences.getPrefChargerInsteadOfDock(Activity_Nightmode.this);
				boolean dock = Preferences.getPrefDockOff(Activity_Nightmode.this);

				if (charger && dock) {
					Log.i(Activity_Nightmode.class, "power disconnected");
					if (App.getCurrentActivity() != Display.DisplayID.ALARM) {
						Util.launchMainOrExit(Activity_Nightmode.this, true);
						finish();
					}
				}
			}
		}
	};
	
	/**
	 * ACTION_BATTERY_CHANGED is sticky, so this runs shortly after registration in onCreate and
	 * then on each change; the level becomes a percentage, for example level 45 at scale 100 gives
	 * 45, and FULL counts as charging.
	 */
	private final BroadcastReceiver mReceiverBatteryStatus = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			int status = intent.getIntExtra("status", -1);
			mBatteryLevel = rawlevel * 100 / scale;
			mBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL);

			Log.i(Activity_Nightmode.class, "battery " + mBatteryLevel);

			updateStatusIcons();

			// automatic handling of battery levels
			if (!mBatteryCharging && Preferences.getXMLPrefBattery25Display(context)
				&& mBatteryLevel <= 25 && Preferences.getPrefNightmodeDisplay(context) != NightDisplayMode.KEEP_ALIVE) {
				handleDisplayMode(false);
			}
			if (!mBatteryCharging && Preferences.getXMLPrefBattery25Flightmode(context)
				&& mBatteryLevel <= 25) {
				handleFlightmode(true);
			}

			// at most one battery alarm within four hours; none while charging
			long time = Preferences.getPrefBatteryAlarmLast(Activity_Nightmode.this);
			if (time != 0 && (System.currentTimeMillis() - time) / 3600000 <= 4)
				Log.w(getClass(), "bailing out; we already played an alarm");
			else if (!mBatteryCharging && Preferences.getXMLPrefBattery10(Activity_Nightmode.this)
				&& mBatteryLevel <= 10) {
				// The time of this check is stored below whether or not an alarm was scheduled, so
				// the four hour window starts either way.
				long now = System.currentTimeMillis();
				Alarm alarm = Alarm.getCurrentAlarm(Activity_Nightmode.this);
				// only when the current alarm is less than 12h in the future
				if (alarm.getAlarmType() != AlarmType.NONE && alarm.getAlarmTime() > now && alarm.getAlarmTime() < (now + 43200000)) {
					// The battery alarm is scheduled ten seconds from now under the current
					// alarm's id.
					Alarm.scheduleAlarm(Activity_Nightmode.this, alarm.getAlarmId(),
							AlarmType.BATTERY_ALARM, 0, now + 10000, true);
				}
				Preferences.setPrefBatteryAlarmLast(Activity_Nightmode.this, now);
			}
		}
	};

	/**
	 * Updates the clock each minute and on time changes; a timezone change needs a fresh Calendar
	 * because the existing one keeps its old zone.
	 */
	private final BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
				mCalendar = Calendar.getInstance();

			updateTime();
			displayScheduledAlarm();
		}
	};


	/**
	 * When an alarm finishes, the night display either ends and returns to the main screen (when
	 * an external app was launched by the alarm or dismissing is set to end it), or it re-applies
	 * its lock handling and stays.
	 */
	private final BroadcastReceiver mReceiverAlarmDismissed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Activity_Nightmode.class, "onReceive mReceiverAlarmDismissed");

			if ((App.mAlarmLaunchedExternalApp
					|| Preferences.getXMLPrefDismissingAlarmKillsNightdisplay(Activity_Nightmode.this))) {
				// Cleared before finish so onShutdown reverts the device changes instead of
				// keeping them.
				App.mNightdisplayKeepChangesActive = false;
				handleLockmode(false);
				finish();

				// fall back to main screen
				Util.launchMainOrExit(Activity_Nightmode.this, true);
			} else
				handleLockmode(true);
		}
	};

	/**
	 * Lets other components end the night display by broadcast; the keep-changes flag is cleared
	 * first so finish reverts everything.
	 */
	private final BroadcastReceiver mReceiverEndNightdisplay = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Activity_Nightmode.class,
					"onReceive com.solvinex.android.gentlealarm.END_NIGHTDISPLAY");

			App.mNightdisplayKeepChangesActive = false;
			handleLockmode(false);
			finish();
		}
	};

	/**
	 * Only matters when handleVolume found that muting notifications also changed the ringer mode
	 * and forced silence; then the configured ringer mode is put back for a ringing call and
	 * silence is restored once the call ends.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.i(Activity_Nightmode.class, "onCallStateChanged state=" + state);
			final AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					mPhonecallActive = false;
					// back to silent
					if (mRingerIsBroken)
						am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					mPhonecallActive = true;
					// let the call ring with the configured ringer mode
					if (mRingerIsBroken) {
						int ringerMode = Preferences.getPrefNightmodeRingermode(Activity_Nightmode.this);
						// A ringer preference of 2 means the ringer was left unchanged, so the
						// mode recorded before the night display started is used.
						if (ringerMode == 2)
							ringerMode = App.mNightdisplayRingermodeOrig;
						Log.i(Activity_Nightmode.class, "setting ringmode " + ringerMode);
						am.setRingerMode(ringerMode);
					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					mPhonecallActive = true;
					// mute sound
					if (mRingerIsBroken)
						am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					break;
			}
		}
	};

	/**
	 * Builds the two dialogs on demand for Util.showMyDialog: the exit warning backed by the
	 * night_exit info section, and the error that some features need the licensed version.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_EXIT_WARNING:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo)
						.setMsg(R.string.info_title_nightdisplay, R.string.info_msg_nightdisplay)
						.setSection(Info.night_exit), id);
				break;
			case DIALOG_FULL_VERSION_ONLY:
				dialog = createDialog(new Dialog_Info(this, R.style.dialogError)
						.setMsg(null, new StringBuilder(getString(R.string.msg_full_version_only))
								.append(getString(R.string.msg_full_version_only_1))
								.append(getString(R.string.msg_full_version_only_2)).toString()), id);
				break;
		}

		return dialog;
	}

	/**
	 * Removing the dialog on dismiss keeps it across configuration changes while shown but makes
	 * the next request build a fresh one.
	 */
	private Dialog createDialog(Dialog dlg, final int id) {
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// remove dialog; makes sure that resource is preserved across onConfigChange
				// but forces recreation upon request
				removeDialog(id);
			}
		});
		return dlg;
	}

	/**
	 * Controls the window flags and the wake lock for the configured display mode.
	 */
	private void handleDisplayMode(boolean enable) {
		Log.i(Activity_Nightmode.class, "handleDisplayMode " + Util.toString(enable));
		// With the status bar preference on and no flashlight, the window shows the status bar;
		// otherwise it is fullscreen.
		if (enable) {
			// status bar only when configured and no flashlight is active
			if (! (Preferences.getXMLPrefNightdisplayStatus(this) && !mFlashlightActive))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// A wake lock id other than -1 means one is already held, so repeated enables change
			// nothing; to switch lock type callers disable and then enable again.
			if (App.mNightdisplayWakelockId != -1) {
				// already running
			} else if (mFlashlightActive) {
				// flashlight always on
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				// The mode is read afresh here, so a changed preference takes effect on the next
				// disable and enable pair.
				mDisplayMode = Preferences.getPrefNightmodeDisplay(this);

				switch (mDisplayMode) {
					case KEEP_ALIVE:
						App.mNightdisplayWakelockId =
								App.mWakeLock.acquireWakeLock(this, PowerManager.PARTIAL_WAKE_LOCK);
						break;

					case STAY_ON:
					case TOUCH:
					case STAY_ON_SCREENBURN:
						// The screen lock is taken only while charging, when the low-battery
						// display rule is off, or above 25 percent, matching the release in the
						// battery receiver.
						if (mBatteryCharging || ! Preferences.getXMLPrefBattery25Display(this) || (mBatteryLevel > 25)) {
							int wl = PowerManager.SCREEN_DIM_WAKE_LOCK;
							// Touch mode always uses a dim lock; other screen modes use a bright
							// lock when the adjusted brightness exceeds 10, for example stored
							// brightness giving an adjusted 15 selects the bright lock.
							if (mDisplayMode != NightDisplayMode.TOUCH
									&& App.getAdjustedBrightness(true, Preferences.getPrefBrightness(this)) > 10) {
								// with auto display off, we allow for a bright, not dim screen
								wl = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
							}
							Log.i(Activity_Nightmode.class, "handleDisplayMode wakelock " + wl);
							App.mNightdisplayWakelockId = App.mWakeLock.acquireWakeLock(this, wl);
						}
						break;
				}
			}
		} else {
			// Disabling clears the flashlight's keep-screen-on flag and releases any held wake
			// lock, resetting the id to -1 so the next enable acquires again.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (App.mNightdisplayWakelockId != -1) {
				App.mWakeLock.releaseWakeLock(App.mNightdisplayWakelockId);
				App.mNightdisplayWakelockId = -1;
			}
		}
	}

	/**
	 * Enabling always silences the ad view and its countdown first, even when flight mode itself
	 * is not wanted or already on.
	 */
	private void handleFlightmode(boolean enable) {
		Log.i(Activity_Nightmode.class, "handleFlightmode " + Util.toString(enable));

		if (enable) {
			if (mAdViewWrp != null)
				mAdViewWrp.setEnabled(false);
			if (mwAdTimeout != null)
				mwAdTimeout.setVisibility(View.GONE);
			mHandler.removeCallbacks(mAdTimeoutTick);
		}

		// App.mNightdisplayFlightmodeActive means this activity switched airplane mode on; it is
		// turned off again only if that flag is set and airplane mode is still on, so a mode the
		// user had already enabled stays on.
		if (enable == App.mNightdisplayFlightmodeActive) {
			Log.w(Activity_Nightmode.class, "handleFlightmode nothing to do");
		} else if (enable &&
				(
						(!mBatteryCharging && Preferences.getXMLPrefBattery25Flightmode(this) && (mBatteryLevel <= 25))
								|| (!App.mVersionedCode.getAirplaneMode(this) && Preferences.getXMLPrefFlightmode(this))
				)) {
			Log.i(Activity_Nightmode.class, "enable flightmode");
			App.mVersionedCode.setAirplaneMode(this, true);
			App.mNightdisplayFlightmodeActive = true;
		} else if (! enable) {
			if (App.mNightdisplayFlightmodeActive && App.mVersionedCode.getAirplaneMode(this)) {
				Log.i(Activity_Nightmode.class, "disable flightmode");
				App.mVersionedCode.setAirplaneMode(this, false);
				App.mNightdisplayFlightmodeActive = false;
			}
		}
	}

	/**
	 * Saves the ringer mode, notification volume, notification vibrate setting and the
	 * notifications-follow-ringer system setting into App before changing them, and restores from
	 * there; the VolumeActive flag makes both directions run once per activation, so a second
	 * enable keeps the first backup.
	 */
	private void handleVolume(boolean enable) {
		final int ringerMode = Preferences.getPrefNightmodeRingermode(this);
		final boolean muteNotif = Preferences.getXMLPrefMuteNotifications(this);
		Log.w(Activity_Nightmode.class, "handleVolume " + Util.toString(enable) + ", ringer=" + ringerMode + ", mn=" + Util.toString(muteNotif));

		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		if (enable) {
			if (! App.mNightdisplayVolumeActive) {
				App.mNightdisplayVolumeActive = true;

				// backup
				App.mNightdisplayRingermodeOrig = am.getRingerMode();
				App.mNightdisplayMuteNotifOrigVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				App.mNightdisplayMuteNotifOrigVibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

				// Notification volume is detached from the ringer volume so it can be muted
				// separately; any failure reading or writing the system setting is ignored and
				// leaves the rest of the changes in place.
				try {
					Log.w(Activity_Nightmode.class, "ringer=" + am.getRingerMode()
							+ ", notfiVol=" + am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
							+ ", notifVib=" + am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)
							+ ", followRinger=" + Util.toString(Settings.System.getInt(
									getApplicationContext().getContentResolver(), "notifications_use_ring_volume") == 1));

					App.mNightdisplayMuteNotifOrigFollowsRinger = Settings.System.getInt(getApplicationContext().getContentResolver(),
							"notifications_use_ring_volume") == 1;
					Settings.System.putInt(getApplicationContext().getContentResolver(), "notifications_use_ring_volume", 0);
				} catch (Exception ex) { }

				// ringermodes
				App.mNightdisplayRingermodeActive = false;
				App.mNightdisplayRingermodeChanged = false;
				// A preference of 2 leaves the ringer mode untouched; any other value is applied
				// and marked for restoring.
				if (ringerMode != 2) {
					App.mNightdisplayRingermodeActive = true;
					App.mNightdisplayRingermodeChanged = true;
					am.setRingerMode(ringerMode);
				}
				// Snapshot taken so a ringer mode change caused by muting notifications can be
				// detected.
				int tmpRingerMode = am.getRingerMode();

				if (muteNotif) {
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);

					am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
					// muting notifications changed the ringer mode as a side effect
					if (am.getRingerMode() != tmpRingerMode) {
						Log.w(Activity_Nightmode.class, "ringer mode broken");
						App.mNightdisplayRingermodeChanged = true;
						mRingerIsBroken = true;
						// The ringer is forced silent; mPhoneStateListener and updateStatusIcons
						// then use the configured mode instead of the real one while
						// mRingerIsBroken is set.
						am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
				}

				Log.w(Activity_Nightmode.class, "ringer=" + am.getRingerMode()
						+ ", notfiVol=" + am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
						+ ", notifVib=" + am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
			}
		} else {
			if (App.mNightdisplayVolumeActive) {
				// undo sound settings
				App.mNightdisplayVolumeActive = false;

				// Notification volume and vibrate are restored from the backup when muting
				// notifications is configured.
				if (muteNotif) {
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
							App.mNightdisplayMuteNotifOrigVolume, 0);
					am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
							App.mNightdisplayMuteNotifOrigVibrate);
				}

				// The original ringer mode comes back if this activity set one or if muting forced
				// silence.
				if (App.mNightdisplayRingermodeActive || mRingerIsBroken)
					am.setRingerMode(App.mNightdisplayRingermodeOrig);
				App.mNightdisplayRingermodeActive = false;
				App.mNightdisplayRingermodeChanged = false;

				try {
					Settings.System.putInt(getApplicationContext().getContentResolver(), "notifications_use_ring_volume",
							App.mNightdisplayMuteNotifOrigFollowsRinger ? 1 : 0);

					Log.w(Activity_Nightmode.class, "ringer=" + am.getRingerMode()
							+ ", notfiVol=" + am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
							+ ", notifVib=" + am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)
							+ ", followRinger=" + Util.toString(Settings.System.getInt(
									getApplicationContext().getContentResolver(), "notifications_use_ring_volume") == 1));
				} catch (Exception e) {
				}
			}
			// Cleared on every disable, including when nothing was active.
			mRingerIsBroken = false;
		}
	}

	@SuppressWarnings("deprecation")
	private void handleLockmode(boolean state) {
		// Only runs below ECLAIR, where the keyguard is disabled through the wake lock helper and
		// its id kept in App; later versions rely on the window flags set in onCreate.
		Log.w(Activity_Nightmode.class, "handleLockmode " + Util.toString(state));
		if (Util.getSDKVersion() < Build.VERSION_CODES.ECLAIR) {
			if (state) {
				if (App.mNightdisplayKeyguardId == -1)
					App.mNightdisplayKeyguardId = App.mWakeLock.disableKeyguard(this);
			} else {
				if (App.mNightdisplayKeyguardId != -1)
					App.mNightdisplayKeyguardId = App.mWakeLock.enableKeyguard(App.mNightdisplayKeyguardId);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The wallpaper theme must be set before super.onCreate so the window is built with it.
		if ("wallpaper".equals(Preferences.getPrefBg(this, DisplayID.NIGHT)) && Util.getSDKVersion() >= Build.VERSION_CODES.ECLAIR)
			setTheme(Util.getWallpaperTheme());
		super.onCreate(savedInstanceState);
		Log.i(getClass(), "onCreate " + Util.toString(App.mNightdisplayKeepChangesActive));

		// start fresh
		App.mAmbientLight = 0;

		mHandler = new Handler();
		mTouchModeHidden = false;
		mShutdown = false;
		mReceiverDockInitialized = false;
		mAdsAreShown = false;
		mScreenburnDelay =0;
		// a restart that keeps the changes takes no new wake lock, but needs the mode as well
		mDisplayMode = Preferences.getPrefNightmodeDisplay(this);
		App.mNightdisplayActive = true;

		// initialize battery level to something valid
		// will be overwritten by the battery broadcast
		mBatteryLevel = 100;
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registered early so the battery state arrives soon; until it does, the level of 100
		// keeps the 25 percent rules in handleDisplayMode and handleFlightmode from firing.
		registerReceiver(mReceiverBatteryStatus, batteryFilter);

		// The exit warning dialog is shown only if one of the reversible changes is configured and
		// the info has not been turned off.
		showBackKeyReminder(true);

		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Must come before setContentView, which setLayout calls below.
		win.requestFeature(Window.FEATURE_NO_TITLE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mCalendar = Calendar.getInstance();

		mAdViewWrp = AdViewWrp.getInstance(this);

		// A saved state means the device changes are still active; restoring the App record stops
		// handleVolume and handleFlightmode from applying them a second time, and the ids set to
		// -1 make handleDisplayMode take a fresh wake lock.
		if (savedInstanceState != null) {
			Log.w(getClass(), "onCreate recreate nightdisplay status");
			// recreation after force destroy:
			// restore state so that handleVolume() won't make changes (they have
			// been restored when these values were passed, so no changes made!)
			App.mNightdisplayFlightmodeActive = savedInstanceState.getBoolean(NM_FLIGHTMODE, false);
			App.mNightdisplayVolumeActive = savedInstanceState.getBoolean(NM_VOLUME, false);
			App.mNightdisplayRingermodeActive = savedInstanceState.getBoolean(NM_SILENTMODE, false);
			App.mNightdisplayRingermodeChanged = savedInstanceState.getBoolean(NM_RINGERMODE_CHANGED, false);
			App.mNightdisplayRingermodeOrig = savedInstanceState.getInt(NM_SILENTMODE_ORIG, AudioManager.RINGER_MODE_NORMAL);
			App.mNightdisplayMuteNotifOrigVibrate = savedInstanceState.getInt(NM_MUTENOTIF_ORIGVIB,
					AudioManager.VIBRATE_SETTING_OFF);
			App.mNightdisplayMuteNotifOrigVolume = savedInstanceState.getInt(NM_MUTENOTIF_ORIGVOL, 0);
			App.mNightdisplayMuteNotifOrigFollowsRinger = savedInstanceState.getBoolean(NM_MUTENOTIF_ORIGFOLLOW, false);

			App.mNightdisplayWakelockId = -1;
			App.mNightdisplayKeyguardId = -1;
			handleDisplayMode(true);
		} else if (! App.mNightdisplayKeepChangesActive) {
			// make sure all wake-conditions are removed!
			App.resetNightdisplaySettings();
			App.mWakeLock.pauseMediatorPause(this);
			makeStatusChanges();
		}

		mShiftDisplay = new ShiftDisplay();

		setLayout(Preferences.getPrefOrientation(this, DisplayID.NIGHT));

		// show the icons briefly at start
		showIconsShort();

		// control volume for playing TTS messages
		if (! VersionInfo.isKindleFire()) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mBackupVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// for backwards compatibility, stored value can be percentage or absolute number
			mTTSVolume = Preferences.getPrefNightmodeVolume(this);
			// For example a stored 60 with a maximum of 15 exceeds the maximum and becomes 60 * 15
			// / 100 = 9, while a stored 7 is used as is.
			if (mTTSVolume > maxVolume)
				mTTSVolume = (mTTSVolume * maxVolume) / 100;
			setVolume();
		}

		// register for feedback from broadcasts
		registerReceiver(mReceiverEndNightdisplay,
				new IntentFilter("com.solvinex.android.gentlealarm.END_NIGHTDISPLAY"));

		registerReceiver(mReceiverAlarmDismissed,
				new IntentFilter("com.solvinex.android.gentlealarm.ALARM_FINISHED"));

		// undock handling
		IntentFilter dockFilter = new IntentFilter();
		dockFilter.addAction(Intent.ACTION_DOCK_EVENT);
		registerReceiver(mReceiverDock, dockFilter);

		// register to gather phone status changes
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Call state feeds mPhonecallActive, which blocks the dock and power exits during a call.
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter powerFilter = new IntentFilter();
		powerFilter.addAction(ACTION_POWER_DISCONNECTED);
		registerReceiver(mReceiverPowerDisconnected, powerFilter);

		// announce that the night display is on
		broadcastNightModeEvent(true);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(getClass(), "onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only font scale, screen layout, orientation and locale changes rebuild the layout; diff
		// is taken against the snapshot stored in setLayout, and with no snapshot it stays 0 and
		// nothing is rebuilt.
		final int FILTER = ActivityInfo.CONFIG_FONT_SCALE | ActivityInfo.CONFIG_SCREEN_LAYOUT
				| ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_LOCALE;

		int diff = 0;
		if (mConfig != null)
			diff = mConfig.diff(newConfig);

		Log.i(getClass(), "onConfigurationChanged " + Integer.toBinaryString(diff));
		super.onConfigurationChanged(newConfig);

		// setLayout replaces every view, so pending runnables that touch the old ad countdown or
		// font mode are cancelled first and the ad state is reset.
		if ((diff & FILTER) != 0) {
			// prevent runnables from destroying appearance
			mHandler.removeCallbacks(mEndFontSizeMode);
			mHandler.removeCallbacks(mTurnOffAdsAndHandleFlightmode);
			mHandler.removeCallbacks(mAdTimeoutTick);
			mwAdTimeout.setVisibility(View.GONE);

			mAdsAreShown = false;

			setLayout(Preferences.getPrefOrientation(this, DisplayID.NIGHT));

			initDisplay();
			updateDisplay();
			// mIconsVisible is cleared before showIcons(true) so the fade animation runs on the
			// new views instead of being skipped as already visible.
			if (mIconsVisible) {
				mIconsVisible = false;
				showIcons(true);
			} else
				showIcons(false);

			// The flashlight is applied again because the new layout has a visible page and no
			// white filter.
			if (mFlashlightActive)
				flashlight(true);
		}
	}

	/**
	 * Inflates the layout and rebinds every view field; it runs from onCreate, on relevant
	 * configuration changes and when the orientation setting changes, and stores a copy of the
	 * configuration for onConfigurationChanged.
	 */
	private void setLayout(final int orientation) {
		Log.i(getClass(), "setLayout " + orientation);

		App.updateConfigLang(this);
		setContentView(R.layout.nightmode);

		setRequestedOrientation(Activity_DialogOrientation.getOrientation(orientation));

		App.setDisplayMetrics(this);

		mConfig = new Configuration(getResources().getConfiguration());

		// Both ad outcomes end in adResult, which either starts the countdown or goes straight on
		// to flight mode.
		mAdViewWrp.init(this, new AdViewWrp.AdViewWrpListener() {
			@Override
			public void onReceiveAd() {
				Log.i(Activity_Nightmode.class, "ad ok");
				mAdsAreShown = true;
				adResult();
			}
			@Override
			public void onFailedToReceiveAd() {
				Log.i(Activity_Nightmode.class, "no ad");
				mAdsAreShown = false;
				adResult();
			}
		});

		mValuePanel = new DisplayValuePanel(this, mHandler, false);
		mValuePanel.setMode(ValuePanelMode.VOLUME);

		mwFilterBg = findViewById(R.id.filter_bg);
		mwFilterFg = findViewById(R.id.filter_fg);
		mwPage = findViewById(R.id.page);
		// Initial margin; once ShiftDisplay runs it replaces this padding with its shifted values.
		mwPage.setPadding(25, 25, 25, 25);

		mwDarkscreen = findViewById(R.id.darkscreen);

		mClock = (ClockView)findViewById(R.id.clock);
		mwDateView = (TextView)findViewById(R.id.nd_date);
		mwBattery = (ImageView)findViewById(R.id.battery);
		mwFlightmode = (ImageView)findViewById(R.id.flightmode);
		mwRingerSilent = (ImageView)findViewById(R.id.ringersilent);
		mwRingerVibrate = (ImageView)findViewById(R.id.ringervibrate);
		mwSnooze = (ImageView)findViewById(R.id.snooze);
		mClock.setAlternativeDateView(mwDateView);
		mClock.setFont(Preferences.getPrefFontId(this));
		mwNextAlarm = (TextView)findViewById(R.id.nextAlarm);
		mwNextAlarm.setOnClickListener(mOnClickNextAlarm);

		mwAdTimeout = (TextView)findViewById(R.id.adTimeout);

		mwTopRowStatusGroup = findViewById(R.id.topRowStatus);
		mwTopRowIconGroup = findViewById(R.id.topRowIcons);
		mwBottomRowIconGroup = findViewById(R.id.bottomRowIcons);
		mwLauncherIcon = new ImageButton[NUM_LAUNCHER_ICONS];
		mwLauncherIcon[0] = (ImageButton)findViewById(R.id.icon0);
		mwLauncherIcon[1] = (ImageButton)findViewById(R.id.icon1);
		mwLauncherIcon[2] = (ImageButton)findViewById(R.id.icon2);
		// Each of the three slots launches its stored package on click or opens the app picker
		// when none is stored, while a long click always opens the picker; clicks do nothing while
		// the icons are hidden, and without a licence they show the full-version dialog.
		for (int i=0; i < NUM_LAUNCHER_ICONS; i++) {
			setImageLauncherIcon(i);

			mwLauncherIcon[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mIconsVisible) {
						if (!App.mEncryption.isLicensed()) {
							Util.showMyDialog(Activity_Nightmode.this, DIALOG_FULL_VERSION_ONLY);
						} else {
							int idx = getLauncherIndex(v);

							String pkg = Preferences.getPrefNightmodeLauncher(Activity_Nightmode.this, idx);
							try {
								if (pkg == null || "".equals(pkg)) {
									startActivityForResult(new Intent(Activity_Nightmode.this,
											Activity_AppList.class), ACTIVITY_SELECT_APP + idx);
								} else {
									Log.i(Activity_Nightmode.class, "launching " + pkg);
									startActivity(getPackageManager().getLaunchIntentForPackage(pkg));
								}
							} catch (Exception ex) {
								Log.e(Activity_Nightmode.class, "launchApp " + pkg, ex);
							}
						}
					}
				}
			});

			mwLauncherIcon[i].setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean handled = false;
					if (mIconsVisible) {
						if (!App.mEncryption.isLicensed()) {
							Util.showMyDialog(Activity_Nightmode.this, DIALOG_FULL_VERSION_ONLY);
						}
						else {
							int idx = getLauncherIndex(v);

							startActivityForResult(new Intent(Activity_Nightmode.this,
									Activity_AppList.class), ACTIVITY_SELECT_APP + idx);
							handled = true;
						}
					}
					return handled;
				}
			});
		}

		findViewById(R.id.iconBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIconsVisible) {
					Log.i(Activity_Nightmode.class, "back pressed");
					Util.launchMainOrExit(Activity_Nightmode.this, false);
					finish();
				}
			}
		});

		findViewById(R.id.iconHome).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIconsVisible) {
					Log.i(Activity_Nightmode.class, "home pressed");
					Util.launchMainOrExit(Activity_Nightmode.this, true);
					finish();
				}
			}
		});

		findViewById(R.id.iconSettings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIconsVisible) {
					// Set before opening settings so onPause keeps the lock handling and
					// onUserLeaveHint shows no reminder; onActivityResult and onResume clear it
					// again.
					App.mNightdisplayKeepChangesActive = true;
					Intent intent = new Intent(Activity_Nightmode.this, Activity_PreferencesNightdisplay.class);
					intent.putExtra("brightness", Preferences.getPrefBrightness(Activity_Nightmode.this));
					startActivityForResult(intent, ACTIVITY_SETTINGS);
				}
			}
		});

		findViewById(R.id.iconCustomization).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIconsVisible)
					App.mDisplay.setToolboxMode(true, true);
			}
		});

		findViewById(R.id.iconFlashlight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIconsVisible)
					flashlight(true);
			}
		});

		// The current orientation is the key under which text sizes are stored, so portrait and
		// landscape keep separate sizes.
		mOrientation = getResources().getConfiguration().orientation;
		setFont(Preferences.getPrefFontId(this));
		setColor(Preferences.getPrefTimeColor(this, DisplayID.NIGHT));
		// The third argument true applies the filter; onShutdown passes false to remove it.
		App.setBrightness(Preferences.getPrefBrightness(this), true, getWindow(), mwFilterBg, mwFilterFg);

		updateStatusIcons();
	}


	@Override
	public void onUserLeaveHint () {
		Log.i(getClass(), "onUserLeaveHint");
		super.onUserLeaveHint();

		// Leaving by the home key rather than back shows the reminder as a toast, since a dialog
		// would not be seen; leaving for settings is excluded by the keep-changes flag.
		if ( !mBackPressed && !App.mNightdisplayKeepChangesActive)
			showBackKeyReminder(false);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.w(getClass(), "onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);

		// Mirrors the keys read back in onCreate so a recreated instance can restore the same App
		// record.
		savedInstanceState.putBoolean(NM_FLIGHTMODE, App.mNightdisplayFlightmodeActive);
		savedInstanceState.putBoolean(NM_VOLUME, App.mNightdisplayVolumeActive);

		savedInstanceState.putBoolean(NM_SILENTMODE, App.mNightdisplayRingermodeActive);
		savedInstanceState.putBoolean(NM_RINGERMODE_CHANGED, App.mNightdisplayRingermodeChanged);
		savedInstanceState.putInt(NM_SILENTMODE_ORIG, App.mNightdisplayRingermodeOrig);

		savedInstanceState.putInt(NM_MUTENOTIF_ORIGVIB, App.mNightdisplayMuteNotifOrigVibrate);
		savedInstanceState.putInt(NM_MUTENOTIF_ORIGVOL, App.mNightdisplayMuteNotifOrigVolume);
		savedInstanceState.putBoolean(NM_MUTENOTIF_ORIGFOLLOW, App.mNightdisplayMuteNotifOrigFollowsRinger);
	}

	@Override
	public void onPause() {
		Log.i(getClass(), "onPause " + Util.toString(App.mNightdisplayKeepChangesActive));
		// While keep-changes is set the keyguard handling stays in force for the next screen.
		if (! App.mNightdisplayKeepChangesActive)
			handleLockmode(false);

		// The light sensor and time receiver are registered in onResume, so they are released on
		// every pause; failures are only logged.
		try {
			mLightSensor.unregister(this);
			unregisterReceiver(mTimeTickReceiver);
		} catch (Exception ex) {
			Log.e(getClass(), "onPause", ex);
		}

		mValuePanel.hide();
		mShiftDisplay.stop();

		// Only a finishing pause shuts down; an ordinary pause keeps the device changes and
		// receivers.
		if (isFinishing()) {
			Log.i(getClass(), "onPause isFinishing");
			if (mHandler != null) {
				mHandler.removeCallbacks(mEndFontSizeMode);
				mHandler.removeCallbacks(mTurnOffAdsAndHandleFlightmode);
				mHandler.removeCallbacks(mAdTimeoutTick);
			}

			onShutdown();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(getClass(), "onResume " + Util.toString(App.mNightdisplayKeepChangesActive));

		// The screen-burn shift runs only while resumed and only in STAY_ON_SCREENBURN mode;
		// onPause stops it.
		if (mShiftDisplay != null && mDisplayMode == NightDisplayMode.STAY_ON_SCREENBURN)
			mShiftDisplay.start();

		if (! App.mNightdisplayKeepChangesActive)
			handleLockmode(true);
		// The keep-changes flag covers just one pause and resume, so it is consumed here.
		App.mNightdisplayKeepChangesActive = false;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeTickReceiver, filter);

		// A new sensor listener is made on each resume; when ambient light changes the brightness,
		// the wake lock is cycled as in the drag gesture, except while the flashlight is on.
		mLightSensor = new LightSensor();
		mLightSensor.register(this, new OnSettingChangedListener() {
			@Override
			public void onSettingChanged(Integer onlyBrightness) {
				if (! mFlashlightActive
						&& ! isFinishing() && App.setBrightness(Preferences.getPrefBrightness(Activity_Nightmode.this), true, getWindow(), mwFilterBg, mwFilterFg)) {
					handleDisplayMode(false);
					handleDisplayMode(true);
				}
			}
		});

		initDisplay();
		// When the system bars come back, the user has touched the screen, so the flashlight ends
		// and a dark touch-mode screen wakes.
		App.mVersionedCode.setOnUiVisibilityChangeListener(mwFilterFg, new VersionedCode.OnUiVisibilityChangeListener() {
			@Override
			public void onUiVisibilityChange(int visibility) {
				// exit function mode, touch mode
				if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
					if (mFlashlightActive)
						flashlight(false);
					if (mTouchModeHidden)
						displayTurnOnShort();
				}
			}
		});

		updateDisplay();
		updateStatusIcons();

		super.onResume();
	}


	private void makeStatusChanges() {
		Log.i(getClass(), "makeStatusChanges");
		// Flight mode is applied at once only when ads are finished for this session or the ad
		// view is killed; otherwise mTurnOffAdsAndHandleFlightmode applies it after the ad result.
		if (mDontShowAdsAgain || mAdViewWrp.isKilled()) {
			mDontShowAdsAgain = true;
			handleFlightmode(true);
		}
		handleDisplayMode(true);
		handleVolume(true);

		if (Preferences.getXMLPrefSleepbot(this) && Preferences.getXMLPrefNightdisplayTriggersSleepbot(this)) {
			Log.i(getClass(), "sleepbot/sleepmeter punching in");
			// Punch-in signal for the connected sleep tracker plus a bedtime event;
			// revertStatusChanges sends the matching punch-out.
			SleepBotConnect.PunchTrigger(
					this, 2, true, getPackageName(), "");
			Util.sleepmeter(this, "sleepmeter.bedtime");
		}
	}

	private void adResult() {
		Log.i(getClass(), "adResult " + Util.toString(mAdsAreShown));
		// Results arriving after shutdown are ignored, since onShutdown clears
		// App.mNightdisplayActive.
		if (App.mNightdisplayActive) {
			if (mAdsAreShown) {
				// The toast needs more than two whole minutes since the last ad, so at least
				// three; for example 150 seconds gives 2 and no toast. The timestamp is updated on
				// every ad either way.
				if ( (System.currentTimeMillis() - mTimeAdToastShown) / (60*1000) > 2)
					ToastManager.displayToast(this, R.string.toast_nightdisplay_ad, true, 1, Gravity.CENTER);
				mTimeAdToastShown = System.currentTimeMillis();

				// Any running countdown is replaced, so a new ad restarts the full 60 seconds
				// before flight mode.
				mAdTimeout = AD_TIMEOUT / 1000;
				mHandler.removeCallbacks(mTurnOffAdsAndHandleFlightmode);
				mHandler.removeCallbacks(mAdTimeoutTick);
				mHandler.postDelayed(mTurnOffAdsAndHandleFlightmode, AD_TIMEOUT);
				mHandler.post(mAdTimeoutTick);
			} else {
				// Without an ad, flight mode and the display refresh happen at once.
				mTurnOffAdsAndHandleFlightmode.run();
			}
		}
	}

	private void revertStatusChanges() {
		Log.i(getClass(), "revertStatusChanges");
		handleDisplayMode(false);
		handleFlightmode(false);
		handleVolume(false);

		if (Preferences.getXMLPrefSleepbot(this) && Preferences.getXMLPrefNightdisplayTriggersSleepbot(this)) {
			Log.i(getClass(), "sleepbot/sleepmeter punching out");
			SleepBotConnect.PunchTrigger(
					this, 1, true, getPackageName(), "");
			Util.sleepmeter(this, "sleepmeter.waketime");
		}
	}

	private void restartActivity() {
		Log.i(getClass(), "restartActivity");
		// Set before finish so onShutdown keeps the device changes and the new instance skips
		// makeStatusChanges; its onResume then clears the flag.
		App.mNightdisplayKeepChangesActive = true;
		finish();
		startActivity(new Intent(Activity_Nightmode.this,
				Activity_Nightmode.class));
	}


	@Override
	public void finish() {
		Log.i(getClass(), "finish");
		App.setCurrentActivity(DisplayID.MAIN);
		// Shutdown runs here, before the activity is really gone, and the mShutdown guard makes
		// the later onPause and onDestroy calls no-ops.
		onShutdown();
		super.finish();
	}

	@Override
	public void onDestroy() {
		Log.i(getClass(), "onDestroy");
		onShutdown();
		super.onDestroy();
	}

	private void onShutdown() {
		Log.i(getClass(), "onShutdown " + Util.toString(App.mNightdisplayKeepChangesActive));
		if (mShutdown)
			Log.i(getClass(), "onShutdown already done");
		else {
			mShutdown = true;
			// Cleared first so late ad results no longer act.
			App.mNightdisplayActive = false;

			// restore volume for playing TTS messages
			if (! VersionInfo.isKindleFire()) {
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,	mBackupVolume, 0);
			}

			// Every runnable is removed so none touches views or App state after shutdown.
			mHandler.removeCallbacks(mHideIcons);
			mHandler.removeCallbacks(mAdTimeoutTick);
			mHandler.removeCallbacks(mEndFontSizeMode);
			mHandler.removeCallbacks(mTurnOffAdsAndHandleFlightmode);
			mHandler.removeCallbacks(mTurnOffDisplay);
			mHandler.removeCallbacks(mVerifyTextSize);

			// finally restore everything
			if (! App.mNightdisplayKeepChangesActive) {
				App.mWakeLock.pauseMediatorResume(this);
				revertStatusChanges();
			}

			// always disable filter
			App.setBrightness(1, false, getWindow(), mwFilterBg, mwFilterFg);

			// unregister to gather phone status changes
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

			// unregister broadcast receiver
			try {
				unregisterReceiver(mReceiverEndNightdisplay);
				unregisterReceiver(mReceiverAlarmDismissed);
				unregisterReceiver(mReceiverDock);
				unregisterReceiver(mReceiverBatteryStatus);
				unregisterReceiver(mReceiverPowerDisconnected);
			} catch (Exception ex) { }

			// announce that the night display is off
			broadcastNightModeEvent(false);
		}
	}

	/**
	 * Registers this activity with the shared App.mDisplay, hooks its callbacks and shows the
	 * toolbox buttons; it runs on each resume and on layout rebuilds because the Display has to be
	 * pointed at the current views.
	 */
	private void initDisplay() {
		App.setCurrentActivity(DisplayID.NIGHT);
		App.mDisplay.init(DisplayID.NIGHT, this, mGestureEvent, mTapEventCallback);
		App.mDisplay.setOnToolboxModeListener(mOnToolboxModeListener);

		Display.ToolButton.COLOR.setVisibility(true);
		Display.ToolButton.FONT.setVisibility(true);
		Display.ToolButton.ORIENTATION.setVisibility(true);
		Display.ToolButton.BACKGROUND.setVisibility(true);
		Display.ToolButton.BRIGHTNESS.setVisibility(true);
		Display.ToolButton.FONTSIZE.setVisibility(true);
		Display.ToolButton.DATE.setVisibility(true);
		Display.ToolButton.TIME.setVisibility(true);

		App.mDisplay.setOnFontSizeModeListener(new OnSettingChangedListener() {
			@Override
			public void onSettingChanged(Integer none) {
				startFontSizeMode();
			}
		});
		// Background changes need theme changes that only a new activity applies, so the activity
		// restarts with its device changes kept.
		App.mDisplay.setOnBackgroundChangedListener(new OnSettingChangedListener() {
			@Override
			public void onSettingChanged(Integer none) {
				// recreate activity to get all theme stuff right
				restartActivity();
			}
		});
		App.mDisplay.setOnColorChangedListener(new OnSettingChangedListener() {
			@Override
			public void onSettingChanged(Integer value) {
				setColor(value);
			}
		});
		App.mDisplay.setOnFontChangedListener(new OnSettingChangedListener() {
			@Override
			public void onSettingChanged(Integer value) {
				setFont(value);
				updateTime();
			}
		});
		App.mDisplay.setOnOrientationChangedListener(new OnSettingChangedListener() {
			@Override
			public void onSettingChanged(Integer value) {
				setLayout(value);
			}
		});
		App.mDisplay.setOnDateChangedListener(new OnSettingChangedListener() {
			@Override
			public void onSettingChanged(Integer none) {
				mClock.showDateOrHide();
				updateTime();
			}
		});
	}

	private void updateDisplay() {
		Log.d(getClass(), "updateDisplay");

		// Applies the navigation visibility that matches whether the screen is currently dark.
		controlKeyLights();

		int size = Preferences.getPrefNightmodeTextsize(this, mOrientation);
		// A stored size of 0 or less means none for this orientation yet, so the layout's own time
		// text size times the display size factor becomes the starting size and is stored.
		if (size <= 0) {
			// store initial size for both orientations in order to increase/decrease proportionally
			float displaySizeFactor = App.getDisplaySizeFactor();

			size = (int)(((TextView) findViewById(R.id.time))
					.getTextSize() * displaySizeFactor);
			Preferences.setPrefNightmodeTextsize(this, mOrientation,
					size);
		}
		setTextsize(size);
		updateTime();

		// The current alarm is reloaded on each refresh so the snooze icon and next-alarm text
		// match it.
		mAlarm = Alarm.getCurrentAlarm(this);
		displayScheduledAlarm();
		mwSnooze.setVisibility((mAlarm.getAlarmType() == AlarmType.SNOOZE) ? View.VISIBLE
				: View.GONE);

		// prepare for touch mode: turn off screen
		if (mDisplayMode == NightDisplayMode.TOUCH
				&& !App.mDisplay.isToolboxMode()) {
			displayTurnOnShort();
		} else
			displayTurnOn();
	}

	/**
	 * Wakes the screen and schedules the turn-off six seconds later, cancelling any earlier
	 * schedule so each call restarts the wait.
	 */
	private void displayTurnOnShort() {
		if (Preferences.getXMLPrefNightdisplayStatus(this) && !mFlashlightActive)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mHandler.removeCallbacks(mTurnOffDisplay);
		mHandler.postDelayed(mTurnOffDisplay, DISPLAY_TOUCH_TIMEOUT);
		displayTurnOn();
	}

	/**
	 * Dims the hardware backlight to 0, covers everything with the dark overlay and marks the
	 * screen hidden so the next tap only wakes it.
	 */
	private void displayTurnOff() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		App.setDisplayHardwareBrightness(0, getWindow());
		mTouchModeHidden = true;
		mwNextAlarm.setVisibility(View.INVISIBLE);
		mwDarkscreen.setVisibility(View.VISIBLE);
		mwDarkscreen.bringToFront();
		controlKeyLights();
		App.mDisplay.setScreenDarkened(true);
	}

	/**
	 * Restores the stored brightness and removes the dark overlay.
	 */
	private void displayTurnOn() {
		App.setBrightness(Preferences.getPrefBrightness(this), true, getWindow(), mwFilterBg, mwFilterFg);
		mTouchModeHidden = false;
		mwNextAlarm.setVisibility(View.VISIBLE);
		mwDarkscreen.setVisibility(View.INVISIBLE);
		controlKeyLights();
		App.mDisplay.setScreenDarkened(false);
	}


	private void showIcons(boolean show) {
		showIcons(show, false);
	}

	private void showIconsShort() {
		showIcons(true, true);
	}

	@SuppressLint("NewApi")
	private void showIcons(boolean show, boolean shortDuration) {
		ViewAnimation animTopRowStatus = new ViewAnimation(mwTopRowStatusGroup, ANIM_LAUNCHER_ICONS);
		ViewAnimation animTopRowIcons = new ViewAnimation(mwTopRowIconGroup, ANIM_LAUNCHER_ICONS);
		ViewAnimation animBottomRowIcons = new ViewAnimation(mwBottomRowIconGroup, ANIM_LAUNCHER_ICONS);

		mHandler.removeCallbacks(mHideIcons);

		if (show) {
			if (!mIconsVisible) {
				animTopRowStatus.fadeOff();
				animTopRowIcons.fadeOn();
				if (mwBottomRowIconGroup != null)
					animBottomRowIcons.fadeOn();
			}

			mClock.setAlternativeDateView(null);
			mClock.showDateOrHide();

			// reflect visibility
			App.mVersionedCode.setUIVisibility(mwFilterFg, View.SYSTEM_UI_FLAG_LOW_PROFILE);

			// The hide delay is 2 seconds for the brief showing at start and 5 seconds otherwise.
			mHandler.postDelayed(mHideIcons, shortDuration ? 2000 : SHOW_ICONS_DURATION);
			mIconsVisible = true;
		} else {
			mClock.setAlternativeDateView(mwDateView);
			mClock.showDateOrHide();
			updateTime();

			animTopRowStatus.fadeOn();
			animTopRowIcons.fadeOff();
			if (mwBottomRowIconGroup != null)
				animBottomRowIcons.fadeOff();

			mIconsVisible = false;
		}
	}


	/**
	 * Font-size mode stays on for 15 seconds after the last adjustment; each use restarts the
	 * timer.
	 */
	private void startFontSizeMode() {
		mFontSizeMode = true;
		mHandler.removeCallbacks(mEndFontSizeMode);
		mHandler.postDelayed(mEndFontSizeMode, FONTSIZE_MODE_DURATION);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean doDefaultBehavior = false;

		Log.i(getClass(), "onKeyDown " + Util.toString(mFontSizeMode));
		// Back first ends the flashlight; otherwise the Display can consume it, for example to
		// leave toolbox mode, and only then does the night display exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFlashlightActive)
				flashlight(false);
			else {
				mBackPressed = true;
				if (! App.mDisplay.onBackKeyDown()) {
					Log.i(Activity_Nightmode.class, "back pressed");
					Util.launchMainOrExit(this, false);
					finish();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// search key is swallowed
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// In font-size mode the volume keys scale the text by ten percent, for example 200
			// becomes 180; otherwise they step the music volume.
			if (mFontSizeMode) {
				startFontSizeMode();
				adjustTextsize(-10);
			} else {
				mValuePanel.setMode(ValuePanelMode.VOLUME);

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mTTSVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The volume steps by one within 0 and the maximum and is stored as an absolute
				// index, for example 7 of 15 becomes 6 and the panel shows 40 percent.
				if (mTTSVolume > 0)
					--mTTSVolume;
				mValuePanel.setValue(mTTSVolume * 100 / maxVolume);
				setVolume();
				Preferences.setPrefNightmodeVolume(this, mTTSVolume);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (mFontSizeMode) {
				startFontSizeMode();
				adjustTextsize(10);
			} else {
				mValuePanel.setMode(ValuePanelMode.VOLUME);

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mTTSVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Same as volume down in the other direction, for example 7 of 15 becomes 8 and
				// the panel shows 53 percent.
				if (mTTSVolume < maxVolume)
					++mTTSVolume;
				mValuePanel.setValue(mTTSVolume * 100 / maxVolume);
				setVolume();

				Preferences.setPrefNightmodeVolume(this, mTTSVolume);
			}
			return true;
		} else
			doDefaultBehavior = true;

		if (doDefaultBehavior)
			return super.onKeyDown(keyCode, event);

		return true;
	}


	/**
	 * Tells other components that the night display opened or closed; sent at the end of onCreate
	 * and of onShutdown.
	 */
	private void broadcastNightModeEvent(boolean open) {
		Log.i(getClass(), "broadcastNightModeEvent " + Util.toString(open));
		if (open)
			sendBroadcast(new Intent("com.solvinex.android.gentlealarm.EVENT_NIGHTDISPLAY_ON"));
		else
			sendBroadcast(new Intent("com.solvinex.android.gentlealarm.EVENT_NIGHTDISPLAY_OFF"));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every opening after applying the app language, so it follows
		// language changes.
		App.updateConfigLang(this);
		menu.clear();

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.nightdisplay, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doDefaultBehavior = false;

		switch (item.getItemId()) {
			case R.id.menu_info:
				startActivity(new Intent(Activity_Nightmode.this,
						Activity_DialogHelp.class));
				break;
			case R.id.menu_help:
				Intent intentGuide = new Intent(Activity_Nightmode.this,
						Activity_Userguide.class);
				intentGuide.putExtra("brightness", Preferences.getPrefBrightness(this));
				startActivity(intentGuide);
				break;
			case R.id.menu_settings:
				// Settings keep the device changes across the pause; onActivityResult re-applies
				// them with the new preferences.
				App.mNightdisplayKeepChangesActive = true;
				Intent intentSettings = new Intent(Activity_Nightmode.this,
						Activity_PreferencesNightdisplay.class);
				intentSettings.putExtra("brightness", Preferences.getPrefBrightness(this));
				startActivityForResult(intentSettings, ACTIVITY_SETTINGS);
				break;
			case R.id.menu_customization:
				// inform about swipe control
				ToastManager.displayHint(this, Hint.H_SETTINGS);
				App.mDisplay.setToolboxMode(true, true);
				break;
			case R.id.menu_alarms:
				Intent intentListAlarms = new Intent(Activity_Nightmode.this,
						Activity_ListAlarms.class);
				intentListAlarms.putExtra("brightness", Preferences.getPrefBrightness(this));
				startActivity(intentListAlarms);
				break;
			case R.id.menu_profiles:
				Intent intentList = new Intent(Activity_Nightmode.this,
						Activity_ListProfiles.class);
				intentList.putExtra("brightness", Preferences.getPrefBrightness(this));
				startActivity(intentList);
				break;
			default:
				doDefaultBehavior = true;
		}

		if (!doDefaultBehavior)
			return true;

		return false;
	}

	private void setTextsize(int newSize) {
		// The clock is sized first so the width checks below measure the requested size.
		mClock.setSize(newSize);
		Log.i(getClass(), "setTextsize " + newSize);
		android.view.Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int w = display.getWidth() - 2 * SHIFT;
		int h = display.getHeight() - 2 * SHIFT;

		int oldTextsize = Preferences.getPrefNightmodeTextsize(this, mOrientation);

		// Sizes are never below 40; a smaller request is applied at once, while a larger or equal
		// one must pass the width checks.
		newSize = Math.max(40, newSize);
		boolean apply = false;
		if (newSize < oldTextsize) {
			// always allow corrective steps
			apply = true;
		} else {
			// For example stored 200, request 220 wrapping at w: 220 * 94 / 100 = 206 is still
			// above 200 and is rejected; on a later check at a stored 220 that wraps, 206 is
			// accepted and the size shrinks until it fits.
			if (! mClock.isSingleLine(w)) {
				// reduce size to get rid of line break
				newSize = Math.max(40, newSize * 94 / 100);
				if (newSize < oldTextsize) {
					apply = true;
				}
			} else if (newSize > oldTextsize && mClock.getTimeWidth() < 0.95 * w) {
				apply = true;
			} else if (mClock.getTimeWidth() == 0) {
				apply = true;
			}
		}

		if (apply) {
			Preferences.setPrefNightmodeTextsize(this, mOrientation, newSize);

			mClock.setSize(newSize);

			if (mwNextAlarm != null) {
				// 5 for landscape (filling up right side), 3 for portrait
				mwNextAlarm.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize
						/ ((w > h) ? 5.0f : 3.0f));
			}
			// refine the size after a delay
			mHandler.postDelayed(mVerifyTextSize, 2000);
		} else if (oldTextsize > 0)
			mClock.setSize(oldTextsize);	// rejected: back to the stored size
	}

	/**
	 * delta is a percentage of the stored size, for example 200 with 10 gives 220 and with -10
	 * gives 180, before setTextsize applies its own limits.
	 */
	private void adjustTextsize(int delta) {
		setTextsize(Preferences.getPrefNightmodeTextsize(this, mOrientation) *
				(100 + delta) / 100);
	}

	private void setColor(int color) {
		// Multiply tints the status icons with the clock color.
		mwBattery.setColorFilter(color,
				android.graphics.PorterDuff.Mode.MULTIPLY);
		mwFlightmode.setColorFilter(color,
				android.graphics.PorterDuff.Mode.MULTIPLY);
		mwRingerSilent.setColorFilter(color,
				android.graphics.PorterDuff.Mode.MULTIPLY);
		mwRingerVibrate.setColorFilter(color,
				android.graphics.PorterDuff.Mode.MULTIPLY);
		mwSnooze.setColorFilter(color,
				android.graphics.PorterDuff.Mode.MULTIPLY);

		mClock.setColor(color);

		if (mwNextAlarm != null) {
			mwNextAlarm.setShadowLayer(10, 0, 0, color);
			mwNextAlarm.setTextColor(color);
		}
	}

	private void setFont(int fontId) {
		mClock.setFont(fontId);

		if (mwNextAlarm != null) {
			Typefaces.setTypeface(mwNextAlarm,
					Util.getFont(this, fontId, true));
			// The bottom padding follows the font and clock size so the next-alarm text lines up
			// with the time.
			mwNextAlarm.setPadding(0, 0, 0, Util.getFontBottomOffset(fontId, mClock.getTextSize(), true));
		}
	}

	private void displayScheduledAlarm() {
		if (mAlarm.getAlarmId() != -1) {
			long alarmTime = mAlarm.getAlarmDisplayTime();
			// Adding 59 seconds rounds up to whole minutes, for example 90 seconds ahead gives 2;
			// since Java division truncates toward zero, an alarm up to about a minute in the past
			// still gives 0, shown as 1 minute.
			int minutes = (int) ((alarmTime + 59000 - System.currentTimeMillis()) / 60000);
			if (minutes >= 0) {
				minutes = Math.max(1, minutes);

				// hide after 24h
				if (minutes / 60 < 24) {
					mwNextAlarm.setVisibility(View.VISIBLE);

					if (Preferences.getPrefNightmodeNextAlarm(this)) {
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(alarmTime);
						mwNextAlarm.setText(App.mDateFormat.getTimeWithAmPm(cal));
					} else {
						if (minutes < 60) {
							if (minutes == 1)
								mwNextAlarm.setText("1 " + getString(R.string.msg_minute));
							else
								mwNextAlarm.setText(minutes + " " + getString(R.string.msg_minutes));
						} else
							mwNextAlarm.setText(String.format(
									getString(R.string.format_duration_night), minutes / 60,
									minutes % 60));
					}
					return;
				}
			}
		}
		// Reached for no alarm, a past alarm or one 24 hours or more away; the view stays visible
		// with empty text.
		mwNextAlarm.setText("");
	}

	private void updateStatusIcons() {
		// When the system status bar is configured, the own status icons are hidden because the
		// bar shows them.
		if (Preferences.getXMLPrefNightdisplayStatus(this)) {
			mwBattery.setVisibility(View.GONE);
			mwFlightmode.setVisibility(View.GONE);
			mwRingerSilent.setVisibility(View.GONE);
			mwRingerVibrate.setVisibility(View.GONE);
		} else {
			mwBattery.setVisibility(View.VISIBLE);
			mwBattery
					.setImageResource(mBatteryCharging ? R.drawable.stat_sys_battery_charge
							: R.drawable.stat_sys_battery);
			// The level-list drawable picks its image from the 0 to 100 percentage.
			mwBattery.setImageLevel(mBatteryLevel);
			mwFlightmode
					.setVisibility(App.mVersionedCode.getAirplaneMode(this) ? View.VISIBLE
							: View.GONE);
			int ringerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
					.getRingerMode();

			// While muting forced silence, the icons show the configured ringer mode, or the
			// original one for preference 2, instead of the real silent mode.
			if (mRingerIsBroken) {
				ringerMode = Preferences.getPrefNightmodeRingermode(this);
				if (ringerMode == 2)
					ringerMode = App.mNightdisplayRingermodeOrig;
			}

			mwRingerSilent.setVisibility((ringerMode == AudioManager.RINGER_MODE_SILENT) ? View.VISIBLE
					: View.GONE);
			mwRingerVibrate
					.setVisibility((ringerMode == AudioManager.RINGER_MODE_VIBRATE) ? View.VISIBLE
							: View.GONE);
		}
	}

	private void updateTime() {
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mClock.displayTime(mCalendar);
	}

	@SuppressLint("NewApi")
	private void controlKeyLights() {
		App.mVersionedCode.disableSoftkeys(getWindow());

		// A dark screen hides the navigation bar where the platform allows it; otherwise the bars
		// are only dimmed.
		if (mTouchModeHidden)
			// hide the navigation while the display is dark
			App.mVersionedCode.setUIVisibility(mwFilterFg, (Util
					.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
		else
			App.mVersionedCode.setUIVisibility(mwFilterFg, View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}


	/**
	 * Applies mTTSVolume to the music stream and shows it as a percentage, for example 9 of 15
	 * shows 60.
	 */
	private void setVolume() {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mTTSVolume, 0);

		mValuePanel.setMode(ValuePanelMode.VOLUME);
		mValuePanel.setValue(mTTSVolume * 100 / maxVolume);
	}

	private void showBackKeyReminder(boolean asDialog) {
		// The reminder matters only when a change will need undoing: muted notifications, flight
		// mode, or a ringer preference other than 2.
		if (Dialog_Info.willBeShown(this, Info.night_exit)
				&& (Preferences.getXMLPrefMuteNotifications(this)
					|| Preferences.getXMLPrefFlightmode(this)
					|| Preferences.getPrefNightmodeRingermode(this) != 2)) {
			if (asDialog)
				Util.showMyDialog(this, DIALOG_EXIT_WARNING);
			else {
				ToastManager.displayToastLong(this, R.string.info_msg_nightdisplay, true);
			}
		}
	}

	private void setImageLauncherIcon(int idx) {
		String pkg = Preferences.getPrefNightmodeLauncher(this, idx);
		Drawable icon = null;

		// An empty package or one no longer installed leaves icon null, which clears the slot
		// image.
		if (!"".equals(pkg)) {
			try {
				icon = getPackageManager().getPackageInfo(pkg, 0).applicationInfo
						.loadIcon(getPackageManager()).mutate();
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		mwLauncherIcon[idx].setImageDrawable(icon);
		mwLauncherIcon[idx].setScaleType(ImageView.ScaleType.FIT_START);
	}

	/**
	 * Returns the slot of the clicked button, or -1 if it is not one of the three.
	 */
	private int getLauncherIndex(View v) {
		int idx = -1;
		for (int i=0; i < NUM_LAUNCHER_ICONS; i++) {
			if (mwLauncherIcon[i].equals(v))
				idx = i;
		}
		return idx;
	}


	@SuppressLint("NewApi")
	private void flashlight(boolean on) {
		// The display mode is released first and applied again at the end because
		// handleDisplayMode reads mFlashlightActive: with the flashlight on it uses keep-screen-on
		// and fullscreen instead of a wake lock.
		handleDisplayMode(false);

		if (on) {
			mHandler.removeCallbacks(mTurnOffDisplay);
			mHandler.removeCallbacks(mHideIcons);
			mwPage.setVisibility(View.INVISIBLE);
			// Brightness 20 is the top of the 1 to 20 range, and a white foreground filter turns
			// the whole screen into a light.
			App.setBrightness(20, true, getWindow(), mwFilterBg, mwFilterFg);
			mwFilterFg.setBackgroundColor(Color.WHITE);
			App.mVersionedCode.setUIVisibility(mwFilterFg, (Util
					.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			mwPage.setVisibility(View.VISIBLE);
			// restore screen
			int brightness = Preferences.getPrefBrightness(this);
			App.setBrightness(brightness, true, getWindow(), mwFilterBg, mwFilterFg);
			// Turning off shows the icons so the user sees the night display is back.
			showIcons(true);
		}
		mFlashlightActive = on;

		handleDisplayMode(true);
		controlKeyLights();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(getClass(), "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// The icons are shown after any returning screen.
		showIcons(true);

		// Back from settings: the changes are released and applied again so new preferences
		// take effect.
		if (requestCode == ACTIVITY_SETTINGS) {
			// Returning from settings ends the keep-changes period; flight mode follows the new
			// preference, and display and volume are released and applied again so new settings
			// take effect, using the backups kept in App.
			App.mNightdisplayKeepChangesActive = false;

			if (App.mNightdisplayFlightmodeActive
					&& !Preferences.getXMLPrefFlightmode(this)) {
				handleFlightmode(false);
			} else if (!App.mNightdisplayFlightmodeActive
					&& Preferences.getXMLPrefFlightmode(this)) {
				handleFlightmode(true);
			}

			mHandler.removeCallbacks(mTurnOffDisplay);
			handleDisplayMode(false);
			handleDisplayMode(true);
			handleVolume(false);
			handleVolume(true);

			updateDisplay();

			// RESULT_FIRST_USER from settings asks for a full restart, with the device changes
			// kept.
			if (resultCode == Activity.RESULT_FIRST_USER) {
				restartActivity();
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// Request codes 1 to 3 come from the launcher slots and map back to indexes 0 to 2,
			// storing the chosen package and updating its icon.
			if (requestCode >= ACTIVITY_SELECT_APP && requestCode < ACTIVITY_SELECT_APP + NUM_LAUNCHER_ICONS) {
				int idx = requestCode - ACTIVITY_SELECT_APP;
				Preferences.setPrefNightmodeLauncher(this, idx, data.getStringExtra("app"));
				setImageLauncherIcon(idx);
			}
		}
	}

	/**
	 * Moves the page between the four corners by padding it SHIFT pixels on two sides, so static
	 * clock pixels change over time; start runs the first step at once and stop cancels the loop.
	 */
	class ShiftDisplay implements Runnable {
		private int mStep;
		
		public void start() {
			mStep = 0;
			mHandler.post(this);
		}
		
		public void stop() {
			mHandler.removeCallbacks(this);
		}
		
		@Override
		public void run() {
			if (Log._VERBOSE)
				Log.d(Activity_Nightmode.class, "ShiftDisplay " + mStep);
			
			switch(mStep) {
				case 0:
					mwPage.setPadding(0, 0, SHIFT, SHIFT);
					break;
				case 1:
					mwPage.setPadding(SHIFT, 0, 0, SHIFT);
					break;
				case 2:
					mwPage.setPadding(SHIFT, SHIFT, 0, 0);
					break;
				case 3:
					mwPage.setPadding(0, SHIFT, SHIFT, 0);
					break;
			}
			// Steps run 0, 1, 2, 3 and back to 0.
			mStep = ++mStep % 4;
			
			// increase delay
			if (mScreenburnDelay < 10000)
				mScreenburnDelay += 1000;
			else if (mScreenburnDelay < 10000)
				mScreenburnDelay += 5000;
			
			mHandler.postDelayed(this, mScreenburnDelay);
		}
	}
}
