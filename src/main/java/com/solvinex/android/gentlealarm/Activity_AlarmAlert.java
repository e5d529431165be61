/*
 * Runs the full-screen alarm screen: it plays the alarm's media, shows the clock, the elapsed
 * alarm time and the track info, and lets the user snooze or dismiss by button, menu, camera key,
 * flipping the phone, shaking it, or solving a puzzle. onCreate rejects a repeat launch for the
 * same alarm time, takes a wake lock, loads the brightness fade, builds the views through
 * setLayout, then starts playback. Media, phone-call, text-to-speech and broadcast callbacks all
 * lead into snoozeAlarm or dismissAlarm, and both of these end in finish. onShutdown, reached from
 * finish, onPause or onDestroy, releases the shared App state only once. Timed work runs on the UI
 * thread through self-reposting runnables on mHandler.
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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lslk.sleepbot.extras.SleepBotConnect;
import com.solvinex.android.gentlealarm.Alarm.AlarmType;
import com.solvinex.android.gentlealarm.Dialog_Info.Info;
import com.solvinex.android.gentlealarm.Display.DisplayID;
import com.solvinex.android.gentlealarm.Gestures.OnGestureEvent;
import com.solvinex.android.gentlealarm.Gestures.OnTapEvent;
import com.solvinex.android.gentlealarm.Media.MediaID;
import com.solvinex.android.gentlealarm.Media.SoundType;

import java.io.File;
import java.util.GregorianCalendar;

//MainThread (UI)
public class Activity_AlarmAlert extends Activity implements OnGestureEvent, OnTapEvent {
	
	private Background mBg;
	private Gestures mGestureListener;
	private LightSensor mLightSensor;
	
	/**
	 * Set while the snooze-options activity is being started, so that onPause leaves the keyguard
	 * disabled while that screen covers this one. onResume clears it.
	 */
	private boolean mSnoozeDialog;
	/**
	 * Chooses the puzzle flow. True means the dismiss puzzle is shown and solving it dismisses the
	 * alarm. False means the snooze puzzle is shown and solving it snoozes.
	 */
	private boolean mPuzzleIsDismissOrSnooze;
	/**
	 * Seconds handed to mAlarm.snooze. The plain snooze paths set it to 0, and the snooze-options
	 * result sets it to its positive result code.
	 */
	private int mSnoozeDuration;
	/**
	 * True from the moment the puzzle dialog is created until it is dismissed. While it is set,
	 * time announcements are skipped, playAlarm starts in low-volume mode, and a media end posts
	 * no missed-alarm notification.
	 */
	private boolean mPuzzleActive;
	private int mSnoozeCnt;
	private long mAlarmBegin;
	private boolean mSnoozeEnabled;
	private Alarm mAlarm;
	private DisplayValuePanel mValuePanel;
	private Vibrator mVibrator;
	private AdViewWrp mAdViewWrp;
	
	private TextView mwAlarmInfo;
	private TextView mwAlarmName;
	private TextView mwAlarmMedia1;
	private TextView mwAlarmMedia2;
	private TextView mwAlarmMsg;
	private ImageView mwBg;
	private View mwFilterBg;
	private View mwFilterFg;
	private View mwButtonLayer;
	private View mwInfoLayer;
	private ClockView mClock;

	private AutoTextSizeButton mwDismissButton;
	private AutoTextSizeButton mwSnoozeButton;
	private AutoTextSizeButton mwSnoozeOptionsButton;

	/**
	 * Brightness level from 1 to 20, applied through App.setBrightness. The value panel shows it
	 * as a percentage, five per step. mLightTarget is the level the rising-sun fade climbs to.
	 */
	private int mLightCurrent;
	private int mLightTarget;
	/**
	 * Milliseconds between one-step brightness increases during the fade-in.
	 */
	private int mLightFadeInDelay;
	private boolean mLightFadeIn;
	private int mWakelockId;
	/**
	 * -1 means this activity currently holds no keyguard disable. Any other value is the id to
	 * pass back to enableKeyguard.
	 */
	private int mKeyguardId;
	private int mTextColor;
	private String[] mMediaInfo;

	private Handler mHandler;
	
	private FlipDetector mFlipDetector;
	private ShakeDetector mShakeDetector;
	/**
	 * Shared by the flip and shake detectors, so only the first gesture that completes takes
	 * effect.
	 */
	private boolean mDetectorFired;

	/**
	 * Set once a snooze or dismiss has started. It permanently blocks further button, call, flip
	 * and shake actions through isSnoozeAndDismissBlocked.
	 */
	private boolean mSnoozedOrDismissed;
	/**
	 * Time of the last snooze or dismiss button press. It blocks repeat actions for two seconds,
	 * even when a puzzle or confirmation is cancelled.
	 */
	private long mSnoozedOrDismissedTime;
	
	private boolean mButtonLayerVisible;

	private boolean mLargeButtons;

	/**
	 * The announcement volume is the media volume capped at this value. For example, a media
	 * volume of 95 is announced at 80, and 60 stays 60.
	 */
	private final int MAX_TTS_VOL = 80; //max. TTS alarm volume

	/**
	 * Ids for the options-menu items and for the managed dialogs built in onCreateDialog.
	 */
	private final int MENU_SNOOZE = 9999;
	private final int MENU_DISMISS = 9998;
	private final int DIALOG_TEST_SNOOZE_PREALARM = 0;	
	private final int DIALOG_DISMISS_ALARM = 1;
	private final int DIALOG_CAPTCHA = 2;
	
	/**
	 * Guards onShutdown so its release work runs on the first call only.
	 */
	private boolean mShutdown;

	private final Runnable mFinish = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	
   	/**
   	 * Reposts itself before speaking, so announcements keep repeating every getTts() seconds even
   	 * while a puzzle is open. In that case only the speech is skipped. onShutdown removes the
   	 * pending post.
   	 */
   	private final Runnable mAnnounceTime = new Runnable() { //calls itself
   		@Override
   		public void run() {   			
			mHandler.postDelayed (mAnnounceTime, mAlarm.getTts() * 1000);
			if (!mPuzzleActive) {
				Service_TTS.TTS_speakFormatAlarm (Activity_AlarmAlert.this, Preferences.getPrefTtsMsgAlarm(Activity_AlarmAlert.this), mAlarm, App.mPref.getVSAlarmTimeBegin(Activity_AlarmAlert.this), Math.min(MAX_TTS_VOL, mAlarm.mMedia.getVolume()), false);
			}
   		}
   	};
   	
   	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.i(Activity_AlarmAlert.class, "onCallStateChanged state=" + state);
			// In silent ringer mode the ringing and idle states leave the alarm volume untouched.
			// Off-hook always restores normal volume.
			boolean mutedMode = (((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_SILENT);
			
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (!mutedMode) {
					mAlarm.mMedia.lowVolumeMode(true);
				}
				break;
				
			case TelephonyManager.CALL_STATE_IDLE:
				if (!mutedMode) {
					mAlarm.mMedia.lowVolumeMode(false);
				}
				break;
				
			// When a call is answered, the phone gives a short vibration, normal volume is
			// restored, and the alarm snoozes without the launch file. This is skipped when a
			// snooze or dismiss is already under way.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mVibrator.vibrate (100);
				mAlarm.mMedia.lowVolumeMode(false);
				
				if (!isSnoozeAndDismissBlocked()) {
					snoozeAlarm(false);
				}
				
				break;
			}
		}
		
   	};
		
	private final Media.OnMediaListener mMediaListener = new Media.OnMediaListener () {

		@Override
		public void mediaChanged(MediaID mediaID, String[] info) {
			// Keeps the latest description so updateMediaInfo can redraw it after a configuration
			// change.
			mMediaInfo = info;
			updateMediaInfo();
		}

		@Override
		public void mediaStarted(MediaID mediaID) {
			// On the first media start, the system lock-screen sound setting is switched back on
			// once and the App flag is cleared. onShutdown does the same if media never started.
			if (App.mLockScreenSound) {
				Log.i(Activity_AlarmAlert.class, "lock screen sound enabled");
				Settings.System.putInt(getContentResolver(), "lockscreen_sounds_enabled", 1);
				App.mLockScreenSound = false;
			}
		}
		
		@Override
		public void mediaError(MediaID mediaID) {
			mediaEnded(mediaID);
		}

		@Override
		public void mediaEnded(MediaID mediaID) {
			Log.i(Activity_AlarmAlert.class, "onMediaEnded id=" +  mediaID + " type=" + mAlarm.getAlarmType().toString());
			// Stops the per-second elapsed-time updates and detaches this listener before choosing
			// what follows the ended media.
			mHandler.removeCallbacks(mUpdateAlarmTime);
			mAlarm.mMedia.setOnMediaListener(null);
			
			// A pre-alarm ends the screen. A main or snooze alarm moves to its safe alarm if it
			// has one; otherwise it falls through and is handled like an ended safe alarm, which
			// snoozes and, unless a puzzle is open, posts a missed-alarm notification. A battery
			// alarm always moves to the safe alarm.
			switch (mAlarm.getAlarmType()) {
				case PRE_ALARM:
					finish();
					break;
	
				case MAIN_ALARM:
				case SNOOZE:
					if (mAlarm.hasSafeAlarm()) {
						playSafeAlarm();
						break;
					}
					//fall through without safe alarm
					
				case SAFE_ALARM:
					snoozeAlarm(true);
					if (!mPuzzleActive) {
						Util.setNotificationMissedAlarm (Activity_AlarmAlert.this, mAlarm.getAlarmName(), mAlarm.getAlarmTime());
					}
					break;

				case BATTERY_ALARM:
					playSafeAlarm();
					break;

				default:
					break;
			}
		}
		
	};

   	/**
   	 * Posted four seconds after a single tap reveals the large buttons. hideButtons removes it
   	 * when the layer is closed earlier.
   	 */
   	private Runnable mHideButtonLayer = new Runnable() {
		@Override
		public void run() {
			hideButtons();
		}
   	};

   	/**
   	 * The one-second reposting is done inside updateAlarmTime, which runs only while mwAlarmInfo
   	 * exists.
   	 */
   	private final Runnable mUpdateAlarmTime = new Runnable() { //calls itself
   		@Override
		public void run() {
			updateAlarmTime();
   		}   			
	};
   	
   	/**
   	 * Raises brightness one step per mLightFadeInDelay until it reaches mLightTarget. For example,
   	 * going from 1 to 16 with a 2000 ms delay takes 15 steps over 30 seconds. onVerticalMove and
   	 * onShutdown cancel it.
   	 */
   	private final Runnable mRisingSun = new Runnable() { //calls itself
   		@Override
		public void run() {
			Log.i(Activity_AlarmAlert.class, "mRisingSun " + mLightCurrent + ":" + mLightTarget);
	   		if (mLightCurrent < mLightTarget) {
	   			mLightCurrent++;
	   			App.setBrightness (mLightCurrent, true, getWindow(), mwFilterBg, mwFilterFg);
	   			if (mHandler != null) {
	   				mHandler.postDelayed (mRisingSun, mLightFadeInDelay);
	   			}
	   		}
   		}
   	};

	/**
	 * Registered only between onResume and onPause. It redraws the clock on minute ticks and on
	 * time or time-zone changes.
	 */
	private final BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (Log._VERBOSE) Log.d(Activity_AlarmAlert.class, "mTimeTickReceiver started");
	    	updateTime();
	    }
	};

	/**
	 * An external snooze request is honoured only while the alarm still allows another snooze. The
	 * dismiss receiver below always dismisses, with vibration.
	 */
	private final BroadcastReceiver mReceiverSnooze = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAlarm.isAnotherSnoozeAllowed(context)) {
				Log.i(Activity_Nightmode.class, "onReceive com.solvinex.android.gentlealarm.ACTION_SNOOZE");
				snoozeAlarm(true);
			} else {
				Log.i(Activity_Nightmode.class, "onReceive com.solvinex.android.gentlealarm.ACTION_SNOOZE no snooze allowed");
			}
		}
	};

	private final BroadcastReceiver mReceiverDismiss = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Activity_Nightmode.class, "onReceive com.solvinex.android.gentlealarm.ACTION_DISMISS");
			dismissAlarm(true);
		}
	};

	/**
	 * Speech start lowers the alarm media and speech end restores it, so announcements are heard
	 * over the alarm.
	 */
	private final BroadcastReceiver mTTSStartedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
		    Log.i(Activity_AlarmAlert.class, "received TTS started");
			mAlarm.mMedia.lowVolumeMode(true);
        }
	};

	private final BroadcastReceiver mTTSCompletedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
		    Log.i(Activity_AlarmAlert.class, "received TTS ended");
			mAlarm.mMedia.lowVolumeMode(false);
        }
	};

   	private void updateTime() {
		mClock.displayTime(new GregorianCalendar());
   	}
   	
	@Override
	protected Dialog onCreateDialog(int id) {		
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_TEST_SNOOZE_PREALARM:
	    	// Closing the test pre-alarm notice dismisses the alarm without vibration.
	    	dialog = createDialog (new Dialog_Info (this, R.style.dialogInfo).setMsg (R.string.info_title_test_prealarm, R.string.info_msg_test_prealarm).setInfoModeKeyCallback(this).setOnDismissed (new Runnable() { @SuppressWarnings("synthetic-access")@Override public void run() { dismissAlarm(false); } }), id);
	        break;
	    case DIALOG_DISMISS_ALARM:
	    	dialog = createDialog (new Dialog_Info (this, R.style.dialogInfo).setMsg (0, R.string.text_dismiss_alarm).setInfoModeKeyCallback(this)
	    						   .setButtons (R.string.button_ok, R.string.button_cancel, new Runnable() { @SuppressWarnings("synthetic-access") @Override public void run() { dismissAlarm(false); } }, null).setLargeUI(), id);
	    	break;
	    case DIALOG_CAPTCHA:
			// Set before the puzzle is built, so announcements pause and playAlarm's low-volume
			// check sees it while the dialog is up.
			mPuzzleActive = true;
			int puzzle = mPuzzleIsDismissOrSnooze ? 
					mAlarm.getAlarmPuzzle() :
					mAlarm.getAlarmSnoozePuzzle();
				
				
	    	dialog = createDialog (Dialog_Puzzle.createPuzzleDialog(this, mAlarm, mPuzzleIsDismissOrSnooze, Dialog_Puzzle.getPuzzleType (puzzle), new Dialog_Puzzle.PuzzleListener () {
	    												@Override
	    												public void onPuzzleCancelled() {
	    												}
	    												@Override
	    												public void onPuzzleSolved() {
	    													if (mPuzzleIsDismissOrSnooze) {
	    														dismissAlarm(false);
	    													} else {
	    														snoozeAlarm (true);
	    													}
	    												}
	    	                           				}), id);
	    	break;
	    default:
	    	break;
	    }
	    
	    return dialog;
	}

	/**
	 * Attaches a dismiss listener that clears mPuzzleActive for the captcha and removes the
	 * dialog, so onCreateDialog builds a fresh one next time.
	 */
	private Dialog createDialog (Dialog dlg, final int id) {
    	dlg.setOnDismissListener (new DialogInterface.OnDismissListener () {
    						@SuppressWarnings("synthetic-access")
							@Override
							public void onDismiss(DialogInterface dialog) {
    							if (id == DIALOG_CAPTCHA) {
    								mPuzzleActive = false;
    							}
    							Activity_AlarmAlert.this.removeDialog(id);
    						}
    	});
    	return dlg;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle icicle) {	
		Log.i(getClass(), "onCreate");
		// The theme is set before super.onCreate so it applies to the window created for this
		// activity.
		if (Util.getSDKVersion() >= Build.VERSION_CODES.ECLAIR) {
			setTheme(Util.getWallpaperTheme());
		}
		
		super.onCreate(icicle);
		
		Util.cancelNotificationMissedAlarm(this);
		mHandler = new Handler();
		mPuzzleActive = false;
		mShutdown = false;

		// These four receivers stay registered for the activity's whole life and are unregistered
		// in onShutdown.
		registerReceiver(mReceiverSnooze, new IntentFilter("com.solvinex.android.gentlealarm.ACTION_SNOOZE"));
		registerReceiver(mReceiverDismiss, new IntentFilter("com.solvinex.android.gentlealarm.ACTION_DISMISS"));
		
		{
			IntentFilter filter = new IntentFilter();
		    filter.addAction(Service_TTS.INTENT_TTS_STARTED);
		    registerReceiver(mTTSStartedListener, filter);
		}

		{
			IntentFilter filter = new IntentFilter();
		    filter.addAction(Service_TTS.INTENT_TTS_COMPLETED);
		    registerReceiver(mTTSCompletedListener, filter);
		}

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		//prevent a second launch for the same alarm time
		mAlarm = Alarm.getReceivedAlarm (Activity_AlarmAlert.this, getIntent());
		// The stored last alarm time is what stops a second launch for the same alarm from ringing
		// again.
		long lastAlarmTime = Alarm.getLastAlarmTime(this);

		// Proceeds only for an alarm time not handled before, and only if it is a test or
		// currently due. Storing the time at once sends any later launch for the same time into
		// the else branch, which releases the alarm's wake lock and finishes.
		if (lastAlarmTime != mAlarm.getAlarmTime() && (mAlarm.isPlayAsTest() || mAlarm.alarmTimeIsCurrent())) {
			
			Alarm.storeLastAlarmTime (this, mAlarm.getAlarmTime());

			App.setCurrentActivity(DisplayID.ALARM);
			mAlarm.loadAlarmDetails(this, true);
			App.mAlarmUIActive = true;
			App.mAlarmLaunchedExternalApp = false;
			App.mAmbientLight = 0;
			mKeyguardId = -1;
			
			App.mWakeLock.pauseMediatorPause (this);
			// This activity's own dim wake lock is acquired before the alarm's wake lock is
			// released, so the device stays awake across the handover.
			mWakelockId = App.mWakeLock.acquireWakeLock(this, PowerManager.SCREEN_DIM_WAKE_LOCK);
			if (mAlarm.getAlarmWakeLockId() != -1) {
				App.mWakeLock.releaseWakeLock(mAlarm.getAlarmWakeLockId());
			}
			
			AlarmType type = mAlarm.getAlarmType();
			// Pre, main and battery alarms start a new session with begin time now and zero
			// snoozes. Snooze and safe alarms keep the stored values, so the elapsed time counts
			// from the first ring.
			if (type == AlarmType.PRE_ALARM || type == AlarmType.MAIN_ALARM || type == AlarmType.BATTERY_ALARM) {
				App.mPref.setVSAlarmTimeBegin (this, System.currentTimeMillis());
				App.mPref.setVSAlarmCntSnoozes (this, 0);
				App.mPref.writePref(this);
			}
			
			sendBroadcast(new Intent (Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); //collapse status bar
			
			mTextColor = Preferences.getPrefTimeColor (this, DisplayID.MAIN);	
			mButtonLayerVisible = false;
			mLargeButtons = Preferences.getXMLPrefVisuallyImpaired(this);
	
			Window win = getWindow();
			// requestFeature must run before setContentView, which happens later in setLayout.
			win.requestFeature (Window.FEATURE_NO_TITLE);
			win.addFlags (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	 				
			mBg = new Background();
			mAdViewWrp = AdViewWrp.getInstance (this);

			// Read after the session write above, so a fresh session shows zero snoozes and a
			// begin time of now.
			mSnoozeCnt = App.mPref.getVSAlarmCntSnoozes(this);
			mAlarmBegin = App.mPref.getVSAlarmTimeBegin(this);
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);        	
			mAlarm.mMedia.resetLowVolMode();
	
	   		// Announcements start only when TTS is enabled, the interval is positive, and the
	   		// alarm sound is not silence.
	   		if (Service_TTS.TTS_enabled(this) && (mAlarm.getTts() > 0) && (mAlarm.getSoundType() != SoundType.SILENCE)) { //init TTS
				mHandler.postDelayed (mAnnounceTime, mAlarm.getTts() * 1000);
	   		}
				
			// Brightness is loaded before setLayout because setLayout applies mLightCurrent to the
			// new views.
			loadDisplayBrightness();
			setLayout();
			
			if (mLightFadeIn && (mHandler != null)){
				mHandler.postDelayed (mRisingSun, mLightFadeInDelay);
			}

			//prevent the alarm activity from interfering with a phone call
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// If a call is already in progress, the alarm is snoozed for 60 seconds and this
			// screen closes without playing. Otherwise call-state changes are watched and playback
			// starts.
			if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				Log.i(getClass(), "phone busy - snoozing");
				mAlarm.snooze(this, 60, false);
				Util.launchMainOrExit(this, true);
				finish();
			} else {
				tm.listen (mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				playAlarm();
			}
	
			Log.i(getClass(), "onCreate ended");
		} else {
			Log.w (getClass(), "ignoring alarm " + Util.getLogTimeStr(mAlarm.getAlarmTime()));
			if (mAlarm.getAlarmWakeLockId() != -1) {
				App.mWakeLock.releaseWakeLock(mAlarm.getAlarmWakeLockId());
			}
			finish();
		}
	}

	@SuppressLint("NewApi")
	private void setLayout() {
		Log.i (getClass(), "setLayout begin");
		App.updateConfigLang (this);		
		setContentView(R.layout.alarm_alert);
		setRequestedOrientation (Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation (this, DisplayID.MAIN)));

		App.setDisplayMetrics(this);
		
		mAdViewWrp.init (this, null);
		
		mwAlarmInfo = (TextView) findViewById (R.id.alertInfo);
		mwAlarmMsg = (TextView) findViewById (R.id.alertMsg);
		mwAlarmName = (TextView) findViewById (R.id.alertAlarmName);
		mwAlarmMedia1 = (TextView) findViewById (R.id.alertMedia1);
		mwAlarmMedia2 = (TextView) findViewById (R.id.alertMedia2);
		
	    mClock = (ClockView) findViewById(R.id.clock);
	    mwBg = (ImageView) findViewById (R.id.bg);
	    mwFilterBg = findViewById (R.id.filter_bg);
	    mwFilterFg = findViewById (R.id.filter_fg);
	    mwFilterFg.bringToFront();

	    mValuePanel = new DisplayValuePanel(this, mHandler, false);

		// The visually-impaired preference picks between two button sets in the same layout. The
		// large set stays hidden until a single tap reveals it.
		mwDismissButton = (AutoTextSizeButton) findViewById (mLargeButtons ? R.id.dismissLarge : R.id.dismissSmall);
		mwSnoozeButton = (AutoTextSizeButton) findViewById (mLargeButtons ? R.id.snoozeLarge : R.id.snoozeSmall);
		mwSnoozeOptionsButton = (AutoTextSizeButton) findViewById (mLargeButtons ? R.id.snoozeOptionsLarge : R.id.snoozeOptionsSmall);
		mwButtonLayer = findViewById (R.id.buttonLayer);
		mwInfoLayer = findViewById (R.id.infoLayer);
 
	    //small buttons are always shown
		if (!mLargeButtons) {
			mwDismissButton.setVisibility(View.VISIBLE);
			mwSnoozeButton.setVisibility(View.VISIBLE);
			mwSnoozeOptionsButton.setVisibility(View.VISIBLE);
			
			View v = findViewById(R.id.layerButtonsSmall);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
		
	    App.mVersionedCode.setUIVisibility (mwFilterFg, View.SYSTEM_UI_FLAG_LOW_PROFILE);
	    
	    mBg.setBackground (this, mwBg, mAlarm.getBackground(), mAlarm.getBgInt());
	    	
		mGestureListener = new Gestures (this, mwBg);
		mGestureListener.setOnGestureEventListener(this);
		mGestureListener.setOnTapEventListener(this);

		// Alpha is derived as getUiInt() * 25 + 5 out of 255. For example, 3 gives 80. The same
		// value is applied to the three buttons below.
		findViewById(R.id.alarmGraphic).getBackground().setAlpha ((mAlarm.getUiInt() * 25) + 5);
		mwAlarmName.setText (mAlarm.getAlarmName());
		
		if ("".equals (mAlarm.getAlarmMessage())) {
			mwAlarmMsg.setVisibility(View.GONE);
		} else {
			mwAlarmMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
			mwAlarmMsg.setTextColor(mTextColor);
			mwAlarmMsg.setText (mAlarm.getAlarmMessage());
		}
		
		mClock.setFont (Preferences.getPrefFontId(this));
		mClock.setColor (mTextColor);
		mClock.adjustSizeOnSmallDisplay();
		mwAlarmName.setTextColor(mTextColor);
		mwAlarmInfo.setTextColor(mTextColor);
		mwAlarmMedia1.setTextColor(mTextColor);
		mwAlarmMedia2.setTextColor(mTextColor);
		
		// On portrait screens whose largest side is 320 or less, the clock is hidden. At 480 or
		// less, the date is hidden and the text is scaled by the display size factor.
		if (App.mDisplayMaxSize <= 320 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.clock).setVisibility(View.GONE);	
		}

		if (App.mDisplayMaxSize <= 480 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			mClock.hideDate();
			mwAlarmName.setTextSize (TypedValue.COMPLEX_UNIT_PX, App.getDisplaySizeFactor() * mwAlarmName.getTextSize());
			mwAlarmMedia1.setTextSize (TypedValue.COMPLEX_UNIT_PX, App.getDisplaySizeFactor() * mwAlarmMedia1.getTextSize());
			mwAlarmMedia2.setTextSize (TypedValue.COMPLEX_UNIT_PX, App.getDisplaySizeFactor() * mwAlarmMedia2.getTextSize());
			mwAlarmInfo.setTextSize (TypedValue.COMPLEX_UNIT_PX, App.getDisplaySizeFactor() * mwAlarmInfo.getTextSize());
		}

		updateTime();

		int alpha = ((mAlarm.getUiInt() * 25) + 5);		
		mwDismissButton.getBackground().setAlpha(alpha);
		mwSnoozeButton.getBackground().setAlpha(alpha);
		mwSnoozeOptionsButton.getBackground().setAlpha(alpha);
				
		App.setBrightness (mLightCurrent, true, getWindow(), mwFilterBg, mwFilterFg);

		mwDismissButton.setOnClickListener (mDismissButtonListener);
		mwSnoozeButton.setOnClickListener (mSnoozeButtonListener);
		mwSnoozeOptionsButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snoozeButtonOptions();
			}
		});
		mwDismissButton.setAutoText (R.string.button_dismiss);
		
		// Battery alarms never offer snooze. Other alarms offer it only while another snooze is
		// allowed.
		mSnoozeEnabled = (mAlarm.getAlarmType() == AlarmType.BATTERY_ALARM) ? false : mAlarm.isAnotherSnoozeAllowed(this);
		
		mwSnoozeButton.setEnabled (mSnoozeEnabled);
		if (!mSnoozeEnabled || (mAlarm.getAlarmType() == AlarmType.PRE_ALARM)) {
			mwSnoozeOptionsButton.setVisibility(View.GONE);
		}
		mwSnoozeOptionsButton.setAutoText ("...");

		if (!mSnoozeEnabled) {
			mwSnoozeButton.setAutoText (R.string.button_no_snooze);
		} else {
			if (mAlarm.getAlarmType() == AlarmType.PRE_ALARM) {
				mwSnoozeButton.setAutoText (R.string.button_early_alarm);
			} else {
				mwSnoozeButton.setAutoText (R.string.button_snooze);
			}
		}
	
		// A long press on snooze opens the snooze options, but only for a snoozable alarm that is
		// not a pre-alarm, matching the visibility of the options button.
		if (mSnoozeEnabled && (mAlarm.getAlarmType() != AlarmType.PRE_ALARM)) {
			mwSnoozeButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					snoozeButtonOptions();
					return true;
				}
			});
		}
		
		Log.i (getClass(), "setLayout end");
	}
	
	/**
	 * The chosen duration comes back as the result code in onActivityResult.
	 */
	private void snoozeButtonOptions() {
		mSnoozeDialog = true;
		startActivityForResult (new Intent (this, Activity_DialogSnooze.class), 0);
	}
	
	@Override
	public void onConfigurationChanged (final Configuration cf) {
		Log.i (getClass(), "onConfigurationChanged");
		super.onConfigurationChanged(cf);	
		// The pending update is removed before setLayout and the direct updateAlarmTime call
		// repost it, so only one per-second chain runs.
		mHandler.removeCallbacks (mUpdateAlarmTime);
		mButtonLayerVisible = false;
		setLayout();
		updateAlarmTime();
		updateMediaInfo();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
    	boolean handled = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume keys are consumed only while media is playing. They adjust the alarm
				// media and show the new level in the value panel; otherwise they pass to the
				// system.
				if (mAlarm.mMedia.isPlaying()) {
					mAlarm.mMedia.adjustVolumeFromKeys (AudioManager.ADJUST_LOWER, true);
					mValuePanel.setMode (DisplayValuePanel.ValuePanelMode.VOLUME);
					mValuePanel.setValue (mAlarm.mMedia.getVolume());
					handled = true;
				}
				break;
				
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (mAlarm.mMedia.isPlaying()) {
					mAlarm.mMedia.adjustVolumeFromKeys (AudioManager.ADJUST_RAISE, true);
					mValuePanel.setMode (DisplayValuePanel.ValuePanelMode.VOLUME);
					mValuePanel.setValue (mAlarm.mMedia.getVolume());
					handled = true;
				}
				break;

			case KeyEvent.KEYCODE_CAMERA:
				Log.i (getClass(), "keycode camera");
				// The camera key snoozes for 0 seconds through the puzzle check when snoozing is
				// enabled. The key is consumed either way.
				if (mSnoozeEnabled) {
					snoozeAlarmAfterCaptcha(0);
				}
				handled = true;
				break;

			// Back and search are swallowed so they cannot close the alarm screen.
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_SEARCH:
				handled = true;
		}
		
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		Log.i (getClass(), "onActivityResult");
        super.onActivityResult (requestCode, resultCode, intent);

        // A positive result code is taken as the snooze seconds. Zero or negative codes, such as a
        // cancelled snooze-options screen, leave the alarm ringing.
        if (resultCode > 0) {
            snoozeAlarmAfterCaptcha (resultCode);
        }
    }

	/**
	 * The dismiss path is chosen in order: dismiss puzzle if one is configured, otherwise a
	 * confirmation dialog if that preference is on, otherwise an immediate dismiss without
	 * vibration.
	 */
	View.OnClickListener mDismissButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isSnoozeAndDismissBlocked()) {
				mSnoozedOrDismissedTime = System.currentTimeMillis();
				Log.i (Activity_AlarmAlert.class, "dismiss button");
				hideButtons();
				
				if (mAlarm.getAlarmPuzzle() > 0) {
					mPuzzleIsDismissOrSnooze = true;
					Util.showMyDialog (Activity_AlarmAlert.this, DIALOG_CAPTCHA);
				} else if (Preferences.getXMLPrefConfirmOnDismiss (Activity_AlarmAlert.this)) {
					Util.showMyDialog (Activity_AlarmAlert.this, DIALOG_DISMISS_ALARM);
				} else {
					dismissAlarm(false);
				}
				// Clears the retained alarm_buttons info flag, so onPrepareOptionsMenu stops
				// showing the buttons hint toast.
				Dialog_Info.setBoolInfoRetained(Activity_AlarmAlert.this, Info.alarm_buttons, false);
			}
		}
	};

	View.OnClickListener mSnoozeButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isSnoozeAndDismissBlocked()) {
				mSnoozedOrDismissedTime = System.currentTimeMillis();
				Log.i (Activity_AlarmAlert.class, "snooze button clicked");
				hideButtons();
				snoozeAlarmAfterCaptcha(0);
				Dialog_Info.setBoolInfoRetained(Activity_AlarmAlert.this, Info.alarm_buttons, false);
			}
		}
	};
	
	/**
	 * Marks the alarm handled and detaches the media listener before dismissing, so the stopping
	 * media does not trigger the media-ended flow. It then schedules the next alarm and closes the
	 * screen, optionally after a vibration.
	 */
	private void dismissAlarm (boolean vibrate) {
		Log.w (getClass(), "dismissAlarm");
		mSnoozedOrDismissed = true;
		
		// When this preference is on, two wake-time notifications are sent to external
		// sleep-tracking receivers.
		if (Preferences.getXMLPrefSleepbot(this)) {
			Log.i (getClass(), "dismissAlarm: sleepbot/sleepmeter punching out");
			SleepBotConnect.PunchTrigger (this, 1, true, getPackageName(), "");
			Util.sleepmeter (this, "sleepmeter.waketime");
		}

		mAlarm.mMedia.setOnMediaListener(null);
		mAlarm.dismiss(this);
		Alarm.scheduleNextAlarm(this, null);
		App.mAlarmSet = System.currentTimeMillis();
		
		// The alarm's configured app is launched only when the app is licensed and outside the
		// grace period. Otherwise the main screen is shown or the app exits. A launch failure is
		// only logged.
		if (!App.mEncryption.isGracePeriod(this) && App.mEncryption.isLicensed()) {
			try {			
				String app = mAlarm.getLaunchAppPkg();
				if (app != null && !"".equals(app)) {
					startActivity (getPackageManager().getLaunchIntentForPackage (app));
					App.mAlarmLaunchedExternalApp = true;
				}
			} catch (Exception e) {
				Log.e (getClass(), "launchApp " + mAlarm.getLaunchAppPkg(), e);
			}
		} else {
			Util.launchMainOrExit (this, false);
		}
	
		if (vibrate) {
			// The pattern waits 0 ms, vibrates 80, pauses 100 and vibrates 80. finish is posted
			// after the 260 ms total so the vibration completes first.
			mVibrator.vibrate(new long[]{0, 80, 100, 80}, -1); 
			mHandler.postDelayed (mFinish, 80 + 100 + 80);
		} else {
			finish();
		}
	}

	private void snoozeAlarmAfterCaptcha (final int seconds) {
		mSnoozeDuration = seconds;
		
		// Pre-alarms, and alarms that need no puzzle for snoozing, snooze at once. Otherwise the
		// snooze puzzle opens, and solving it calls snoozeAlarm.
		if ((mAlarm.getAlarmType() == AlarmType.PRE_ALARM) || !mAlarm.isPuzzleRequiredForSnooze(this)) {
			snoozeAlarm (true);
		} else {
			mPuzzleIsDismissOrSnooze = false;
			Util.showMyDialog (this, DIALOG_CAPTCHA);
			return;
		}
	}

	/**
	 * writeLaunchFile is passed straight to mAlarm.snooze.
	 */
	private void snoozeAlarm (boolean writeLaunchFile) {		
		boolean isAnotherSnoozeAllowed = mAlarm.isAnotherSnoozeAllowed(this);
		Log.w (getClass(), "snoozeAlarm " + mAlarm.getAlarmType().toString() + ": allowed " + isAnotherSnoozeAllowed);
		mSnoozedOrDismissed = true;
		// Captured before the media is stopped, and floored at the minimum spoken volume, for the
		// snooze announcement.
		int vol = Math.max (Service_TTS.TTS_VOL_MIN_SNOOZE_DISMISS, mAlarm.mMedia.getVolume());
		
		mAlarm.mMedia.setOnMediaListener(null);
		mAlarm.mMedia.stop(0, 0);
		
		// An alarm id of -1, or no snooze left, turns the snooze into a dismiss with vibration.
		if (mAlarm.getAlarmId() == -1L || !isAnotherSnoozeAllowed) {
			dismissAlarm (true);
		} else {
			Util.writeToAlarmLog (Util.getLogTimeStr(System.currentTimeMillis()) +": snoozed\n");

			if (mAlarm.getAlarmType() == AlarmType.PRE_ALARM) {		
				// A test pre-alarm shows a notice and returns without finishing. The notice
				// dismisses the alarm when it closes.
				if (mAlarm.isPlayAsTest()) {
					Util.showMyDialog (this, DIALOG_TEST_SNOOZE_PREALARM);
					return;
				} else if (Service_TTS.TTS_enabled(this) && Preferences.getXMLPrefTtsSnooze(this)) {
					Service_TTS.TTS_speak (this, getString (R.string.tts_snooze_prealarm), Math.max (Service_TTS.TTS_VOL_MIN_SNOOZE_DISMISS, vol), false);
				}
			} else if (mAlarm.snooze (this, mSnoozeDuration, writeLaunchFile)) {
				if (Service_TTS.TTS_enabled(this) && Preferences.getXMLPrefTtsSnooze(this)) {
					Service_TTS.TTS_speakSnooze (this, Math.max (Service_TTS.TTS_VOL_MIN_SNOOZE_DISMISS, vol), false);
				}
			} else {
				Alarm.scheduleNextAlarmKeepOngoing(Activity_AlarmAlert.this);
				App.mAlarmSet = System.currentTimeMillis();
			}
	
			// With snooze vibration on, finish is delayed 60 ms to match the vibration length.
			if (Preferences.getXMLPrefSnoozeVibrate(this)) {
				mVibrator.vibrate (60);
				mHandler.postDelayed (mFinish, 60);
			} else {
				finish();
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open, so the snooze item follows the current
		// mSnoozeEnabled.
		App.updateConfigLang(this);
	    menu.clear();        

		if (Dialog_Info.getBoolInfoRetained(this, Info.alarm_buttons)) {
			ToastManager.displayToastLong (this, R.string.msg_alarm_buttons, true);
		}	    

	    menu.add (0, MENU_DISMISS, 0, R.string.button_dismiss).setIcon (R.drawable.ic_lock_silent_mode);
	    if (mSnoozeEnabled) {
	    	menu.add (0, MENU_SNOOZE, 0, (mAlarm.getAlarmType() == AlarmType.PRE_ALARM) ? R.string.button_early_alarm : R.string.button_snooze).setIcon (R.drawable.ic_menu_forward);
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case MENU_SNOOZE:
	        	Log.i (getClass(), "onOptionsItemSelected snooze");
				// Menu choices go through the button listeners with a null view, so they get the
				// same blocking and puzzle checks as the buttons.
				mSnoozeButtonListener.onClick(null);
	            return true;
	            
	        case MENU_DISMISS:
	        	Log.i (getClass(), "onOptionsItemSelected dismiss");
				mDismissButtonListener.onClick(null);
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onResume() {
		Log.i (getClass(), "onResume");
		super.onResume();

		// Cleared on return from the snooze-options screen, before the keyguard check below.
		mSnoozeDialog = false;
		updateTime();
		mHandler.post (mUpdateAlarmTime);

		IntentFilter filter = new IntentFilter();
		filter.addAction (Intent.ACTION_TIME_TICK);
		filter.addAction (Intent.ACTION_TIME_CHANGED);
		filter.addAction (Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver (mTimeTickReceiver, filter);
		
		// The keyguard is disabled only once, while no id is held and the activity is not
		// finishing.
		if (!mSnoozeDialog && !isFinishing() && (mKeyguardId == -1)) {
			mKeyguardId = App.mWakeLock.disableKeyguard(this); 
		}
		
		// A new light sensor is registered on each resume and unregistered in onPause. Its setting
		// changes reapply the current brightness level.
		mLightSensor = new LightSensor(); 
		mLightSensor.register(this, new Display.OnSettingChangedListener() {				
			@SuppressWarnings("synthetic-access")
			@Override
			public void onSettingChanged (Integer id) {
				App.setBrightness (mLightCurrent, true, getWindow(), mwFilterBg, mwFilterFg);
			}
		});
		
		turnSensorsOn();
	}

	@Override
	protected void onPause() {
		Log.i (getClass(), "onPause");
		super.onPause();
		// The clock receiver, light sensor, accelerometer listeners and per-second updates are all
		// stopped whenever the screen leaves the foreground.
		mHandler.removeCallbacks (mUpdateAlarmTime);
		mValuePanel.hide();
		turnSensorsOff();

		try {
			mLightSensor.unregister (this);
			unregisterReceiver (mTimeTickReceiver);
		} catch (Exception ex) {
			Log.e (getClass(), "onPause", ex);
		}
		
		// The keyguard is re-enabled on pause unless the snooze-options screen was just opened
		// over this one. If the activity is finishing, it is always re-enabled.
		if ((!mSnoozeDialog || isFinishing()) && (mKeyguardId != -1)) {
			mKeyguardId = App.mWakeLock.enableKeyguard(mKeyguardId); 
		}

		if (isFinishing()) {
			Log.i (getClass(), "onPause isFinishing");
			onShutdown();
		}
	}
	
	@Override
	public void onNewIntent (Intent intent) {
		Log.i (getClass(), "onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	public void finish() {
		Log.i (getClass(), "finish");
		// Shutdown runs before the platform finish so shared state is released even if later
		// callbacks are skipped.
		onShutdown();
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		Log.i (getClass(), "onDestroy");
		onShutdown();
		super.onDestroy();
	}

	private void playAlarm() {
		Log.i (getClass(), "play alarm");
		mAlarm.playAlarm (this, mMediaListener);
		// Index 0 of the description is logged always, and index 1 is logged only when present,
		// joined by a dash.
		String[] mediaDesc = MediaSupport.getSoundVisualDescription (this, mAlarm.mMedia.getId(), mAlarm.mMedia.getType(), mAlarm.mMedia.getUri(), 0);
		
		// A puzzle already open at playback start keeps the new media in low-volume mode.
		if (mPuzzleActive) {
			mAlarm.mMedia.lowVolumeMode(true);
		}

		Util.writeToAlarmLog (Util.getLogTimeStr(System.currentTimeMillis()) +": "+ mediaDesc[0] + ((mediaDesc.length > 1) ? " - " + mediaDesc[1] : "") +"\n");
	}

	private void onShutdown() { //runs only once, whichever caller comes first
		Log.i (getClass(), "onShutdown");

		if (mShutdown) {
			Log.i (getClass(), "onShutdown already done");
		} else {
			mShutdown = true;
			App.mWakeLock.pauseMediatorResume (this);
			
			if (App.mLockScreenSound) {
				Log.i (getClass(), "lock screen sound enabled");
				Settings.System.putInt(getContentResolver(), "lockscreen_sounds_enabled", 1);
				App.mLockScreenSound = false;
			}
			
			// The keyguard is restored here too, in case finish ran before onPause could do it.
			if (mKeyguardId != -1) {
				mKeyguardId = App.mWakeLock.enableKeyguard(mKeyguardId);
			}
			
			App.setCurrentActivity(DisplayID.MAIN);
			App.mAlarmUIActive = false;
			
			if (mHandler != null) {
				mHandler.removeCallbacks (mRisingSun);
				mHandler.removeCallbacks (mAnnounceTime);
				mHandler.removeCallbacks (mUpdateAlarmTime);
			}
			
			// IllegalArgumentException is what the platform throws for a receiver that is not
			// registered. It is caught so the remaining shutdown steps still run.
			try {
				unregisterReceiver (mReceiverSnooze);
				unregisterReceiver (mReceiverDismiss);
				unregisterReceiver (mTTSStartedListener);
				unregisterReceiver (mTTSCompletedListener);
			} catch (IllegalArgumentException e) {
			    Log.w (getClass(), "unregister receiver error");
			}
			
			// An open puzzle dialog is closed and discarded so it does not outlive the activity.
			if (mPuzzleActive) {
				try {
					dismissDialog (DIALOG_CAPTCHA);
					removeDialog (DIALOG_CAPTCHA);
				} catch (IllegalArgumentException ie) {} //no dialog active			
			}
			
			if (FileData.isMediaCardMounted(true)) { //trim the log file
				File logFile = FileData.appFile("gentlealarm.log");
				// Once the log exceeds 300000 bytes, only its last 200000 characters are kept. The
				// end line is then appended.
				if (logFile != null && logFile.exists() && (logFile.length() > 300000)) {
					String log = FileData.readFromFile (logFile);
					int len = log.length();
					String logCropped = log.substring(len - 200000, len);
					FileData.writeToFile (logFile, logCropped, false);
				}
				
				Util.writeToAlarmLog (Util.getLogTimeStr(System.currentTimeMillis()) +": ended\n");
			}
	
			TelephonyManager tm = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
			// Call-state listening stops here; it was started only when onCreate found the phone
			// idle.
			tm.listen (mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			
			mVibrator.cancel();
			// Released last, after all other teardown, so the device stays awake until shutdown
			// completes.
			App.mWakeLock.releaseWakeLock (mWakelockId);
		}
	}

	@Override
	public void onHorizontalFling(boolean left) {
	}

	@Override
	public void onVerticalMove(int offset) { //brightness
		if (Log._VERBOSE) Log.d (getClass(), "onVerticalMove " + offset);
		if (mHandler != null) {
			mHandler.removeCallbacks (mRisingSun);
		}
		
		mLightCurrent = Math.max (1, Math.min (20, mLightCurrent + offset));
		App.setBrightness (mLightCurrent, true, getWindow(), mwFilterBg, mwFilterFg);
		mValuePanel.setMode (DisplayValuePanel.ValuePanelMode.BRIGHTNESS);
		mValuePanel.setValue (mLightCurrent * 5);
	}

	@Override
	public void onTouch(int percent) {
	}
	
	@Override
	public void onSingleTap() {
		Log.i (getClass(), "onSingleTap");
		// Only the large-button layout hides its buttons. A tap shows them in place of the info
		// layer for four seconds.
		if (!mButtonLayerVisible && mLargeButtons) {
			mButtonLayerVisible = true;
			mHandler.postDelayed (mHideButtonLayer, 4000);
			mwButtonLayer.setVisibility(View.VISIBLE);
			mwInfoLayer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDoubleTap() {
	}

	@Override
	public void onLongPress() {
	}

	@Override
	public boolean excludeLeftEdge() {
		// Reports true to Gestures so touches at the left edge are excluded.
		return true;
	}

	/**
	 * Unregisters both detectors and nulls them. Together with turnSensorsOn this runs once per
	 * pause and resume pair.
	 */
	private void turnSensorsOff() {
	    SensorManager sm = (SensorManager) getSystemService (SENSOR_SERVICE);
	    if (sm != null) {
		    if (mFlipDetector != null) {
			    sm.unregisterListener (mFlipDetector, sm.getDefaultSensor (Sensor.TYPE_ACCELEROMETER));
			    mFlipDetector = null;
		    }
		    
		    if (mShakeDetector != null) {
			    sm.unregisterListener (mShakeDetector, sm.getDefaultSensor (Sensor.TYPE_ACCELEROMETER));
			    mShakeDetector = null;
		    }
	    }
	}
	
	private void turnSensorsOn() {
	    SensorManager sm = (SensorManager) getSystemService (SENSOR_SERVICE);
	    if (sm != null) {
		    // Flip-to-snooze is armed only when its preference is on and another snooze is
		    // allowed. Shake-to-dismiss depends only on its preference.
		    if (mAlarm.isAnotherSnoozeAllowed(this) && Preferences.getXMLPrefFlipSnooze(this)) {
		    	mFlipDetector = new FlipDetector();
		    	sm.registerListener (mFlipDetector, sm.getDefaultSensor (Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		    }
		    
		    if (Preferences.getXMLPrefShakeDismiss(this)) {
		    	mShakeDetector = new ShakeDetector();
		    	sm.registerListener (mShakeDetector, sm.getDefaultSensor (Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		    }
	    }
	}
	
	/**
	 * A state machine on the z-axis acceleration. State 0 waits for the phone lying flat and
	 * stores that side's sign. State 1 waits for a strong reading of the opposite sign. State 2
	 * snoozes if the opposite side holds for more than 300 ms, and goes back to state 0 if it
	 * returns.
	 */
	class FlipDetector implements SensorEventListener {

		private final int MIN_REST = 300;
		private final int MIN_FLAT_FOR_INIT = 4;
		private final int MIN_FLAT_FOR_FLIP = 7;
		private float mBase;
		private long mTime;
		private int mState;

		FlipDetector() {
			mState = 0;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!mDetectorFired && mSnoozeEnabled && !isSnoozeAndDismissBlocked()) {
				switch (mState) {
					case 0:
						// Any z reading beyond 4 in either direction sets the base. Its sign
						// records which face was up.
						if (Math.abs (event.values[2]) > MIN_FLAT_FOR_INIT) {
							mBase = event.values[2];
							mState = 1;
						}
						break;
						
					case 1:
						// A product below zero means the sign of z flipped relative to the base.
						// For example, a base of +9.8 and a reading of -9.0 give a negative
						// product, and 9.0 exceeds 7.
						if ((Math.abs(event.values[2]) > MIN_FLAT_FOR_FLIP) && ((event.values[2] * mBase) < 0)) {
							Log.i (getClass(), "flip candidate");
							mTime = System.currentTimeMillis();
							mState = 2;
						}
						break;
						
					case 2:
						if ((event.values[2] * mBase) > 0) {
							mState = 0;
						} else if (System.currentTimeMillis() - mTime > MIN_REST) {
							Log.i (getClass(), "flip detected, snoozing");
							mVibrator.vibrate(50);
							mState = 0;
							mDetectorFired = true;
							// Unregisters itself and sets mDetectorFired before snoozing, so
							// neither detector can act again.
							SensorManager sm = (SensorManager) getSystemService (SENSOR_SERVICE); //unregister
							sm.unregisterListener (mFlipDetector, sm.getDefaultSensor (Sensor.TYPE_ACCELEROMETER));
							snoozeAlarm (true);
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Dismisses on sustained shaking. It first waits at least five seconds for the phone to
	 * settle. Then an 800 ms window opens at the first strong jolt, and at the end of the window
	 * the alarm is dismissed if enough of the window's samples were strong.
	 */
	class ShakeDetector implements SensorEventListener
	{
		private static final float SHAKE_MIN = 3.0f;
		private static final long INIT_DUR = 5000;
		private static final long SHAKE_DUR = 800;
		private long mTimestamp;
		private float mAccel;
		private float mAccelCurrent;
		private float mAccelLast;
		private boolean mInitialized;
		private int mCountTotal;
		private int mCountShake;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (mDetectorFired || isSnoozeAndDismissBlocked()) {
				return;
			}
			
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			mAccelLast = mAccelCurrent;
			// The magnitude of the acceleration vector. Only its change between samples matters,
			// so constant gravity is filtered out.
			mAccelCurrent = (float) Math.sqrt ((x*x + y*y + z*z));
			float delta = mAccelCurrent - mAccelLast;
			// Each sample keeps 90 percent of the previous filtered value and adds the new change,
			// so short jolts stand out and steady motion decays.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter

			if (!mInitialized) {
				if (mTimestamp == 0) {
					mTimestamp = System.currentTimeMillis() + INIT_DUR;
				}
				
				// Initialisation ends only after the five-second delay and once the filtered value
				// is below 0.6, that is 0.2 times SHAKE_MIN. mTimestamp is then reused for the
				// shake window.
				if (System.currentTimeMillis() > mTimestamp && (mAccel < SHAKE_MIN * 0.2)) {
					mInitialized = true;
					mTimestamp = 0;
				}
			} else {
				++mCountTotal;
				
				if (mAccel > SHAKE_MIN) {
					++mCountShake;
					
					// The first strong sample opens the window and resets both counters to 1, so
					// only samples inside the window are counted.
					if (mTimestamp == 0) {
						mTimestamp = System.currentTimeMillis() + SHAKE_DUR;
						mCountShake = 1;
						mCountTotal = 1;
					}
				}
				
				if (mTimestamp > 0 && System.currentTimeMillis() > mTimestamp) {				
					// Integer division: 10 samples with 4 strong gives 2, which dismisses. 10
					// samples with 3 strong gives 3, which resets and waits for another jolt.
					if (mCountShake > 0 && mCountTotal / mCountShake < 3) {
						Log.i (getClass(), String.format("ShakDetector: shake executed => dismiss"));      
						SensorManager sm = (SensorManager) getSystemService (SENSOR_SERVICE); //unregister
						sm.unregisterListener (mShakeDetector, sm.getDefaultSensor (Sensor.TYPE_ACCELEROMETER));
						mDetectorFired = true;
						dismissAlarm (true);
					} else {
						mTimestamp = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Reads the alarm's stored light setting and fade-in time. Both values depend on whether this
	 * is a pre-alarm.
	 */
	private void loadDisplayBrightness() {
	    DbAdapter.AlarmDetailCursor c = App.mDb.getAlarmDetails (mAlarm.getAlarmId());

	    if (c.isFirst()) {
		    boolean prealarm = (mAlarm.getAlarmType() == AlarmType.PRE_ALARM);
		    // Scaled by 20/100 with integer division, so a stored value of 80 gives level 16 and 4
		    // gives 0.
		    mLightTarget = c.getColLight (prealarm) * 20 / 100;
		    mLightFadeIn = (mLightTarget > 1) && c.getColLightFade (prealarm) && (c.getColFadeIn (prealarm) > 0);
		    if (mLightFadeIn) {
		    	// The fade-in seconds are spread over the steps from 1 to the target. For example,
		    	// 30 seconds with a target of 16 gives 2000 ms per step. mLightFadeIn requires a
		    	// target above 1, so the divisor is never zero.
		    	mLightFadeInDelay = (c.getColFadeIn (prealarm) * 1000) / (mLightTarget - 1);
		    }
	    } else {
	    	Log.w (getClass(), "loadDisplayBrightness id=" + mAlarm.getAlarmId() + " not found");
	    	// A missing detail row falls back to full brightness with no fade.
	    	mLightTarget = 20;
	    	mLightFadeIn = false;
	    }
	    c.close();
	    
	    // With a fade, the screen starts at level 1 and mRisingSun climbs from there. Without one,
	    // the target is applied at once.
	    mLightCurrent = mLightFadeIn ? 1 : mLightTarget;
	}
		
	private boolean isSnoozeAndDismissBlocked() {
		// Blocked permanently once a snooze or dismiss began, and for 2000 ms after any button
		// press. For example, a second tap 500 ms after the first is ignored.
		return mSnoozedOrDismissed || ((mSnoozedOrDismissedTime > 0) && (System.currentTimeMillis() - mSnoozedOrDismissedTime < 2000));
	}
	
	/**
	 * Cancels the pending auto-hide and shows the info layer again. It is used both by the timer
	 * and before a snooze or dismiss.
	 */
	private void hideButtons() {
		Log.i (Activity_AlarmAlert.class, "mHideButtons");
		mHandler.removeCallbacks (mHideButtonLayer);
		mButtonLayerVisible = false;
		mwButtonLayer.setVisibility(View.GONE);
		mwInfoLayer.setVisibility(View.VISIBLE);
	}
	
	private void updateMediaInfo() {
		// A missing or empty description clears the first line. The second line is hidden when it
		// is missing or empty, and shown otherwise.
		if (mMediaInfo == null || (mMediaInfo.length == 0)) {
			mwAlarmMedia1.setText("");
		} else {
			mwAlarmMedia1.setText(mMediaInfo[0]);
		}

		if (mMediaInfo == null || mMediaInfo.length <= 1 || "".equals(mMediaInfo[1])) {
			mwAlarmMedia2.setVisibility(View.GONE);
		} else {
			mwAlarmMedia2.setText(mMediaInfo[1]);
			mwAlarmMedia2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the status line from a type prefix plus the elapsed time since the session began,
	 * adding the snooze count for snooze alarms. It then reposts itself after one second.
	 */
	private void updateAlarmTime() {
		if (mwAlarmInfo != null) {
			Resources resources = getResources();
			String type = "";
			String cnt = "";
			
			switch (mAlarm.getAlarmType()) {
				
				case PRE_ALARM:
					type = getString(R.string.alert_prealarm) +": ";
					mwAlarmInfo.setTextColor(mTextColor);
					break;
					
				case MAIN_ALARM:
				case BATTERY_ALARM:
					mwAlarmInfo.setTextColor(mTextColor);
					break;

				case SNOOZE:
					cnt = resources.getString(R.string.alert_cnt_snoozes) +" "+ mSnoozeCnt;
					// The status turns red from the last-but-one allowed snooze onward. For
					// example, with a maximum of 3 it is red at count 2. A maximum of 0 never
					// turns it red.
					mwAlarmInfo.setTextColor( (mAlarm.getAlarmSnoozeMax() != 0) && (mSnoozeCnt >= mAlarm.getAlarmSnoozeMax()-1) ? 
							resources.getColor(R.color.red) : mTextColor);
					break;
					
				case SAFE_ALARM:
					type = resources.getString(R.string.text_safe_alarm) +": ";
					mwAlarmInfo.setTextColor(resources.getColor(R.color.red));
					break;

				default:
					break;
			}

			// A begin time of 0 means no session was recorded, so the info line is hidden.
			if (mAlarmBegin == 0) {
				mwAlarmInfo.setVisibility(View.INVISIBLE);
			} else {
				type += Util.timeToStringMin ((int) ((System.currentTimeMillis() - mAlarmBegin) / 1000L), "-", "");
				if (!"".equals(cnt)) {
					type += "\n" + cnt;
				}
				mwAlarmInfo.setText (type);

			}
		
			if (mHandler != null) {
				mHandler.postDelayed (mUpdateAlarmTime, 1000);
			}
		}
	}
	
	/**
	 * Switches the alarm to its safe alarm, restarts playback through playAlarm, updates the
	 * status line and forces full brightness, level 20.
	 */
	private void playSafeAlarm() {
		Log.w (Activity_AlarmAlert.class, "playSafeAlarm");
		mAlarm.setSafeAlarm();
		playAlarm();
		updateAlarmTime();
		App.setBrightness (20, true, getWindow(), mwFilterBg, mwFilterFg);
	}
}
