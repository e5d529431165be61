/*
 * Holds one view and a duration, and fades the view in or out with an alpha animation. Visibility
 * is changed at the start of each fade, so later calls already see the target state.
 */
package com.solvinex.android.gentlealarm;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view in (VISIBLE) or out (INVISIBLE, so the layout keeps its place). The view may be
 * null; then nothing happens.
 */
public class ViewAnimation {

	private final View mView;
	private final int mDuration;

	public ViewAnimation(View view, int durationMs) {
		mView = view;
		mDuration = durationMs;
	}

	public void fadeOn() {
		if (mView == null) return;
		// already shown (a view fading out is already INVISIBLE)
		if (mView.getVisibility() == View.VISIBLE) return;
		// Stops a running fade-out first, so the fade-in starts from transparent instead of
		// overlapping it.
		mView.clearAnimation();
		mView.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(mDuration);
		mView.startAnimation(anim);
	}

	public void fadeOff() {
		if (mView == null) return;
		// Any state but VISIBLE, including GONE, counts as already hidden.
		if (mView.getVisibility() != View.VISIBLE) return;
		mView.clearAnimation();
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(mDuration);
		// hidden right away; the animation still draws the fade
		mView.setVisibility(View.INVISIBLE);
		mView.startAnimation(anim);
	}
}
