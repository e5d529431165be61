/*
 * Lets the user choose between the platform's medium date format and a custom pattern, for the
 * main screen or, with the "widget" extra, for the widget. Radio clicks go to onSelected, edits in
 * the pattern field flow through the TextWatcher into mCustomFormat and the live example, and OK
 * or Back hand the choice to store. store writes the preference and then rebuilds or reloads
 * App.mDateFormat and refreshes the screen or widget, so later examples and displays use the new
 * format.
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

/**
 * Dialog for picking the date format. The stored value "system" means the platform format; any
 * other string is used as a custom pattern (empty = no date). With the "widget" extra it edits
 * the widget's date pattern instead, which has no "system" choice.
 */
public class Activity_DialogDateFormat extends Activity {

    private TextView mwSystemExample;
    private TextView mwCustomExample;
    private EditText mwFormat;
    private RadioGroup mwMode;
    private Button mwButtonOk;

    /**
     * The pattern store receives in custom mode; the watcher keeps it equal to the field's text.
     */
    private String mCustomFormat;
    /**
     * True when editing the widget pattern; read once from the extra and consulted by the setup
     * and by store.
     */
    private boolean mWidget;
    private int mBrightness;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.updateConfigLang(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_dateformat);
        setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

        mBrightness = getIntent().getIntExtra("brightness", 0);
        if (mBrightness > 0) {
            App.setDisplayHardwareBrightness(mBrightness, getWindow());
        }
        mWidget = getIntent().getBooleanExtra("widget", false);

        // Both radio buttons route clicks through onSelected, which prepares the field for the
        // chosen mode.
        initChoice(R.id.system);
        initChoice(R.id.custom);

        mwSystemExample = (TextView)findViewById(R.id.system_example);
        mwCustomExample = (TextView)findViewById(R.id.custom_example);
        mwFormat = (EditText)findViewById(R.id.format);
        // Each edit copies the text into mCustomFormat and refreshes the example, so OK and Back
        // both store exactly what the field shows.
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
                // Any checked id other than system, including none checked, stores the custom
                // pattern.
                switch (mwMode.getCheckedRadioButtonId()) {
                case R.id.system:
                    store("system");
                    break;
                default:
                    store(mCustomFormat);
                    break;
                }
                finish();
            }
        });

        String origFormat;
        // The widget form hides the system choice and its example, so it is always in custom mode.
        if (mWidget) {
            ((TextView)findViewById(R.id.title)).setText(R.string.dateformat_title_widget);
            findViewById(R.id.system).setVisibility(View.GONE);
            mwSystemExample.setVisibility(View.GONE);
            origFormat = Preferences.getPrefWidgetDateFormat(this);
        } else {
            // Today's date in the platform medium format serves as the system example.
            mwSystemExample.setText("--> \"" + android.text.format.DateFormat.getMediumDateFormat(this).format(new GregorianCalendar().getTime()) + "\"");
            origFormat = Preferences.getPrefDateFormat(this);
        }
        // In custom mode, setText below fires the watcher, which sets mCustomFormat again.
        mCustomFormat = "";
        // For the widget even a stored "system" string is treated as a custom pattern.
        if (!mWidget && "system".equals(origFormat)) {
            ((RadioButton)findViewById(R.id.system)).setChecked(true);
            // Disabled while system is chosen; OK then ignores the field's text because it checks
            // the radio group.
            mwFormat.setEnabled(false);
        } else {
            ((RadioButton)findViewById(R.id.custom)).setChecked(true);
            mCustomFormat = origFormat;
            mwFormat.setText(origFormat);
            updateCustomExample(mCustomFormat);
        }
        // Fills the help table from a single resource string.
        Util.fillTable(this, (TableLayout)findViewById(R.id.table_help), getString(R.string.dateformat_help));
    }

    private void initChoice(final int id) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onSelected(id);
            }
        });
    }

    /**
     * Choosing system leaves mCustomFormat as it is; OK still stores "system" because it checks
     * the radio group, not the field.
     */
    private void onSelected(final int id) {
        switch (id) {
        case R.id.system:
            mwFormat.setEnabled(false);
            mwButtonOk.requestFocus();
            break;

        // Clicking custom again, even when it is already checked, replaces any typed pattern with
        // the default.
        default:
            // Choosing custom starts from the default pattern.
            mCustomFormat = mWidget ? getString(R.string.widget_dateformat_default) : getString(R.string.dateformat_default);
            mwFormat.setText(mCustomFormat);
            mwFormat.setEnabled(true);
            mwFormat.requestFocus();
            updateCustomExample(mCustomFormat);
            break;
        }
    }

    /**
     * In system mode Back stores nothing, so the format stored before stays in place.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
        // Back in custom mode still saves the current pattern, like the time format dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && mwMode.getCheckedRadioButtonId() == R.id.custom) {
            store(mCustomFormat);
        }
        return super.onKeyDown(keyCode, evt);
    }

    /**
     * Stores the format, reloads the formats and refreshes the display or the widget.
     */
    private void store(final String format) {
        Log.i(getClass(), "store " + (mWidget ? "widget " : "") + format);
        if (mWidget) {
            Preferences.setPrefWidgetDateFormat(this, format);
            // Replaces the shared App.mDateFormat with a newly built instance, whereas the
            // main-screen branch reloads the existing one in place.
            App.mDateFormat = new UtilDateFormat(getApplicationContext());
            // the widget gets its lines with the next alarm info
            Alarm.scheduleNextAlarmKeepOngoing(this);
        } else {
            Preferences.setPrefDateFormat(this, format);
            App.mDateFormat.loadUserFormatMain();
            // Tells the display the date changed so it redraws with the reloaded format.
            App.mDisplay.onDateChanged(null);
        }
    }

    private void updateCustomExample(final String format) {
        // Renders the pattern against the current time with the shared formatter, quoted after an
        // arrow like the system example.
        mwCustomExample.setText("--> \"" + App.mDateFormat.formatDateTimeOrEmpty(format, new GregorianCalendar()) + "\"");
    }
}
