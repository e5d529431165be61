package com.solvinex.android.gentlealarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.acra.ErrorReporter;

public class Util {
	public interface KillableDialog {
		public void onKill();
	}

	// show a dialog, ignoring an IllegalArgumentException
	public static void showMyDialog(Activity activity, int dialogId) {
		try {
			activity.showDialog(dialogId);
		} catch (java.lang.IllegalArgumentException ex) {
		}
	}

	// format long time stamp into a readable string. date and time.
	public static String getLogTimeStr(long timestamp) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp);
		// Locale.ENGLISH keeps the digits ASCII on any device; the default time zone is used. For
		// example: "2011.02.22, 07:05:09".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd, HH:mm:ss",
				Locale.ENGLISH);
		return sdf.format(cal.getTime());
	}

	public static String getLogMilliTimeStr(long timestamp) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd, HH:mm:ss.SSS",
				Locale.ENGLISH);
		return sdf.format(cal.getTime());
	}

	// send an eMail to the about_email address
	public static void sendEmail(Context context) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(
				android.content.Intent.EXTRA_EMAIL,
				new String[] { context.getString(R.string.about_email) });
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "hello solvinex,");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				context.getString(R.string.app_gentlealarm) + " ("
						+ VersionInfo.getVersionApp(context, true) + ")");
		// The rfc822 type limits the chooser to apps that handle mail.
		intent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(intent, "Send Email"));
	}

	// get translation credits
	public static String getTranslationCredits(Context context) {
		String translatedBy = context.getString(R.string.translated_by);
		String translationCredits = context
				.getString(R.string.translation_credits);
		// Both strings must be longer than 5 characters; otherwise null is returned, and callers
		// must handle that.
		if ((translatedBy != null) && (translatedBy.length() > 5)
				&& (translationCredits != null)
				&& (translationCredits.length() > 5)) {
			return translationCredits;
		} else {
			return null;
		}
	}

	// get string from time in seconds, with sign prefix.
	// e.g. 65 -> "1:05"
	// e.g. 125 -> "2:05"
	// e.g. -25 -> "-0:25"
	public static String timeToString(int time) {
		String sign = "";
		if (time < 0) {
			sign = "-";
		}
		time = Math.abs(time);

		// The sign goes in front, and hours appear only when at least one is left. For example,
		// 3725 gives "1:02:05".
		int h = time / 3600;
		time = time - h * 3600;
		if (h > 0) {
			return sign + h + ":"
					+ String.format(Locale.ENGLISH, "%02d:%02d", time / 60, time % 60);
		} else {
			return sign + (time / 60) + ":"
					+ String.format(Locale.ENGLISH, "%02d", time % 60);
		}
	}

	// get string from seconds, post-fix text.
	// e.g. 1205 -> "20:05 minutes"
	public static String timeToStringMin(int time, String msgInactive,
			String minutesText) {
		// For example, 1200 gives "20 minutes", 300 gives "5:00 minutes", and 0 gives msgInactive.
		if (time != 0) {
			String result = "";
			result += time / 60;
			// append the seconds for values below 10 minutes
			// or when not a full minute
			if ((time < 10 * 60) || (time % 60 != 0)) {
				int sec = time % 60;
				result += String.format(":%02d", sec);
			}

			return result + " " + minutesText;
		} else {
			return msgInactive;
		}
	}

	public static String timeToStringMinSec(int time, String msgInactive,
			String minutesText, String secondsText) {
		// For example, 45 gives "45 seconds", 90 gives "1:30" plus minutesText, and 1200 gives
		// "20" plus minutesText.
		if (time != 0) {
			String result = "";
			int min = time / 60;
			int sec = time % 60;
			if (min == 0) {
				result += sec + " " + secondsText;
			} else {
				result += min;
				if ((time < 10 * 60) || (time % 60 != 0)) {
					result += String.format(Locale.ENGLISH, ":%02d", sec);
				}
				result += " " + minutesText;
			}

			return result;
		} else {
			return msgInactive;
		}
	}

	/**
	 * A maxLen of 0 means no limit. A negative maxLen makes substring throw. With append, the
	 * result is maxLen + 3 characters long.
	 */
	public static String left(String s, int maxLen, boolean append) {
		if (maxLen == 0 || s.length() <= maxLen) {
			return s;
		}
		if (append) {
			return s.substring(0, maxLen) + "...";
		} else {
			return s.substring(0, maxLen);
		}
	}

	/**
	 * This keeps the last maxLen characters. A maxLen of 0 means no limit, and with prepend the
	 * result is maxLen + 3 characters long.
	 */
	public static String right(String s, int maxLen, boolean prepend) {
		if (maxLen == 0 || s.length() <= maxLen) {
			return s;
		}
		if (prepend) {
			return "..."
					+ s.substring(s.length() - maxLen, s.length());
		} else {
			return s.substring(s.length() - maxLen, s.length());
		}
	}

	// get SDK version
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	// is other apps installed, by package name (ex:"com.metago.astro.pro")
	public static boolean isInstalledPackage(Context context, String packageName) {
		try {
			// NameNotFoundException means the package is not installed.
			if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// display notification bar message, missed alarm
	public static void setNotificationMissedAlarm(Context context,
			String message, long alarmTime) {
		boolean enabled = Preferences.getPrefNotifMissedAlarm(context);
		Log.i(Util.class, "setNotificationMissedAlarm="
				+ Util.toString(enabled));
		if (enabled) {

			int icon = R.drawable.stat_notify_more;
			CharSequence tickerText = null;
			long when = 0;
			Notification notification = new Notification(icon, tickerText, when);

			// LED
			notification.ledARGB = 0x00000000;
			notification.ledOnMS = 0;
			notification.ledOffMS = 0;

			// Any exception while building or posting is dropped, and then no notification is
			// shown.
			try {
				// intent to open the switchboard
				Intent intent = new Intent(context, Activity_Switchboard.class);
				intent.putExtra("source",
						Activity_Switchboard.IntentSource.NOTIFICATION
								.ordinal());
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, intent, 0);

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(alarmTime);
				message = App.mDateFormat.getTimeWithAmPm(c) + " (" + message
						+ "): " + context.getString(R.string.msg_alarm_missed);
				notification.setLatestEventInfo(context,
						context.getString(R.string.app_gentlealarm), message,
						contentIntent);
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// The same id is used by cancelNotificationMissedAlarm, and a new missed alarm
				// replaces the previous one instead of adding a second.
				nm.notify(App.NOTIFICATION_MISSED_ALARM, notification); // add this one

			} catch (Exception ex) {
			}
		}
	}

	// remove notification bar message, missed alarm
	public static void cancelNotificationMissedAlarm(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(App.NOTIFICATION_MISSED_ALARM);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		boolean online = (netInfo != null && netInfo.isConnected());
		Log.i(Util.class, "checkNetwork " + Util.toString(online));
		return online;
	}

	public static int range(int value, int min, int max) {
		// For example, range(15, 0, 10) gives 10. If min > max, min is returned.
		return Math.max(min, Math.min(max, value));
	}

	public static void writeToAlarmLog(String msg) {
		File logfile = FileData.appFile("gentlealarm.log");
		// Nothing is written unless the media card is mounted and the file could be resolved.
		if (FileData.isMediaCardMounted(true)) {
			if (logfile != null) {
				FileData.writeToFile(logfile, msg, true);
			}
		}
	}

	// get the relevant font (based on display text)
	public static Typeface getFont(Context context, int fontNo, boolean isDisplayTime) {
		// check if non numbers are required when using non-fancy font
		if (isDisplayTime && !Preferences.isPrefFontAlphanumeric(fontNo)) {
			// make font as normal
			fontNo = -1;
		}
		String fontStr = Preferences.getPrefFont(fontNo);
		Typeface tf = Typefaces.get(context, fontStr);
		// This falls back to the system font when the named font cannot be loaded.
		if (tf == null) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}

	// get font top spacing
	// this is used to offset the font relative to its TextView,
	// so to center the text position
	// font size changes depending on selected font, so need to have relative
	// offset values
	public static int getFontTopOffset(int fontNo, float ts, boolean isDisplayTime) {
		// check if non numbers are required when using non-fancy font
		if (isDisplayTime) {
			if (!Preferences.isPrefFontAlphanumeric(fontNo)) {
				// make font as normal
				fontNo = -1;
			}
		}

		// The offsets are fractions of the text size. With ts = 100, font 2 gives 8 px and the
		// default gives 20 px. -1 and any unlisted number fall to the default.
		switch (fontNo) {
		case 1:
			return (int) (0.00 * ts);
		case 2:
			return (int) (0.080 * ts);
		case 3:
			return (int) (0.040 * ts);
		case 4:
			return (int) (0.10 * ts);
		default:
			return (int) (0.200 * ts);
		}
	}

	// get font bottom spacing
	// this is used to offset the font relative to its TextView,
	// so to center the text position
	// font size changes depending on selected font, so need to have relative
	// offset values
	/**
	 * @param ts
	 *            text size
	 */
	public static int getFontBottomOffset(int fontNo, float ts, boolean isDisplayTime) {
		// check if non numbers are required when using non-fancy font
		if (isDisplayTime) {
			if (!Preferences.isPrefFontAlphanumeric(fontNo)) {
				// make font as normal
				fontNo = -1;
			}
		}

		// With ts = 100, font 1 gives 19 px, font 3 always 0, and the default 17 px.
		switch (fontNo) {
		case 1:
			return (int) (0.19 * ts);
		case 2:
			return (int) (0.07 * ts);
		case 3:
			return 0;
		case 4:
			return (int) (0.02 * ts);
		default:
			return (int) (0.17 * ts);
		}
	}

	// used to increase lineheight of a text (best guess in pixels)
	public static int getFontLinePadding(int fontNo, float ts, boolean isDisplayTime) {
		// isDisplayTime is not used here, so fontNo is never reset to -1 as in the offset methods.
		switch (fontNo) {
		case 1:
			return (int) (0.13 * ts);
		case 2:
			return (int) (0.20 * ts);
		case 3:
			return (int) (0.2 * ts);
		case 4:
			return (int) (0.2 * ts);
		default:
			return 0;
		}
	}

	// get calendar object from 8 character date string (ex. "20110222")
	public static Calendar dateStrToCalendar(String dateStr) {
		if (dateStr == null || dateStr.length() != 8) {
			// Calendar months are zero-based, so month 1 here is February.
			return new GregorianCalendar(2000, 1, 1); // year, month, date
		} else {
			// Calendar months are zero-based, hence the -1. "20110222" gives year 2011, month
			// index 1 (February), day 22. Non-digit input throws NumberFormatException.
			return new GregorianCalendar(Integer.parseInt(dateStr.substring(0,
					4)), Integer.parseInt(dateStr.substring(4, 6)) - 1,
					Integer.parseInt(dateStr.substring(6, 8)));
		}
	}

	// get timestamp at 0:0:0 milliseconds of given day
	public static long dateValue(long ts) {
		// Midnight is taken in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static void setPower(Context context, boolean on) {
		// provide haptic feedback
		if (App.mPref.getVSPower(context) != on) {
			Vibrator v = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				v.vibrate(80);
			}
		}
		App.mPref.setVSPower(context, on);
		App.mPref.writePref(context);
	}

	public static String toString(boolean value) {
		if (value) {
			return "true";
		} else {
			return "false";
		}
	}

	// display alarm time toast msg
	public static void displayAlarmTime(Context context, Long alarmTime) {
		String info = "";
		if (alarmTime == null) {
			ToastManager.displayToastLong(context, R.string.msg_alarm_disabled, true);
		} else {
			Resources res = context.getResources();

			// display exact seconds if at most 90 seconds are left
			int untilSeconds = (int) ((alarmTime - System.currentTimeMillis()) / 1000L);
			if (untilSeconds <= 90) {
				info = untilSeconds + " " + res.getString(R.string.msg_seconds);
				info = String.format(res.getString(R.string.msg_alarmtime), info);
			} else {
				Calendar today = new GregorianCalendar();
				Calendar alarm = Calendar.getInstance();
				alarm.setTimeInMillis(alarmTime);

				// display more relative time text
				int deltaDay = alarm.get(Calendar.DAY_OF_YEAR)
						- today.get(Calendar.DAY_OF_YEAR);
				if (alarm.get(Calendar.YEAR) > today.get(Calendar.YEAR)) deltaDay += today.getActualMaximum(Calendar.DAY_OF_YEAR);
				if (deltaDay == 0) // is today
				{
					info = res.getString(R.string.text_today);
				} else if (deltaDay == 1) // tomorrow
				{
					info = res.getString(R.string.text_tomorrow);
				} else // days
				{
					// Beyond tomorrow, the count is whole 24 hour periods from now, not calendar
					// days.
					deltaDay = (int) ((alarm.getTimeInMillis() - today
							.getTimeInMillis()) / 86400000L);
					info = deltaDay + " " + res.getString(R.string.msg_days);
				}
				info += ", ";

				// add absolute clock time
				info += App.mDateFormat.getTimeWithAmPm(alarm);
				info = String.format(res.getString(R.string.msg_alarmtime), info);

				// second line for remaining time
				info += "\n\n";
				boolean added = false;
				// This is measured again after the text above was built, so it can be a few
				// milliseconds smaller than untilSeconds.
				long delta = alarmTime - System.currentTimeMillis();

				// days and hours are only added when more than 10 minutes
				// are left; then 3 seconds are added to round up values
				// just below a full unit
				if (delta > 10L * 60L * 1000L) {
					// Beyond 10 minutes, 3 seconds are added so a value just under a full unit
					// rounds up. For example, 7,198,000 ms becomes 7,201,000, shown as 2 hours, 1
					// seconds.
					delta += 3000L;

					// add day(s)
					if (delta >= 86400000L) {
						int day = (int) (delta / 86400000L);
						delta -= day * 86400000L;
						info += " " + day
								+ " "
								+ (day == 1 ? res
										.getString(R.string.msg_day) : res
										.getString(R.string.msg_days));
						added = true;
					}

					// add hour(s)
					if (delta >= 3600000L) {
						int hour = (int) (delta / 3600000L);
						delta -= hour * 3600000L;
						if (added) {
							info += ",";
						}
						info += " " + hour
								+ " "
								+ (hour == 1 ? res
										.getString(R.string.msg_hour) : res
										.getString(R.string.msg_hours));
						added = true;
					}
				}
				// add minute(s)
				if (delta >= 60000L) {
					int minute = (int) (delta / 60000L);
					delta -= minute * 60000L;
					if (added) {
						info += ",";
					}
					info += " " + minute
							+ " "
							+ (minute == 1 ? res
									.getString(R.string.msg_minute) : res
									.getString(R.string.msg_minutes));
					added = true;
				}

				if (added) {
					info += ",";
				}
				info += " " + (delta / 1000L) + " "
						+ res.getString(R.string.msg_seconds);
			}

			// show message
			ToastManager.displayToastLong(context, info, true);
		}
	}

	public static Cursor mediaQuery(Context context, Uri uri,
			String[] projections, String selection, String[] selectionArgs,
			String orderby) {
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			// The result is null when there is no resolver, when the query is unsupported, or when
			// the provider returns null. The caller owns and must close a returned cursor.
			if (contentResolver == null) {
				Log.w(Util.class, "no content resolver");
				return null;
			}
			cursor = contentResolver.query(uri, projections, selection,
					selectionArgs, orderby);
		} catch (UnsupportedOperationException e) {
			// the content provider doesn't support this query
			Log.e(Util.class, "unsupported "+selection, e);
		}
		return cursor;
	}

	public static String getExtra(Bundle extras, String name, String defaultValue) {
		String valueStr = defaultValue;
		// A key present with a null value returns null, not the default. extras must not be null
		// here, unlike the boolean variant.
		if (extras.containsKey(name)) {
			valueStr = extras.getString(name);
		}
		Log.i(Util.class, "extra '" + name + "': " + valueStr);
		return valueStr;
	}

	public static int getExtra(Bundle extras, String name, int defaultValue) {
		String valueStr = "";
		int value = extras.getInt(name, defaultValue);
		valueStr = "" + value;
		Log.i(Util.class, "extra '" + name + "': " + valueStr);
		return value;
	}

	public static boolean getExtra(Bundle extras, String name, boolean defaultValue) {
		boolean value = defaultValue;
		String valueStr = "---";
		// A null bundle yields the default.
		if (extras != null) {
			value = extras.getBoolean(name, value);
		}
		valueStr = Util.toString(value);
		Log.i(Util.class, "extra '" + name + "': " + valueStr);
		return value;
	}

	public static boolean getReceiverBooleanExtra(Intent intent, String key,
			boolean defaultValue) {
		String valueStr = "---";
		boolean value = intent.getBooleanExtra(key, defaultValue);
		valueStr = (value ? "true" : "false");
		Log.i(Util.class, "extra '" + key + "': " + valueStr);
		return value;
	}

	public static int getReceiverIntExtra(Intent intent, String key, int defaultValue) {
		String valueStr = "---";
		int value = intent.getIntExtra(key, defaultValue);
		valueStr = String.valueOf(value);
		Log.i(Util.class, "extra '" + key + "': " + valueStr);
		return value;
	}

	public static String getReceiverStringExtra(Intent intent, String key,
			String defaultValue) {
		String valueStr = "---";
		// As with the Bundle variant, an extra stored as null returns null rather than the
		// default.
		if (intent.hasExtra(key)) {
			valueStr = intent.getStringExtra(key);
		} else {
			valueStr = defaultValue;
		}
		Log.i(Util.class, "extra '" + key + "': " + valueStr);
		return valueStr;
	}

	// input on the form "row1cell1\trow1cell2\nrow2cell1\trow2cell2\n..."
	// where \t is used as delimiter between columns and \n as delimiter between
	// rows, ## is replaced to new lines, only the first two columns are used
	@SuppressLint("NewApi")
	public static void fillTable(Context context, TableLayout table, String text) {
		// split drops trailing empty rows, and an empty line still yields one empty first cell.
		// Columns after the second are ignored.
		String[] rows = text.split("\\n");

		int headingColor = context.getResources().getColor(R.color.h1);
		for (int i = 0; i < rows.length; i++) {
			TableRow row = new TableRow(context);
			String[] values = rows[i].split("\\t");
			// View ids are derived from the row index: 100+ for rows, 200+ for first cells, 300+
			// for second cells.
			row.setId(100 + i);
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));

			TextView textcol1 = new TextView(context);
			textcol1.setId(200 + i);
			textcol1.setText(values[0]);
			textcol1.setTextColor(headingColor);
			textcol1.setGravity(Gravity.RIGHT);
			// The gap between columns scales with the display size factor.
			textcol1.setPadding(0, 0,
					(int) (20 * App.getDisplaySizeFactor()), 0);
			row.addView(textcol1);

			if (values.length > 1) {
				TextView textcol2 = new TextView(context);
				textcol2.setId(300 + i);
				textcol2.setText(values[1].replace("##", "\n"));
				row.addView(textcol2);
			}

			table.addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	// broadcast a sleepmeter record event with the current time
	public static void sleepmeter(Context context, String extra) {
		try {
			Intent intent = new Intent(
					"com.squalllinesoftware.android.applications.sleepmeter.action.RECORD");
			// The value is the current time in milliseconds under the caller-given key. Failures
			// to send are dropped.
			intent.putExtra(extra, System.currentTimeMillis());
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	// determine if it time period is at night (20:00..06:00)
	public static boolean is20To6() {
		Calendar cal = new GregorianCalendar();
		// This is true from 20:00 inclusive up to 05:59.
		return ((cal.get(Calendar.HOUR_OF_DAY) >= 20) || (cal
				.get(Calendar.HOUR_OF_DAY) < 6));
	}

	// report error if ACRA is used
	public static void reportError(Class<?> reportingClass, String errorMessage,
			Exception ex, boolean silent) {
		Log.w(reportingClass, errorMessage);
		// The message is attached only for this one report and removed right after it is sent.
		if (App.mUseACRA) {
			ErrorReporter.getInstance().putCustomData("error", errorMessage);
			if (silent) {
				ErrorReporter.getInstance().handleSilentException(ex);
			} else {
				ErrorReporter.getInstance().handleException(ex);
			}
			ErrorReporter.getInstance().removeCustomData("error");
		}
	}

	// launch main activity, optionally telling it to exit
	public static void launchMainOrExit(Activity activity, boolean exit) {
		Log.i(activity.getClass(), "exit " + Util.toString(exit));

		Intent intent = new Intent(activity, Activity_Main.class);
		// If Activity_Main is already on the task stack, activities above it are finished and it
		// receives this intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("exit", exit);
		intent.putExtra("time", System.currentTimeMillis());
		activity.startActivity(intent);
	}

	// get wallpaper background for Activity.setTheme(), based on Android
	// version, since the theme api has changed
	@SuppressLint("NewApi")
	public static int getWallpaperTheme() {
		// need to verify it exists, only introduced in v11
		if (Util.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			return android.R.style.Theme_Holo_Wallpaper;
		} else {
			return android.R.style.Theme_Wallpaper;
		}
	}

	// read resource which has one line in one place, and multiple in another
	public static String getSingleLineResource(Context context, int res) {
		String text = context.getString(res);
		// This joins a multi-line text onto one line.
		text = text.replace("\n", " ");
		return text;
	}

	// return text of duration, "1 day, 2 hours, 57 minutes"
	public static String getDurationUntilText(Context context, long date) {
		long delta = date - System.currentTimeMillis();

		// Adding 30 seconds before the integer division rounds to the nearest minute. For example,
		// 26 h 57 min 40 s left becomes 1618 minutes, shown as 1 day, 2 hours, 58 minutes.
		int duration = (int) ((delta + 30L * 1000L) / (60L * 1000L));
		int minutes = duration % 60;
		duration /= 60;
		int hours = duration % 24;
		duration /= 24;

		return String.format(
				context.getString(R.string.format_duration),
				duration, hours, minutes);
	}

}
