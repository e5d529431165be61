/*
 * Preference row that shows a color swatch for the widget font or widget background color and
 * opens a color-picker activity when clicked. onCreateView reads the stored color for this
 * preference's key, binds the View_Color found by R.id.color and registers the click handler.
 * colorChanged later repaints the swatch when a new color is chosen, and does nothing until a view
 * has been created.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class Preference_ColorPicker extends Preference {

	private View_Color mwColor;
	private int mColor;
	private Context mContext;

	public Preference_ColorPicker(Context context) {
		super(context);
		this.mContext = context;
	}

	public Preference_ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public Preference_ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
    protected View onCreateView(ViewGroup parent)
	{
		View v = super.onCreateView(parent);
		
		// Only the two widget keys load a stored color; any other key keeps the previous mColor,
		// which starts at 0.
		if ("widget_color".equals(getKey())) {
			mColor = Preferences.getPrefWidgetColor(mContext);
		}
		else if ("widget_bg_color".equals(getKey())) {
			mColor = Preferences.getPrefWidgetBgColor(mContext);
		}
		
		// The row layout must contain a View_Color with id color; the cast fails for any other
		// view type.
		mwColor = (View_Color)v.findViewById(R.id.color);
		colorChanged(mColor);


		setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent dialogIntent = new Intent(mContext, Activity_DialogColorPicker.class);
				
				if ("widget_color".equals(getKey())) {
					// The caller ordinal tells the dialog which setting to edit, and col passes
					// the color currently stored.
					dialogIntent.putExtra("caller", Activity_DialogColorPicker.CallerDialogColorPicker.WIDGET_FONT.ordinal());
					dialogIntent.putExtra("col", Preferences.getPrefWidgetColor(mContext));
				}
				else if ("widget_bg_color".equals(getKey())) {
					dialogIntent.putExtra("caller", Activity_DialogColorPicker.CallerDialogColorPicker.WIDGET_BG.ordinal());
					dialogIntent.putExtra("col", Preferences.getPrefWidgetBgColor(mContext));
					// Only the background color asks the dialog to allow transparency.
					dialogIntent.putExtra("trans", true);
				}
				
				mContext.startActivity(dialogIntent);
				// Returning false leaves any further default click handling in place.
				return false;
			}
		});
		
		return v;
    }

	public void colorChanged(int color) {
		if (mwColor != null)
			mwColor.setColor(color);
	}
}
