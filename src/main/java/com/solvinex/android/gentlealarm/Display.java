/*
 * Keeps one shared set of extras for whichever clock screen is in front: a full-size background
 * image behind the screen's layout, and a toolbox strip laid over its bottom. init() rebinds to
 * the current activity, drops the last screen's listeners and tool choices, recreates any missing
 * views, paints the background and attaches the gestures. The screen then registers its listeners
 * and enables its tools. A tool tap either starts a dialog activity, which reports back later
 * through the on...Changed methods, or acts at once, as the font, font-size and brightness tools
 * do. The toolbox shows only while toolbox mode is on and the screen is not darkened.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * The customisable clock screens (main screen and night display). One instance lives in
 * App.mDisplay and is bound by init() to the screen in front. It paints the screen background
 * from the per-screen preferences, attaches the touch gestures and shows the toolbox, whose tool
 * buttons open the tools for background, clock colour, date and time format, font, orientation
 * and (night display) brightness and font size. Tool dialogs write their preference and call
 * back one of the on...Changed methods, which forward the change to the screen's listeners.
 * The platform class android.view.Display is always written fully qualified in this package.
 */
public class Display {

	/**
	 * The ordinal is part of the per-screen preference keys (bg_, bgint_, orient_, time_color_),
	 * so the order must not change. MAIN and NIGHT share their ordinals with
	 * Activity_DialogWallpaper.CallerDialogWallpaper.
	 */
	public enum DisplayID {
		MAIN,
		NIGHT,
		ALARM
	}

	/**
	 * The tools of the toolbox. Visibility is global state; init() hides all of them and the
	 * screen then enables the ones it offers.
	 */
	public enum ToolButton {
		BACKGROUND(R.id.display_tool_background),
		COLOR(R.id.display_tool_color),
		DATE(R.id.display_tool_date),
		FONT(R.id.display_tool_font),
		ORIENTATION(R.id.display_tool_orientation),
		TIME(R.id.display_tool_time),
		BRIGHTNESS(R.id.display_tool_brightness),
		FONTSIZE(R.id.display_tool_fontsize);

		private final int mViewId;
		/**
		 * Enum constants are single instances, so this flag is shared by all screens until the
		 * next init().
		 */
		private boolean mVisible;

		ToolButton(int viewId) {
			mViewId = viewId;
		}

		public void setVisibility(boolean visible) {
			mVisible = visible;
			// an open toolbox shows the change at once
			if (App.mDisplay != null) App.mDisplay.updateToolButtons();
		}
	}

	public interface OnSettingChangedListener {
		void onSettingChanged(Integer value);
	}

	/**
	 * Number of fonts the FONT tool cycles through: ids 0..4 (see Preferences.getPrefFont).
	 */
	private static final int NUM_FONTS = 5;

	private DisplayID mDisplayID = DisplayID.MAIN;
	private Activity mActivity;
	/**
	 * mToolboxMode survives rebinding to the same screen; mScreenDarkened is cleared on every
	 * init().
	 */
	private boolean mToolboxMode, mScreenDarkened;

	private View mwToolbox;
	private ImageView mwBg;
	private final Background mBackground = new Background();

	private OnSettingChangedListener mToolboxModeListener, mFontSizeModeListener,
			mBackgroundChangedListener, mColorChangedListener, mFontChangedListener,
			mOrientationChangedListener, mDateChangedListener;

	public Display() {
	}

	/**
	 * Binds the display to a screen. Called on every resume and after every layout rebuild, so it
	 * finds its views in the current content view again. The screen sets its listeners and tool
	 * buttons afterwards.
	 */
	public void init(DisplayID id, Activity activity, Gestures.OnGestureEvent gestureEvent, Gestures.OnTapEvent tapEvent) {
		Log.i(getClass(), "init " + id + " " + activity.getClass().getSimpleName());

		// the toolbox stays open when the same screen comes back, e.g. from a tool dialog
		if (id != mDisplayID) mToolboxMode = false;
		mDisplayID = id;
		mActivity = activity;
		mScreenDarkened = false;

		// The listeners are dropped so that a screen bound earlier is never called after another
		// screen takes over.
		mToolboxModeListener = null;
		mFontSizeModeListener = null;
		mBackgroundChangedListener = null;
		mColorChangedListener = null;
		mFontChangedListener = null;
		mOrientationChangedListener = null;
		mDateChangedListener = null;
		// The flag is written directly rather than through setVisibility, which would refresh the
		// strip once per tool; showToolbox() at the end refreshes it once.
		for (ToolButton tool : ToolButton.values()) tool.mVisible = false;

		ensureViews();
		applyBackground();

		if (gestureEvent != null || tapEvent != null) {
			// The gestures listen on the whole content view, so they cover the background and the
			// screen's layout.
			View touchView = activity.findViewById(android.R.id.content);
			if (touchView != null) {
				Gestures gestures = new Gestures(activity, touchView);
				gestures.setOnGestureEventListener(gestureEvent);
				gestures.setOnTapEventListener(tapEvent);
			}
		}

		showToolbox();
	}

	public DisplayID getDisplayID() {
		return mDisplayID;
	}

	public void setOnToolboxModeListener(OnSettingChangedListener l) { mToolboxModeListener = l; }
	public void setOnFontSizeModeListener(OnSettingChangedListener l) { mFontSizeModeListener = l; }
	public void setOnBackgroundChangedListener(OnSettingChangedListener l) { mBackgroundChangedListener = l; }
	public void setOnColorChangedListener(OnSettingChangedListener l) { mColorChangedListener = l; }
	public void setOnFontChangedListener(OnSettingChangedListener l) { mFontChangedListener = l; }
	public void setOnOrientationChangedListener(OnSettingChangedListener l) { mOrientationChangedListener = l; }
	public void setOnDateChangedListener(OnSettingChangedListener l) { mDateChangedListener = l; }

	public boolean isToolboxMode() {
		return mToolboxMode;
	}

	/**
	 * Opens or closes the toolbox.
	 * @param notify tell the toolbox listener (1 opened, 0 closed)
	 */
	public void setToolboxMode(boolean on, boolean notify) {
		Log.i(getClass(), "setToolboxMode " + Util.toString(on));
		// The listener hears only about a real change; closing a closed toolbox notifies no one.
		boolean changed = (on != mToolboxMode);
		mToolboxMode = on;
		showToolbox();
		if (changed && notify && mToolboxModeListener != null) mToolboxModeListener.onSettingChanged(on ? 1 : 0);
	}

	/**
	 * @return true if Back closed the toolbox, false if the screen should handle it
	 */
	public boolean onBackKeyDown() {
		if (mToolboxMode) {
			setToolboxMode(false, true);
			return true;
		}
		return false;
	}

	/**
	 * While the night display is dark, the toolbox (which lies above the screen's dark overlay)
	 * is hidden as well.
	 */
	public void setScreenDarkened(boolean darkened) {
		mScreenDarkened = darkened;
		showToolbox();
	}

	public void onOrientationChanged(Integer orientation) {
		if (mOrientationChangedListener != null) {
			// Null asks the listener to apply the stored orientation of this screen.
			if (orientation == null) orientation = Preferences.getPrefOrientation(mActivity, mDisplayID);
			mOrientationChangedListener.onSettingChanged(orientation);
		}
	}

	/**
	 * Time and date format changes both arrive here.
	 */
	public void onDateChanged(Integer none) {
		if (mDateChangedListener != null) mDateChangedListener.onSettingChanged(none);
	}

	/**
	 * The listeners always get the stored clock colour of this screen; the argument only asks for
	 * a refresh (the wallpaper dialog passes 0).
	 */
	public void onColorChanged(Integer ignored) {
		// Nothing is sent before the first init(), when there is no activity to read the
		// preference from.
		if (mColorChangedListener != null && mActivity != null)
			mColorChangedListener.onSettingChanged(Preferences.getPrefTimeColor(mActivity, mDisplayID));
	}

	public void onBackgroundChanged(Integer ignored) {
		applyBackground();
		// The background is already repainted, so the listener only gets null as a signal.
		if (mBackgroundChangedListener != null) mBackgroundChangedListener.onSettingChanged(null);
	}


	/**
	 * Makes sure the background view (behind the screen's layout) and the toolbox (above it) are
	 * part of the current content view; setContentView removes them.
	 */
	private void ensureViews() {
		if (mActivity == null) return;
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		if (content == null) return;

		mwBg = (ImageView) content.findViewById(R.id.display_bg);
		// Index 0 makes the background the first child of the content view, so everything else is
		// drawn over it.
		if (mwBg == null) {
			mwBg = new ImageView(mActivity);
			mwBg.setId(R.id.display_bg);
			mwBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			content.addView(mwBg, 0, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		mwToolbox = content.findViewById(R.id.display_toolbox);
		// Click listeners are attached only when the toolbox is newly inflated, so a toolbox that
		// is reused never gets them twice.
		if (mwToolbox == null) {
			mwToolbox = mActivity.getLayoutInflater().inflate(R.layout.display_toolbox, content, false);
			// addContentView adds the toolbox after the screen's layout, so it lies above it and
			// sits at the bottom.
			mActivity.addContentView(mwToolbox, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			for (final ToolButton tool : ToolButton.values()) {
				mwToolbox.findViewById(tool.mViewId).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { onTool(tool); }
				});
			}
			mwToolbox.findViewById(R.id.display_tool_close).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { setToolboxMode(false, true); }
			});
		}
	}

	private void applyBackground() {
		ensureViews();
		if (mActivity == null || mwBg == null) return;
		String bg = Preferences.getPrefBg(mActivity, mDisplayID);
		Log.i(getClass(), "background " + mDisplayID + " " + bg);
		mBackground.setBackground(mActivity, mwBg, bg, Preferences.getPrefBgIntensity(mActivity, mDisplayID));
	}

	private void showToolbox() {
		ensureViews();
		if (mwToolbox == null) return;
		updateToolButtons();
		// Darkening hides the strip but keeps mToolboxMode, so the toolbox comes back when the
		// screen lights up again.
		mwToolbox.setVisibility(mToolboxMode && !mScreenDarkened ? View.VISIBLE : View.GONE);
		// bringToFront keeps the toolbox above views added to the content later.
		if (mToolboxMode) mwToolbox.bringToFront();
	}

	void updateToolButtons() {
		if (mwToolbox == null) return;
		for (ToolButton tool : ToolButton.values()) {
			View v = mwToolbox.findViewById(tool.mViewId);
			if (v != null) v.setVisibility(tool.mVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts the tool. Dialog tools store the setting themselves and call back the matching
	 * on...Changed method.
	 */
	private void onTool(ToolButton tool) {
		Activity a = mActivity;
		// Taps are ignored while the toolbox is closed, before any hint or tool is handled.
		if (a == null || !mToolboxMode) return;
		Log.i(getClass(), "tool " + tool);
		// the settings hint ("tap a setting to change it") has been followed
		ToastManager.hintObserved(a, ToastManager.Hint.H_SETTINGS);
		Intent intent = null;
		switch (tool) {
		case BACKGROUND:
			intent = new Intent(a, Activity_DialogWallpaper.class);
			// Only the night display gets the NIGHT caller; MAIN and ALARM both open the wallpaper
			// dialog as MAIN.
			intent.putExtra(Activity_DialogWallpaper.EXTRA_CALLER, (mDisplayID == DisplayID.NIGHT
					? Activity_DialogWallpaper.CallerDialogWallpaper.NIGHT : Activity_DialogWallpaper.CallerDialogWallpaper.MAIN).ordinal());
			intent.putExtra(Activity_DialogWallpaper.EXTRA_BG, Preferences.getPrefBg(a, mDisplayID));
			intent.putExtra(Activity_DialogWallpaper.EXTRA_BGINT, Preferences.getPrefBgIntensity(a, mDisplayID));
			intent.putExtra(Activity_DialogWallpaper.EXTRA_UIINT, Preferences.getPrefUiIntensity(a));
			break;
		case COLOR:
			intent = new Intent(a, Activity_DialogColorPicker.class);
			intent.putExtra("caller", Activity_DialogColorPicker.CallerDialogColorPicker.DISPLAY.ordinal());
			intent.putExtra("col", Preferences.getPrefTimeColor(a, mDisplayID));
			break;
		case DATE:
			intent = new Intent(a, Activity_DialogDateFormat.class);
			intent.putExtra("widget", false);
			break;
		case TIME:
			intent = new Intent(a, Activity_DialogTimeFormat.class);
			break;
		case ORIENTATION:
			intent = new Intent(a, Activity_DialogOrientation.class);
			break;
		case FONT:
			// Cycles the font ids in order and wraps: 4 becomes (4 + 1) % 5 = 0.
			int font = (Preferences.getPrefFontId(a) + 1) % NUM_FONTS;
			Preferences.setPrefFontId(a, font);
			if (mFontChangedListener != null) mFontChangedListener.onSettingChanged(font);
			break;
		case FONTSIZE:
			// the toolbox closes so that swipes and volume keys act on the clock
			setToolboxMode(false, true);
			Toast.makeText(a, R.string.display_hint_fontsize, Toast.LENGTH_LONG).show();
			if (mFontSizeModeListener != null) mFontSizeModeListener.onSettingChanged(null);
			break;
		case BRIGHTNESS:
			// brightness follows vertical moves at the left edge of the screen
			Toast.makeText(a, R.string.display_hint_brightness, Toast.LENGTH_LONG).show();
			break;
		}
		// Only the dialog tools set an intent; FONT, FONTSIZE and BRIGHTNESS have already acted.
		if (intent != null) {
			// screens opened from the night display keep its brightness
			if (mDisplayID == DisplayID.NIGHT) intent.putExtra("brightness", Preferences.getPrefBrightness(a));
			try {
				a.startActivity(intent);
			} catch (Exception ex) {
				// A failure to start the tool's activity is reported instead of being thrown to
				// the click handler.
				Util.reportError(getClass(), "tool " + tool, ex, true);
			}
		}
	}
}
