/*
 * Wraps an Android TextToSpeech engine for a single announcement. The constructor starts the
 * engine, picks the app language, its bare language or English, and then runs the caller's
 * callback. speak synthesizes the text into an app file under a timeout, and once synthesis
 * completes, a Media player with the TTS id plays at a scaled volume while its events are
 * forwarded to the caller's listener. A timeout, a failed synthesis, and the end of playback or a
 * playback error each lead to shutdown; after that, speak only reports the end.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class TTS {
    /**
     * App file that synthesizeToFile writes to, looked up through FileData.appFile.
     */
    public final static String TTS_FILE="tts.wav";

    /**
     * Playback volume factor: 80 plays at 56, and a night-display volume of 100 plays at 70.
     */
    private final static float SPEECH_VOLUME_FAC = 0.7f;

    /**
     * Milliseconds allowed from speak until synthesis reports completion; after that mTimeOut
     * reports an error.
     */
    private final static int MAX_WAIT_TIME = 15000;

    private Context mContext;
    /**
     * Read by Service_TTS.onStart to refuse new starts while this instance is busy.
     */
    private boolean mIsSpeaking = false;

    private int mVolume;
    private Media mMedia;
    private TextToSpeech mTts;
    private Media.OnMediaListener mMediaListener;
    /**
     * Null until onInit runs; onInit sets it on every path before onDone runs.
     */
    private Service_TTS.Lang_Avail mLangAvail;
    private Handler mHandler;
    private boolean mNightDisplay;

    public TTS(Context context, boolean isNightDisplay, final Runnable onDone) {
        mContext = context;
        // Bound to the constructing thread's looper; timeouts and playback are posted here.
        mHandler = new Handler();
        mNightDisplay = isNightDisplay;
        // Busy from the start: the engine's init counts as speaking until shutdown.
        mIsSpeaking = true;

        Log.i(getClass(), "init...");
        mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                // The engine is not there yet (a failure reported from within its constructor) or
                // shutdown already nulled it: onDone still runs, once this constructor has returned.
                if (mTts == null) {
                    mLangAvail = Service_TTS.Lang_Avail.NONE;
                    mHandler.post(onDone);
                    return;
                }
                Log.i(TTS.class,"init done");

                try {
                    mLangAvail = Service_TTS.Lang_Avail.NONE;

                    // With App.mLocale de_AT missing, the bare "de" is tried next and gives FULL;
                    // if that fails too, English gives ENGLISH_ONLY, and otherwise the level stays
                    // NONE.
                    if (status == TextToSpeech.SUCCESS) {
                        Locale ln = App.mLocale;
                        int rslt = mTts.isLanguageAvailable(ln);
                        if (rslt == TextToSpeech.LANG_MISSING_DATA || rslt == TextToSpeech.LANG_NOT_SUPPORTED) {
                            ln = new Locale(App.mLocale.getLanguage());
                            rslt = mTts.isLanguageAvailable(ln);
                        }

                        if (rslt != TextToSpeech.LANG_MISSING_DATA && rslt != TextToSpeech.LANG_NOT_SUPPORTED) {
                            mLangAvail = Service_TTS.Lang_Avail.FULL;
                            mTts.setLanguage(ln);
                            Log.i(TTS.class, "lang " + App.mLocaleStr + ":" + mTts.getLanguage());
                        } else {
                            rslt = mTts.isLanguageAvailable(Locale.ENGLISH);
                            if (rslt != TextToSpeech.LANG_MISSING_DATA && rslt != TextToSpeech.LANG_NOT_SUPPORTED) {
                                mLangAvail = Service_TTS.Lang_Avail.ENGLISH_ONLY;
                                mTts.setLanguage(Locale.ENGLISH);
                                Log.i(TTS.class,"lang ENG");
                            } else {
                                Log.i(TTS.class,"not avail");
                            }
                        }
                    } else {
                        Log.i(TTS.class,"did not init");
                        // The callback still runs afterwards: a following speak finds mTts null
                        // and reports mediaEnded, so the service broadcasts completion and stops.
                        shutdown();
                    }
                } catch (Exception e) {
                    Log.e(TTS.class,"init fail", e);
                    shutdown();
                }
                finally {
                    // Runs on success, failure and exception alike, so the owner always gets its
                    // callback.
                    onDone.run();
                }
            }
        });
    }

    /**
     * Synchronized and repeatable. It can be reached from init, the timeout, playback callbacks
     * and failed synthesis. It clears the listener and the pending timeout first and stops the
     * speech's playback, so no callback fires afterwards.
     */
    public synchronized void shutdown() {
        Log.i(getClass(), "shutdown TTS");
        mMediaListener = null;
        mHandler.removeCallbacks(mTimeOut);
        if (mMedia != null) {
            mMedia.setOnMediaListener(null);
            mMedia.stop(0, 0);
        }

        try {
            if (mTts != null) {
                Log.i(getClass(), "TTS.shutdown");
                mTts.stop();
                mTts.shutdown();
                mTts = null;
            }
        } catch (Throwable e) {}
        mIsSpeaking = false;
    }

    public boolean isSpeaking() {
        return mIsSpeaking;
    }

    public void speak(String text, int stream, int volume, Media.OnMediaListener listener) {
        // Reached after shutdown or a failed init; reporting an end lets the caller finish
        // normally.
        if (mTts == null) {
            listener.mediaEnded(Media.MediaID.TTS);
            return;
        }

        Log.i(getClass(), "speak vol=" + volume + ", msg: " + text);

		mMediaListener = listener;
        mIsSpeaking = true;

		Log.i(getClass(), "synthesizing...");

		HashMap<String, String> myHashRender = new HashMap<String, String>();
		// The completion listener of this API only fires for requests with an utterance id; the
		// text itself serves as that id.
		myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);

        //set timeout for setOnUtteranceCompletedListener & synthesizeToFile to take
        mHandler.postDelayed(mTimeOut, MAX_WAIT_TIME);

        mVolume = volume;
        int rslt = mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            public void onUtteranceCompleted(String uttId) {
                mHandler.removeCallbacks(mTimeOut);
                // Posted to the handler so playback starts on the constructing thread, not on the
                // engine's callback thread.
                mHandler.post(mPlayUtteranceFile);
            }
        });

		// mTts is checked again because a concurrent shutdown can null it.
		if (rslt == TextToSpeech.SUCCESS && mTts != null) {
		    Log.i(getClass(), "set listener");
			File file = FileData.appFile(TTS_FILE);
			if (file != null) {
			    rslt = mTts.synthesizeToFile(text, myHashRender, file.getAbsolutePath());
            }
			if (file == null || rslt != TextToSpeech.SUCCESS) {
                Log.w(getClass(), "synthesizing failed");
			}
            else {
                Log.i(getClass(), "synthesizing "+text);
                return;
			}
        }
		else {
	        Log.w(getClass(), "set listener failed");
        }
        // Every failed step of synthesis ends here: the caller hears of the error first, then the
        // engine is released.
        listener.mediaError(Media.MediaID.TTS);
        shutdown();
    }

    /**
     * Fires if synthesis does not complete in MAX_WAIT_TIME; the listener is null if shutdown
     * already ran.
     */
    private Runnable mTimeOut = new Runnable() {
        public void run() {
            Log.i(TTS.class, "timeout");
            if (mMediaListener != null) {
                mMediaListener.mediaError(Media.MediaID.TTS);
            }
            shutdown();
        }
    };

    private Runnable mPlayUtteranceFile = new Runnable() {
        public void run() {
            Log.w(TTS.class, "playing speech utterance");
            int strm = (mNightDisplay ? AudioManager.STREAM_MUSIC : Media.getPreferredAudioStream(mContext));
            mMedia = new Media(mContext, Media.MediaID.TTS, strm, false);
            mMedia.setForceTTSOnMediaStream(mNightDisplay);
            // Start arguments other than the scaled volume, the TTS sound type and the listener
            // are passed as zero, null or false.
            mMedia.start(0, 0, (int)(SPEECH_VOLUME_FAC*mVolume), 0, Media.SoundType.TTS, null, false, false, new Media.OnMediaListener() {
                @Override
                public void mediaError(Media.MediaID mediaId) {
                    if (mMediaListener != null) {
                        mMediaListener.mediaError(mediaId);
                    }
                    // The event is forwarded before shutdown because shutdown clears
                    // mMediaListener.
                    shutdown();
                }
                @Override
                public void mediaStarted(Media.MediaID mediaId) {
                    if (mMediaListener != null) {
                        mMediaListener.mediaStarted(mediaId);
                    }
                }
                @Override
                public void mediaChanged(Media.MediaID mediaId, String[] mediaData) {}
                @Override
                public void mediaEnded(Media.MediaID mediaID) {
                    if (mMediaListener != null) {
                        mMediaListener.mediaEnded(mediaID);
                    }
                    shutdown();
                }
            });
        }
    };

    /**
     * FULL selects the resource strings in Service_TTS; any other value selects the English
     * constants.
     */
    public Service_TTS.Lang_Avail getTTSLangAvailability() {
        return mLangAvail;
    }
}
