/*
 * Formats calendars as time and date text following the user's stored format preferences. The
 * value "system" picks the device's own format; anything else is used as a SimpleDateFormat
 * pattern in App.mLocale. The time, date and widget date formats are read from Preferences again
 * on each use and cached in the fields, which are only written under the object's lock. The static
 * helpers turn stored "yyyyMMdd" and "HHmm" strings into calendars.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Formats times and dates in the formats the user chose: "system" (the phone's settings) or a
 * SimpleDateFormat pattern. A broken pattern gives an empty text, never an exception.
 */
public class UtilDateFormat {

	private static final String SYSTEM = "system";

	private final Context mContext;
	private String mTimeFormat;
	private String mDateFormat;
	private String mWidgetDateFormat;

	public UtilDateFormat(Context ctx) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		loadUserFormatMain();
		mWidgetDateFormat = Preferences.getPrefWidgetDateFormat(mContext);
	}

	/** Reads the main time and date formats again after they were changed. */
	public synchronized void loadUserFormatMain() {
		mTimeFormat = Preferences.getPrefTimeFormat(mContext);
		mDateFormat = Preferences.getPrefDateFormat(mContext);
	}

	private synchronized String timeFormat() {
		// read at use: the time format dialog may store a new pattern without reloading
		mTimeFormat = Preferences.getPrefTimeFormat(mContext);
		return mTimeFormat;
	}

	public String getTimeWithAmPm(Calendar cal) {
		String format = timeFormat();
		if (SYSTEM.equals(format)) return getSystemTimeWithAmPm(cal);
		return formatCustomTime(format, cal);
	}

	public String getSystemTimeWithAmPm(Calendar cal) {
		java.text.DateFormat df = DateFormat.getTimeFormat(mContext);
		// The formatter takes the calendar's own zone, so a calendar in another zone prints its
		// own wall-clock time, not the device's.
		df.setTimeZone(cal.getTimeZone());
		return df.format(cal.getTime());
	}

	/** Formats with the pattern; "" when the pattern is empty or invalid. */
	public String formatCustomTime(String pattern, Calendar cal) {
		return formatDateTimeOrEmpty(pattern, cal);
	}

	public boolean is24() {
		String format = timeFormat();
		if (SYSTEM.equals(format)) return DateFormat.is24HourFormat(mContext);
		// hour letters outside quoted text: H and k are 24 h, h and K 12 h
		String letters = format.replaceAll("'[^']*'", "");
		return letters.indexOf('H') >= 0 || letters.indexOf('k') >= 0;
	}

	public String getDate(Calendar cal) {
		String format;
		// read at use, as the time format: a restored backup changes it without reloading
		synchronized (this) { format = mDateFormat = Preferences.getPrefDateFormat(mContext); }
		if (SYSTEM.equals(format)) {
			java.text.DateFormat df = DateFormat.getMediumDateFormat(mContext);
			df.setTimeZone(cal.getTimeZone());
			return df.format(cal.getTime());
		}
		return formatDateTimeOrEmpty(format, cal);
	}

	public String getWidgetDate(Calendar cal) {
		String format;
		synchronized (this) { format = mWidgetDateFormat = Preferences.getPrefWidgetDateFormat(mContext); }
		return formatDateTimeOrEmpty(format, cal);
	}

	/** Formats with the pattern in the user's language; "" on an empty or invalid pattern. */
	public String formatDateTimeOrEmpty(String pattern, Calendar cal) {
		if (pattern == null || "".equals(pattern) || cal == null) return "";
		// An invalid pattern makes the SimpleDateFormat constructor throw, and the catch turns
		// that into the empty text. A new formatter is built on each call, so no formatter is
		// shared between threads.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, App.mLocale);
			sdf.setTimeZone(cal.getTimeZone());
			return sdf.format(cal.getTime());
		} catch (Exception ex) {
			return "";
		}
	}

	//************************************************************************************************************
	// database values
	//************************************************************************************************************

	/** "yyyyMMdd" to a Calendar; bad length gives 1 Feb 2000 (as Util.dateStrToCalendar). */
	public static Calendar dateStrToCalendar(String yyyyMMdd) {
		return Util.dateStrToCalendar(yyyyMMdd);
	}

	/** Sets "HHmm" on base (seconds and ms 0) and returns it. */
	public static Calendar timeStrToCalendar(Calendar base, String HHmm) {
		int hour = 0;
		int minute = 0;
		// Example: "0730" gives 07:30, and null or fewer than 4 characters gives midnight. For
		// "07:30", hour 7 is parsed first and then ":3" fails, so the result is 07:00.
		if (HHmm != null && HHmm.length() >= 4) {
			try {
				hour = Integer.parseInt(HHmm.substring(0, 2));
				minute = Integer.parseInt(HHmm.substring(2, 4));
			} catch (NumberFormatException ex) {
				Log.w(UtilDateFormat.class, "timeStrToCalendar " + HHmm);
			}
		}
		// base itself is changed and returned, unlike timeToCalendar, which works on a clone.
		base.set(Calendar.HOUR_OF_DAY, hour);
		base.set(Calendar.MINUTE, minute);
		base.set(Calendar.SECOND, 0);
		base.set(Calendar.MILLISECOND, 0);
		return base;
	}

	/** A new Calendar on base's day at hour:minute:00.000; base is not changed. */
	public static Calendar timeToCalendar(Calendar base, int hour, int minute) {
		Calendar cal = (Calendar) base.clone();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
