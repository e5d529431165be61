/*
 * Plays one sound through an AudioPlayer and moves its volume in whole steps, scheduling fades on
 * a Handler. start(...) builds a player and, once that player is initialized, posts a FadeProcess
 * that reposts itself one step at a time until it reaches its target step. stop(delay, fadeOut)
 * schedules a StopProcess that either stops at once or launches a fade to zero that ends in
 * stop(). Starting removes the stream from the ringer-affected streams setting and may back up the
 * stream volume and raise it to maximum; stopping and mediaEnded restore both. A static counter
 * and factor, shared by all instances, scale every instance's applied volume while any low-volume
 * request is active.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

class Media {

	/**
	 * Number of increments used to return from the low-volume factor to full; with a factor of
	 * 0.25, each increment adds 0.075.
	 */
	private static final int LOW_VOLUME_FADE_STEPS = 10;
	/**
	 * Seconds the fade back spans; each increment is posted 1000 * 6 / 10 = 600 ms after the last.
	 */
	private static final int LOW_VOLUME_FADE_BACK = 6;
	private static final float LOW_VOLUME_FAC = 0.25f;
	/**
	 * Static, so it is shared by all instances, and every constructor resets it to 1.
	 */
	private static float mLowVolumeFac;
	/**
	 * Count of active low-volume requests across all instances; above zero, applied steps are
	 * scaled and fade steps pause.
	 */
	private static int mLowVolumeModeGlobal = 0;
	/**
	 * Volume (not step) at or below which a key press cannot lower the volume further when
	 * minVolume is requested.
	 */
	private static final int MIN_VOLUME = 25;

	public enum SoundType {	RINGTONE, MUSIC, PLAYLIST, VIBRATION_ONLY, INTERNAL, COLLECTION, ARTIST, GENRE, ALBUM, FOLDER, BEEP_VIBRATE, SILENCE, STREAM, TTS }
	public enum MediaID { TTS, ALARM, SELECT, SW1, SW2, CALIB}
	
	private Context mContext;
	private int mAudioStream;
	/**
	 * System setting value read by start(), written back by stop() only while
	 * mRingerModeStreamTypesSaved is true.
	 */
	private int mRingerModeStreamTypes;
	private boolean mRingerModeStreamTypesSaved;
	private OnMediaListener mMediaCallback;
	private AudioPlayer mAudioPlayer = null;
	private Handler mHandler;
	private FadeProcess mFadeProcess;
	private StopProcess mStopProcess;
	private boolean mSaveStopPos;
	private boolean mFadeInBoost;
	private boolean mForceTTSOnMediaStream;
	private boolean mAutomaticStreamVolumeBackup;
	private boolean mFailsafe;
	private MediaID mMediaId;
	private SoundType mType;
	private long mId;
	private String mUri;
	/**
	 * Unscaled step; the low-volume factor is applied only when the step is pushed to the player.
	 */
	private int mCurrentVolStep;
	private boolean mStreamVolumeBackedUp;
	/**
	 * True while this instance holds one of the requests counted in mLowVolumeModeGlobal.
	 */
	private boolean mLowVolumeMode;

	public interface OnMediaListener {
		public void mediaStarted(MediaID mediaId);
		public void mediaChanged(MediaID mediaId, String[] info);
		public void mediaEnded(MediaID mediaId);
		public void mediaError(MediaID mediaId);
	}
	
	public interface MemoryCallback {
		public void savePos(int id, int pos);
	}
	
	class FadeProcess {
		
		private int mTargetVol;
		private int mTargetStep;
		private int mDelay;
		private boolean mMediaStarted;
				
		/**
		 * One of the two volumes must be zero, so a fade either rises from silence or falls to it.
		 */
		public FadeProcess(int startVol, int targetVol, int fadeDuration) {
			
			assert (startVol == 0 || targetVol == 0);
			
			if (!mAudioPlayer.hasMediaEnded()) {
				
				if (startVol==0) {
					if (mFadeInBoost) {
						// Boost starts a fade-in halfway: a target of 80 starts at 40.
						startVol = targetVol/2;
					}
				}
				// A target of -1 means full volume, 100.
				if (targetVol==-1) {
					targetVol = 100;
				}
				mTargetVol = targetVol; 
				int numVolStepsToFade = mAudioPlayer.toVolumeStep(Math.abs(mTargetVol-startVol));

				// Without a duration, the current step is set to the target, so the first fade
				// step applies it, starts the player and posts nothing more.
				if (fadeDuration==0) {
					mCurrentVolStep = mTargetStep = mAudioPlayer.toVolumeStep(mTargetVol);
				}
				else if (startVol < targetVol) { 
					if (startVol == 0) {
						// Fade-in begins at step 1 because stepVolume refuses steps below 1.
						mCurrentVolStep = 1;
					}
					else {
						mCurrentVolStep = Math.max(1, mAudioPlayer.toVolumeStep(startVol));
					}
					mTargetStep = mAudioPlayer.toVolumeStep(mTargetVol);
					
					if (numVolStepsToFade > 1) {
						// From step 1 there are N-1 increments to step N, so the duration is
						// spread over them: 20 s and 11 steps give 20000 / 10 = 2000 ms.
						mDelay = fadeDuration * 1000 / (numVolStepsToFade-1);
					}
					else {
						mDelay = 0;
					}
				}
				else {
					// A fade-out keeps the current step and counts down to 0, dividing the full
					// duration by the step count.
					if (mSaveStopPos) {
						mAudioPlayer.savePos();
					}
					mTargetStep = 0;

					if (numVolStepsToFade > 1) {
						mDelay = fadeDuration * 1000 / numVolStepsToFade;
					}
					else {
						mDelay = 0;
					}
				}
				Log.i(getClass(), "FadeDetail mediaId=" + mMediaId + ", type=" + mType
						+ ", target=" + mTargetVol + ", current=" + startVol
						+ ", targetStep=" + mTargetStep + ", currentStep=" + mCurrentVolStep
						+", delay=" + mDelay);
			}
		}
		
		public Runnable mFadeStep = new Runnable() {
		
			public void run() {

				if (!mAudioPlayer.hasMediaEnded()) {

					Log.i(Media.class, "fade mMediaId=" + mMediaId + ", current=" + mCurrentVolStep
							+ ", target=" + mTargetStep);
					
					// The first run while the player has not started applies the starting step
					// before starting, so playback begins at that volume.
					if (!mMediaStarted && !isPlaying()) {
						setVolumeFromCurrentStep();
						start();
						
						if (mCurrentVolStep != mTargetStep) {
							mHandler.postDelayed(mFadeStep, mDelay);
						}
					}
					else if (mLowVolumeModeGlobal > 0) {
						Log.v(Media.class, "fade mMediaId=" + mMediaId + ", low vol mode active; skipping for now");
						mHandler.postDelayed(mFadeStep, 1500);
					}
					else {
						if (mTargetStep > mCurrentVolStep) {
							stepVolume(1);
						}
						else if (mCurrentVolStep > 1 && mTargetStep < mCurrentVolStep) {
							stepVolume(-1);
						}
						else if (mCurrentVolStep<=1 && mTargetStep == 0) {
							stop();
							mFadeProcess = null;
							return;
						}
				
						// Reposts until the target step is reached, then clears the shared fade
						// reference.
						if (mCurrentVolStep != mTargetStep) {
							mHandler.postDelayed(mFadeStep, mDelay);
						}
						else {
							mFadeProcess = null;
						}
					}
				}
			}
		};
	};

	/**
	 * Raises the shared factor by one increment per run and reapplies the volume; once it reaches
	 * 1, the run clears this instance's flag and sets the global counter to zero rather than
	 * decrementing it.
	 */
	private Runnable mLowVolumeFadeBack = new Runnable() {
		public void run() {
			if (!mAudioPlayer.hasMediaEnded()) {

				mLowVolumeFac += (1.f - LOW_VOLUME_FAC) / LOW_VOLUME_FADE_STEPS;
				if (mLowVolumeFac >= 1.f) {
					mLowVolumeFac = 1.f;
					mLowVolumeMode = false;
					mLowVolumeModeGlobal = 0;
				}
				else {
					mHandler.postDelayed(mLowVolumeFadeBack, 1000 * LOW_VOLUME_FADE_BACK
							/ LOW_VOLUME_FADE_STEPS);
				}

				setVolumeFromCurrentStep();
			}
		}
	};

	
	class StopProcess {

		int mFadeOut;		
		/**
		 * Delay is in seconds; fadeOut is the fade duration in seconds, or zero for an immediate
		 * stop.
		 */
		public void fadeToStop(int delay, int fadeOut) {
			mFadeOut = fadeOut;
			mHandler.postDelayed(mStopProcess, delay*1000);
		}
		
		Runnable mStopProcess = new Runnable() {
		
			public void run() {
				Log.i(Media.class, "StopProcess mMediaId=" + mMediaId);
				
				// A pending fade-in is cancelled first, so it cannot keep stepping up during the
				// stop.
				if (mFadeProcess!=null) {
					mHandler.removeCallbacks(mFadeProcess.mFadeStep);
					mFadeProcess = null;
				}
				if (mFadeOut == 0) {
					if (mSaveStopPos) {
						mAudioPlayer.savePos();
					}
					stop();
				}
				else {
					// Fades from the current volume to zero over mFadeOut seconds; the FadeProcess
					// constructor saves the position for this path when enabled.
					mFadeProcess = new FadeProcess(getVolume(), 0, mFadeOut);
					mHandler.post(mFadeProcess.mFadeStep);
				}
			}
		};
	}
	
	
	/**
	 * Listener handed to each player; it forwards events to the caller's listener, which may be
	 * null.
	 */
	private OnMediaListener mMediaListener = new OnMediaListener() {

		public void mediaError(MediaID mediaId) {
			if (mMediaCallback!=null) {
				mMediaCallback.mediaError(mediaId);
			}
		}

		public void mediaStarted(MediaID mediaId) {
			Log.w(Media.class, "mediaStarted "+ mediaId);
			if (mMediaCallback!=null) {
				mMediaCallback.mediaStarted(mediaId);
			}
		}

		public void mediaChanged(MediaID mediaId, String[] info) {
			Log.w(Media.class, "mediaChanged "+ mediaId);
			if (mMediaCallback!=null) {
				mMediaCallback.mediaChanged(mediaId, info);
			}
		}

		public void mediaEnded(MediaID mediaId) {
			Log.w(Media.class, "mediaEnded "+ mediaId);
			// The stream volume is restored before the caller hears of the end, matching what
			// stop() does.
			if (requiresStreamVolumeBackup(mType)) {
				if (mStreamVolumeBackedUp) {
					MediaSupport.restoreStreamVolume(mContext, mAudioStream);
					mStreamVolumeBackedUp = false;
				}
			}
			if (mMediaCallback!=null) {
				mMediaCallback.mediaEnded(mediaId);
			}
		}
	};


	/**
	 * Resetting the static factor here affects every other live instance as well.
	 */
	public Media(Context ctx, MediaID mediaId, int audioStream, boolean failsafe) {

		mContext = ctx;
		mAudioStream = audioStream;
		mMediaCallback = null;
		mMediaId = mediaId;
		mHandler = new Handler();
		mForceTTSOnMediaStream = false;
		mAutomaticStreamVolumeBackup = true;
		mFailsafe = failsafe;
		mLowVolumeFac = 1.f;
	}

	/**
	 * Clears only the shared counter; the factor and per-instance flags keep their values.
	 */
	public void resetLowVolMode() {
		mLowVolumeModeGlobal = 0;
	}

	public void setOnMediaListener(OnMediaListener callback) {
		mMediaCallback = callback;
	}
	
	public void disableAutoStreamVolumeBackup() {
		mAutomaticStreamVolumeBackup = false;
	}

	public void setForceTTSOnMediaStream(boolean forceMediaStream) {
		mForceTTSOnMediaStream = forceMediaStream;
	}

	public void setSaveStopPos(boolean flag) {
		mSaveStopPos = flag;
	}

	public void setFadeInBoost(boolean flag) {
		mFadeInBoost = flag;
	}

	public void calibrate() {
		if (mAudioPlayer != null) {
			AudioPlayer.calibrate(mContext);
		}
	}

	/**
	 * Needs a created player, since mAudioPlayer is dereferenced without a check.
	 */
	public void setMemory(int index, int pos, MemoryCallback memoryCallback) {
		mAudioPlayer.setMemory(index, pos, memoryCallback);
	}
	
	/**
	 * A null type passes every check and so counts as switchable.
	 */
	public boolean isSwitchable() {
		return getType() != SoundType.MUSIC
				&& getType() != SoundType.BEEP_VIBRATE
				&& getType() != SoundType.SILENCE
				&& getType() != SoundType.RINGTONE
				&& getType() != SoundType.VIBRATION_ONLY;
	}
	
	/**
	 * Does not cancel a running fade; the next fade step continues from the new step.
	 */
	synchronized public void setVolume(int vol) {
		if (mAudioPlayer != null) {
			mCurrentVolStep = mAudioPlayer.toVolumeStep(vol);
			setVolumeFromCurrentStep();
		}
	}
	
	synchronized public void setTestSoundVolume(float vol) {
		if (mAudioPlayer != null) {
			mAudioPlayer.setTestSoundVolume(vol);
		}
	}
	
	/**
	 * Derived from the unscaled step, so it ignores the low-volume factor.
	 */
	public int getVolume() {
		return (mAudioPlayer == null) ? 0 : mAudioPlayer.toVolume(mCurrentVolStep);
	}

	public SoundType getType() {
		return mType;
	}

	public String getUri() {
		return mUri;
	}
	
	public long getId() {
		return mId;
	}
	
	public boolean isPlaylist() {
		return isPlaylist(mType);
	}
	
	public static boolean isPlaylist(SoundType type) {
		return type == SoundType.FOLDER || type == SoundType.PLAYLIST || type == SoundType.COLLECTION || type == SoundType.ALBUM || type == SoundType.ARTIST || type == SoundType.GENRE;
	}
	
	/**
	 * In low-volume mode the step is scaled and floored at 1: step 8 with factor 0.25 gives 2, and
	 * step 3 gives 1 rather than 0.
	 */
	private void setVolumeFromCurrentStep() {
		if (mAudioPlayer != null) {
			int step = mCurrentVolStep;
			if (mLowVolumeModeGlobal > 0) {
				step = Math.max(1, (int) (mCurrentVolStep * mLowVolumeFac));
			}
			
			Log.i(getClass(), "volume mMediaId=" + mMediaId + ", lowVolFac=" + mLowVolumeFac + ", step=" + mCurrentVolStep + "(" + (100 * mCurrentVolStep / mAudioPlayer.getVolumeNumSteps()) +"%)");
			mAudioPlayer.setVolumeStep(step);
		}
	}
	
	/**
	 * Plays a repeating ringtone-type sound with id -1 and an empty URI, starting without a fade
	 * once the player is initialized.
	 */
	synchronized public void startTestSound(final float volume)  {
		Log.i(getClass(), "startTestSound mediaId=" + mMediaId);
		createAudioPlayer(-1, SoundType.RINGTONE, "", false, true, null, new Runnable() {
			public void run() {
				mAudioPlayer.setTestSoundVolume(volume);
				start();
			}});
	}

	private void createAudioPlayer(long id, SoundType type, String uri, boolean shuffle, boolean repeat, OnMediaListener callback, Runnable onInitialized) {
		Log.i(getClass(), "createAudioPlayer mediaId=" + mMediaId + ", id=" + id + ", uri=" + uri + ", " + type.toString() + "" + (shuffle ? ", shuffle" : ""));

		removeProcesses();
		// The caller's listener is cleared before the old player is stopped, so anything forwarded
		// during that stop reaches no listener.
		mMediaCallback = null;
		if (isPlaying()) {
			stop();
		} 
		mId = id;
		mType = type;
		mUri = uri;
		mMediaCallback = callback;
		mAudioPlayer = AudioPlayer.createAudioPlayer(mContext, mMediaId, mAudioStream, id, type, uri, shuffle, repeat, mFailsafe, mMediaListener, onInitialized);
	}
	
	private synchronized void start()  {

		if (mAudioPlayer != null) {

			Log.w(getClass(), "start mediaId = " + mMediaId);
			
			// here we make sure that sounds are heard, even if user has ringer on silent / vibrate only

			final int targetStreamTypeBit = 1 << mAudioStream;

			// save the current ringerModeStreamTypes
			mRingerModeStreamTypes = android.provider.Settings.System.getInt(
					mContext.getContentResolver(),
					"mode_ringer_streams_affected",
					0);
			mRingerModeStreamTypesSaved = true;

			// exclude the audio stream from the streams affected by the ringer mode
			android.provider.Settings.System.putInt(
					mContext.getContentResolver(),
					"mode_ringer_streams_affected",
					mRingerModeStreamTypes & ~targetStreamTypeBit);

			// The stream is raised to maximum only for types that need a backup and while
			// automatic backup is enabled.
			if (requiresStreamVolumeBackup(mType) && mAutomaticStreamVolumeBackup) {
				mStreamVolumeBackedUp = true;
				MediaSupport.backupStreamVolume(mContext, mAudioStream);
				MediaSupport.setStreamMaxVolume(mContext, mAudioStream);        	
			}

			mAudioPlayer.start();
		}
	}


	/**
	 * Pending processes are removed before the player stops, so no fade or fade-back step runs
	 * afterwards.
	 */
	synchronized private void stop()  {
		if (mAudioPlayer != null) {

			Log.w(getClass(), "stop mediaId = " + mMediaId);

			removeProcesses();
			mAudioPlayer.stop();

			// Releases this instance's share of the global low-volume count.
			if (mLowVolumeMode) {
				// lowVol mode is no longer effective
				Log.w(getClass(), "resetting lowVol mode");
				if (mLowVolumeModeGlobal>0) {
					mLowVolumeModeGlobal--;
				}
				mLowVolumeFac = 1.f;
				mLowVolumeMode = false;
			}
			
			if (requiresStreamVolumeBackup(mType)) {
				if (mStreamVolumeBackedUp) {
					MediaSupport.restoreStreamVolume(mContext, mAudioStream);
					mStreamVolumeBackedUp = false;
				}
			}

			// reinstate the original ringer mode stream types, if start() saved them
			if (mRingerModeStreamTypesSaved) {
				android.provider.Settings.System.putInt(mContext.getContentResolver(),
						"mode_ringer_streams_affected",
						mRingerModeStreamTypes);		
				mRingerModeStreamTypesSaved = false;
			}
		}
	}

	/**
	 * Cancels any pending fade, stop and fade-back steps and drops the references, so later null
	 * checks see no process.
	 */
	synchronized private void removeProcesses() {
		Log.i(getClass(), "removing fade process");
		if (mFadeProcess!=null) {
			mHandler.removeCallbacks(mFadeProcess.mFadeStep);
		}
		if (mStopProcess!=null) {
			mHandler.removeCallbacks(mStopProcess.mStopProcess);
		}
		mFadeProcess = null;
		mStopProcess = null;
		mHandler.removeCallbacks(mLowVolumeFadeBack);
	}

	
	// remove any timed FadeIn / -out currently running, then FadeIn / start in delay seconds
	synchronized public void start(
			int delay,
			int fadeIn,
			int volume,
			long id,
			SoundType type,
			String uri,
			boolean shuffle,
			boolean repeat,
			OnMediaListener callback) {

		Log.i(getClass(), "start mediaId = " + mMediaId + ", delay = " + delay + ", fadeIn = " + fadeIn);

		removeProcesses();

		// An old player is stopped only if it has started; createAudioPlayer also stops one that
		// is playing.
		if (mAudioPlayer != null && mAudioPlayer.hasMediaStarted()) {
			stop();
		}

		createAudioPlayer(id, type, uri, shuffle, repeat, callback, new Runnable() {
			public void run() {
				// The fade starts from silence; the delay in seconds is applied only after the
				// player is initialized.
				mFadeProcess = new FadeProcess(0, volume, fadeIn);
				mHandler.postDelayed(mFadeProcess.mFadeStep, delay*1000);
			}});
	}

	// remove any timed FadeIn / -out currently running, then FadeOut / stop in delay seconds
	synchronized public void stop (int delay, int fadeOut) {
		Log.i(getClass(), "stop mediaId=" + mMediaId + ", delay=" + delay + ", fadeOut=" + fadeOut);

		// Nothing is scheduled once the media has ended.
		if (mAudioPlayer != null && !mAudioPlayer.hasMediaEnded()) {
			if (delay<0) {
				delay = 0;
			}
			
			if (fadeOut<0) {
				fadeOut = 0;
			}
			
			if (delay==0 && fadeOut==0)
				stop();
			else {
				// With no delay, all processes are cancelled at once; with a delay, a running
				// fade-in continues and only an earlier pending stop is replaced.
				if (delay==0) {
					removeProcesses();
				}
				else if (mStopProcess!=null) {
					mHandler.removeCallbacks(mStopProcess.mStopProcess);
				}
				mStopProcess = new StopProcess();
				mStopProcess.fadeToStop(delay, fadeOut);			
			}
		}
	}

	
	public boolean changeTrack(int direction) {
		return mAudioPlayer.changeTrack(direction);
	}
	
	public boolean isPlaying() {
		return mAudioPlayer == null ? false : mAudioPlayer.hasMediaStarted();
	}
	
	synchronized private boolean stepVolume(int direction) {
		boolean ok = true;
		Log.i(getClass(), "stepVolume mMediaId=" + mMediaId + ", direction=" + direction);
		int newStep = mCurrentVolStep + direction;		
		// Valid steps run from 1 to one below the step count: with 16 steps, 1 to 15; outside that
		// range nothing changes and false is returned.
		if (newStep  < 1 || mAudioPlayer == null || newStep >= mAudioPlayer.getVolumeNumSteps()) {
			ok = false;
		}
		else {
			mCurrentVolStep = newStep;
			setVolumeFromCurrentStep();		
		}
		return ok;
	}
	
	
	synchronized public boolean adjustVolumeFromKeys(int direction, boolean minVolume) {
		boolean ok = false;
		// Raising is always allowed; lowering is refused when minVolume is set and the volume is
		// already 25 or less. A running fade is cancelled so the keys take over.
		if (mAudioPlayer != null && (direction > 0 || !minVolume || getVolume() > MIN_VOLUME)) {
			if (mFadeProcess != null) {
				mHandler.removeCallbacks(mFadeProcess.mFadeStep);
				mFadeProcess = null;
			}
			ok = stepVolume(direction);
		}
		return ok;
	}
	
	synchronized public boolean adjustTargetVolumeFromKeys(int direction) {
		boolean ok = false;
		if (mAudioPlayer != null) {
			// A running fade is cut short by jumping straight to its target step, and the key step
			// is then applied from there.
			if (mFadeProcess != null) {
				mHandler.removeCallbacks(mFadeProcess.mFadeStep);
				mCurrentVolStep = mAudioPlayer.toVolumeStep(mFadeProcess.mTargetVol);
				mFadeProcess = null;
				setVolumeFromCurrentStep();
			}
			ok = stepVolume(direction);
		}
		return ok;
	}
	
	public int getCntTracks() {
		return mAudioPlayer == null ? 0 : mAudioPlayer.getCntTracks();
	}
	
	public int getLength() {
		return mAudioPlayer == null ? 0 : mAudioPlayer.getDuration();
	}
		
	public void lowVolumeMode(boolean enable) {
		Log.i(getClass(), "lowVolumeMode=" + mLowVolumeModeGlobal + ", " + Util.toString(enable));

		// When not playing, the shared count is decremented on both enable and disable.
		if (!isPlaying()) {
			if (!enable) {
				mLowVolumeMode = false;
			}
			if (mLowVolumeModeGlobal>0) {
				mLowVolumeModeGlobal--;
			}
		}
		else {
			// Enabling drops to a quarter at once and cancels any fade back in progress.
			if (enable) {
				mLowVolumeMode = true;
				mHandler.removeCallbacks(mLowVolumeFadeBack);
				mLowVolumeModeGlobal++;
				mLowVolumeFac = LOW_VOLUME_FAC;
				setVolumeFromCurrentStep();
			}
			else {
				// The last remaining request fades back gradually, and the fade back zeroes the
				// count itself; otherwise the count is decremented at once.
				if (mLowVolumeModeGlobal == 1) {
					mHandler.post(mLowVolumeFadeBack);
				}
				else if (mLowVolumeModeGlobal>0){
					mLowVolumeModeGlobal--;
					mLowVolumeMode = false;
				}
			}
		}
	}
	
	/**
	 * Every type except beep/vibrate, silence, vibration only and TTS forced onto the media stream
	 * needs its stream volume backed up.
	 */
	public boolean requiresStreamVolumeBackup(SoundType type) {
		return type != SoundType.BEEP_VIBRATE
				&& type != SoundType.SILENCE
				&& type != SoundType.VIBRATION_ONLY
				&& !(type == SoundType.TTS && mForceTTSOnMediaStream)
				;
	}
	

	public static int getPreferredAudioStream(Context ctx) {
		return Preferences.getXMLPrefAlarmStream(ctx) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;  
	}
	
	public static final int NUM_INTERNAL_FILES = 12;
}
