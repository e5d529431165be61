/*
 * Shows the night-display modes as radio buttons, checks the one equal to the stored
 * NightDisplayMode, and saves a choice the moment a button is tapped. There is no OK button:
 * onSelected writes the enum's ordinal to Preferences and closes the dialog.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;

import com.solvinex.android.gentlealarm.Preferences.NightDisplayMode;

public class Activity_DialogNightdisplayMode extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_nightdisplay_mode);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		Preferences.NightDisplayMode initialChoice = Preferences.getPrefNightmodeDisplay(this);
		initChoice(R.id.val_0, NightDisplayMode.AFTER_DELAY, initialChoice);
		initChoice(R.id.val_1, NightDisplayMode.STAY_ON, initialChoice);
		initChoice(R.id.val_2, NightDisplayMode.TOUCH, initialChoice);
		initChoice(R.id.val_3, NightDisplayMode.STAY_ON_SCREENBURN, initialChoice);
		initChoice(R.id.val_5, NightDisplayMode.KEEP_ALIVE, initialChoice);
	}

	/**
	 * Buttons missing from the layout are skipped, and the comparison is by enum identity, so only
	 * the stored mode starts checked.
	 */
	private void initChoice(int id, final NightDisplayMode value, NightDisplayMode initialChoice) {
		RadioButton btn = (RadioButton)findViewById(id);
		if(btn != null) {
			if(value == initialChoice) btn.setChecked(true);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored as the ordinal, so the saved number depends on the enum's declaration
					// order.
					onSelected(value.ordinal());
				}
			});
		}
	}

	private void onSelected(int value) {
		Preferences.setPrefNightmodeDisplay(this, value);
		finish();
	}
}
