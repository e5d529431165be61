/*
 * Puts a puzzle dialog between the user and dismissing or snoozing an alarm, choosing the sum
 * puzzle or, for every other type, the dot-path puzzle. Both kinds share one Outcome: the dialog's
 * onStart lowers the alarm volume through shown(), a correct solution calls solved(), and the
 * cancel listener and onStop both end in cancelled(). Outcome keeps only the first of these
 * results, so the dismiss that follows a solution is silent. The volume is restored with whichever
 * result comes first.
 */
package com.solvinex.android.gentlealarm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Random;

/**
 * The puzzles that guard dismissing or snoozing an alarm: DOTS (Dialog_Captcha, repeat a path of
 * dots) and MATH (solve a number of sums within a time limit).
 * 
 * The listener hears exactly once: onPuzzleSolved, or onPuzzleCancelled when the dialog goes away
 * unsolved (back key, cancel(), giving up). Callers replace the OnDismissListener, so this works
 * from the cancel listener and the dialog's onStart/onStop. While the puzzle is shown, the alarm
 * plays at low volume.
 */
public class Dialog_Puzzle {

	/** Stored as ordinal in the profiles: only ever append. 0 = no puzzle. */
	public enum PuzzleType { NONE, DOTS, MATH }

	public interface PuzzleListener {
		void onPuzzleSolved();
		void onPuzzleCancelled();
	}

	private Dialog_Puzzle() {
	}

	/** Maps a stored ordinal to its type; unknown values give DOTS. */
	public static PuzzleType getPuzzleType(int value) {
		PuzzleType[] types = PuzzleType.values();
		// Ordinals outside the enum fall back to DOTS: 0 gives NONE, 2 gives MATH, and -1 or 5
		// give DOTS.
		return value >= 0 && value < types.length ? types[value] : PuzzleType.DOTS;
	}

	/** Never null. isDismiss: the puzzle guards dismissing (true) or snoozing (false). NONE gives DOTS. */
	public static Dialog createPuzzleDialog(Context ctx, Alarm alarm, boolean isDismiss, PuzzleType type, PuzzleListener listener) {
		Log.i(Dialog_Puzzle.class, "createPuzzleDialog " + type + " dismiss=" + isDismiss);
		// The dialog's lifecycle hooks and its cancel listener all report to this one object,
		// which keeps only the first result.
		final Outcome outcome = new Outcome(alarm, listener);
		String title = ctx.getString(isDismiss ? R.string.puzzle_title_dismiss : R.string.puzzle_title_snooze);
		Dialog dlg;

		// Only MATH is tested, so NONE and DOTS both build the dot-path puzzle.
		if (type == PuzzleType.MATH) {
			dlg = new MathPuzzle(ctx, title, outcome);
		} else {
			dlg = new Dialog_Captcha(ctx, title, ctx.getString(R.string.puzzle_wrong), ctx.getString(R.string.puzzle_correct)) {
				@Override
				protected void onSolved() { outcome.solved(); }
				@Override
				protected void onStart() { super.onStart(); outcome.shown(); }
				@Override
				protected void onStop() { outcome.gone(); super.onStop(); }
			};
		}
		// The back key and cancel() arrive here before onStop, so the later gone() finds the
		// result already taken.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) { outcome.cancelled(); }
		});
		return dlg;
	}

	/**
	 * Tells the listener once, and pairs the alarm's low-volume calls.
	 */
	private static final class Outcome {
		private final Alarm mAlarm;
		private final PuzzleListener mListener;
		/**
		 * Set by the first of solved() or cancelled(); every later call returns at once.
		 */
		private boolean mDone;
		/**
		 * True only while this Outcome has lowered the volume, so restoreVolume undoes just its
		 * own call, and only once.
		 */
		private boolean mLowVolume;

		Outcome(Alarm alarm, PuzzleListener listener) {
			mAlarm = alarm;
			mListener = listener;
		}

		void shown() {
			// A second onStart does not lower the volume again, and after a result the volume is
			// not lowered at all.
			if (!mDone && !mLowVolume && mAlarm != null && mAlarm.mMedia != null) {
				mLowVolume = true;
				mAlarm.mMedia.lowVolumeMode(true);
			}
		}

		void solved() {
			if (mDone) return;
			mDone = true;
			Log.i(Dialog_Puzzle.class, "solved");
			// On a solution the listener is told before the volume goes back; in cancelled() the
			// volume goes back first.
			if (mListener != null) mListener.onPuzzleSolved();
			restoreVolume();
		}

		void cancelled() {
			if (mDone) return;
			mDone = true;
			Log.i(Dialog_Puzzle.class, "cancelled");
			restoreVolume();
			if (mListener != null) mListener.onPuzzleCancelled();
		}

		/** the dialog went away: unsolved counts as cancelled */
		void gone() {
			cancelled();
		}

		private void restoreVolume() {
			// mAlarm.mMedia cannot be null here: mLowVolume is set only after shown() checked
			// both.
			if (mLowVolume) {
				mLowVolume = false;
				mAlarm.mMedia.lowVolumeMode(false);
			}
		}
	}

	/**
	 * Sums to solve: Preferences math count right answers in a row within the math time (seconds,
	 * 0 = no limit), at the math difficulty (0 easiest .. 3 hardest). A wrong answer gives a new
	 * sum; when the time is up, the count starts again.
	 */
	private static final class MathPuzzle extends Dialog {
		private final Outcome mOutcome;
		private final Random mRandom = new Random();
		private final Handler mHandler = new Handler();
		private final int mCount;
		private final int mTime;
		private final int mDifficulty;

		private final TextView mwStatus;
		private final TextView mwProblem;
		private final TextView mwFeedback;
		private final EditText mwAnswer;

		private int mSolvedCnt;
		private int mResult;
		private int mSecondsLeft;

		/**
		 * A countdown with one step per second. With a math time of 3, start() sets 3 and the
		 * ticks leave 2, then 1, then 0. At 0 the timeout text is shown and start() begins again
		 * from the first sum.
		 */
		private final Runnable mTick = new Runnable() {
			public void run() {
				if (--mSecondsLeft <= 0) {
					mwFeedback.setText(R.string.puzzle_math_timeout);
					start();
				} else {
					showStatus();
					mHandler.postDelayed(this, 1000);
				}
			}
		};

		MathPuzzle(Context ctx, String title, Outcome outcome) {
			super(ctx);
			mOutcome = outcome;
			// At least one sum is always needed; a stored 0 or a negative count becomes 1.
			mCount = Math.max(1, Preferences.getXMLPrefPuzzleMathCnt(ctx));
			mTime = Math.max(0, Preferences.getXMLPrefPuzzleMathTime(ctx));
			// The difficulty is clamped to 0..3, so 7 acts as 3 and -1 acts as 0.
			mDifficulty = Math.max(0, Math.min(3, Preferences.getXMLPrefPuzzleMathDifficulty(ctx)));

			setTitle(title);
			setContentView(R.layout.puzzle_math);
			setCancelable(true);
			mwStatus = (TextView)findViewById(R.id.puzzle_math_status);
			mwProblem = (TextView)findViewById(R.id.puzzle_math_problem);
			mwFeedback = (TextView)findViewById(R.id.puzzle_math_feedback);
			mwAnswer = (EditText)findViewById(R.id.puzzle_math_answer);

			findViewById(R.id.puzzle_math_ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { check(); }
			});
			mwAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Either the keyboard's Done action or any key-down event (such as a hardware
					// Enter) submits the answer.
					if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
						check();
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected void onStart() {
			super.onStart();
			mOutcome.shown();
			start();
		}

		@Override
		protected void onStop() {
			// Removing the tick first means no countdown runs while the dialog is hidden.
			mHandler.removeCallbacks(mTick);
			mOutcome.gone();
			super.onStop();
		}

		/** from the first sum again, with the full time */
		private void start() {
			mHandler.removeCallbacks(mTick);
			mSolvedCnt = 0;
			mSecondsLeft = mTime;
			// With no limit (0) the tick is never posted, and the seconds left are never shown.
			if (mTime > 0) mHandler.postDelayed(mTick, 1000);
			nextProblem();
		}

		private void check() {
			String text = mwAnswer.getText().toString().trim();
			int answer;
			try {
				// Empty text, non-numbers and numbers too large for an int throw here. The input
				// is then ignored without feedback, and the same sum stays.
				answer = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				return;
			}
			if (answer == mResult) {
				mwFeedback.setText(R.string.puzzle_correct);
				// Example with a count of 3: the third correct answer makes mSolvedCnt 3, and the
				// puzzle ends.
				if (++mSolvedCnt >= mCount) {
					mHandler.removeCallbacks(mTick);
					mOutcome.solved();
					// dismiss() leads to onStop, whose gone() does nothing because solved() has
					// already set mDone.
					dismiss();
					return;
				}
			} else {
				mwFeedback.setText(R.string.puzzle_wrong);
			}
			nextProblem();
		}

		private void nextProblem() {
			int a, b;
			char op;
			// Difficulties 0 and 1 draw only + or -; difficulties 2 and 3 can also draw ×.
			int kind = mRandom.nextInt(mDifficulty >= 2 ? 3 : 2);	// 0 +, 1 -, 2 *
			switch (mDifficulty) {
				case 0:  a = rnd(1, 9);     b = rnd(1, 9);     break;
				case 1:  a = rnd(10, 99);   b = rnd(2, 9);     break;
				case 2:  a = rnd(10, 99);   b = rnd(10, 99);   break;
				default: a = rnd(100, 999); b = rnd(10, 99);   break;
			}
			if (kind == 2) {
				// products stay within what can be done in the head
				a = mDifficulty >= 3 ? rnd(11, 99) : rnd(2, 19);
				b = rnd(2, 9);
				op = '\u00d7';
				mResult = a * b;
			} else if (kind == 1) {
				// Swapping keeps the result at zero or above: 3 - 7 is shown as 7 - 3 = 4.
				if (a < b) { int t = a; a = b; b = t; }
				op = '-';
				mResult = a - b;
			} else {
				op = '+';
				mResult = a + b;
			}
			mwProblem.setText(a + " " + op + " " + b + " =");
			mwAnswer.setText("");
			showStatus();
		}

		private int rnd(int min, int max) {
			// Both bounds are included: rnd(1, 9) is 1 + nextInt(9), which gives 1..9.
			return min + mRandom.nextInt(max - min + 1);
		}

		private void showStatus() {
			// Passes the number of the sum being worked on (solved + 1) and the number needed, so
			// the first sum shows 1 of mCount.
			String status = getContext().getString(R.string.puzzle_math_progress, mSolvedCnt + 1, mCount);
			if (mTime > 0) status += "   " + getContext().getString(R.string.puzzle_math_seconds, mSecondsLeft);
			mwStatus.setText(status);
		}
	}
}
