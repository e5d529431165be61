/*
 * Reuses one three-button layout for two ringer-mode preferences, selected by the EXTRA_MODE
 * extra. "nd_ringermode" edits the night-display ringer mode and hides the info text, and anything
 * else edits the yield ringer mode. The buttons get their labels at runtime, and tapping one saves
 * its value 0 to 2 to the chosen preference and closes the dialog.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

public class Activity_DialogRingerMode extends Activity {

	public static final String EXTRA_MODE = "mode";

	/**
	 * True only for the night-display variant; the click handlers read it to pick which preference
	 * to write.
	 */
	private boolean mNightdisplay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ringer_mode);

		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));
		mNightdisplay = false;
		// A missing extra gives null, which equals() rejects, so the yield variant is the default.
		if("nd_ringermode".equals(getIntent().getStringExtra(EXTRA_MODE)))
			mNightdisplay = true;

		if(mNightdisplay) {
			((TextView)findViewById(R.id.title)).setText(R.string.pref_nd_ringermode_title);
			findViewById(R.id.info).setVisibility(View.GONE);

			int initialChoice = Preferences.getPrefNightmodeRingermode(this);
			initChoice(R.id.val_0, 0, R.string.pref_nd_ringermode_0, initialChoice);
			initChoice(R.id.val_1, 1, R.string.pref_nd_ringermode_1, initialChoice);
			initChoice(R.id.val_2, 2, R.string.pref_nd_ringermode_2, initialChoice);
		}
		else {
			((TextView)findViewById(R.id.title)).setText(R.string.pref_ringer_mode_title);
			((TextView)findViewById(R.id.info)).setText(R.string.pref_ringer_mode_info);

			int initialChoice = Preferences.getPrefYieldRingermode(this);
			initChoice(R.id.val_0, 0, R.string.pref_ringer_mode_0, initialChoice);
			initChoice(R.id.val_1, 1, R.string.pref_ringer_mode_1, initialChoice);
			initChoice(R.id.val_2, 2, R.string.pref_ringer_mode_2, initialChoice);
		}
	}

	/**
	 * Labels each button for the current variant and checks the one whose value equals the stored
	 * setting; buttons absent from the layout are skipped.
	 */
	private void initChoice(int id, final int value, int resTextId, int initialChoice) {
		RadioButton btn = (RadioButton)findViewById(id);
		if(btn != null) {
			btn.setText(resTextId);
			if(value == initialChoice) btn.setChecked(true);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mNightdisplay)
						Preferences.setPrefNightmodeRingermode(Activity_DialogRingerMode.this, value);
					else
						Preferences.setPrefYieldRingermode(Activity_DialogRingerMode.this, value);
					finish();					
				}
			});
		}
	}
}
