/*
 * A CheckBox that stores the alarm id of its row and switches off its own focusability in every
 * constructor; the id stays at -1 until setAlarmId is called.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The "enabled" checkbox of an alarm-list row. It carries the id of the row's alarm, and is not
 * focusable, so that a tap on the row still reaches the list.
 */
public class Widget_Checkbox extends CheckBox {

	/**
	 * -1 marks a box not yet bound to any alarm.
	 */
	private long mAlarmId = -1L;

	public Widget_Checkbox(Context context) {
		super(context);
		setFocusable(false);
	}

	public Widget_Checkbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}

	public Widget_Checkbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(false);
	}

	/** set on every bind, since rows are reused for other alarms */
	public void setAlarmId(long id) {
		mAlarmId = id;
	}

	public long getAlarmId() {
		return mAlarmId;
	}
}
