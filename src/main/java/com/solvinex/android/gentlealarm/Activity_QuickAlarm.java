/*
 * Lets the user create a one-off alarm either as a countdown (hours and minutes from now) or as a
 * clock time, with a chosen profile, message and safe-alarm flag. The single value
 * mQuickAlarmValue holds minutes, read as a duration or as a time of day depending on mModeTime.
 * getAlarmTime turns that value into a Calendar, and displayAlarmTime shows the result with a
 * today/tomorrow label and the pre-alarm time. Time picker changes, mode toggles and profile
 * selection all recompute and redisplay. The picker's OK button stores a system alarm in the
 * database, shows its time, and saves the chosen settings as defaults for next time before
 * finishing.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Activity_QuickAlarm extends Activity {

	private DbAdapter.ProfileCursor mProfileCursor;
	private SimpleCursorAdapter mProfileAdapter;

	private boolean mModeTime;
	/**
	 * Minutes: a countdown length in countdown mode, minutes since midnight in time mode; e.g. 90
	 * means 1h30 from now or 01:30.
	 */
	private int mQuickAlarmValue;

	private Spinner mwProfile;
	private EditText mwMsg;
	private TextView mwMainTime;
	private TextView mwPreTime;
	private CheckBox mwSafeAlarm;
	private View_TimePicker mwTimePicker;
	private ToggleButton mwModeCountdown;
	private ToggleButton mwModeTime;

	// ------------------------------------------------------------------------
	// LIFECYCLE
	// ------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Log._VERBOSE) Log.d(getClass(), "onCreate");

		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE); // no title

		mQuickAlarmValue = Preferences.getPrefQuickAlarmValue(this);
		mModeTime = Preferences.getPrefQuickAlarmModeTime(this);

		setLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The whole layout is rebuilt from the current mQuickAlarmValue and mModeTime, so the
		// chosen time and mode survive the rebuild.
		setLayout();
	}

	private void setLayout() {
		App.updateConfigLang(this);

		setContentView(R.layout.quick_alarm);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		mwProfile = (Spinner)findViewById(R.id.profile);
		mwMsg = (EditText)findViewById(R.id.msg);
		mwMainTime = (TextView)findViewById(R.id.mainTime);
		mwPreTime = (TextView)findViewById(R.id.preTime);
		mwSafeAlarm = (CheckBox)findViewById(R.id.safeAlarm);
		mwModeCountdown = (ToggleButton)findViewById(R.id.modeCountdown);
		mwModeTime = (ToggleButton)findViewById(R.id.modeTime);

		mwModeCountdown.setOnClickListener(mToggleListener);
		mwModeTime.setOnClickListener(mToggleListener);

		// spinner profiles
		mwProfile.setPromptId(R.string.dialog_select_profile);
		mwProfile.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				displayAlarmTime();
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		// Must run before displayAlarmTime below, which reads the early-alarm value from
		// mProfileCursor.
		prepareProfileSpinner();

		// safe alarm
		mwSafeAlarm.setChecked(Preferences.getPrefQuickAlarmSafeAlarm(this));

		// time picker
		mwTimePicker = (View_TimePicker)findViewById(R.id.timePicker);
		mwTimePicker.setIs24HourView(is24HourMode());
		// Splits the minute value into picker fields, e.g. 450 gives hour 7, minute 30.
		mwTimePicker.setCurrentHour(mQuickAlarmValue / 60); // in minute
		mwTimePicker.setCurrentMinute(mQuickAlarmValue % 60);
		mwTimePicker.setOnTimeChangedListener(mTimePickerChangedListener);
		mwTimePicker.setOnOkListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar alarmTime = getAlarmTime(new GregorianCalendar());
				Bundle alarm = new Bundle();
				alarm.putString("msg", mwMsg.getText().toString());
				// Calendar months are zero-based, hence the +1; the date becomes a yyyyMMdd string
				// and the time an HHmm string.
				alarm.putString("date", String.format("%04d%02d%02d", alarmTime.get(Calendar.YEAR), alarmTime.get(Calendar.MONTH)+1, alarmTime.get(Calendar.DATE)));
				alarm.putString("time", String.format("%02d%02d", alarmTime.get(Calendar.HOUR_OF_DAY), alarmTime.get(Calendar.MINUTE)));
				alarm.putLong("profile_id", mProfileCursor.getColId());  
				alarm.putString("name", getResources().getString(R.string.text_quickalarm));
				alarm.putBoolean("safeAlarm", mwSafeAlarm.isChecked());
				// The alarm must exist before its time can be read back by id for the confirmation
				// display.
				Long id = App.mDb.createSystemAlarm(alarm);
				Util.displayAlarmTime(Activity_QuickAlarm.this, App.mDb.getAlarmTime(id, false));
				Util.setPower(Activity_QuickAlarm.this, true);

				// Saved as the defaults that onCreate and prepareProfileSpinner load the next time
				// the screen opens.
				Preferences.setPrefQuickAlarmModeTime(Activity_QuickAlarm.this, mwModeTime.isChecked());
				Preferences.setPrefQuickAlarmValue(Activity_QuickAlarm.this, mQuickAlarmValue);
				Preferences.setPrefQuickAlarmProfile(Activity_QuickAlarm.this, mProfileCursor.getColId());
				Preferences.setPrefQuickAlarmSafeAlarm(Activity_QuickAlarm.this, mwSafeAlarm.isChecked());

				finish();
			}
		});

		displayAlarmTime();

		// setChecked does not fire mToggleListener, so no value conversion happens here.
		if (mModeTime)
			mwModeTime.setChecked(true);
		else
			mwModeCountdown.setChecked(true);
	}

	private boolean is24HourMode() {
		// Countdown mode always uses 24-hour fields since it shows a duration; time mode follows
		// the app's date format.
		return !mModeTime || App.mDateFormat.is24();
	}

	// ------------------------------------------------------------------------
	// QUICK ALARM
	// ------------------------------------------------------------------------


	private Calendar getAlarmTime(Calendar now) {
		Calendar tmp = (Calendar)(now.clone());
		int hrs	= mQuickAlarmValue / 60;
		int min = mQuickAlarmValue % 60;
		// Time mode example: value 450 at current time 08:00 sets 07:30, which is already past, so
		// the result moves to 07:30 the next day.
		if (mModeTime) {
			// set hours and minutes (the alarm rings at the full minute)
			tmp.set(Calendar.HOUR_OF_DAY, hrs);
			tmp.set(Calendar.MINUTE, min);
			tmp.set(Calendar.SECOND, 0);
			tmp.set(Calendar.MILLISECOND, 0);
			// if time is before now, add one day
			if (tmp.before(new GregorianCalendar()))
				tmp.add(Calendar.DATE, 1);
		} else {
			// add hours and minutes
			tmp.add(Calendar.HOUR_OF_DAY, hrs);
			// Countdown example: value 90 at 10:15:20 gives 11:45:20, keeping the current seconds.
			tmp.add(Calendar.MINUTE, min);
		}

		return tmp;
	}

	private void displayAlarmTime() {
		Calendar now = new GregorianCalendar();
		Calendar alarmTime = getAlarmTime(now);

		// main time
		mwMainTime.setText(App.mDateFormat.getTimeWithAmPm(alarmTime) + " " + getDaySuffix(alarmTime, now));

		// pre time
		int prealarm = mProfileCursor.getColEarlyAlarm();
		if (prealarm>0) {
			Calendar pre = (Calendar)(alarmTime.clone());
			// The early-alarm value is divided by 60 and subtracted as minutes, e.g. 1800 moves
			// the time 30 minutes earlier; a pre-time already in the past shows a dash.
			pre.add(Calendar.MINUTE, -prealarm / 60);
			if (pre.before(new GregorianCalendar())) {
				mwPreTime.setText("-");
			} else {
				mwPreTime.setText(App.mDateFormat.getTimeWithAmPm(pre) + " " + getDaySuffix(pre, now));
			}
		} else {
			mwPreTime.setText("-");
		}
	}

	private String getDaySuffix(Calendar alarm, Calendar now) {
		// Only the day of year is compared, so any result on a different day is labelled tomorrow.
		if (alarm.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			return getString(R.string.text_today);
		} else {
			return getString(R.string.text_tomorrow);
		}
	}

	private final View_TimePicker.OnTimeChangedListener mTimePickerChangedListener = new View_TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(View_TimePicker view, int hourOfDay, int minute) {
			// Picker edits go straight into mQuickAlarmValue, whose meaning depends on the current
			// mode.
			mQuickAlarmValue = hourOfDay * 60 + minute;
			displayAlarmTime();
		}
	};

	private final View.OnClickListener mToggleListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (v.getId() == R.id.modeCountdown) {
				// change from time to countdown
				if (mModeTime) {
					Calendar alarmTime = getAlarmTime(new GregorianCalendar());
					// Converts the target time back to a countdown: with the alarm at 07:30 and
					// now 07:00:20, the difference floors to 29 minutes and the +1 makes it 30.
					mQuickAlarmValue = (int) ((alarmTime.getTimeInMillis() - System.currentTimeMillis()) / 60000) + 1;
				}
				mwModeCountdown.setChecked(true);
				mwModeTime.setChecked(false);
			} else {
				// change from countdown to time
				if (!mModeTime) {
					Calendar alarmTime = getAlarmTime(new GregorianCalendar());
					// Converts a countdown into the clock time it would ring, e.g. 90 minutes at
					// 10:15 becomes 11:45, stored as 705.
					mQuickAlarmValue = alarmTime.get(Calendar.HOUR_OF_DAY)*60 + alarmTime.get(Calendar.MINUTE);
				}
				mwModeTime.setChecked(true);
				mwModeCountdown.setChecked(false);
			}
			mModeTime = mwModeTime.isChecked();
			// The listener is detached while hour and minute are pushed into the picker, so a
			// change callback from the picker cannot rewrite mQuickAlarmValue with a half-updated
			// time.
			mwTimePicker.setOnTimeChangedListener(null);
			mwTimePicker.setIs24HourView(is24HourMode());
			mwTimePicker.setCurrentHour(mQuickAlarmValue / 60); // in minute
			mwTimePicker.setCurrentMinute(mQuickAlarmValue % 60);
			mwTimePicker.setOnTimeChangedListener(mTimePickerChangedListener);

			displayAlarmTime();
		}
	};

	// ------------------------------------------------------------------------
	// PROFILES
	// ------------------------------------------------------------------------

	/**
	 * Fills the profilesSpinner
	 */
	private void prepareProfileSpinner() {
		// prepare the spinner
		mProfileCursor = App.mDb.getProfiles();
		// The profile list cursor is handed to the activity so that its lifecycle follows the
		// screen.
		if (mProfileCursor!=null)
			startManagingCursor(mProfileCursor);
		mProfileAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, mProfileCursor,
				new String[] { "name" }, new int[] { android.R.id.text1 });
		mProfileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mwProfile.setAdapter(mProfileAdapter);

		// load the last profile used
		DbAdapter.ProfileCursor defaultProfile = App.mDb.getProfiles(Preferences.getPrefQuickAlarmProfile(this));
		// Fallback order: the last quick-alarm profile, then profile id 1, then the first row of
		// the full profile list.
		if (defaultProfile.isAfterLast()) {
			// load default profile
			defaultProfile.close();
			defaultProfile = App.mDb.getProfiles(1L);
			if (defaultProfile.isAfterLast()) {
				// load normal (first) profile
				defaultProfile.close();
				defaultProfile = App.mDb.getProfiles();
			}
		}
		// seekPos maps the chosen profile id to its position in the spinner's cursor; the lookup
		// cursor is closed right after.
		mwProfile.setSelection(mProfileCursor.seekPos(defaultProfile.getColId()));
		defaultProfile.close();
	}

}
