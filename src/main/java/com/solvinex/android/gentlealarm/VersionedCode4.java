/*
 * Speaks a message by synthesizing it into a WAV file and then playing that file through Media, so
 * volume and night display follow the app's own playback. initTTS creates a TTS_Wrapper whose
 * engine picks a language asynchronously and then runs the caller's callback; speakTTS hands the
 * message to that wrapper. A wrapper is single-use: its shutdown, reached after playback ends,
 * after any failure or after a 30-second timeout, clears the outer reference, so isTTSSpeaking
 * then returns false, the language reads NONE, and initTTS is needed again before the next
 * message.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class VersionedCode4 extends VersionedCode
{
	private TTS_Wrapper mTTS_Wrapper;

	@Override
	public boolean isTTSSpeaking ()
	{
		return mTTS_Wrapper != null && mTTS_Wrapper.isSpeaking();
	}

	@Override
	public Lang_Avail getTTSLangAvailability()
	{
		// mLangAvail stays null until the engine's onInit runs, so this is meaningful only once
		// the initTTS callback has run.
		return (mTTS_Wrapper == null ? Lang_Avail.NONE : mTTS_Wrapper.mLangAvail);
	}

	@Override
	public void initTTS (Context aContext, boolean aNightDisplay, Runnable aOnDone)
	{
		mTTS_Wrapper = new TTS_Wrapper (aContext, aNightDisplay);
		mTTS_Wrapper.init (aOnDone);
	}

	@Override
	public void shutdownTTS (Context aContext)
	{
		if (mTTS_Wrapper != null)
		{
			mTTS_Wrapper.shutdown();
		}
		mTTS_Wrapper = null;
	}

	@Override
	public void speakTTS (Context aContext, String aMsg, int aVol, Media.MediaEventListener aOnMediaEvent)
	{
		// A message is dropped without notice when no wrapper exists, including after a previous
		// utterance has finished.
		if (mTTS_Wrapper != null)
		{
			mTTS_Wrapper.speak (aMsg, aVol, aOnMediaEvent);
		}

	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// class TTS_Wrapper
	// Wrapper for TextToSpeech.
	
	private class TTS_Wrapper
	{
		private Context mContext;
		/**
		 * Built on the constructing thread, so that thread needs a Looper; the timeout and
		 * playback runnables run on it.
		 */
		private Handler mHandler;
		private boolean mNightDisplay;
		private Lang_Avail mLangAvail;
		private boolean mIsSpeaking = false;
		private Media.MediaEventListener mOnMediaEvent = null;
		private Media mMedia;
		private int mVolume;

		/** Private constructor because this wrapper should be used through VersionedCode only. */
		private TTS_Wrapper (Context aContext, boolean aNightDisplay)
		{
			mContext = aContext;
			mHandler = new Handler ();
			mNightDisplay = aNightDisplay;
			mIsSpeaking = false;
		}
		
		/** Unload TTS engine */
		private synchronized void shutdown ()
		{
			Log.i (getClass(), "shutdown TTS");
			mHandler.removeCallbacks (mTimeOut);	// Just in case it still triggers!
			try
			{
				if (mTts != null)
				{
					Log.i (getClass(), "TTS.shutdown");
					mTts.stop();
					mTts.shutdown();
					mTts = null;
				}
			}
			catch (Throwable e)
			{
				// Ignore failures while releasing the engine
			}
			if (mMedia != null)
			{
				mMedia.releaseMedia();
			}
			mIsSpeaking = false;
			// Clears the outer reference too, so every exit path leaves VersionedCode4 without a
			// wrapper.
			mTTS_Wrapper = null;	// Since its instance is now useless
		}
		
		public boolean isSpeaking()
		{
			return mIsSpeaking;
		}

		private void init (final Runnable aOnDone)
		{
			if (mIsSpeaking)
			{
				Log.i (TTS_Wrapper.class, "isLangAvail: already speaking");
			}
			else
			{
				Log.i (getClass(), "init...");
				// The engine loads asynchronously; onInit then tries the app locale, then its
				// language without country, then English, and shuts down if none is usable.
				mTts = new TextToSpeech (mContext, new TextToSpeech.OnInitListener()
				{
					@Override
					public void onInit (int aStatus)
					{
						Log.i (TTS_Wrapper.class, "init done");
						try
						{
							mLangAvail = Lang_Avail.NONE;
							if (aStatus == TextToSpeech.SUCCESS)
							{
								Locale loc = App.mLocale;
								int result = mTts.isLanguageAvailable (loc);
								
								if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
								{
									loc = new Locale (App.mLocale.getLanguage());	// Try without country?
									result = mTts.isLanguageAvailable (loc);
								}
								if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
								{
									result = mTts.isLanguageAvailable (Locale.ENGLISH);
									if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
									{
										Log.i (TTS_Wrapper.class, "not avail");
										shutdown();
									}
									else
									{
										mLangAvail = Lang_Avail.ENGLISH_ONLY;
										mTts.setLanguage (Locale.ENGLISH);
										Log.i (TTS_Wrapper.class, "lang ENG");
									}
								}
								else
								{
									mLangAvail = Lang_Avail.FULL;
									mTts.setLanguage (loc);
									Log.i (TTS_Wrapper.class, "lang " + App.mLocaleStr + ":" + loc.getLanguage());
								}
							}
							else
							{
								Log.i (TTS_Wrapper.class, "did not init");
								shutdown();
							}
						}
						catch (Exception e)	// Safety
						{
							Log.e (TTS_Wrapper.class, "init fail", e);
							shutdown();
						}
						finally
						{
							// Runs on success and failure alike, so callers learn the outcome
							// through getTTSLangAvailability rather than from whether the callback
							// fires.
							aOnDone.run();
						}
					}
				});
			}
		}

		private void speak (String aMsg, int aVol, Media.MediaEventListener aOnMediaEvent)
		{
			Log.i (getClass(), "msg to speak: " + aMsg);
			if (mIsSpeaking)
			{
				Log.i (TTS_Wrapper.class, "speak: already speaking");
			}
			else
			{
				mOnMediaEvent = aOnMediaEvent;
				mVolume = aVol;
				// Set before synthesis so any further speak call is ignored until shutdown clears
				// it.
				mIsSpeaking = true;
				Log.i (TTS_Wrapper.class, "synthesizing...");
				HashMap<String, String> myHashRender = new HashMap<String, String>();	// Synthesized speech is put in a file: no playback
				// onUtteranceCompleted() callback will never be called unless we add this information
				myHashRender.put (TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, aMsg);
				int rslt;
				// Armed before synthesis and removed only by shutdown, so synthesis plus playback
				// must finish within 30 seconds or the wrapper is torn down mid-play.
				mHandler.postDelayed (mTimeOut, MAX_UTTERANCE_LEN);
				
				rslt = mTts.setOnUtteranceCompletedListener (new TextToSpeech.OnUtteranceCompletedListener()
					{
						@Override
						public void onUtteranceCompleted (final String aUtteranceId)
						{
							// Playback is posted to the handler's thread rather than started
							// inside the engine's callback.
							mHandler.post (mPlayUtteranceFile);
						}
					});
				if (rslt == TextToSpeech.SUCCESS && mTts != null)
				{
					Log.i (TTS_Wrapper.class, "set listener");
					// A null file is treated the same as a failed synthesis and ends the wrapper.
					File file = FileData.appFile (TTS_FILE);
					if (file != null)
					{
						rslt = mTts.synthesizeToFile (aMsg, myHashRender, file.getAbsolutePath());
					}
					if (file != null && rslt == TextToSpeech.SUCCESS)
					{
						Log.i (TTS_Wrapper.class, "synthesizing " + aMsg);
					}
					else
					{
						Log.w (TTS_Wrapper.class, "synthesizing failed");
						shutdown();
					}
				}
				else
				{
					Log.w (TTS_Wrapper.class, "set listener failed");
					shutdown();
				}
			}
		}

		private Runnable mPlayUtteranceFile = new Runnable ()	// Immediately, after created by TTS.synthesizeToFile()
		{
			@Override
			public void run()
			{
				Log.w (TTS_Wrapper.class, "playing speech utterance");
				mMedia = new Media (mContext, -1, false);
				// Scales the requested volume down, for example 50 becomes (int)(0.6 * 50) = 30
				// and 7 becomes 4.
				mMedia.setFileVolume ((int)(SPEECH_VOLUME_FAC * mVolume));
				
				Media.MediaEventListener onMediaEvent = new Media.MediaEventListener ()
				{
					@Override
					public void onMediaStarted (int aSoundId)
					{
						if (mOnMediaEvent != null)
						{
							// Listeners receive -1 rather than Media's own sound id, for both
							// start and end.
							mOnMediaEvent.onMediaStarted (-1);
						}
					}

					/** Utterance sound played successfully. */
					@Override
					public void onMediaEnded (int aSoundId)
					{
						if (mOnMediaEvent != null)
						{
							mOnMediaEvent.onMediaEnded (-1);
						}
						mOnMediaEvent = null;
						// Finished playback is the normal end of a wrapper's life and also cancels
						// the pending timeout.
						shutdown();
					}
				};
				// Play the synthesized file
				mMedia.playFile (FileData.appFile (TTS_FILE).getAbsolutePath(), mNightDisplay, onMediaEvent);
			}
		};

		private Runnable mTimeOut = new Runnable ()
		{
			@Override
			public void run()
			{
				Log.i (TTS_Wrapper.class, "timeout");
				shutdown();
			}
		};

		/** Limit speaking time to TTS engine before giving up */
		private static final int MAX_UTTERANCE_LEN = 30 * 1000;	// ms

		/** Name of file holding converted text-to-speech message */
		private static final String TTS_FILE = "tts.wav";

		/** TTS engine interfacing instance */
		private TextToSpeech mTts;

		/** Reduces the TTS volume relative to a WAV file's volume. */
		private static final float SPEECH_VOLUME_FAC = 0.6F;
	}
}
