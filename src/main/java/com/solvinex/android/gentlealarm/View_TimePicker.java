/*
 * Lays out hour, minute and AM/PM NumberPickers in a row with an optional OK button beneath, and
 * keeps the time in mHour and mMinute as 0-23 and 0-59. Wheel changes go through one listener that
 * turns the wheel values back into a 24-hour time and passes it to setTime. setTime stores the
 * time and notifies only when it differs. Changes from code go the other way, through setTime and
 * then showTime, which rebuilds the hour wheel's range and values for the current 12- or 24-hour
 * view.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/**
 * Hour and minute wheels with an OK button below (when an OK listener is set). Hours are 0-23 in and out; the 12-hour view only
 * shows them as 1-12 with AM/PM. Every change, by the user or by setCurrentHour/Minute, is
 * reported to the OnTimeChangedListener.
 */
public class View_TimePicker extends LinearLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(View_TimePicker view, int hourOfDay, int minute);
	}

	/**
	 * Pads to two digits, so 5 shows as 05.
	 */
	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		public String format(int value) { return String.format("%02d", value); }
	};

	private final NumberPicker mwHour;
	private final NumberPicker mwMinute;
	private final NumberPicker mwAmPm;
	private final Button mwOk;

	private OnTimeChangedListener mListener;
	private View.OnClickListener mOkListener;
	private boolean mIs24 = true;
	private int mHour;
	private int mMinute;

	public View_TimePicker(Context context) {
		this(context, null);
	}

	public View_TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mwHour = new NumberPicker(context);
		row.addView(mwHour, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView colon = new TextView(context);
		colon.setText(":");
		colon.setTextSize(24);
		colon.setPadding(8, 0, 8, 0);
		row.addView(colon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mwMinute = new NumberPicker(context);
		mwMinute.setMinValue(0);
		mwMinute.setMaxValue(59);
		mwMinute.setFormatter(TWO_DIGITS);
		row.addView(mwMinute, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mwAmPm = new NumberPicker(context);
		mwAmPm.setMinValue(0);
		mwAmPm.setMaxValue(1);
		// Uses the default locale's AM and PM texts for values 0 and 1. Wrapping is off, so the
		// wheel cannot roll from PM back to AM.
		mwAmPm.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
		mwAmPm.setWrapSelectorWheel(false);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 16;
		row.addView(mwAmPm, lp);

		mwOk = new Button(context);
		mwOk.setText(R.string.button_ok);
		mwOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOkListener != null) mOkListener.onClick(v);
			}
		});
		mwOk.setVisibility(View.GONE);		// shown once an OK listener is set
		addView(mwOk, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		NumberPicker.OnValueChangeListener userChange = new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				int hour = mwHour.getValue();
				// 12-hour example: wheel 12 with AM gives 0, 12 with PM gives 12, and 3 with PM
				// gives 15; the modulo is what maps 12 to 0.
				if (!mIs24) hour = hour % 12 + (mwAmPm.getValue() == 1 ? 12 : 0);
				setTime(hour, mwMinute.getValue());
			}
		};
		mwHour.setOnValueChangedListener(userChange);
		mwMinute.setOnValueChangedListener(userChange);
		mwAmPm.setOnValueChangedListener(userChange);

		// Fills the wheels for the default 24-hour view and the time 00:00.
		showTime();
	}

	public void setOnTimeChangedListener(OnTimeChangedListener l) {
		mListener = l;
	}

	/** the OK button inside the picker; it is shown only while there is a listener */
	public void setOnOkListener(View.OnClickListener l) {
		mOkListener = l;
		mwOk.setVisibility(l != null ? View.VISIBLE : View.GONE);
	}

	public void setIs24HourView(boolean is24) {
		if (mIs24 != is24) {
			mIs24 = is24;
			// Only the display changes; the stored 24-hour time stays the same, so the listener is
			// not called.
			showTime();
		}
	}

	/** 0-23 */
	public void setCurrentHour(int hour) {
		// Out-of-range hours are clamped, so 25 becomes 23. The listener is called before the
		// wheels are updated.
		setTime(Math.max(0, Math.min(23, hour)), mMinute);
		showTime();
	}

	/** 0-59 */
	public void setCurrentMinute(int minute) {
		setTime(mHour, Math.max(0, Math.min(59, minute)));
		showTime();
	}

	private void setTime(int hour, int minute) {
		// Setting the same time again reports nothing, so listeners see each change once.
		if (hour != mHour || minute != mMinute) {
			mHour = hour;
			mMinute = minute;
			if (mListener != null) mListener.onTimeChanged(this, mHour, mMinute);
		}
	}

	private void showTime() {
		// the range changes with the view, so the value is set only after it
		mwHour.setFormatter(mIs24 ? TWO_DIGITS : null);
		if (mIs24) {
			mwHour.setMinValue(0);
			mwHour.setMaxValue(23);
			mwHour.setValue(mHour);
			mwAmPm.setVisibility(View.GONE);
		} else {
			mwHour.setMinValue(1);
			mwHour.setMaxValue(12);
			// Hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM.
			mwHour.setValue(mHour % 12 == 0 ? 12 : mHour % 12);
			mwAmPm.setValue(mHour < 12 ? 0 : 1);
			mwAmPm.setVisibility(View.VISIBLE);
		}
		mwMinute.setValue(mMinute);
	}
}
