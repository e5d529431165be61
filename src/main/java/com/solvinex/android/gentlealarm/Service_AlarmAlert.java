/*
 * Runs an alarm as a background service driven by start intents whose "action" extra holds a
 * ServiceAction ordinal. A PLAY_ALARM intent builds the Alarm, then either plays it and opens the
 * alert activity or, during a phone call, waits for the call to end; later intents dismiss, snooze
 * or change the volume of that same alarm. A phone-state listener, an end-of-media callback and an
 * optional orientation-based flip detector can also end the alarm, sharing mAlarm, mMedia and the
 * call flags. The ending paths call endService, which stops media, restores volume, unregisters
 * the sensor, releases the wake lock and calls stopSelf.
 */
package com.solvinex.android.gentlealarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class Service_AlarmAlert extends Service {

	private Handler mHandler;
	private Context mContext;
	private Vibrator mVibrator;
	private WakeLock mWakeLock;
	/**
	 * Id returned by acquireWakeLock in onCreate; it is handed back to releaseWakeLock in
	 * endService and in onDestroy.
	 */
	private int mWakelockId;
	private Media mMedia;
	
	/**
	 * Stays null until the first PLAY_ALARM; onStart uses null both to reject other actions and to
	 * detect the first start.
	 */
	private Alarm mAlarm;
	/**
	 * True while the phone is ringing or off hook; mStartAlarmAfterCall marks playback that was
	 * put off until the call state returns to idle.
	 */
	private boolean mCallInProgress;
	private boolean mStartAlarmAfterCall;

	/**
	 * The intent's "action" extra is an ordinal of this enum, so reordering the constants changes
	 * what sent intents mean; UI_VISIBLE has no case in onStart and reaches the default branch.
	 */
	public static enum ServiceAction {
		PLAY_ALARM,
		DISMISS_ALARM,
		SNOOZE_ALARM,
		INCREASE_VOL,
		DECREASE_VOL,
		UI_VISIBLE
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service is driven only by start intents.
		return (null);
	}
		
	@Override
	public void onCreate() {
		if (Log._INFO) { Log.i(getClass(), "onCreate"); }
		
		// remember singletons
		mContext = this;
		mHandler = new Handler();
		mAlarm = null;

		mMedia = Media.getInstance(this);
		mMedia.setKillDialogCallback(null);		// reset callback to avoid unintended dismiss in repeat/snooze
		
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	
		mStartAlarmAfterCall = false;
		mWakeLock = WakeLock.getInstance(this);
		// The partial wake lock keeps the CPU running for as long as the service lives.
		mWakelockId = mWakeLock.acquireWakeLock(PowerManager.PARTIAL_WAKE_LOCK);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Records whether a call is already active when the service is created, before any
		// listener callback arrives.
		mCallInProgress = (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			Log.w(getClass(), "onStart with no intent");
			return;
		}
	
		Bundle extras = intent.getExtras();
		// A missing "action" extra reads as 0, which is PLAY_ALARM; an ordinal outside the enum
		// throws.
		ServiceAction action = ServiceAction.values()[extras.getInt("action")];
		if (Log._INFO) { Log.i(getClass(), "onStart " + action.toString()); }

		// Every action except PLAY_ALARM needs a loaded alarm; without one the service shuts
		// itself down.
		if ((action != ServiceAction.PLAY_ALARM) && (mAlarm == null)) {
			Log.w(getClass(), "service not initialized");
			endService();
			return;
		}

		switch (action) {
			case PLAY_ALARM: {
				// True only for the first PLAY_ALARM, so a later one replaces mAlarm without
				// registering the flip sensor again.
				boolean isServiceStarting = (mAlarm == null);
				// Releases the lock whose id arrives in the "wakelock" extra (-1 if absent); the
				// service's own lock from onCreate now holds the CPU.
				releaseReceiverWakeLock(extras);
		
				// Stream volume is saved before playback and restored later by
				// restoreStreamVolumeDelayed in endService.
				Media.backupStreamVolume(mContext);
				mAlarm = new Alarm(this);
				// Intent data that cannot be loaded falls back to a short safe alarm.
				if (!mAlarm.loadIntentAsCurrent(extras))				// fill alarm with data from intent 
					mAlarm.setShortSafeAlarm();
				
				// A call is active and the preference says dismiss: the next alarm is scheduled
				// and the service ends without playing.
				if (mCallInProgress && Preferences.getPrefPhonecallDismiss(mContext)) {
					if (Log._INFO) { Log.i(Service_AlarmAlert.class, "play_alarm: call in progress -> dismiss"); }
					Alarm.scheduleNextAlarm(mContext);
					endService();
					
				} else {
					if (isServiceStarting) startService();
					
					// During a call nothing plays; the phone listener starts playback once the
					// state returns to idle.
					if (mCallInProgress) {
						mStartAlarmAfterCall = true;
					} else {
						launchUI();
						playAlarm();
						// Five seconds later the check only logs a warning if media is not
						// playing.
						mHandler.postDelayed(mCheckForComplications, 5000);
					}
				}
				break;
			}
			case DISMISS_ALARM: {
				mHandler.removeCallbacks(mCheckForComplications);
				// A skip entry is written only for a pre-alarm that is not a test, keyed by the
				// negated alarm id and its display time.
				if ((!mAlarm.isPlayAsTest()) && (mAlarm.getAlarmType() == Alarm.AlarmType.PRE_ALARM)) {
	            	mAlarm.disableOneTimeAlarm();					// remove max one time alarm
	            	DbAdapter db = new DbAdapter(mContext);			// and add mark to alarm to skip next time frame
	            	if (db.isValid()) 
	            		db.addSkipTime(-mAlarm.getAlarmId(), mAlarm.getAlarmDisplayTime());
	            	// The adapter is closed even when isValid returned false.
	            	db.close();
				}
				Alarm.scheduleNextAlarm(mContext);
				endService();
				break;
			}
			case SNOOZE_ALARM: {
				mHandler.removeCallbacks(mCheckForComplications);
				snoozeAlarmAndQuit();
				break;
			}
			case INCREASE_VOL: {
				mMedia.adjustVolumeFromKeys(AudioManager.ADJUST_RAISE);
				break;
			}
			case DECREASE_VOL: {
				mMedia.adjustVolumeFromKeys(AudioManager.ADJUST_LOWER);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		if (Log._INFO) { Log.i(getClass(), "onDestroy"); }
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		// Releases the same id that endService may already have released.
		mWakeLock.releaseWakeLock(mWakelockId);

		super.onDestroy();
	}
	
	//-----------------------------------------------------------------------------------
	// UI callback
	
	public void dismissUI() {
		if (Log._INFO) { Log.i(getClass(), "dismissUI"); }

		// signal to Activity to finish
		Intent intent = new Intent("com.solvinex.android.gentlealarm.ALARM_ENDED");
		// Tells the alert activity to close through this broadcast action.
		sendBroadcast(intent);
	}

	//-----------------------------------------------------------------------------------
	// private helpers
	
	private void snoozeAlarmAndQuit() {
		if (Log._INFO) { Log.i(getClass(), "snoozeAlarmAndQuit"); }

		Util.writeToAlarmLog(Util.getLogTimeStr(System.currentTimeMillis()) + ": snoozed\n");

		// Clearing the end-of-media callback before stop keeps stopping from running the dismiss
		// path in iMediaEndListener.
		mMedia.setKillDialogCallback(null);
		mMedia.stop(false);
		
		if (Preferences.getPrefSnoozeVibrate(mContext))
			mVibrator.vibrate(60);
		
		// Pre-alarms and alarms with no snoozes left only schedule the next alarm; any other alarm
		// is snoozed.
		if (mAlarm.isAnotherSnoozeAllowed(this)) {
			if (mAlarm.getAlarmType() == Alarm.AlarmType.PRE_ALARM) {
				Alarm.scheduleNextAlarm(this);
			} else {
				mAlarm.snooze();
			}
		} else {
			Alarm.scheduleNextAlarm(this);
		}
		// Every branch closes the activity and stops the service.
		dismissUI();
		endService();
	}
	
	// playAlarm
	
	private void playAlarm() {
		if (Log._DEBUG) { Log.d(Service_AlarmAlert.class, "helper thread begin"); }

		// Cleared because the sound now starts, so a later idle call state does not replay it.
		mStartAlarmAfterCall = false;
		
		mMedia.setKillDialogCallback(null);		// reset callback to avoid unintended dismiss in repeat/snooze
		mMedia.release();
		Alarm.scheduleNextAlarm(mContext);
		mAlarm.playAlarm(mMedia, getContentResolver());
		mAlarm.markAlarmAsPlayed();
		// The callback is installed only after playback starts, so the end of this sound reaches
		// iMediaEndListener.
		mMedia.setKillDialogCallback(iMediaEndListener);
		
		Util.writeToAlarmLog(Util.getLogTimeStr(System.currentTimeMillis()) + ": " + mMedia.getSoundLabel() + "\n");
		if (Log._DEBUG) { Log.d(Service_AlarmAlert.class, "helper thread end"); }
	}

	// start/endService: only do in single place to coordinate sensor listener/wake lock
	
	private void startService() {
		if (Log._INFO) { Log.i(getClass(), "startService"); }
	
		// Registers the sensor only when flip-snooze is enabled; otherwise mSensorManager stays
		// null, which endService checks before unregistering.
		if (Preferences.getPrefFlipSnooze(mContext)) {
			// Resets calibration so each alarm measures its own resting position.
			mFlipDetector.init();
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(mFlipDetector, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	private void endService() {
		if (Log._INFO) { Log.i(getClass(), "endService"); }

		Util.writeToAlarmLog(Util.getLogTimeStr(System.currentTimeMillis()) + ": ended\n");
		
		// The callback is cleared before stopping for the same reason as in snoozeAlarmAndQuit.
		if (mMedia.isPlaying()) {
			mMedia.setKillDialogCallback(null);
			mMedia.stop(false);
		}
		Media.restoreStreamVolumeDelayed(this);
		
		if (mSensorManager != null) 
			mSensorManager.unregisterListener(mFlipDetector, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));

		mWakeLock.releaseWakeLock(mWakelockId);	
		// stopSelf leads to onDestroy, which unregisters the phone listener.
		stopSelf();
	}

	private void releaseReceiverWakeLock(Bundle extras) {
		int id = extras.getInt("wakelock", -1);
		mWakeLock.releaseWakeLock(id);
	}

	private void launchUI() {
		if (Log._INFO) { Log.i(Activity_AlarmAlert.class, "launch UI"); }

		// spawn UI activity
		Intent intent = new Intent(this, Activity_AlarmAlert.class);
		// These extras describe the alarm to the activity; the type is sent as its ordinal.
		intent.putExtra("id", mAlarm.getAlarmId());
		intent.putExtra("time", mAlarm.getAlarmTime());
		intent.putExtra("displaytime", mAlarm.getAlarmDisplayTime());
		intent.putExtra("type", mAlarm.getAlarmType().ordinal());
		intent.putExtra("name", mAlarm.getAlarmName());
		intent.putExtra("test", mAlarm.isPlayAsTest());
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);	// do not show alarm dismiss in history
		startActivity(intent);
	}
	
	//-----------------------------------------------------------------------------------
	// sensors for alarm snooze by flip
	
	private SensorManager mSensorManager = null;
	private final FlipDetector mFlipDetector = new FlipDetector();
	
	/**
	 * Reads TYPE_ORIENTATION values, where values[1] is pitch and values[2] is roll: the first
	 * five events calibrate the resting position, then four consecutive qualifying events count as
	 * a flip.
	 */
	class FlipDetector implements SensorEventListener {
		private final int mNumInit = 5;
		private boolean mInitialized = false;
		private int mCount = 0;
		private int mRestingY = 0;
		private int mRestingZ = 0;
		
		public void init() { 
			if (Log._DEBUG) { Log.d(getClass(),String.format("FlipDetector: init")); }
			mInitialized = false;
			mCount = 0;
			mRestingY = 0;
			mRestingZ = 0;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// do nothing
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!mInitialized) {
				// init flip positions
				if (Math.abs((int) event.values[1]) > 90) mRestingY++;
				if (Math.abs((int) event.values[2]) > 75) mRestingZ++;
				if (++mCount >= mNumInit) {
					mInitialized = true;
					mCount = 0;
					if (Log._INFO) { Log.i(getClass(),String.format("FlipDetector: YZ %5d %5d",mRestingY, mRestingZ)); }
					// accept flip positions only when stable
					mRestingY = (mRestingY >= 2 ? 180 : 0);
					mRestingZ = (mRestingZ >= 2 ? 90 : 0);
				}
			} else if (mCount < 4){
				boolean bCandidate = false;
				// A reading qualifies only with |roll| < 10, plus a pitch that depends on the
				// resting position: near 0 or 180 from a side rest, beyond 160 from a pitch-0
				// rest, under 20 from a 180 rest.
				if (Math.abs(event.values[2]) < 10) {
					if (mRestingZ == 90) {
						// stand up flip
						if ((Math.abs(event.values[1]) < 20) || (Math.abs(event.values[1]) > 160)) bCandidate = true;
					} else if ((mRestingY == 0) && (Math.abs(event.values[1]) > 160)) {
						// spin flip from front
						bCandidate = true;
					} else if ((mRestingY == 180) && (Math.abs(event.values[1]) < 20)) {
						// spin flop from back
						bCandidate = true;
					}
				}
				if (bCandidate) {
					if (Log._INFO) { 
						Log.i(getClass(),String.format("FlipDetector: possible flip YZ %5d %5d  XYZ %5d %5d %5d", 
							mRestingY, mRestingZ, (int) event.values[0], (int) event.values[1], (int) event.values[2])); 
					}
					if (++mCount >= 4) {
						if (Log._INFO) { Log.i(getClass(),String.format("FlipDetector: flip executed => snooze")); }
						mSensorManager.unregisterListener(mFlipDetector, 
								mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));

						// If snooze is enabled but no further snooze is allowed, nothing more
						// happens here; the sensor is already unregistered and the alarm keeps
						// playing.
						if (mAlarm.isSnoozeEnabled(mContext)) {
							if (mAlarm.isAnotherSnoozeAllowed(mContext))
								snoozeAlarmAndQuit();
						} else {
							dismissUI();
							endService();
						}
					}
				} else {
					mCount = 0;
				}
			}
		}
		
	};
	
	//-----------------------------------------------------------------------------------
	// callbacks
	
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (Log._INFO) { Log.i(Service_AlarmAlert.class, "onCallStateChanged state=" + state); }
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// Replays only an alarm put off by a call; here playAlarm runs before
					// launchUI, the reverse of the order in onStart.
					if (mCallInProgress && mStartAlarmAfterCall) {
						if (Log._INFO) { Log.i(Service_AlarmAlert.class, "onCallStateChanged restart alarm"); }
						mCallInProgress = false;
						playAlarm();
						launchUI();
					} else {
						if (Log._INFO) { Log.i(Service_AlarmAlert.class, "onCallStateChanged no restart"); }
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING: 
				case TelephonyManager.CALL_STATE_OFFHOOK: 
					// Acts only on the first ringing or off-hook change: it closes the UI, then
					// either ends the alarm or stops the sound and waits for idle to replay it.
					if (!mCallInProgress) {
						mCallInProgress = true;
						mHandler.removeCallbacks(mCheckForComplications);
						mMedia.setKillDialogCallback(null);
						dismissUI();
						if (Preferences.getPrefPhonecallDismiss(mContext)) {
							if (Log._INFO) { Log.i(Service_AlarmAlert.class, "onCallStateChanged dismiss alarm"); }
							Alarm.scheduleNextAlarm(mContext);
							endService();
						} else {
							if (Log._INFO) { Log.i(Service_AlarmAlert.class, "onCallStateChanged repeat alarm"); }
							mStartAlarmAfterCall = true;
							mMedia.setKillDialogCallback(null);
							mMedia.stop(false);
						}
					}
			}
		} 
	}; 
		
	private final Media.EndOfMediaInterface iMediaEndListener = new Media.EndOfMediaInterface() {
		@Override
		public void onMediaEnded() {
			if (Log._INFO) { Log.i(Service_AlarmAlert.class, "onMediaEnded received type=" + mAlarm.getAlarmType().toString()); }

			switch (mAlarm.getAlarmType()) {
				case MAIN_ALARM: 
				case SNOOZE: 
					// start safe alarm if configured, otherwise snooze
					if (mAlarm.hasSafeAlarm()) {
						Alarm.scheduleAlarm(mContext, mAlarm.getAlarmId(), Alarm.AlarmType.SAFE_ALARM, null, false);
						break;
					}
				case SAFE_ALARM:
					snoozeAlarmAndQuit();		// starts next alarm and quits, with its own dismissUI and endService
					return;
				default:
					break;
			}
			dismissUI();			// send broadcast intent to Activity to close it
			endService();
		}
	};
	
	//-----------------------------------------------------------------------------------

	private final Runnable mCheckForComplications = new Runnable() {
		@Override
		public void run() {
			// Only logs; it neither restarts media nor ends the service.
			if (Log._INFO) { Log.i(Service_AlarmAlert.class, "check for complications"); }
		
			if (!mMedia.isPlaying()) {
				if (Log._WARN) { Log.w(Service_AlarmAlert.class, "media not playing"); }
			}
		}
	};
	
}
