/*
 * Shows only a colour picker dialog over a transparent activity window, then stores the picked
 * colour where the caller's kind says. onCreate decodes the extras into fields and opens the
 * dialog once; onCreateDialog builds it with mColor as the start colour and routes its colour
 * callback to onColorSelected. Each pick stores the colour and sets RESULT_OK with it, and
 * dismissing the dialog finishes the activity unless the dismissal comes from a configuration
 * change.
 */
package com.solvinex.android.gentlealarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hosts Dialog_ColorPicker for a caller given by the "caller" extra (CallerDialogColorPicker
 * ordinal), starting at the colour "col". With "trans" the incoming alpha is kept, since the
 * picker itself returns an opaque colour. Closing the picker finishes the activity.
 */
public class Activity_DialogColorPicker extends Activity {

	/**
	 * WALLPAPER_DIALOG returns the colour as result "col"; WIDGET_FONT and WIDGET_BG store the
	 * widget colours; DISPLAY stores the clock colour of the current screen.
	 */
	public enum CallerDialogColorPicker { WALLPAPER_DIALOG, WIDGET_FONT, WIDGET_BG, DISPLAY };

	/**
	 * Dialog id shared by Util.showMyDialog, onCreateDialog and removeDialog.
	 */
	private static final int DIALOG_COLOR = 0;

	private CallerDialogColorPicker mCaller;
	private int mColor;
	private boolean mTransparency;
	private int mBrightness;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The activity window itself stays invisible; only the picker dialog is seen.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		Intent intent = getIntent();
		int caller = intent.getIntExtra("caller", CallerDialogColorPicker.WALLPAPER_DIALOG.ordinal());
		// An ordinal out of range falls back to WALLPAPER_DIALOG instead of throwing; e.g. 7 with
		// four constants gives WALLPAPER_DIALOG.
		mCaller = (caller >= 0 && caller < CallerDialogColorPicker.values().length)
				? CallerDialogColorPicker.values()[caller] : CallerDialogColorPicker.WALLPAPER_DIALOG;
		mColor = intent.getIntExtra("col", Color.BLACK);
		mTransparency = intent.getBooleanExtra("trans", false);
		mBrightness = intent.getIntExtra("brightness", 0);
		Log.i(getClass(), "caller " + mCaller.toString() + ", col #" + Integer.toHexString(mColor));

		// Preset so closing the picker without a pick reports cancel.
		setResult(RESULT_CANCELED);
		// after a configuration change the dialog is restored by the activity
		if (savedInstanceState == null) {
			Util.showMyDialog(this, DIALOG_COLOR);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_COLOR:
			dialog = new Dialog_ColorPicker(this, new View_ColorPickerWheel.OnColorChangedListener() {
				public void colorChanged(int color) {
					onColorSelected(color);
				}

				// HSV updates are not used by this activity.
				public void hsvChanged(int[] hsv) {
				}
			}, mColor);
			if (mBrightness > 0) {
				App.setDisplayHardwareBrightness(mBrightness, dialog.getWindow());
			}
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@SuppressLint("NewApi")
				public void onDismiss(DialogInterface dlg) {
					// Removing rather than only dismissing makes onCreateDialog build a fresh
					// dialog the next time one is shown.
					removeDialog(DIALOG_COLOR);
					// a dismiss caused by rotation must not end the picker
					if (!isChangingConfigurations()) {
						finish();
					}
				}
			});
			break;
		}

		return dialog;
	}

	private void onColorSelected(int color) {
		// Example: incoming #80FF0000 and picked #FF00FF00 give #8000FF00, the alpha byte of
		// mColor with the RGB bytes of the pick.
		if (mTransparency) {
			// keep the alpha of the colour passed in
			color = (mColor & 0xFF000000) | (color & 0x00FFFFFF);
		}
		Log.i(getClass(), "colorChanged #" + Integer.toHexString(color));

		// Runs on every colorChanged call, so the preference and the result are rewritten each
		// time and the last pick wins.
		switch (mCaller) {
		case WIDGET_FONT:
			Preferences.setPrefWidgetColor(this, color);
			// Rescheduling also refreshes the widget, which is where this colour is shown.
			Alarm.scheduleNextAlarmKeepOngoing(this);
			break;
		case WIDGET_BG:
			Preferences.setPrefWidgetBgColor(this, color);
			Alarm.scheduleNextAlarmKeepOngoing(this);
			break;
		case DISPLAY:
			Preferences.setPrefTimeColor(this, App.getCurrentActivity(), color);
			// Besides storing the colour for the current screen, pushes it to the live clock at
			// once.
			App.mDisplay.onColorChanged(color);
			break;
		default:
			break;
		}
		// Every caller gets the colour as result; for WALLPAPER_DIALOG this is the only place it
		// goes.
		setResult(RESULT_OK, new Intent().putExtra("col", color));
	}
}
