/*
 * Builds and drives an alarm sound player that can fall back to vibration and a looping built-in
 * beep. createAudioPlayer picks a subclass by sound type and Android version, copies the settings
 * in, then calls init. For an m3u or pls stream, init resolves the playlist on a background thread
 * before posting the onInitialized callback once through the Handler. Volume is a step index into
 * a calibrated table shared by all instances, and the same step also sets vibration strength.
 * start, stop and the failsafe path share the mStarted, mEnded, mDoVibration, mDoMedia and mDoBeep
 * flags.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import com.solvinex.android.gentlealarm.Media.MediaID;
import com.solvinex.android.gentlealarm.Media.MemoryCallback;
import com.solvinex.android.gentlealarm.Media.OnMediaListener;
import com.solvinex.android.gentlealarm.Media.SoundType;

import java.io.IOException;
import java.net.URL;

class AudioPlayer
{
	
	protected Context mContext;
	protected boolean mStarted;
	protected boolean mEnded;
	protected int mStream;
	protected boolean mDoMedia;
	protected long mId;
	protected int mMemoryIndex;
	protected int mMemoryPos;
	protected MemoryCallback mMemoryCallback;
	protected MediaID mMediaId;
	protected boolean mIsMemoryEnabled;
	protected OnMediaListener mMediaListener;
	protected Runnable mOnInitialized;
	protected Handler mHandler;
	protected Vibrator mVibrator;
	protected boolean mDoVibration;
	protected int mVibrationStep;
	protected boolean mFailsafe;
	protected boolean mShuffle;
	protected boolean mRepeat;
	protected int mVolumeStep;
	protected boolean mDoBeep;
	protected MediaPlayer mMediaBeep;
	protected String mUri;
	protected SoundType mType;

	// [{vibration duration, sleep duration}] - scale from lower intensity and frequency to higher
	private static final int[][] VIBRATION_SCALE = {
		{  25,  5000 },
		{  25,  5000 },
		{  35,  3500 },
		{  42,  3000 },
		{  50,  2500 },
		{  60,  2100 },
		{  80,  1700 },
		{ 100,  1400 },
		{ 150,  1100 },
		{ 250,   800 },
		{ 500,   500 }
	};
	
	public static boolean isRepeatable(SoundType soundType) {
		return (soundType == SoundType.RINGTONE || soundType == SoundType.MUSIC || Media.isPlaylist(soundType));
	}
	
	public static AudioPlayer createAudioPlayer(Context context, MediaID mediaId, int stream, long id, SoundType soundType, String uri, boolean shuffle, boolean repeat, boolean failsafe, OnMediaListener mediaListener, Runnable onInitialized) {
		// choose player
		AudioPlayer audioPlayer;
		switch (soundType) {
		case STREAM:
			// On Honeycomb or later, streams also use AudioPlayerMP; only older versions use
			// AudioPlayerStreaming.
			if (Util.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				audioPlayer = new AudioPlayerMP(context);
				break;
			}
			audioPlayer = new AudioPlayerStreaming(context);
			break;
		default:
			audioPlayer = new AudioPlayerMP(context);
			break;
		}
		// init
		audioPlayer.mHandler = new Handler();
		audioPlayer.mFailsafe = failsafe;
		audioPlayer.mMediaId = mediaId;
		audioPlayer.mStream = stream;
		audioPlayer.mId = id;
		audioPlayer.mType = soundType;
		audioPlayer.mUri =uri;
		audioPlayer.mShuffle = shuffle;
		audioPlayer.mRepeat = repeat;
		audioPlayer.mMediaListener = mediaListener;
		audioPlayer.mOnInitialized = onInitialized;
		audioPlayer.mIsMemoryEnabled = false;
		audioPlayer.mDoVibration = (soundType ==  SoundType.VIBRATION_ONLY || soundType ==  SoundType.BEEP_VIBRATE);
		audioPlayer.mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		audioPlayer.mDoMedia = (soundType !=  SoundType.SILENCE && soundType !=  SoundType.VIBRATION_ONLY);
		// If init reports failure and failsafe is set, the player falls back to vibration with no
		// media.
		if (!audioPlayer.init() && failsafe ) {
			audioPlayer.mDoVibration = true;
			audioPlayer.mDoMedia = false;
		}
		return audioPlayer;
	}
	
/* constructors */
	protected AudioPlayer(Context context) {
		mContext = context;
	}

/* AudioPlayer */
	public boolean hasMediaStarted() {
		return mStarted;
	}
	
	public boolean hasMediaEnded() {
		return mEnded;
	}

	public int getStream() {
		return mStream;
	}

	public int getDuration() {
		return 0;
	}
	
	public int getCntTracks() {
		return 0;
	}
	
	public boolean isShuffle() {
		return mShuffle;
	}

	synchronized public void setTestSoundVolume(float volume) {
	}

	public void start() {
		mStarted = true;
		if (mDoVibration) {
			vibrate();
		}
	}

	public void stop() {
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		mVibrationStep = 0;
		
		if (mDoBeep && mMediaBeep != null) {
			mMediaBeep.release();
		}
		
		mEnded = true;
		mStarted = false;
		
		if (mMediaListener != null) {
			mMediaListener.mediaEnded(mMediaId);
		}
	}

	public boolean changeTrack(int direction) {
		return false;
	}

	protected boolean init() {
		// SoundType.STREAM - is there a playlist?
		if (mType ==  SoundType.STREAM && mUri != null && (mUri.endsWith("m3u") || mUri.endsWith("pls"))) {
			// get playlist
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A stop before or during the fetch makes the thread return without any
					// callback.
					if (mEnded) {
						return;
					}
					try {
						// extract 1st entry from m3u
						Log.i(AudioPlayer.class, "playlist " + mUri);
						String text = DownloadManager.readTextFromServer(new URL(mUri), true);
						if (mEnded) {
							return; // stopped - don't failsafe
						}
						if (text != null) {
							// Takes the text from the first "http" up to the next newline, or to
							// the end of the text. For a header line followed by two URL lines,
							// this yields the first URL.
							int i = text.indexOf("http");
							if (i > -1) {
								int j = text.indexOf('\n', i);
								if (j == -1) {
									j = text.length();
								}
								mUri = text.substring(i, j);
								Log.i(AudioPlayer.class, "extracted " + mUri);
								onInitialized();
								return;
							}
						}
						else {
							Log.w(AudioPlayerStreaming.class, "playlist=null");
						}
					}
					catch(IOException e) {
						Log.e(AudioPlayerStreaming.class, "playlist=" + mUri, e);
					}
					// Reached when the fetch threw, returned null or held no "http". The failsafe
					// is armed and the callback still fires, so the caller is not left waiting.
					if (!mEnded) {
						tryFailsafe();
						onInitialized();
					}
				}
			}).start();
		}
		else {
			onInitialized();
		}

		return true;
	}
	
	private void onInitialized() {
		if (mOnInitialized != null) {
			mHandler.post(mOnInitialized);
		}
		// Cleared after posting so any later call posts nothing; the callback runs at most once.
		mOnInitialized = null;
	}

	protected boolean tryFailsafe() {
		// media player initialization failed: vibration and beep
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A stop that came after the post wins: nothing starts again.
				if (mEnded) {
					return;
				}
				if (mFailsafe) {
					Log.w(AudioPlayer.class, "Error - switching to vibration");
					
					mDoVibration = true;
					mDoMedia = false;
					mDoBeep = true;
					prepareBeep();
					setVolumeStep(mVolumeStep);
					if (mMediaBeep == null) {
						Util.reportError(AudioPlayer.class, "default beep failed", null, true);
					}
					else {
						mMediaBeep.start();
					}
				}
				else {
					Log.w(AudioPlayer.class, "Error - no failsafe");
					stop();
				}
			}
		});
		// Returns mFailsafe at once; the switch to vibration and beep happens later, when the
		// handler runs the posted task.
		return mFailsafe;
	}

	public int getCurrentIndex() {
		return 0;
	}

	public void savePos() {
	}
/* Volume */
	protected int toVolumeStep(int vol) {
		// vol == 1..100
		return Util.range((getVolumeNumSteps() - 1)*vol/100, 1, getVolumeNumSteps() - 1);
	}
	
	protected int toVolume(int volStep) {
		// volStep == 1..number of steps - 1
		return Util.range(volStep*100/(getVolumeNumSteps() - 1), 1, 100);
	}
	
	protected int getVolumeNumSteps() {
		return getVolScale().length;
	}
	
	private static final float LINEAR_FAC = 10.0F;
	private static float[] sVOL_SCALE = null;

	protected float[] getVolScale() {
		// Built on first use, then shared by every instance until calibrate runs again.
		if (sVOL_SCALE == null) {
			calibrate(mContext);
		}
		return sVOL_SCALE;
	}
	
	public void setVolumeStep(int volStep) {
		mVolumeStep = volStep;
		
		if (mVibrator != null && mDoVibration && mStarted) {
			vibrate();
		}
		if (mDoBeep && mMediaBeep != null) {
			// volStep indexes the 41-entry table directly, so it must lie within 0..40.
			float actVol = getVolScale()[volStep];
			mMediaBeep.setVolume(actVol, actVol);
		}
	}

	protected void vibrate() {
		// scale volume to the vibration table
		int step = Math.max(1, mVolumeStep*VIBRATION_SCALE.length/getVolumeNumSteps());
		// Restarts the vibrator only when the row changes, so repeated volume updates at the same
		// level do not reset the pattern.
		if (mVibrationStep == 0 || step != mVibrationStep) {
			mVibrationStep = step;
			int intensity = VIBRATION_SCALE[step][0];
			int pause = VIBRATION_SCALE[step][1];
			Log.i(getClass(), "vibrate step=" + step + ", pause=" + pause + ", intensity=" + intensity);
			mVibrator.cancel();
			// The pattern waits pause ms, vibrates for intensity ms, and repeats from index 0
			// until cancel.
			mVibrator.vibrate(new long[] {pause, intensity}, 0);
		}
	}

	public static void calibrate(Context context) {
		Log.i(AudioPlayer.class, "calibrate " + Preferences.getPrefMinVol(context) + " " + Preferences.getPrefMaxVol(context));
		final float actMax = Preferences.getPrefMaxVol(context);
		final float actMin = Preferences.getPrefMinVol(context);

		// Index 0 is silence and index 40 is the preference maximum. Entries 1..39 are offset +
		// 10*actMin*fac^(i-1). For i=1 this is -9*actMin + 10*actMin = actMin. Later entries grow
		// geometrically, with fac^39 = actMax/(10*actMin).
		sVOL_SCALE = new float[41];
		sVOL_SCALE[0] = 0.0F;
		sVOL_SCALE[40] = actMax;
		float fac2 = actMin;
		float offset = actMin - 10.0F*fac2;
		float fac = (float)Math.pow(actMax/actMin/LINEAR_FAC, 1.0F/39.0F);
		for (int i = 1; i < 40; i++) {
			sVOL_SCALE[i] = offset + LINEAR_FAC*fac2;
			if (Log._VERBOSE && i < 2 || i > 38) {
				Log.v(AudioPlayer.class, i + " " + sVOL_SCALE[i]);
			}
			fac2 *= fac;
		}
		Log.v(AudioPlayer.class, "40 " + sVOL_SCALE[40]);
	}
	
	public void setMemory(int memoryIndex, int memoryPos, MemoryCallback memoryCallback) {
		Log.i(getClass(), "setMemory index=" + memoryIndex + ", pos=" + memoryPos);
		mIsMemoryEnabled = true;
		mMemoryIndex = memoryIndex;
		mMemoryPos = memoryPos; 
		mMemoryCallback = memoryCallback;
	}
	
/* constants */
	public static final int NUM_INTERNAL_FILES = 12;
	
/* Beep */	
	private void prepareBeep() {
		mMediaBeep = new MediaPlayer();
		if (mMediaBeep == null) {
			Log.w(getClass(), "Unable to instantiate BeepPlayer");
		}
		else {
			try {
				mMediaBeep.setAudioStreamType(mStream);
				mMediaBeep.setLooping(true);
				AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(R.raw.alarm);
				// Loading the built-in alarm also switches mType to RINGTONE.
				mType = SoundType.RINGTONE;
				mMediaBeep.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mMediaBeep.prepare();
			}
			catch (Exception e) {
				Log.e(getClass(), "Error playing default beep", e);
				// On any setup error mMediaBeep is left null, which tryFailsafe then reports as a
				// beep failure.
				mMediaBeep = null;
			}
		}
	}
}
