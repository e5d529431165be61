/*
 * Edits one alarm and writes it to the database. onCreate takes the data to show from saved state,
 * the caller's extras or getNewAlarm, all in the same Bundle form, and fillUI spreads it over the
 * views and the fields mHour, mMinute and mDate. readUI turns the views back into that Bundle,
 * which serves both onSaveInstanceState and save, so a restart keeps unsaved edits. save checks
 * the Bundle, creates or updates the row, then shows the next ring time and reschedules.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Alarm editor. Edits the alarm given by the extras of DbAdapter.setBundleAlarm, or a new alarm
 * when there is no "_id" extra. Saving writes the alarm, shows when it rings next and reschedules.
 * Stored forms: time "HHmm", weekdays 7 characters of '0'/'1' from Monday, date "" for a weekly
 * alarm or "yyyyMMdd" for a dated one.
 */
public class Activity_ItemAlarm extends Activity {

	/**
	 * Key of the edited alarm Bundle in the saved instance state.
	 */
	private static final String STATE_ALARM = "alarm";
	/**
	 * Parallel to DAY_NAMES, mwDays and the weekday string: index 0 is Monday, index 6 Sunday.
	 */
	private static final int[] DAY_IDS = { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6 };
	private static final int[] DAY_NAMES = { R.string.text_mon, R.string.text_tue, R.string.text_wed, R.string.text_thu,
		R.string.text_fri, R.string.text_sat, R.string.text_sun };

	private int mBrightness;
	/** the alarm's _id, or -1 for a new alarm */
	private long mAlarmId;
	/**
	 * mHour and mMinute follow the time picker through its listener and are what readUI stores as
	 * the time.
	 */
	private int mHour;
	private int mMinute;
	/** the date of a dated alarm (only its day counts) */
	private Calendar mDate;

	/**
	 * Backs the profile spinner; getSelectedProfileId reads the id at the spinner's position from
	 * it.
	 */
	private DbAdapter.ProfileCursor mProfileCursor;

	private View_TimePicker mwTimePicker;
	private RadioButton mwModeWeekly;
	private RadioButton mwModeDate;
	private View mwGroupWeekly;
	private View mwGroupDate;
	private ToggleButton[] mwDays = new ToggleButton[7];
	private Button mwDate;
	private EditText mwSchedule;
	private CheckBox mwEnabled;
	private CheckBox mwSafeAlarm;
	private Spinner mwProfile;
	private EditText mwName;
	private EditText mwMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Log._VERBOSE) Log.d(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		setContentView(R.layout.item_alarm);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mBrightness = extras.getInt("brightness", 0);
			if (mBrightness > 0) {
				App.setDisplayHardwareBrightness(mBrightness, getWindow());
			}
		}

		// the alarm to show: the state kept over a restart, the given alarm, or a new one
		Bundle b;
		// Saved state wins, so a rotated editor shows the edits made so far instead of the stored
		// alarm.
		if (savedInstanceState != null && savedInstanceState.getBundle(STATE_ALARM) != null) {
			b = savedInstanceState.getBundle(STATE_ALARM);
		} else if (extras != null && extras.containsKey(DbAdapter.AlarmDetailCursor.ID)) {
			b = extras;
		} else {
			b = getNewAlarm();
		}
		// A Bundle without _id, from getNewAlarm or from a new alarm's saved state, gives -1,
		// which save treats as create.
		mAlarmId = b.getLong(DbAdapter.AlarmDetailCursor.ID, -1);

		findViews();
		// The spinner is filled before fillUI; its profile id comes from the same Bundle.
		prepareProfileSpinner(b.getLong(DbAdapter.AlarmDetailCursor.PROFILE_ID, -1));
		fillUI(b);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the whole alarm as shown, including unsaved edits and the id once known.
		outState.putBundle(STATE_ALARM, readUI());
	}

	/**
	 * Defaults of a new alarm, as the alarm the database starts with, but switched on.
	 */
	private Bundle getNewAlarm() {
		Bundle b = new Bundle();
		b.putBoolean(DbAdapter.AlarmDetailCursor.ENABLED, true);
		b.putBoolean(DbAdapter.AlarmDetailCursor.SAFEALARM, true);
		// Monday to Friday on, weekend off.
		b.putString(DbAdapter.AlarmDetailCursor.WEEKDAYS, "1111100");
		b.putString(DbAdapter.AlarmDetailCursor.DATE, "");
		b.putString(DbAdapter.AlarmDetailCursor.TIME, "0800");
		b.putInt(DbAdapter.AlarmDetailCursor.SCHEDULE, 0);
		// The preferred default profile is passed through checkDefaultProfile and its result is
		// the new alarm's profile.
		b.putLong(DbAdapter.AlarmDetailCursor.PROFILE_ID, App.mDb.checkDefaultProfile(this, Preferences.getPrefDefaultProfile(this)));
		b.putString(DbAdapter.AlarmDetailCursor.NAME, "");
		b.putString(DbAdapter.AlarmDetailCursor.MESSAGE, "");
		return b;
	}

	private void findViews() {
		mwTimePicker = (View_TimePicker)findViewById(R.id.timePicker);
		mwModeWeekly = (RadioButton)findViewById(R.id.modeWeekly);
		mwModeDate = (RadioButton)findViewById(R.id.modeDate);
		mwGroupWeekly = findViewById(R.id.groupWeekly);
		mwGroupDate = findViewById(R.id.groupDate);
		mwDate = (Button)findViewById(R.id.date);
		mwSchedule = (EditText)findViewById(R.id.schedule);
		mwEnabled = (CheckBox)findViewById(R.id.enabled);
		mwSafeAlarm = (CheckBox)findViewById(R.id.safeAlarm);
		mwProfile = (Spinner)findViewById(R.id.profile);
		mwName = (EditText)findViewById(R.id.name);
		mwMsg = (EditText)findViewById(R.id.msg);

		// Each toggle shows the same day name whether on or off.
		for (int i = 0; i < 7; i++) {
			mwDays[i] = (ToggleButton)findViewById(DAY_IDS[i]);
			String day = getString(DAY_NAMES[i]);
			mwDays[i].setText(day);
			mwDays[i].setTextOn(day);
			mwDays[i].setTextOff(day);
		}

		View.OnClickListener modeListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Only switches the visible group; which mode is saved is read from the radio
				// button in readUI.
				showMode(v.getId() == R.id.modeWeekly);
			}
		};
		mwModeWeekly.setOnClickListener(modeListener);
		mwModeDate.setOnClickListener(modeListener);

		mwDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on mDate, which fillUI always sets, and a chosen date replaces
				// it at midnight of that day.
				new DatePickerDialog(Activity_ItemAlarm.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						showDate();
					}
				}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// OK on the time picker saves just like the save button.
		mwTimePicker.setOnOkListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mwProfile.setPromptId(R.string.dialog_select_profile);
	}

	/**
	 * Shows the alarm of the bundle (keys of DbAdapter.setBundleAlarm).
	 */
	private void fillUI(Bundle b) {
		// time "HHmm"
		String time = b.getString(DbAdapter.AlarmDetailCursor.TIME);
		// A stored time that is missing or not 4 characters long falls back to 08:00.
		Calendar t = UtilDateFormat.timeStrToCalendar(new GregorianCalendar(), (time != null && time.length() == 4) ? time : "0800");
		mHour = t.get(Calendar.HOUR_OF_DAY);
		mMinute = t.get(Calendar.MINUTE);
		// Detached while the values are set and attached again afterwards, so only changes after
		// filling reach mHour and mMinute through the listener.
		mwTimePicker.setOnTimeChangedListener(null);
		mwTimePicker.setIs24HourView(App.mDateFormat.is24());
		mwTimePicker.setCurrentHour(mHour);
		mwTimePicker.setCurrentMinute(mMinute);
		mwTimePicker.setOnTimeChangedListener(new View_TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(View_TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
				mMinute = minute;
			}
		});

		// weekdays: index 0 = Monday
		String weekdays = b.getString(DbAdapter.AlarmDetailCursor.WEEKDAYS);
		for (int i = 0; i < 7; i++) {
			// A short or missing string leaves the remaining days off; e.g. "101" checks only
			// Monday and Wednesday.
			mwDays[i].setChecked(weekdays != null && weekdays.length() > i && weekdays.charAt(i) == '1');
		}

		// date "yyyyMMdd"; any other length means a weekly alarm
		String date = b.getString(DbAdapter.AlarmDetailCursor.DATE);
		// E.g. an empty string means weekly, while any 8-character string is parsed as a date.
		boolean weekly = (date == null || date.length() != 8);
		if (weekly) {
			// a date to start from when switching to a dated alarm: the next time the alarm's time comes
			mDate = new GregorianCalendar();
			// Example: at 09:00 an alarm time of 08:00 has passed, so mDate becomes tomorrow; at
			// 07:00 it stays today.
			Calendar alarm = UtilDateFormat.timeStrToCalendar(new GregorianCalendar(), String.format(Locale.US, "%02d%02d", mHour, mMinute));
			if (alarm.getTimeInMillis() < System.currentTimeMillis()) {
				mDate.add(Calendar.DATE, 1);
			}
		} else {
			mDate = UtilDateFormat.dateStrToCalendar(date);
		}
		// The schedule is shown in both modes, though readUI stores it only for a dated alarm.
		mwSchedule.setText(String.valueOf(b.getInt(DbAdapter.AlarmDetailCursor.SCHEDULE, 0)));
		showDate();
		mwModeWeekly.setChecked(weekly);
		mwModeDate.setChecked(!weekly);
		showMode(weekly);

		mwEnabled.setChecked(b.getBoolean(DbAdapter.AlarmDetailCursor.ENABLED, true));
		mwSafeAlarm.setChecked(b.getBoolean(DbAdapter.AlarmDetailCursor.SAFEALARM, true));
		mwName.setText(b.getString(DbAdapter.AlarmDetailCursor.NAME));
		mwMsg.setText(b.getString(DbAdapter.AlarmDetailCursor.MESSAGE));
	}

	private void showMode(boolean weekly) {
		mwGroupWeekly.setVisibility(weekly ? View.VISIBLE : View.GONE);
		mwGroupDate.setVisibility(weekly ? View.GONE : View.VISIBLE);
	}

	private void showDate() {
		mwDate.setText(App.mDateFormat.getDate(mDate));
	}

	/**
	 * Fills the profile spinner and selects the given profile (the first one if it is missing).
	 */
	private void prepareProfileSpinner(long profileId) {
		mProfileCursor = App.mDb.getProfiles();
		// Only a non-null cursor is managed; with a null cursor the spinner stays empty.
		if (mProfileCursor != null)
			startManagingCursor(mProfileCursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, mProfileCursor,
				new String[] { DbAdapter.ProfileCursor.NAME }, new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mwProfile.setAdapter(adapter);
		if (mProfileCursor != null && mProfileCursor.getCount() > 0) {
			// seekPos maps the id to a position; a missing id ends on the first profile.
			mwProfile.setSelection(mProfileCursor.seekPos(profileId));
		}
	}

	/**
	 * The selected profile's id, or -1 when there is none.
	 */
	private long getSelectedProfileId() {
		int pos = mwProfile.getSelectedItemPosition();
		// No cursor, no selection or a position the cursor cannot reach all give -1, which save
		// rejects.
		if (mProfileCursor == null || pos < 0 || !mProfileCursor.moveToPosition(pos)) {
			return -1;
		}
		return mProfileCursor.getColId();
	}

	private int getSchedule() {
		try {
			// Negative numbers become 0, and text that does not parse, such as "" or "abc", also
			// gives 0.
			return Math.max(0, Integer.parseInt(mwSchedule.getText().toString().trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The alarm as shown, in the form of DbAdapter.setBundleAlarm.
	 */
	private Bundle readUI() {
		Bundle b = new Bundle();
		// _id is written only for an existing alarm, so the Bundle keeps a new alarm marked as
		// new.
		if (mAlarmId != -1) {
			b.putLong(DbAdapter.AlarmDetailCursor.ID, mAlarmId);
		}
		b.putBoolean(DbAdapter.AlarmDetailCursor.ENABLED, mwEnabled.isChecked());
		b.putBoolean(DbAdapter.AlarmDetailCursor.SAFEALARM, mwSafeAlarm.isChecked());
		// E.g. 7:05 becomes "0705"; Locale.US keeps ASCII digits whatever the device locale.
		b.putString(DbAdapter.AlarmDetailCursor.TIME, String.format(Locale.US, "%02d%02d", mHour, mMinute));
		if (mwModeWeekly.isChecked()) {
			// One character per toggle from Monday, e.g. only Monday and Friday on gives
			// "1000100".
			StringBuilder days = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				days.append(mwDays[i].isChecked() ? '1' : '0');
			}
			b.putString(DbAdapter.AlarmDetailCursor.WEEKDAYS, days.toString());
			b.putString(DbAdapter.AlarmDetailCursor.DATE, "");
			// A weekly alarm always stores schedule 0 and an empty date.
			b.putInt(DbAdapter.AlarmDetailCursor.SCHEDULE, 0);
		} else {
			// A dated alarm stores no weekdays, so its date alone decides when it rings.
			b.putString(DbAdapter.AlarmDetailCursor.WEEKDAYS, "0000000");
			// Calendar.MONTH is zero-based, hence the + 1: March gives month "03" and day 5 gives
			// "05".
			b.putString(DbAdapter.AlarmDetailCursor.DATE, String.format(Locale.US, "%04d%02d%02d",
					mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH) + 1, mDate.get(Calendar.DAY_OF_MONTH)));
			b.putInt(DbAdapter.AlarmDetailCursor.SCHEDULE, getSchedule());
		}
		b.putLong(DbAdapter.AlarmDetailCursor.PROFILE_ID, getSelectedProfileId());
		b.putString(DbAdapter.AlarmDetailCursor.NAME, mwName.getText().toString());
		b.putString(DbAdapter.AlarmDetailCursor.MESSAGE, mwMsg.getText().toString());
		return b;
	}

	/**
	 * Writes the alarm, shows its next time and reschedules, then closes the editor.
	 */
	private void save() {
		Bundle b = readUI();
		Log.i(getClass(), "save id=" + mAlarmId);

		// a weekly alarm without a day would never ring
		if ("0000000".equals(b.getString(DbAdapter.AlarmDetailCursor.WEEKDAYS)) && "".equals(b.getString(DbAdapter.AlarmDetailCursor.DATE))) {
			ToastManager.displayToastLong(this, R.string.item_alarm_no_day, true);
			return;
		}
		// an alarm without an existing profile drops out of every alarm query
		if (b.getLong(DbAdapter.AlarmDetailCursor.PROFILE_ID) == -1) {
			ToastManager.displayToastLong(this, R.string.item_alarm_no_profile, true);
			return;
		}

		long id;
		// -1 means create; the returned row id is -1 on failure, which is checked below.
		if (mAlarmId == -1) {
			id = App.mDb.createAlarm(b);
		} else {
			id = App.mDb.updateAlarm(b);
		}
		if (id == -1) {
			Util.reportError(getClass(), "save failed, id=" + mAlarmId, null, true);
			ToastManager.displayToastLong(this, R.string.item_alarm_not_saved, true);
			return;
		}
		mAlarmId = id;

		if (b.getBoolean(DbAdapter.AlarmDetailCursor.ENABLED)) {
			// a one-shot alarm in the past moves to today or tomorrow
			App.mDb.setAlarmCurrent(id);
			Util.setPower(this, true);
		}
		// The ring time is read back from the database after setAlarmCurrent, so it shows the time
		// that will really apply.
		Util.displayAlarmTime(this, App.mDb.getAlarmTime(id, false));
		// Runs for enabled and disabled saves alike, so the schedule always reflects the row just
		// written.
		Alarm.scheduleNextAlarmKeepOngoing(this);

		setResult(RESULT_OK);
		finish();
	}
}
