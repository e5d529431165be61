/*
 * Lets the user pick a launch mode for one of two callers, chosen by the "trigger" extra. "dock"
 * edits the dock preferences and shows a quit-app checkbox, while "widget_launchmode" edits the
 * widget preference and hides both the checkbox and the first option. Each of the four radio
 * buttons stands for a Preferences.LaunchMode ordinal, and initChoice checks the one matching the
 * stored value and ties every button to updateOptionQuitApp. Nothing is written until OK, which
 * maps the checked button back to an ordinal and stores it under the same trigger.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class Activity_DialogLaunchMode extends Activity {
	private RadioGroup mwMode;
	private CheckBox mwQuitApp;
	/**
	 * Read once in onCreate; the OK handler tests it again to decide which preferences to write.
	 */
	private String mTrigger;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_launch_mode);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		mTrigger = getIntent().getStringExtra("trigger");
		mwMode = (RadioGroup)findViewById(R.id.mode);
		mwQuitApp = (CheckBox)findViewById(R.id.quit);

		int initialChoice;

		if("dock".equals(mTrigger)) {
			initialChoice = Preferences.getPrefDock(this);
			// The saved quit flag is applied first, but updateOptionQuitApp below still clears it
			// if the restored mode is one of the first two.
			mwQuitApp.setChecked(Preferences.getPrefDockOff(this));

			findViewById(R.id.docking_only).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.title)).setText(R.string.pref_dock_title);
			((RadioButton)findViewById(R.id.val_0)).setText(R.string.pref_dock_0);
			((RadioButton)findViewById(R.id.val_1)).setText(R.string.pref_dock_1);
			((RadioButton)findViewById(R.id.val_2)).setText(R.string.pref_dock_2);
			((RadioButton)findViewById(R.id.val_3)).setText(R.string.pref_dock_3);
		}
		else if("widget_launchmode".equals(mTrigger)) {
			initialChoice = Preferences.getPrefWidgetLaunchmode(this);
			mwQuitApp.setVisibility(View.GONE);

			((TextView)findViewById(R.id.title)).setText(R.string.pref_widget_title);
			findViewById(R.id.val_0).setVisibility(View.GONE);
			((RadioButton)findViewById(R.id.val_1)).setText(R.string.pref_widget_1);
			((RadioButton)findViewById(R.id.val_2)).setText(R.string.pref_widget_2);
			((RadioButton)findViewById(R.id.val_3)).setText(R.string.pref_widget_3);
		}
		else {
			// Any other or missing trigger closes the dialog before any listener is set, so
			// nothing can be saved.
			finish();
			return;
		}

		initChoice(R.id.val_0, Preferences.LaunchMode.NEVER.ordinal(), initialChoice);
		initChoice(R.id.val_1, Preferences.LaunchMode.MAIN.ordinal(), initialChoice);
		initChoice(R.id.val_2, Preferences.LaunchMode.NIGHT.ordinal(), initialChoice);
		initChoice(R.id.val_3, Preferences.LaunchMode.NIGHT_FROM_20_TO_6.ordinal(), initialChoice);

		// Run once after the initial check so the checkbox state matches the restored mode, not
		// only after a click.
		updateOptionQuitApp();

		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stays 0 if no button is checked.
				int val = 0;

				switch(mwMode.getCheckedRadioButtonId()) {
					case R.id.val_0: val = Preferences.LaunchMode.NEVER.ordinal(); break;
					case R.id.val_1: val = Preferences.LaunchMode.MAIN.ordinal(); break;
					case R.id.val_2: val = Preferences.LaunchMode.NIGHT.ordinal(); break;
					case R.id.val_3: val = Preferences.LaunchMode.NIGHT_FROM_20_TO_6.ordinal(); break;
				}

				if("dock".equals(mTrigger)) {
					Preferences.setPrefDock(Activity_DialogLaunchMode.this, val);
					Preferences.setPrefDockOff(Activity_DialogLaunchMode.this, mwQuitApp.isChecked());
					// Saving from the dock dialog also clears the dock first-time flag.
					Preferences.setPrefDockFirstTime(Activity_DialogLaunchMode.this, false);
				}
				else  if("widget_launchmode".equals(mTrigger)) {
					Preferences.setPrefWidgetLaunchmode(Activity_DialogLaunchMode.this, val);
				}

				finish();
			}
		});
	}

	/**
	 * value is the ordinal this button stands for, and initialChoice is the stored ordinal;
	 * buttons absent from the layout are skipped.
	 */
	private void initChoice(int id, final int value, int initialChoice) {
		RadioButton btn = (RadioButton)findViewById(id);
		if(btn != null) {
			if(value == initialChoice) btn.setChecked(true);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					updateOptionQuitApp();					
				}
			});
		}
	}
	
	private void updateOptionQuitApp() {
		// The quit checkbox only applies to the last two modes. For val_0 or val_1 it is forced
		// off and disabled, so switching from val_2 to val_1 unchecks it, and switching back
		// re-enables it but leaves it unchecked.
		if((mwMode.getCheckedRadioButtonId() == R.id.val_0) || (mwMode.getCheckedRadioButtonId() == R.id.val_1)) {
			mwQuitApp.setChecked(false);
			mwQuitApp.setEnabled(false);
		}
		else
			mwQuitApp.setEnabled(true);
	}
}
