/*
 * Edits the spoken text-to-speech message for one of three uses: the night display, an alarm, or
 * dismissing an alarm. The EXTRA_MODE intent extra picks the title, the default message resource,
 * and which Preferences getter and setter are used. The field starts with the stored message, or
 * with the default when speech is enabled and nothing is stored. Try speaks the current text for
 * the current alarm. OK stores it through the mode's setter, with getMsg substituting the default
 * for an empty field.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

public class Activity_DialogTtsFormat extends Activity {    
    private CheckBox mwEnable;
    private EditText mwFormat;
    
    private TTS_MODE mMode;
    /**
     * String resource ids chosen per mode in onCreate; mDefaultMsg is the fallback text wherever
     * the field is empty.
     */
    private int mTitle;
    private int mDefaultMsg;
    
    public enum TTS_MODE {
        NIGHTDISPLAY,
        ALARM,
        DISMISS
    }
    
    /**
     * Intent extra holding a TTS_MODE ordinal; when it is absent NIGHTDISPLAY is used.
     */
    public static final String EXTRA_MODE = "mode";
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.updateConfigLang(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ttsformat);
        setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

        mwEnable = (CheckBox) findViewById(R.id.enable);
        mwFormat = (EditText) findViewById(R.id.format);
        String msg = "";
        // The extra indexes values(), so callers must pass an ordinal from 0 to 2; for example
        // ALARM.ordinal() is 1.
        mMode = TTS_MODE.values()[getIntent().getIntExtra(EXTRA_MODE, TTS_MODE.NIGHTDISPLAY.ordinal())];
        switch (mMode) {
        case NIGHTDISPLAY:
            mTitle = R.string.tts_nightdisplay_title;
            mDefaultMsg = R.string.tts_nightdisplay_default;
            msg = Preferences.getPrefTtsMsgNightdisplay(this);
            // For the night display an empty stored message means speech is off, so the checkbox
            // shows whether anything is stored.
            mwEnable.setChecked(!"".equals(msg));
            findViewById(R.id.enableInProfile).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            break;
        case ALARM:
            mTitle = R.string.profile_tts_singleline;
            mDefaultMsg = R.string.tts_alarm_default;
            msg = Preferences.getPrefTtsMsgAlarm(this);
            // Alarm messages are always on, so the checkbox is checked and hidden and cannot
            // switch them off; dismiss does the same below.
            mwEnable.setChecked(true);
            mwEnable.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.info)).setText(String.format(getString(R.string.tts_alarm_msg), getString(R.string.profile_tts_singleline)));
            break;
        case DISMISS:
            mTitle = R.string.profile_tts_dismiss_singleline;
            mDefaultMsg = R.string.tts_dismiss_default;
            msg = Preferences.getPrefTtsMsgDismiss(this);
            mwEnable.setChecked(true);
            mwEnable.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.info)).setText(String.format(getString(R.string.tts_dismiss_msg), getString(R.string.profile_tts_dismiss_singleline)));
            break;
        default:
            break;
        }
        // The default is prefilled only when enabled; a disabled night display starts with an
        // empty field.
        if (mwEnable.isChecked() && "".equals(msg)) {
            msg = getString(mDefaultMsg);
        }
        mwFormat.setText(msg);
        
        // Registered after the initial setChecked calls, so it reacts only to the user. Turning
        // speech on fills an empty field with the default through the resource-id overload of
        // setText.
        mwEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if ("".equals(mwFormat.getText().toString())) {
                        mwFormat.setText(mDefaultMsg);
                    }
                }
            }
        });
        
        ((TextView) findViewById(R.id.title)).setText(mTitle);
        
        findViewById(R.id.btn_try).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Context context = Activity_DialogTtsFormat.this;
                Alarm al = Alarm.getCurrentAlarm(context);
                // Speaks the field text, or the default when the field is empty, so the user can
                // hear it before saving.
                Service_TTS.TTS_speakFormatAlarm(context, getMsg(context.getString(mDefaultMsg)), al, 10L, 50, false);
            }
        });
        
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Context context = Activity_DialogTtsFormat.this;
                switch (mMode) {
                case NIGHTDISPLAY:
                    // An unchecked box stores the empty string, which is how onCreate reads the
                    // night display as disabled next time.
                    String msg = "";
                    if (mwEnable.isChecked()) {
                        msg = getMsg(context.getString(mDefaultMsg));
                    }
                    Preferences.setPrefTtsMsgNightdisplay(context, msg);
                    break;
                case ALARM:
                    // Alarm and dismiss never store an empty message, because getMsg falls back to
                    // the default.
                    Preferences.setPrefTtsMsgAlarm(context, getMsg(context.getString(mDefaultMsg)));
                    break;
                case DISMISS:
                    Preferences.setPrefTtsMsgDismiss(context, getMsg(context.getString(mDefaultMsg)));
                    break;
                default:
                    break;
                }

                finish();
            }
        });
        
        String tableData = getString(R.string.tts_msg_help);
        // Alarm and dismiss get an extra block of help text appended to the shared help.
        if (mMode == TTS_MODE.ALARM || mMode == TTS_MODE.DISMISS) {
            tableData += getString(R.string.tts_msg2_help);
        }
        Util.fillTable(this, (TableLayout)findViewById(R.id.table_help), tableData);
    }

    /**
     * Returns the field text, or defaultMsg when the field is empty; text made only of spaces is
     * returned as typed.
     */
    private String getMsg(final String defaultMsg) {
        String msg = mwFormat.getText().toString();
        if ("".equals(msg)) {
            msg = defaultMsg;
        }
        return msg;
    }
    
}
