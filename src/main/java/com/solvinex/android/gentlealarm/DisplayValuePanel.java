/*
 * Adds a hidden percentage panel to the activity's content and shows it for a moment each time
 * setValue is called. setMode sets the label, setValue fills in the number and the bar, and one
 * Runnable on the handler hides the panel again, so a run of values keeps pushing the hide back.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small panel in the middle of the screen that shows a volume or brightness value in percent
 * for a moment. It lies over the activity's layout and is built again with each layout.
 */
public class DisplayValuePanel {

	public enum ValuePanelMode {
		VOLUME,
		BRIGHTNESS
	}

	/**
	 * How long, in milliseconds, the panel stays after the last value.
	 */
	private static final int SHOW_DURATION = 2000;

	private final Activity mActivity;
	private final Handler mHandler;
	private final View mwPanel;
	private final TextView mwLabel, mwValue;
	private final ProgressBar mwBar;

	private final Runnable mHide = new Runnable() {
		public void run() {
			mwPanel.setVisibility(View.GONE);
		}
	};

	/**
	 * @param flag not used: all callers pass false, the default look
	 */
	public DisplayValuePanel(Activity activity, Handler handler, boolean flag) {
		mActivity = activity;
		// Without a handler from the caller, a new one is bound to the constructing thread's
		// looper.
		mHandler = (handler != null) ? handler : new Handler();
		// The content view must already be set, because the panel is inflated into it and added on
		// top.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		mwPanel = activity.getLayoutInflater().inflate(R.layout.display_value_panel, content, false);
		mwPanel.setVisibility(View.GONE);
		activity.addContentView(mwPanel, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mwLabel = (TextView) mwPanel.findViewById(R.id.display_value_label);
		mwValue = (TextView) mwPanel.findViewById(R.id.display_value_text);
		mwBar = (ProgressBar) mwPanel.findViewById(R.id.display_value_bar);
		// With a maximum of 100, the progress equals the clamped percent.
		mwBar.setMax(100);
		setMode(ValuePanelMode.VOLUME);
	}

	/**
	 * Selects what the panel shows; it does not show the panel.
	 */
	public void setMode(ValuePanelMode mode) {
		mwLabel.setText(mode == ValuePanelMode.BRIGHTNESS ? R.string.display_value_brightness : R.string.display_value_volume);
	}

	/**
	 * Shows the panel with the value (0..100 percent) and hides it again after a moment.
	 */
	public void setValue(int percent) {
		// Out-of-range values are clamped: 130 shows 100 and -5 shows 0.
		percent = Math.max(0, Math.min(100, percent));
		mwBar.setProgress(percent);
		mwValue.setText(mActivity.getString(R.string.display_value_percent, percent));
		mwPanel.setVisibility(View.VISIBLE);
		// Keeps the panel above views added after it, such as the toolbox.
		mwPanel.bringToFront();
		// Removing the pending hide first means each new value gets the full two seconds again.
		mHandler.removeCallbacks(mHide);
		mHandler.postDelayed(mHide, SHOW_DURATION);
	}

	public void hide() {
		mHandler.removeCallbacks(mHide);
		mwPanel.setVisibility(View.GONE);
	}
}
