package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.os.Handler;

import com.solvinex.android.gentlealarm.Media.MediaID;
import com.solvinex.android.gentlealarm.Media.SoundType;

/**
 * Plays internal sounds on two alternating players, so a new sound can start while the previous
 * one is still stopping.
 */
public class MediaSwitcher {
	/**
	 * the handler to shift sounds
	 */
	private Handler mHandler;
	/**
	 * the two media players switched between
	 */
	private Media[] mMedia;
	/**
	 * the selected media
	 */
	private int mMediaId;
	/**
	 * the volume
	 */
	private int mVolume;
	/**
	 * the requested sound
	 */
	private int mNextSound;
	/**
	 * the currently playback sound
	 */
	private int mCurrentSound;
	
	/**
	 * creates a new instance of a media switcher
	 * @param context the app/service context
	 * @param stream the stream identifier
	 */
	public MediaSwitcher(Context context, int stream) {
		if (Log._VERBOSE)
			Log.d(getClass(),"constructor");
		// initialize the handler and the sub media
		mHandler = new Handler();
		mMedia = new Media[2];
		mMedia[0] = new Media(context,MediaID.SW1,stream,false);
		// Both players leave stream volume backup and restore to the owner of this switcher.
		mMedia[0].disableAutoStreamVolumeBackup();
		mMedia[0].setFadeInBoost(true);
		mMedia[1] = new Media(context,MediaID.SW2,stream,false);
		mMedia[1].disableAutoStreamVolumeBackup();
		mMedia[1].setFadeInBoost(true);		
		mMediaId=0;
		mVolume=65;
		mCurrentSound=0;
	}
	
	/**
	 * request a new sound
	 * @param id the id of the new sound
	 */
	public void newSound(int id) {
		if (Log._VERBOSE)
			Log.d(getClass(),"newSound "+id);
		mNextSound=id;
		mHandler.removeCallbacks(mNewSound);
		mHandler.postDelayed(mNewSound,250);
	}

	/**
	 * change the current target volume
	 * @param direction the key direction
	 */
	public void changeVolume(int direction) {
		mMedia[mMediaId].adjustTargetVolumeFromKeys(direction);
		// Read back from the active player so the next switched sound starts at the adjusted
		// volume.
		mVolume = mMedia[mMediaId].getVolume();
	}
	/**
	 * set the current sound id
	 * @param id the next sound
	 */
	public void setCurrentSound(int id) {
		mCurrentSound = id;
	}
	/**
	 * get the current sound id
	 * @return the sound id
	 */
	public long getCurrentSound() {
		return mCurrentSound;
	}
	/**
	 * sets the volume
	 * @param volume the volume
	 */
	public void setVolume(int volume) {
		mVolume=volume;
	}
	/**
	 * returns the current volume
	 * @return the volume
	 */
	public int getVolume() {
		return mVolume;		
	}
	/**
	 * the sound is playing or not
	 * @return playing yes/no
	 */
	public boolean isPlaying() {
		return mMedia[0].isPlaying()||mMedia[1].isPlaying();
	}
	/**
	 * stop both media players
	 */
	public void release() {
		if (Log._VERBOSE)
			Log.d(getClass(),"release");
		// A pending switch is dropped, then both players are stopped with a zero duration.
		mHandler.removeCallbacks(mNewSound);
		mMedia[0].stop(0,0);
		mMedia[1].stop(0,0);		
	}

	/**
	 * now fadeout the media source
	 * @param duration the duration the fadeout done
	 */
	public void fadeOut(int duration) {
		mMedia[mMediaId].stop(0, duration);
	}
	
	/**
	 * the runnable to start the new sound after a short delay
	 */
	private Runnable mNewSound = new Runnable() {
		@Override
		public void run() {
			Log.d(MediaSwitcher.class,"newSound final "+mNextSound);
			int oldId=mMediaId;
			mMediaId++;
			// Toggles between 0 and 1. The outgoing player stops while the other starts, so the
			// two sounds overlap briefly.
			mMediaId = mMediaId%2;						
			mMedia[oldId].stop(0,2);
			mMedia[mMediaId].start(0,2, mVolume, mNextSound, SoundType.INTERNAL, "", false, true, null);
			mCurrentSound = mNextSound;
		}		
	};
}
