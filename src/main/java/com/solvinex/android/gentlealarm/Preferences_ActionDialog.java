/*
 * Dialog preference that acts on a confirmed dialog for certain keys and fills in an about dialog.
 * When "hints" is confirmed, the hint and info states are reset and the summary is updated. When
 * "volume_calib" is confirmed, the volume calibration activity starts. For "about", the dialog
 * view shows version and license text, translation credits when present, and an email link.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class Preferences_ActionDialog extends DialogPreference{

	Context mContext;
	
	public Preferences_ActionDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public Preferences_ActionDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// Nothing happens when the dialog is cancelled or the key is null.
		if (positiveResult) {
	        String key = getKey();
	        if (key != null) {
				if ("hints".equals(key)) {
					// The summary changes right away to show that hints are active again after the
					// reset.
					setSummary(R.string.pref_hints_active_summary);
			        ToastManager.hintReset(mContext);
			        Dialog_Info.infoReset(mContext);
		        }
				else if ("volume_calib".equals(key)) {
			        Intent actVolumeCalib = new Intent(mContext, Activity_VolumeCalibration.class);
			        mContext.startActivity(actVolumeCalib);
		        }
	        }
		}
	}


	@Override
    protected View onCreateDialogView () {
		
		View v;

		String key = getKey();
        if ("about".equals(key)) {
		        v = super.onCreateDialogView();
	    		// The inflated layout must provide version, translation_credits, translated_by and
	    		// email views, or the lookups below fail.
	    		String tv = VersionInfo.getVersionAndLicense(mContext);
	    		((TextView)v.findViewById(R.id.version)).setText(tv);
	    		
	    		tv = Util.getTranslationCredits(mContext);
	    		// A null credits string hides both the label and the text instead of leaving an
	    		// empty row.
	    		if (tv != null) {
	    			((TextView)v.findViewById(R.id.translation_credits)).setText(tv);
	    		} else {
	    			v.findViewById(R.id.translated_by).setVisibility(View.GONE);
	    			v.findViewById(R.id.translation_credits).setVisibility(View.GONE);
	    		}
	    		
	    		v.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						Util.sendEmail(mContext);
					}
				});
				
		    }
		else {
			v = super.onCreateDialogView();
		}

		return v;
	}

}
