/*
 * Lets the user pick a screen orientation stored per App.getCurrentActivity(). getOrientation,
 * which the other dialogs also call, turns that stored value into an ActivityInfo constant.
 * Tapping a button saves the value, passes it to App.mDisplay, and closes the dialog.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;

public class Activity_DialogOrientation extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_orientation);
		setRequestedOrientation(getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));
		
		// Same preference the dialog was just oriented by, so the checked option matches the
		// layout on screen.
		int initialChoice = Preferences.getPrefOrientation(this, App.getCurrentActivity());
		initChoice(R.id.val_0, 0, initialChoice);
		initChoice(R.id.val_1, 1, initialChoice);
		initChoice(R.id.val_2, 2, initialChoice);
		initChoice(R.id.val_1ud, 3, initialChoice);
		initChoice(R.id.val_2ud, 4, initialChoice);

		// The reverse-orientation constants that values 3 and 4 map to exist only from Gingerbread
		// on, so those options are hidden on older versions.
		if(Util.getSDKVersion() < Build.VERSION_CODES.GINGERBREAD) {
			findViewById(R.id.val_1ud).setVisibility(View.GONE);
			findViewById(R.id.val_2ud).setVisibility(View.GONE);
		}
	}

	private void initChoice(int id, final int value, int initialChoice) {
		RadioButton btn = (RadioButton)findViewById(id);
		if(btn != null) {
			if(value == initialChoice) btn.setChecked(true);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelected(value);
				}
			});
		}
	}

	private void onSelected(int value) {
		Preferences.setPrefOrientation(this, App.getCurrentActivity(), value);
		App.mDisplay.onOrientationChanged(value);
		finish();
	}

	/**
	 * Maps 1 to portrait, 2 to landscape, and 3 and 4 to their reverse forms. 0 and any other
	 * value give UNSPECIFIED, which leaves the choice to the system.
	 */
	public static int getOrientation(int preference) {
		int orientation;

		switch(preference) {
		case 1: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
		case 2: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
		case 3: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
		case 4: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
		default: orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; break;
		}

		return orientation;
	}
}
