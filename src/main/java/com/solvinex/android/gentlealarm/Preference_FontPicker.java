/*
 * A preference whose row shows a sample in the chosen font; each click steps to the next of four
 * font ids and saves it under the preference's key. onCreateView binds the font TextView and
 * installs the click listener. displayFont applies the typeface that Util.getFont returns for the
 * id read through Preferences.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference_FontPicker extends Preference {
    
    private TextView mwFont;
    private Context mContext;

    public Preference_FontPicker(Context context) {
        super(context);
        
        mContext = context;
    }

    public Preference_FontPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
    }
    
    public Preference_FontPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mContext = context;
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        
        View v = super.onCreateView(parent);
        
        // The row layout must contain a TextView with id font, because displayFont sets its
        // typeface.
        mwFont = (TextView) v.findViewById(R.id.font);
        
        displayFont();

        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            public boolean onPreferenceClick(Preference preference) {
                
                // Wraps around, so id 3 becomes 0. commit writes synchronously, so the write is
                // done before displayFont reads the id again.
                int font = (Preferences.getPrefFontId(mContext) + 1) % 4;

                SharedPreferences.Editor editor = getEditor();
                editor.putInt(getKey(), font);
                editor.commit(); 

                displayFont();

                return true;
            }
        });
        
        return v;
    }

    private void displayFont() {
        
        Typeface tf = Util.getFont(mContext, Preferences.getPrefFontId(mContext), false);
        
        mwFont.setTypeface(tf);
    }
}
