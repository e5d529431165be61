/*
 * Keeps one process-wide instance that maps int ids to Android wake locks and keyguard locks, and
 * counts nested requests to pause other apps' audio through transient audio focus. A caller
 * acquires and gets an id, then hands that same id back to release. Wake-lock and keyguard ids
 * come from one shared counter. Every public method is synchronized on the instance, so the
 * counter, both maps and the pause count change one caller at a time.
 */
package com.solvinex.android.gentlealarm;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.HashMap;

/**
 * Process-wide owner of wake locks, keyguard locks and the pause of other media. Locks are handed
 * out as int ids (never -1), so they can pass between components (receiver -> alarm screen).
 */
@SuppressWarnings("deprecation")
public class WakeLock {

	/**
	 * Created by the first getInstance call and kept for the life of the process; later calls get
	 * it back whatever context they pass.
	 */
	private static WakeLock mInstance;

	private final Context mContext;
	private final HashMap<Integer, PowerManager.WakeLock> mWakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
	private final HashMap<Integer, KeyguardManager.KeyguardLock> mKeyguardLocks = new HashMap<Integer, KeyguardManager.KeyguardLock>();
	private int mNextId = 1;

	/**
	 * Depth of pauseMediatorPause calls not yet matched by pauseMediatorResume: focus is requested
	 * on the step from 0 to 1 and abandoned on the step from 1 to 0.
	 */
	private int mPauseCnt = 0;
	/**
	 * True only when the focus request was granted, so a resume never abandons focus that was not
	 * obtained.
	 */
	private boolean mHasAudioFocus = false;
	/**
	 * Focus changes are only logged; losing focus changes neither mPauseCnt nor mHasAudioFocus.
	 */
	private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			Log.i(WakeLock.class, "onAudioFocusChange " + focusChange);
		}
	};

	private WakeLock(Context ctx) {
		// The application context is kept when there is one, so the singleton does not hold on to
		// whichever component first asked for it.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static synchronized WakeLock getInstance(Context ctx) {
		if (mInstance == null) mInstance = new WakeLock(ctx);
		return mInstance;
	}

	private int newId() {
		int id = mNextId++;
		// Ids go 1, 2, 3 and so on; when the increment wraps past Integer.MAX_VALUE to a negative
		// value the counter restarts at 1, so every id handed out is positive.
		if (mNextId <= 0) mNextId = 1;
		return id;
	}

	/** Acquires a wake lock of the given PowerManager level and flags; returns its id. */
	public synchronized int acquireWakeLock(Context ctx, int levelAndFlags) {
		int id = newId();
		try {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(levelAndFlags, "GentleAlarm:wl" + id);
			// With reference counting off, the single release() in releaseWakeLock frees the lock.
			wl.setReferenceCounted(false);
			wl.acquire();
			mWakeLocks.put(id, wl);
			Log.i(getClass(), "acquireWakeLock " + id + " (" + levelAndFlags + ")");
		} catch (Exception ex) {
			Log.e(getClass(), "acquireWakeLock " + levelAndFlags, ex);
		}
		// If creating or acquiring failed, the id is still returned but nothing is stored under
		// it, so releasing it later does nothing.
		return id;
	}

	/** Releases the lock with that id; -1, unknown and already released ids are ignored. */
	public synchronized void releaseWakeLock(int id) {
		// The entry is removed first, so a second release of the same id finds nothing and does
		// nothing.
		PowerManager.WakeLock wl = mWakeLocks.remove(id);
		if (wl != null) {
			Log.i(getClass(), "releaseWakeLock " + id);
			try {
				if (wl.isHeld()) wl.release();
			} catch (Exception ex) {
				Log.e(getClass(), "releaseWakeLock " + id, ex);
			}
		}
	}

	/** Disables the keyguard; returns the id to pass to enableKeyguard, or -1 if that failed. */
	public synchronized int disableKeyguard(Context ctx) {
		try {
			// A failure after this point uses up the id and returns -1.
			int id = newId();
			KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock lock = km.newKeyguardLock("GentleAlarm:kg" + id);
			lock.disableKeyguard();
			mKeyguardLocks.put(id, lock);
			Log.i(getClass(), "disableKeyguard " + id);
			return id;
		} catch (Exception ex) {
			Log.e(getClass(), "disableKeyguard", ex);
			return -1;
		}
	}

	/** Re-enables the keyguard disabled under that id; always returns -1 (no lock held). */
	public synchronized int enableKeyguard(int id) {
		KeyguardManager.KeyguardLock lock = mKeyguardLocks.remove(id);
		if (lock != null) {
			Log.i(getClass(), "enableKeyguard " + id);
			try {
				lock.reenableKeyguard();
			} catch (Exception ex) {
				Log.e(getClass(), "enableKeyguard " + id, ex);
			}
		}
		return -1;
	}

	/** Pauses other apps' playback (music player) while alarm or night display runs; calls nest. */
	public synchronized void pauseMediatorPause(Context ctx) {
		// Only the outer call asks for focus; nested calls just raise the count. Transient focus
		// asks other players to pause until it is abandoned.
		if (mPauseCnt++ == 0) {
			try {
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				mHasAudioFocus = am.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
				Log.i(getClass(), "pauseMediatorPause " + Util.toString(mHasAudioFocus));
			} catch (Exception ex) {
				Log.e(getClass(), "pauseMediatorPause", ex);
			}
		}
	}

	/** Lets other apps' playback resume once the last pause is undone, if this class paused it. */
	public synchronized void pauseMediatorResume(Context ctx) {
		// A resume at count 0 is ignored. Pause, pause, resume, resume abandons focus only on the
		// last resume, and only if it was granted.
		if (mPauseCnt > 0 && --mPauseCnt == 0 && mHasAudioFocus) {
			try {
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(mFocusListener);
				Log.i(getClass(), "pauseMediatorResume");
			} catch (Exception ex) {
				Log.e(getClass(), "pauseMediatorResume", ex);
			}
			// Cleared even when abandoning threw, so the next outer pause starts afresh.
			mHasAudioFocus = false;
		}
	}
}
