/*
 * Runs a Runnable on a new worker thread and reports the outcome on the main thread. The worker
 * posts finish with whether the work returned normally, and finish runs onDone or onAbort at most
 * once. Configure with setOnDone, setOnAbort and showProgressDialog before calling start, because
 * start launches the thread at once. The mFinished flag is shared by the worker's posted call, the
 * dialog's cancel listener and kill; whichever sets it first wins, and every later finish returns
 * without doing anything.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a piece of work on a worker thread, optionally behind a progress dialog, and then runs
 * onDone (work completed) or onAbort (work failed or was cancelled) on the UI thread. After kill()
 * neither runs.
 */
@SuppressWarnings("deprecation")
public class ThreadHandler {

	private final Runnable mWork;
	/**
	 * Bound to the main looper, so finish, and with it onDone and onAbort, runs on the UI thread
	 * whichever thread called start.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mOnDone;
	private Runnable mOnAbort;
	private ProgressDialog mDialog;
	private Thread mThread;
	private volatile boolean mFinished;		// onDone/onAbort ran or will not run any more

	public ThreadHandler(Runnable work) {
		mWork = work;
	}

	public ThreadHandler setOnDone(Runnable onDone) {
		mOnDone = onDone;
		return this;
	}

	public ThreadHandler setOnAbort(Runnable onAbort) {
		mOnAbort = onAbort;
		return this;
	}

	/** Shows a progress dialog while the work runs; a cancelable one aborts the work when cancelled. */
	public ThreadHandler showProgressDialog(Activity activity, String message, boolean cancelable) {
		try {
			mDialog = new ProgressDialog(activity);
			mDialog.setMessage(message);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(cancelable);
			if (cancelable) {
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Log.i(ThreadHandler.class, "cancelled");
						// The interrupt only stops work that checks for interruption. If the
						// worker still completes, its posted finish finds mFinished already set
						// and returns, so onDone never follows onAbort.
						if (mThread != null) mThread.interrupt();
						finish(false);
					}
				});
			}
			mDialog.show();
		} catch (Exception ex) {
			Log.e(getClass(), "showProgressDialog", ex);
			// With no dialog, dismissDialog does nothing and the work runs without a visible
			// indicator.
			mDialog = null;
		}
		return this;
	}

	public void start() {
		mThread = new Thread(new Runnable() {
			public void run() {
				boolean completed = false;
				try {
					mWork.run();
					completed = true;
				} catch (Throwable ex) {
					Log.e(ThreadHandler.class, "work failed", ex);
				}
				// Copied into a final local so the posted Runnable can read it.
				final boolean ok = completed;
				mHandler.post(new Runnable() {
					public void run() {
						finish(ok);
					}
				});
			}
		}, "ThreadHandler");
		mThread.start();
	}

	/** Stops waiting for the work: dismisses the dialog, runs neither onDone nor onAbort. */
	public void kill() {
		mFinished = true;
		if (mThread != null) mThread.interrupt();
		dismissDialog();
	}

	// UI thread
	private void finish(boolean completed) {
		if (mFinished) return;
		mFinished = true;
		dismissDialog();
		Runnable r = completed ? mOnDone : mOnAbort;
		if (r != null) r.run();
	}

	private void dismissDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
		} catch (Exception ex) {
			Log.e(getClass(), "dismissDialog", ex);
		}
		mDialog = null;
	}
}
