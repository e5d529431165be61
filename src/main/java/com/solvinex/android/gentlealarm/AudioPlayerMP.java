/*
 * Plays an alarm sound through Android's MediaPlayer and picks the data source from the sound
 * type: ringtone or music content URIs, tracks from a Playlist, folder paths, streams, downloaded
 * internal files, a text-to-speech file, or the bundled default alarm resource. init builds the
 * player and its error and completion listeners. start prepares the source, restores any saved
 * position and begins playback. The completion listener re-prepares the player for repeats or the
 * next playlist track. Most playback errors go through tryFailsafe, and release nulls the player,
 * so later callers check it for null.
 */
package com.solvinex.android.gentlealarm;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

class AudioPlayerMP extends AudioPlayer {

	// media 
	private MediaPlayer mMediaPlayer;
	private Playlist		mPlaylist;										// holds all tracks of the playing sound

	protected AudioPlayerMP(Context context) {
		super(context);
	}
	/**
	 * Without media, vibration-only or silence run only the base init. Otherwise the Playlist is
	 * built before the player, so the completion listener can ask it whether tracks remain.
	 * Returns false if listener or stream setup throws.
	 */
	protected boolean init() {
		boolean result = true;
		if((mDoMedia == false )||(mType == Media.SoundType.VIBRATION_ONLY)||(mType == Media.SoundType.SILENCE)) {
			super.init();
		} else {
			if(Media.isPlaylist(mType)){
				mPlaylist = new Playlist(mType,mId,mUri,mShuffle,mContext.getContentResolver());
			}   

			mMediaPlayer = new MediaPlayer();
			if (mMediaPlayer == null) {
				Log.w(getClass(), "Unable to instantiate MediaPlayer");
				result = false;
			} else {
				try {
					mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener. The player is released only when
						// tryFailsafe reports true.
						public boolean onError(MediaPlayer mp, int what, int extra) {
							Log.w(AudioPlayerMP.class, "OnErrorListener " + mMediaId);
							if(tryFailsafe()){
								release();	
							}
							return true;
						}
					});

					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							Log.i(AudioPlayerMP.class, "onCompletion " + mMediaId);
							// reset returns the player to its idle state so prepareSound can set a
							// new data source. start is skipped if playback ended meanwhile.
							// Without repeat or remaining tracks, the end is reported and the
							// player released, but only when a listener exists.
							if((mRepeat==true)||
									((Media.isPlaylist(mType))&&(mPlaylist.hasPlaylistFinished()==false))){
								mMediaPlayer.reset();
								prepareSound();
								Log.i(AudioPlayerMP.class, "prepare finished " + mMediaId);
								if(mEnded==false){
									if(mDoMedia) {
										try {
											mMediaPlayer.start();
										}
										catch (Exception ex)
										{
											Util.reportError(getClass(), "media start -> couldn't play", ex, true);
											if(tryFailsafe()){
												release();
											}
										}
									}
								}
							} else {
								if(mMediaListener!=null) {
									mMediaListener.mediaEnded(mMediaId);
									release();
								}
							}
						}
					});

					// The stream type is set here, before any prepare, because prepareSound does
					// not set it on every path.
					mMediaPlayer.setAudioStreamType(mStream);
					super.init(); 
				}
				catch( Exception ex ) {
					Log.e(getClass(), "init sound  " + mMediaId + ", id=" + mId, ex);
					result = false;
				}
			}
		}
		return(result);
	}

	/**
	 * Sets the data source for mType and prepares synchronously. Cases that return early
	 * (vibration-only, silence, stream, beep-vibrate, default fallback) skip the looping setup at
	 * the end. Cases that break reach it.
	 */
	private void prepareSound() {
		try {
			boolean vLooping = false;
			switch(mType) {
			case VIBRATION_ONLY :
			{
				mDoMedia = false;
				mDoVibration = true;
				return;
			}
			case SILENCE :
			{
				mDoMedia = false;
				return;
			}

			default :
			{
				// A null track means there is nothing to play, so the bundled alarm is used, which
				// also turns mType into RINGTONE.
				Uri vUri = getSound(false);
				if (vUri == null)
				{
					setDefaultAlarmSound();
					mMediaPlayer.prepare();
					announceMediaChanged(mId,mType,mUri);
					return;
				}
				// Folder tracks are announced by path with id 0. Other tracks are announced as
				// MUSIC with the numeric id parsed from the end of the content URI.
				if (mType == Media.SoundType.FOLDER) {
					announceMediaChanged(0,Media.SoundType.FOLDER,vUri.toString());
					mMediaPlayer.setDataSource(vUri.toString());
					mMediaPlayer.prepare();
				} else {
					announceMediaChanged(ContentUris.parseId(vUri),Media.SoundType.MUSIC,"");
					mMediaPlayer.setDataSource(mContext, vUri);
					mMediaPlayer.prepare();
				}
			}
			break;

			case RINGTONE :
			{
				announceMediaChanged(mId,mType,mUri);
				// An id of -1 selects the bundled alarm instead of a stored ringtone URI.
				if (mId == -1)
				{
					setDefaultAlarmSound();
					mMediaPlayer.prepare();
					return;
				}
				mMediaPlayer.setDataSource(mContext, Uri.parse(mUri));
				mMediaPlayer.prepare();
			}
			break;

			case STREAM :
			{	
				announceMediaChanged(mId,mType,mUri);
				mMediaPlayer.setDataSource(mUri);
				mMediaPlayer.prepare();
			}
			return;

			case INTERNAL :
			{
				// Internal sounds load from the app file "snd_<id>.ogg" only when sounds are local
				// and the file exists; otherwise the default alarm plays.
				if (DownloadManager.areSoundsLocal() == true) {
					File file = FileData.appFile("snd_" + mId + ".ogg");
					if(file!=null) {
						mMediaPlayer.setDataSource(file.getAbsolutePath());
						mMediaPlayer.prepare();
						announceMediaChanged(mId,mType,mUri);
						break;
					}
				} 
				setDefaultAlarmSound();
				mMediaPlayer.prepare();
				announceMediaChanged(mId,mType,mUri);
			}
			break;

			case BEEP_VIBRATE :
			{	
				announceMediaChanged(mId,mType,mUri);
				setDefaultAlarmSound();
				mMediaPlayer.prepare();				
				mDoVibration = true;
			}
			return;

			case TTS :
			{
				File file = FileData.appFile(TTS.TTS_FILE);
				if(file!=null) {
					mMediaPlayer.setDataSource(file.getAbsolutePath());
					mMediaPlayer.prepare();
				}
			}
			break;
			}

			// Playlists never loop a single track, because the completion listener advances them.
			// Internal sounds always loop, and repeat makes other types loop too.
			if ((mRepeat == true)||(mType == Media.SoundType.INTERNAL))
			{
				if (!Media.isPlaylist(mType))
				{
					vLooping = true;
				}
			}
			mMediaPlayer.setLooping(vLooping);

			Log.i(getClass(), "prepareSound " + mMediaId + ", looping=" + Util.toString(vLooping));

		} 
		catch (Exception e)
		{
			Log.e(getClass(), "prepareSound " + mMediaId, e);
			if(tryFailsafe()){
				release();
			}
		}
	}
	
	/**
	 * Does nothing without a listener, so descriptions are built only when someone will show them.
	 */
	private void announceMediaChanged(long pId, Media.SoundType pType, String pUri){
		if(mMediaListener!=null){
			String[] desc = MediaSupport.getSoundVisualDescription(mContext, pId, pType, pUri, 0);
			mMediaListener.mediaChanged(mMediaId, desc);
		}
	}

	public int getCurrentIndex() {
		return(Media.isPlaylist(mType) ? mPlaylist.getCurrentIndex() : 0);
	}

	/**
	 * Saves at most once: clearing mIsMemoryEnabled makes later calls no-ops. In shuffle mode
	 * index 0 is stored, because a shuffled index would not match the track order.
	 */
	public void savePos() { 
		if(mDoMedia==true) {
			if(mIsMemoryEnabled) {
				int index = isShuffle() ? 0 : getCurrentIndex(); // save position independent of shuffle mode
				Log.i(getClass(), "savePos index=" + index + ", pos=" + mMediaPlayer.getCurrentPosition());
				mMemoryCallback.savePos(index,mMediaPlayer.getCurrentPosition());
				mIsMemoryEnabled=false;
			}
		}
	}

	public void setVolumeStep(int pValue){
		super.setVolumeStep(pValue);
		if(mMediaPlayer!=null){
			// pValue must be a valid index into the volume scale, or this throws.
			float actVol = getVolScale()[pValue];
			mMediaPlayer.setVolume(actVol,actVol);
			Log.i(getClass(), "setVolumeStep " + mMediaId + ", " + pValue + ", "+ actVol);
		}
	}
	public synchronized void setTestSoundVolume(float pVolume) {
		if(mMediaPlayer!=null){
			Log.i(getClass(), "setTestSoundVolume " + mMediaId + ", vol=" + pVolume);
			mMediaPlayer.setVolume(pVolume,pVolume);
		}
	}
	public void start() {
		Log.i(getClass(), "start " + mMediaId);
		super.start();
		// prepareSound can clear mDoMedia for vibration-only or silence, so the flag is checked
		// again instead of using an else.
		if(mDoMedia==true) {
			prepareSound();
		}
		if(mDoMedia==false){
			if(mMediaListener!=null){ // gets notified for sound type silent
				mMediaListener.mediaStarted(mMediaId);
			}
		}
		if(mMediaPlayer!=null){
			Log.i(AudioPlayerMP.class, "prepare finished " + mMediaId);
			if(mEnded==false){
				try {
					// Resumes from the saved position before starting.
					if(mIsMemoryEnabled)mMediaPlayer.seekTo(mMemoryPos);
					mMediaPlayer.start();
					if(mMediaListener!=null){
						mMediaListener.mediaStarted(mMediaId);
					}
					
					if(mType == Media.SoundType.INTERNAL)
					{
						// mRestart rewinds the sound before it ends: for a 30000 ms sound it first
						// fires at 29000 ms.
						mHandler.postDelayed(mRestart, mMediaPlayer.getDuration()-1000);
					}
				}
				catch (Exception ex)
				{
					Util.reportError(getClass(), "media start -> couldn't play", ex, true);
					if(tryFailsafe()){
						release();
					}
				}
			}
		}
	}
	public void stop() {
		Log.i(getClass(), "stop " + mMediaId);
		// Pending runnables are removed so they cannot act after stop.
		mHandler.removeCallbacks(mRestart);
		mHandler.removeCallbacks(mVerifyStreaming);
		release();
		super.stop();
	}

	private void release(){
		Log.i(getClass(), "release " + mMediaId);
		if(mMediaPlayer!=null) {
			mMediaPlayer.release();
			mMediaPlayer = null;	
		}
	}


	/**
	 * A negative pDir goes back one track. Playlist types load the previous or next track.
	 * Internal sounds wrap the id, e.g. mId 0 with pDir -1 becomes NUM_INTERNAL_FILES-1, because
	 * adding NUM_INTERNAL_FILES keeps the sum non-negative. Other types do nothing and return
	 * true. Failures report mediaError and return false.
	 */
	public boolean changeTrack(int pDir) {
		Log.i(getClass(), "changeTrack");
		boolean vResult = true;
		try {
			if(Media.isPlaylist(mType)) {
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mContext, getSound(pDir < 0 ? true : false));
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setAudioStreamType(mStream);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} else {
				if(mType == Media.SoundType.INTERNAL) {
					mId = (mId + pDir + NUM_INTERNAL_FILES) % NUM_INTERNAL_FILES;	
					mMediaPlayer.reset();
					mMediaPlayer.setLooping(true);
					mMediaPlayer.setAudioStreamType(mStream);
					prepareSound();
					mMediaPlayer.start();
				}
			}
		}
		catch(Exception ex) {
			if(mMediaListener!=null) {
				mMediaListener.mediaError(mMediaId);
			}
			vResult = false;
		}
		return(vResult);		
	}
	public int getDuration() {
		// Converts milliseconds to whole seconds by truncation, e.g. 2999 ms gives 2.
		return(mMediaPlayer.getDuration() / 1000);	
	}
	public int getCntTracks() {
		return(mPlaylist.getFullCntTracks());
	}
	/**
	 * A negative mId or a type outside these cases returns null. Playlist types move the
	 * Playlist's current position as a side effect.
	 */
	public Uri getSound(boolean pBackwards) {
		Uri vUri = null;
		if(mId >= 0) {
			switch(mType) {
			case RINGTONE :
			case MUSIC :
				vUri = ContentUris.withAppendedId(MediaSupport.getURI(mType,mUri), mId);
				break;

			case COLLECTION :
			case PLAYLIST :
			case FOLDER  : 
			case ARTIST :
			case GENRE :
			case ALBUM :
				// With memory on and no shuffle, the saved track comes first; later tracks advance from it.
				vUri = ((isShuffle()==false) && (mIsMemoryEnabled == true) && (mMemoryIndex >= 0)) ? mPlaylist.getSong(mMemoryIndex) : (pBackwards ? mPlaylist.getPrevSong() : mPlaylist.getNextSong());						    	  
				// The saved index is used only once, so later calls advance normally.
				mMemoryIndex = -1;
				break;

			default :
				break;
			}
		}
		return(vUri);
	}

	/**
	 * Loads the bundled alarm as a looping source and sets mType to RINGTONE, so later logic
	 * treats it as a single track. Failures are only logged.
	 */
	private void setDefaultAlarmSound() {
		Log.i(getClass(), "setDefaultAlarmSound " + mMediaId);
		try {
			mMediaPlayer.setAudioStreamType(mStream);
			mMediaPlayer.setLooping(true);
			AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(R.raw.alarm);
			mType = Media.SoundType.RINGTONE;
			mMediaPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());				
			fd.close();
		}
		catch( Exception ex ) {
			Log.e(getClass(), "Error playing default sound",ex);	   
		}
	}
	private Runnable mVerifyStreaming = new Runnable() {	// falls back if the stream is not playing
		public void run() {
			// A null player counts as not streaming, so the runnable then releases and falls back.
			boolean streaming = ((mMediaPlayer!=null)&&(mMediaPlayer.isPlaying()));
			Log.v(AudioPlayerMP.class, "verify streaming " + Util.toString(streaming));
			if(streaming==false) {
				release();
				tryFailsafe();
			}
		}
	};
	private Runnable mRestart = new Runnable() {	// loop internal sounds
		public void run() {
			if((mMediaPlayer!=null)&&(mDoMedia==true)){
				if(Log._VERBOSE) Log.v(AudioPlayerMP.class, "loop");
				mMediaPlayer.seekTo(0);
				// Reschedules itself 100 ms before each later end, so the sound keeps restarting
				// until the player is released or media is turned off.
				mHandler.postDelayed(mRestart,mMediaPlayer.getDuration()-100);
			}
		}
	};

}
