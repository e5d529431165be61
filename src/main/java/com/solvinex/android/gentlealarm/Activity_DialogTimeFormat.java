/*
 * Lets the user pick between the system time format and a custom format string, and shows a sample
 * of the current time for each. onCreate wires the two radio buttons to onSelected. A text watcher
 * keeps mCustomFormat and the custom sample in step with the edit field, and the stored preference
 * decides which choice starts checked. OK writes either the marker "system" or mCustomFormat to
 * Preferences, reloads App.mDateFormat and tells App.mDisplay the date changed; Back with the
 * custom choice checked also stores mCustomFormat.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class Activity_DialogTimeFormat extends Activity {

    private TextView mwSystemExample;
    private TextView mwCustomExample;
    private EditText mwFormat;
    private RadioGroup mwMode;
    private Button mwButtonOk;

    /**
     * Current custom format, set by onCreate, the text watcher and onSelected; OK and Back store
     * it as it is, so it can be an empty string.
     */
    private String mCustomFormat;    

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.updateConfigLang(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_timeformat);
        setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

        initChoice(R.id.system);
        initChoice(R.id.custom);
        
        mwSystemExample = (TextView)findViewById(R.id.system_example);
        mwCustomExample = (TextView)findViewById(R.id.custom_example);
        mwFormat = (EditText)findViewById(R.id.format);
        // The watcher is added before the field is filled later in onCreate, so loading a stored
        // custom format also sets mCustomFormat and draws its sample.
        mwFormat.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCustomFormat = s.toString();
                updateCustomExample(mCustomFormat);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {            
            }
        });
        mwMode = (RadioGroup)findViewById(R.id.mode);
        mwButtonOk = (Button)findViewById(R.id.btn_ok);
        mwButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Any checked id other than system, the custom button included, stores
                // mCustomFormat.
                switch (mwMode.getCheckedRadioButtonId()) {
                case R.id.system:
                    Preferences.setPrefTimeFormat(Activity_DialogTimeFormat.this, "system");
                    break;
                default:
                    Preferences.setPrefTimeFormat(Activity_DialogTimeFormat.this, mCustomFormat);
                    break;
                }
                App.mDateFormat.loadUserFormatMain();
                App.mDisplay.onDateChanged(null);
                finish();
            }
        });
        // The system sample is computed once, from the time the dialog opens, and is not
        // refreshed.
        mwSystemExample.setText("--> \"" + App.mDateFormat.getSystemTimeWithAmPm(new GregorianCalendar()) + "\"");
        String origFormat = Preferences.getPrefTimeFormat(this);
        // Reset first so the system case leaves the custom format empty; in the custom case the
        // setText below fires the watcher, which sets mCustomFormat again to the same value.
        mCustomFormat = "";
        if ("system".equals(origFormat)) {
            ((RadioButton)findViewById(R.id.system)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.custom)).setChecked(true);
            mCustomFormat = origFormat;
            mwFormat.setText(origFormat);
        }
        Util.fillTable(this, (TableLayout)findViewById(R.id.table_help), getString(R.string.time_help));
    }

    private void initChoice(final int id) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onSelected(id);
            }
        });
    }
    
    /**
     * Choosing system disables the field. Choosing custom replaces whatever was typed with
     * R.string.time_default. Its setText already fires the watcher, so the explicit sample update
     * repeats that work.
     */
    private void onSelected(final int id) {
        switch (id) {
        case R.id.system:
            mwFormat.setEnabled(false);
            mwButtonOk.requestFocus();
            break;
            
        default:
            mCustomFormat = getString(R.string.time_default);
            mwFormat.setText(mCustomFormat);
            mwFormat.setEnabled(true);
            mwFormat.requestFocus();
            updateCustomExample(mCustomFormat);
            break;
        }
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
        // Back saves the custom format only while custom is checked, then leaves the key to the
        // superclass, which carries out the normal back action.
        if (keyCode == KeyEvent.KEYCODE_BACK && mwMode.getCheckedRadioButtonId() == R.id.custom) { 
            Preferences.setPrefTimeFormat(Activity_DialogTimeFormat.this, mCustomFormat);
            App.mDisplay.onDateChanged(null);
        }
        return super.onKeyDown(keyCode, evt);
    }
    
    /**
     * Formats the current time with the given pattern through App.mDateFormat and wraps it in the
     * same --> "..." form as the system sample.
     */
    private void updateCustomExample(final String format) {
        mwCustomExample.setText("--> \"" + App.mDateFormat.formatCustomTime(format, new GregorianCalendar()) + "\"");
    }
 }
