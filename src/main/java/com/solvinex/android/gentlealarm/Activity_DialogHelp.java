/*
 * Fills an information dialog and wires its buttons: version and licence text, an update notice,
 * optional translation credits, an e-mail action and a jump to the user guide. Everything is set
 * up once in onCreate; the only state kept is the brightness, which is forwarded so the user guide
 * opens at the same level.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Info dialog: version and licence state, translation credits, contact by e-mail and a link to
 * the user guide. With the "death" extra (or an expired build) it tells that an update is
 * required.
 */
public class Activity_DialogHelp extends Activity {

	/**
	 * Brightness from the caller, kept to pass on to the user guide; 0 means none was given.
	 */
	private int mBrightness;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_help);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		mBrightness = getIntent().getIntExtra("brightness", 0);
		if (mBrightness > 0) {
			App.setDisplayHardwareBrightness(mBrightness, getWindow());
		}

		((TextView)findViewById(R.id.help_version)).setText(VersionInfo.getVersionAndLicense(this));

		// The notice shows when the caller asks for it or when getDeath() returns zero or less.
		boolean death = getIntent().getBooleanExtra("death", false) || App.mEncryption.getDeath() <= 0;
		findViewById(R.id.help_death).setVisibility(death ? View.VISIBLE : View.GONE);

		String credits = Util.getTranslationCredits(this);
		// Null credits hide both the heading and the text, so no empty label remains.
		if (credits != null) {
			((TextView)findViewById(R.id.help_translation_credits)).setText(credits);
		} else {
			findViewById(R.id.help_translated_by).setVisibility(View.GONE);
			findViewById(R.id.help_translation_credits).setVisibility(View.GONE);
		}

		findViewById(R.id.help_email).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A failure to start the e-mail is reported instead of ending the dialog with a
				// crash.
				try {
					Util.sendEmail(Activity_DialogHelp.this);
				} catch (Exception ex) {
					Util.reportError(Activity_DialogHelp.class, "sendEmail", ex, true);
				}
			}
		});

		findViewById(R.id.help_userguide).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Activity_DialogHelp.this, Activity_Userguide.class);
				if (mBrightness > 0) {
					intent.putExtra("brightness", mBrightness);
				}
				startActivity(intent);
				// Finishing here means Back from the guide does not return to this dialog.
				finish();
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
