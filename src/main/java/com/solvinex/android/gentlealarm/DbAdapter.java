/*
 * Stores alarms, alarm profiles and skipped alarm occurrences in one SQLite database and works out
 * when each alarm should next ring. The constructor opens one writable handle. On first use that
 * builds the schema and default rows, and on an older database it runs stepwise upgrades; the
 * public methods then read and write through that shared handle. Methods that check the handle
 * return null, 0 or false, or do nothing, when it is missing. Three cursor subclasses give typed
 * getters over Profiles, the Alarms-Profiles join and Skip, and Bundles keyed by column names
 * carry rows to and from callers. Scheduling reads the joined cursor, consults a skip snapshot and
 * moves repeating dates forward before picking the earliest trigger time.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DbAdapter extends SQLiteOpenHelper {

	/**
	 * Database file name handed to SQLiteOpenHelper; every table below lives in this one file.
	 */
	public static final String DATABASE_NAME = "GentleAlarm";

	/**
	 * Both type suffixes start with a space so they can be appended straight after a column name
	 * when DDL and ALTER statements are built by concatenation.
	 */
	private static final String TEXT = " text";
	private static final String INTEGER = " integer";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * it is higher. onUpgrade has one step per version up to 7, so raising this needs a matching
	 * case and upgrade method there.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * The single writable handle shared by every runtime query. It is null when opening failed in
	 * the constructor or when validateDb caught an error, and isValid reports exactly that.
	 */
	private SQLiteDatabase mSQL;
	/**
	 * Needed by onCreate for the localized default profile names and by the upgrade steps to read
	 * preferences.
	 */
	private Context mContext;

	/**
	 * Joins the pieces in order with ", " and no trailing separator, e.g. {"a", "b", "c"} gives
	 * "a, b, c"; a single piece comes back unchanged and an empty array gives an empty string. The
	 * statement builders rely on this: a piece that ends in "\n" plus the comma joining lets one
	 * string hold several statements, which execMultipleSQL later splits apart.
	 */
	public static String sqlBuild(final String[] s) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length; i++) {
			if (i != 0) {
				buf.append(", ");
			}
			buf.append(s[i]);
		}
		return buf.toString();
	}

	/**
	 * mContext is set before getWritableDatabase because opening a new or older file runs onCreate
	 * or onUpgrade, and both read mContext. A failed open is reported and leaves mSQL null, so the
	 * object still exists but isValid returns false.
	 */
	public DbAdapter(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		if (Log._VERBOSE) {
			Log.d(this.getClass(), "constructor");
		}

		try {
			mSQL = getWritableDatabase();
			Log.i(this.getClass(),
			      mSQL == null ? "no valid db" : "" + mSQL.getVersion());
		} catch (SQLException ex) {
			Util.reportError(this.getClass(), "constructor db failed", null, false);
			mSQL = null;
		}
	}

	/**
	 * The helper is closed first, then mSQL. isValid guards the second call so closing after a
	 * failed open does not touch a null handle, though it logs a warning in that case.
	 */
	@Override
	public void close() {
		if (Log._VERBOSE) {
			Log.d(this.getClass(), "close");
		}
		super.close();
		if (isValid()) {
			mSQL.close();
		}
	}

	/**
	 * Builds all three tables and the default rows on a brand-new file. Column names here must
	 * match the names the cursors and the insert and update statements use, because every getter
	 * looks columns up by name.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		if (Log._VERBOSE) {
			Log.d(this.getClass(), "onCreate");
		}

		// Each piece is one column definition. The piece holding "msg text)\nCREATE TABLE Profiles
		// (..." closes the Alarms statement and opens the next, so splitting the joined string on
		// "\n" yields three CREATE TABLE statements. Skip gets no primary key, so duplicate (time,
		// id) pairs are allowed.
		final String SQL = sqlBuild(new String[] {
				"CREATE TABLE Alarms (_id" + INTEGER + " primary key autoincrement",
				"system" + INTEGER,
				"enabled" + INTEGER,
				"shift" + INTEGER,
				"safeAlarm" + INTEGER,
				"weekdays" + TEXT,
				"schedule" + INTEGER,
				"date" + TEXT,
				"time" + TEXT,
				"profile_id" + INTEGER,
				"name" + TEXT,
				"msg" + TEXT + ")\nCREATE TABLE Profiles (_id" + INTEGER + " primary key autoincrement",
		        "name" + TEXT,
		        "bg" + TEXT,
		        "bgint" + INTEGER,
		        "UIint" + INTEGER,
		        "captcha" + INTEGER,
		        "snooze" + INTEGER,
		        "snoozeFac" + INTEGER,
		        "snoozeMax" + INTEGER,
		        "snoozeCaptcha" + INTEGER,
		        "snoozeCaptchaAfter" + INTEGER,
		        "sound" + INTEGER,
		        "soundChk" + INTEGER,
		        "soundURI" + TEXT,
		        "soundType" + INTEGER,
		        "shuffle" + INTEGER,
		        "volume" + INTEGER,
		        "fadeIn" + INTEGER,
		        "duration" + INTEGER,
		        "repeat" + INTEGER,
		        "light" + INTEGER,
		        "lightFade" + INTEGER,
		        "tts" + INTEGER,
		        "ttsdismiss" + INTEGER,
		        "earlyAlarm" + INTEGER,
		        "eaSound" + INTEGER,
		        "eaSoundChk" + TEXT,
		        "eaSoundURI" + TEXT,
		        "eaSoundType" + INTEGER,
		        "eashuffle" + INTEGER,
		        "eaVolume" + INTEGER,
		        "eaFadeIn" + INTEGER,
		        "eaDuration" + INTEGER,
		        "eaRepeat" + INTEGER,
		        "eaLight" + INTEGER,
		        "eaLightFade" + INTEGER,
		        "eaTts" + INTEGER,
		        "app" + TEXT + ")\nCREATE TABLE Skip (_datetime" + INTEGER,
		        "alarmId" + INTEGER + ")\n"
			});
		// Column list for the default profile inserts, ending in "app) VALUES " so each default
		// profile appends its own parenthesised value list. Values must follow this column order
		// one for one.
		final String PROFILES_INSERT = sqlBuild(new String[] {
		                                            "INSERT INTO Profiles (_id"
		                                            , "name"
		                                            , "bg"
		                                            , "bgint"
		                                            , "UIint"
		                                            , "captcha"
		                                            , "snooze"
		                                            , "snoozeFac"
		                                            , "snoozeMax"
		                                            , "snoozeCaptcha"
		                                            , "snoozeCaptchaAfter"
		                                            , "sound"
		                                            , "soundChk"
		                                            , "soundURI"
		                                            , "soundType"
		                                            , "shuffle"
		                                            , "volume"
		                                            , "fadeIn"
		                                            , "duration"
		                                            , "repeat"
		                                            , "light"
		                                            , "lightFade"
		                                            , "tts"
		                                            , "ttsdismiss"
		                                            , "earlyAlarm"
		                                            , "eaSound"
		                                            , "eaSoundChk"
		                                            , "eaSoundURI"
		                                            , "eaSoundType"
		                                            , "eashuffle"
		                                            , "eaVolume"
		                                            , "eaFadeIn"
		                                            , "eaDuration"
		                                            , "eaRepeat"
		                                            , "eaLight"
		                                            , "eaLightFade"
		                                            , "eaTts"
		                                            , "app) VALUES "
		                                        });
		// default profiles (day off, workday, nap) followed by one default alarm
		final String POPULATE_SQL = sqlBuild(new String[] {
		                                PROFILES_INSERT + "(NULL"
		                                , "'" + mContext.getString(R.string.db_dayoff) + "', 'wallpaper', 6, 10, 0, 480, 0, 1000, 0, 0"
		                                , "-1, '', '', " + Media.SoundType.RINGTONE.ordinal() + ", 1, 80, 300, 900, 1, 50, 1, 0, 0"
		                                , "1800"
		                                , "-1, '', '', " + Media.SoundType.RINGTONE.ordinal() + ", 1, 25, 300, 360, 1, 15, 1, 0, '')\n"
		                                + PROFILES_INSERT + "(NULL, '" + mContext.getString(R.string.db_workday) + "', 'wallpaper', 6, 10, "
		                                + Dialog_Puzzle.PuzzleType.DOTS.ordinal() + ", 480, 120, 3, 0, 0"
		                                , "-1, '', '', " + Media.SoundType.RINGTONE.ordinal() + ", 0, 80, 300, 600, 1, 50, 1, 120, 1"
		                                , "1800"
		                                , "-1, '', '', " + Media.SoundType.RINGTONE.ordinal() + ", 0, 25, 300, 360, 1, 50, 1, 0, '')\n"
		                                + PROFILES_INSERT + "(NULL, '" + mContext.getString(R.string.db_nap) + "', 'wallpaper', 6, 10, 0, 480, 0, 2, 0, 0"
		                                , "-1, '', '', " + Media.SoundType.RINGTONE.ordinal() + ", 0, 80, 180, 180, 1, 100, 1, 0, 1"
		                                , "0"
		                                , "-1, '', '', " + Media.SoundType.RINGTONE.ordinal() + ", 0, 25, 180, 300, 1, 50, 0, 0, '')\n"
		                            })
		                            + "INSERT INTO Alarms (_id"
		                            + ", system"
		                            + ", enabled"
		                            + ", shift"
		                            + ", safeAlarm"
		                            + ", weekdays"
		                            + ", schedule"
		                            + ", date"
		                            + ", time"
		                            + ", profile_id"
		                            + ", msg"
		                            + ", name) VALUES (NULL, 0, 0, 0, 1,"
		                            + " '1111100', 0, '', '0800', 1, '', '')\n";

		// Schema and defaults run in one transaction. If any statement throws, the catch only logs
		// and setTransactionSuccessful is never reached, so endTransaction rolls back and neither
		// the tables nor the default rows are kept.
		db.beginTransaction();
		try {
			// Splitting on "\n" gives one statement per piece. execMultipleSQL skips blank pieces,
			// so the trailing newline after the last statement does no harm.
			execMultipleSQL(db, SQL.split("\n"));
			// Inserts three default profiles, then one alarm. That alarm uses profile 1, which is
			// the first default profile in a fresh table, has weekdays '1111100', read
			// Monday-first by getAlarmTime (Monday to Friday), and time '0800'. It is stored with
			// enabled 0 and safeAlarm 1.
			execMultipleSQL(db, POPULATE_SQL.split("\n"));
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error creating tables and debug data", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs the upgrade steps from oldVersion up to toVersion inside one transaction of its own.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db,
	                      final int oldVersion,
	                      final int toVersion) {
		Log.i(this.getClass(),
		      "Upgrading database from version " + oldVersion + " to " + toVersion);
		// A downgrade or an equal version does nothing here.
		if (toVersion > oldVersion) {
			db.beginTransaction();
			boolean bContinue = true;
			// v is the version being left, so case v runs the step to v + 1. For example, old 4
			// and new 7 runs upgradeToVersion5, 6 and 7 in that order. A v with no case, such as
			// 0, leaves bContinue true and the loop moves on.
			for (int v = oldVersion; v < toVersion; v++) {
				switch (v) {
				case 1:
					bContinue = upgradeToVersion2(db);
					break;
				case 2:
					bContinue = upgradeToVersion3(db);
					break;
				case 3:
					bContinue = upgradeToVersion4(db);
					break;
				case 4:
					bContinue = upgradeToVersion5(db);
					break;
				case 5:
					bContinue = upgradeToVersion6(db);
					break;
				case 6:
					bContinue = upgradeToVersion7(db);
					break;
				}

				// The first step that returns false stops the chain, so later steps never run on a
				// half-upgraded schema.
				if (bContinue == false) {
					break;
				}
			}

			// Only when every step succeeded is the transaction marked successful. Otherwise
			// endTransaction rolls back all steps together, including the ones that had already
			// worked.
			if (bContinue) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}
	}

	/**
	 * Runs the statements in order, skipping empty or whitespace-only ones. A statement that
	 * throws propagates its SQLException to the caller, and the statements after it are not run.
	 */
	private void execMultipleSQL(final SQLiteDatabase db, final String[] sql) {
		for (final String s : sql) {
			if (s.trim().length() > 0) {
				execSQL(db, s);
			}
		}
	}

	/**
	 * Every statement is logged at info level before it runs; exceptions are left to the caller.
	 */
	private void execSQL(final SQLiteDatabase db, final String sql) {
		Log.i(this.getClass(), sql);
		db.execSQL(sql);
	}

	/**
	 * Variant with bound arguments; the log line shows them through Arrays.toString so the values
	 * reach the log alongside the statement text.
	 */
	private void execSQL(final SQLiteDatabase db,
	                     final String sql,
	                     final Object[] bindArgs) {
		Log.i(this.getClass(), sql + " " + Arrays.toString(bindArgs));
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Each upgradeToVersionN follows the same contract: true when all its statements ran, false
	 * after logging the SQLException, which tells onUpgrade to stop and roll back.
	 */
	private boolean upgradeToVersion2(final SQLiteDatabase db) {
		boolean bRet;
		try {
			execSQL(db, "ALTER TABLE Alarms ADD COLUMN name" + TEXT);
			bRet = true;
		} catch (SQLException ex) {
			Log.e(this.getClass(), "upgradeToVersion2", ex);
			bRet = false;
		}
		return bRet;
	}

	private boolean upgradeToVersion3(final SQLiteDatabase db) {
		boolean bRet;
		try {
			// Adds the URI columns for the main sound and the early-alarm sound; existing rows get
			// NULL, which ProfileCursor.getString returns as "".
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN soundURI" + TEXT);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN eaSoundURI" + TEXT);
			bRet = true;
		} catch (SQLException ex) {
			Log.e(this.getClass(), "upgradeToVersion3", ex);
			bRet = false;
		}
		return bRet;
	}

	private boolean upgradeToVersion4(final SQLiteDatabase db) {
		boolean bRet;
		try {
			// Existing rows take the DEFAULT given in each ADD COLUMN, so old alarms get shift 0
			// and old profiles get the listed light and fade values without a separate UPDATE.
			execSQL(db, "ALTER TABLE Alarms ADD COLUMN system" + INTEGER + " DEFAULT 0");
			execSQL(db, "ALTER TABLE Alarms ADD COLUMN shift" + INTEGER + " DEFAULT 0");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN snoozeFac" + INTEGER + " DEFAULT 0");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN light" + INTEGER + " DEFAULT 50");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN eaLight" + INTEGER + " DEFAULT 50");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN lightFade" + INTEGER + " DEFAULT 0");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN eaLightFade" + INTEGER + " DEFAULT 0");
			bRet = true;
		} catch (SQLException ex) {
			Log.e(this.getClass(), "upgradeToVersion4", ex);
			bRet = false;
		}
		return bRet;
	}

	private boolean upgradeToVersion5(final SQLiteDatabase db) {
		boolean bRet;
		try {
			execSQL(db, "ALTER TABLE Alarms ADD COLUMN schedule" + INTEGER + " DEFAULT 0");
			execSQL(db, "ALTER TABLE Alarms ADD COLUMN msg" + TEXT);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN captcha" + INTEGER + " DEFAULT 0");
			// The captcha column must be added before this UPDATE can fill it. The former global
			// preference is copied into every profile as 1 or 0, since there is no WHERE clause.
			execSQL(db, "UPDATE Profiles SET captcha=?", new Object[] {Preferences._getPrefCaptchaOnDismiss(mContext) ? 1 : 0});
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN snoozeCaptcha" + INTEGER + " DEFAULT 0");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN snoozeCaptchaAfter" + INTEGER + " DEFAULT 0");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN snoozeMax" + INTEGER + " DEFAULT 0");
			// Every profile takes the old global snooze limit, or 1000 when that preference is 0
			// or below; for example, a preference of 3 gives 3 and a preference of 0 gives 1000.
			final int snoozeMaxOld = Preferences._getPrefSnoozeMax(mContext);
			execSQL(db, "UPDATE Profiles SET snoozeMax=?", new Object[] {snoozeMaxOld > 0 ? snoozeMaxOld : 1000});
			// Order matters: snoozeMax is cleared for profiles with snooze 0 before the next
			// statement changes their snooze to 400. In the other order no row would still match
			// snooze=0. Example: snooze 0 becomes snoozeMax 0 and snooze 400.
			execSQL(db, "UPDATE Profiles SET snoozeMax=0 WHERE snooze=0"); 	// if no snooze, clear snoozeMax
			execSQL(db, "UPDATE Profiles SET snooze=400 WHERE snooze=0");

			// The shuffle columns have no DEFAULT and stay NULL until the sound-type remapping
			// below sets them. Rows whose old type code is none of the eight codes handled keep
			// NULL.
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN soundChk" + TEXT);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN eaSoundChk" + TEXT);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN shuffle" + INTEGER);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN eashuffle" + INTEGER);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN tts" + INTEGER + " default 0");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN eaTts" + INTEGER + " default 0");
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN ttsdismiss" + INTEGER + " default 0");
			// Each call rewrites rows whose current code equals the old code given, in both the
			// main and the early-alarm columns. Because each update matches the value as it stands
			// at that moment, a row already rewritten to an ordinal equal to a later old code
			// would be rewritten again. The order of these calls is therefore part of the mapping.
			upgradeProfileSoundType(db, 0, Media.SoundType.RINGTONE, false);
			upgradeProfileSoundType(db, 1, Media.SoundType.MUSIC, false);
			upgradeProfileSoundType(db, 2, Media.SoundType.PLAYLIST, true);		// playlist now shuffle
			upgradeProfileSoundType(db, 3, Media.SoundType.VIBRATION_ONLY, false);
			upgradeProfileSoundType(db, 7, Media.SoundType.COLLECTION, true);	// collection now shuffle
			upgradeProfileSoundType(db, 6, Media.SoundType.PLAYLIST, false);
			upgradeProfileSoundType(db, 4, Media.SoundType.ARTIST, true);		// artist now shuffle
			upgradeProfileSoundType(db, 5, Media.SoundType.GENRE, true);		// genre now shuffle

			bRet = true;
		} catch (SQLException ex) {
			Log.e(this.getClass(), "upgradeToVersion5", ex);
			bRet = false;
		}
		return bRet;
	}

	private boolean upgradeToVersion6(final SQLiteDatabase db) {
		boolean bRet;
		try {
			// Adds per-profile background and intensity columns.
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN bg" + TEXT);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN bgint" + INTEGER);
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN UIint" + INTEGER);
			// Recreating Skip discards every skip entry stored before this version.
			execSQL(db, "DROP TABLE Skip");
			execSQL(db, "CREATE TABLE Skip (_datetime" + INTEGER + ", alarmId" + INTEGER + ")");
			// With no WHERE clause, every profile gets the current main-display background,
			// background intensity and UI intensity preferences.
			execSQL(db, "UPDATE Profiles SET bg=?,bgint=?, UIint=?",
			        new Object[] {Preferences.getPrefBg(mContext, Display.DisplayID.MAIN), Preferences.getPrefBgIntensity(mContext,
			                                                                                                      Display.DisplayID.MAIN), Preferences.getPrefUiIntensity(mContext)});
			bRet = true;
		} catch (SQLException ex) {
			Log.e(this.getClass(), "upgradeToVersion6", ex);
			bRet = false;
		}
		return bRet;
	}

	private boolean upgradeToVersion7(final SQLiteDatabase db) {
		boolean bRet;
		try {
			// Existing profiles get NULL for app, which ProfileCursor.getColLaunchAppPkg returns
			// as "".
			execSQL(db, "ALTER TABLE Profiles ADD COLUMN app" + TEXT);
			bRet = true;
		} catch (SQLException ex) {
			Log.e(this.getClass(), "upgradeToVersion7", ex);
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Stores the enum ordinal of the new type and the shuffle flag as 1 or 0, first for the main
	 * sound, then for the early-alarm sound.
	 */
	private void upgradeProfileSoundType(final SQLiteDatabase db,
	                                     final int from,
	                                     final Media.SoundType to,
	                                     final boolean shuffle) {
		execSQL(db,
		        "UPDATE Profiles SET soundType=?,shuffle=? WHERE soundType=?",
		        new Object[] {to.ordinal(), shuffle ? 1 : 0, from});
		execSQL(db,
		        "UPDATE Profiles SET eaSoundType=?,eashuffle=? WHERE eaSoundType=?",
		        new Object[] {to.ordinal(), shuffle ? 1 : 0, from});
	}

	/**
	 * Logs a warning each time it finds no handle, so callers that check it often can repeat the
	 * warning in the log.
	 */
	private boolean isValid() {
		if (mSQL == null) {
			Log.w(this.getClass(), "isValid failed");
		}
		return (mSQL != null);
	}

	/**
	 * Probes the schema by running the full alarm join and closing it. Any exception, such as a
	 * missing column, sets mSQL to null so every later isValid check fails. It returns false then,
	 * and also when the handle was already missing.
	 */
	public boolean validateDb() {
		boolean bRet = false;
		if (isValid()) {
			try {
				final Cursor c = getAlarmDetails();
				c.close();
				bRet = true;
			} catch (Exception e) {
				Log.e(this.getClass(), "validateDb failed", e);
				mSQL = null;
			}
		}
		return bRet;
	}

	/**
	 * Returns a cursor positioned on the first row, sorted by _datetime ascending when order is
	 * true, or null without a database. The caller must close it.
	 */
	public SkipCursor getSkipTimes(final boolean order) {
		SkipCursor c = null;
		if (isValid()) {
			c = (SkipCursor) mSQL.rawQueryWithFactory(new SkipCursor.Factory(),
			                                          "SELECT * FROM Skip" + (order ? " ORDER BY _datetime" : ""),
			                                          null,
			                                          null);
			c.moveToFirst();
		}
		return c;
	}



	/**
	 * Turns an entry stored with a negative id back to the positive id. For example, with alarmId
	 * 5 the row (datetime, -5) becomes (datetime, 5); rows that are already positive are
	 * untouched. The sign matters elsewhere: the ForUser methods see only positive ids, while the
	 * ForAll methods and skip checks use abs().
	 */
	public void unhideSkipTime(final long alarmId, final long datetime) {
		if (isValid()) {
			try {
				final String sql = sqlBuild(new String[] {"UPDATE Skip SET alarmId=abs(?) WHERE _datetime=? AND alarmId=-?"});
				final Object[] param = new Object[] {alarmId, datetime, alarmId};
				execSQL(mSQL, sql, param);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error unhideSkipTime", e);
			}
		}
	}

	/**
	 * Dumps all skip entries in time order at verbose level only; without verbose logging it runs
	 * no query at all.
	 */
	public void logSkipTimes() {
		if (Log._VERBOSE) {
			try {
				final SkipCursor c = getSkipTimes(true);
				if (c != null) {
					Log.v(this.getClass(), "skip times");
					while (!c.isAfterLast()) {
						Log.v(this.getClass(), c.getLong(c.getColumnIndexOrThrow(SkipCursor.ALARMID)) + ":  "
						      + Util.getLogTimeStr(c.getLong(c.getColumnIndexOrThrow(SkipCursor.DATETIME))));
						c.moveToNext();
					}
					c.close();
				}
			} catch (SQLException e) {
				Log.e(this.getClass(), "getSkipTimes", e);
			}
		}
	}

	/**
	 * Add new skip.
	 *
	 * @param alarmId		ID of alarm to be skipped
	 * @param datetime		Time of the alarm occurrence to skip (in milliseconds)
	 */
	public void addSkipTime(final long alarmId, final long datetime) {
		// No duplicate check is made, so adding the same pair twice stores two rows. datetime must
		// equal the millisecond value later passed to isAlarmSkipped, because entries match by
		// exact equality. The table is logged afterwards, when verbose logging is on.
		if (isValid()) {
			try {
				final String sql = sqlBuild(new String[] {"INSERT INTO Skip (_datetime", "alarmId) VALUES (?, ?)"});
				final Object[] param = new Object[] {datetime, alarmId};
				execSQL(mSQL, sql, param);
				Log.i(this.getClass(), "skip " + Util.getLogMilliTimeStr(datetime));
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error adding new datetime", e);
			}
			logSkipTimes();
		}
	}

	/**
	 * Deletes only entries with a positive alarmId; entries stored with a negative id remain.
	 */
	public void purgeSkipTimesForUser() {
		if (isValid()) {
			try {
				final String sql = "DELETE FROM Skip WHERE alarmId > 0";
				execSQL(mSQL, sql);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error purging table Skip", e);
			}
		}
	}

	/**
	 * Removes one occurrence's entry whatever the sign of its stored id, because abs() is compared
	 * with id.
	 */
	public void deleteSkipTimeForAll(final long datetime, final long id) {
		if (isValid()) {
			try {
				final String sql = "DELETE FROM Skip WHERE " + SkipCursor.DATETIME + " = ? AND abs(" + SkipCursor.ALARMID + ") = ?";
				final Object[] param = new Object[] {datetime, id};
				execSQL(mSQL, sql, param);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error deleteSkipTime", e);
			}
		}
	}

	/**
	 * Empties Skip entirely, both signs and all times.
	 */
	public void deleteAllSkipTimesForAll() {
		if (isValid()) {
			try {
				final String sql = "DELETE FROM Skip";
				execSQL(mSQL, sql);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error deleteAllSkipTimes", e);
			}
		}
	}

	/**
	 * Removes every entry of one alarm, both signs. An id of -1 matches nothing, since abs() is
	 * never negative.
	 */
	public void deleteAllSkipTimesForAll(final long id) {
		if (isValid()) {
			try {
				final String sql = "DELETE FROM Skip WHERE abs(" + SkipCursor.ALARMID + ") = " + id;
				execSQL(mSQL, sql);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error deleteAllSkipTimes", e);
			}
		}
	}

	/**
	 * The cutoff is five seconds before now: an entry exactly 5000 ms old is deleted and one 4000
	 * ms old is kept. String.format here has no arguments and no % in the text, so it returns the
	 * string unchanged.
	 */
	public void purgeOldSkipTimesForAll() {
		if (isValid()) {
			try {
				final String sql =
				        String.format(Locale.ENGLISH, "DELETE FROM Skip WHERE " + SkipCursor.DATETIME + " <= ?");
				final Object[] param = new Object[] {System.currentTimeMillis() - 5000};
				execSQL(mSQL, sql, param);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error purging old values from Skip", e);
			}
		}
	}

	/**
	 * Counts only positive-id entries by fetching them. It returns 0 without a database and -1 on
	 * SQLException, so callers can tell a failure from an empty table.
	 */
	public int getSkipTimesCountForUser() {
		int cnt = 0;
		if (isValid()) {
			Log.i(this.getClass(), "getSkipTimesCountForUser");
			final String sql = "SELECT * FROM Skip WHERE alarmId > 0";
			try {
				if (Log._VERBOSE) {
					Log.v(this.getClass(), sql);
				}
				cnt = cntAndClose(mSQL.rawQuery(sql, null));
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error in getSkipTimesCount", e);
				cnt = -1;
			}
		}
		return cnt;
	}

	/**
	 * Closes the cursor it is given, so the caller must not use it afterwards.
	 */
	private int cntAndClose(final Cursor cursor) {
		final int cnt = cursor.getCount();
		cursor.close();
		if (Log._VERBOSE) {
			Log.v(this.getClass(), "cntAndClose " + cnt);
		}
		return cnt;
	}

	/**
	 * Uses the in-memory snapshot when one is passed, otherwise one query per call. Both paths
	 * compare abs(alarmId) and the exact millisecond time, so entries with negative ids also count
	 * as skipped. With no snapshot and no database it returns false.
	 */
	public boolean isAlarmSkipped(final SkipTable skipTable, final long alarmId, final long time) {
		boolean bRet = false;
		if (skipTable != null) {
			bRet = skipTable.isAlarmSkipped(alarmId, time);
		} else if (isValid()) {
			try {
				final String sql = "SELECT * FROM Skip WHERE "
				                   + SkipCursor.DATETIME + " = " + time + " AND abs(" + SkipCursor.ALARMID + ") = "
				                   + alarmId;
				if (Log._VERBOSE) {
					Log.v(this.getClass(), sql);
				}
				if (cntAndClose(mSQL.rawQuery(sql, null)) > 0) {
					bRet = true;
				}
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error checking Skip", e);
			}
		}
		return bRet;
	}

	/**
	 * Inserts a new profile row from Bundle values keyed by column name and returns the new _id,
	 * or -1 when the statement threw.
	 */
	public long createProfile(final Bundle b) {
		long id = -1;
		try {
			// _id is bound as NULL so the autoincrement key assigns it; every other column takes
			// one placeholder.
			final String sql = sqlBuild(new String[] {
					"INSERT INTO Profiles (_id", "name"
					, "bg", "bgint", "UIint"
					, "captcha", "snooze", "snoozeFac", "snoozeMax", "snoozeCaptcha", "snoozeCaptchaAfter"
					, "sound", "soundChk", "soundURI", "soundType", "shuffle"
					, "volume", "fadeIn", "duration", "repeat"
					, "light", "lightFade", "tts", "ttsdismiss"
					, "earlyAlarm"
					, "eaSound", "eaSoundChk", "eaSoundURI", "eaSoundType", "eashuffle"
					, "eaVolume", "eaFadeIn", "eaDuration", "eaRepeat"
					, "eaLight", "eaLightFade", "eaTts"
					, "app) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
			});
			// The order must match the column list above. repeat and eaRepeat are always 1 and
			// booleans become 1 or 0. Missing Bundle keys give 0, false or null, and null stores
			// SQL NULL.
			final Object[] param = new Object[] {
				b.getString("name")
				, b.getString("bg")
				, b.getInt("bgint")
				, b.getInt("UIint")
				, b.getInt("captcha")
				, b.getInt("snooze")
				, b.getInt("snoozeFac")
				, b.getInt("snoozeMax")
				, b.getInt("snoozeCaptcha")
				, b.getInt("snoozeCaptchaAfter")
				, b.getLong("sound")
				, b.getString("soundChk")
				, b.getString("soundURI")
				, b.getInt("soundType")
				, b.getBoolean("shuffle") ? 1 : 0
				, b.getInt("volume")
				, b.getInt("fadeIn")
				, b.getInt("duration")
				, 1 //repeat
				, b.getInt("light")
				, b.getBoolean("lightFade") ? 1 : 0
				, b.getInt("tts")
				, b.getBoolean("ttsdismiss") ? 1 : 0
				, b.getInt("earlyAlarm")
				, b.getLong("eaSound")
				, b.getString("eaSoundChk")
				, b.getString("eaSoundURI")
				, b.getInt("eaSoundType")
				, b.getBoolean("eashuffle") ? 1 : 0
				, b.getInt("eaVolume")
				, b.getInt("eaFadeIn")
				, b.getInt("eaDuration")
				, 1 //eaRepeat
				, b.getInt("eaLight")
				, b.getBoolean("eaLightFade") ? 1 : 0
				, b.getInt("eaTts")
				, b.getString("app")
			};

			execSQL(mSQL, sql, param);
			// The new row's id is taken as the largest _id in the table after the insert.
			final Cursor c = mSQL.rawQuery("SELECT MAX(_id) FROM Profiles", null);
			c.moveToFirst();
			if (!c.isAfterLast()) {
				id = c.getLong(0);
			}
			c.close();
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error writing new profile", e);
		}
		return id;
	}

	/**
	 * Update existing profile.
	 *
	 * @param	b		Data to populate _id, name and fields
	 * @return	_id		Row ID.
	 */
	public long updateProfile(final Bundle b) {
		// Returns -1 and changes nothing when the Bundle has no _id. repeat and eaRepeat are not
		// in the SET list, so their stored values survive an update.
		long id = b.getLong("_id", -1);
		if (id != -1) {
			try {
				final String sql = sqlBuild(new String[] {
						"UPDATE Profiles SET name=?"
						, "bg=?", "bgint=?", "UIint=?"
						, "captcha=?", "snooze=?", "snoozeFac=?", "snoozeMax=?", "snoozeCaptcha=?", "snoozeCaptchaAfter=?"
						, "sound=?", "soundChk=?", "soundURI=?", "soundType=?", "shuffle=?", "volume=?"
						, "fadeIn=?", "duration=?", "light=?", "lightFade=?", "tts=?", "ttsdismiss=?", "earlyAlarm=?"
						, "eaSound=?", "eaSoundChk=?", "eaSoundURI=?", "eaSoundType=?", "eashuffle=?"
						, "eaVolume=?", "eaFadeIn=?", "eaDuration=?"
						, "eaLight=?", "eaLightFade=?", "eaTts=?"
						, "app=? WHERE _id=?"
					});
				// Same order as the SET list, with the row id bound last for the WHERE clause; a
				// SQLException is logged and the id is still returned.
				final Object[] param = new Object[] {
					b.getString("name")
					, b.getString("bg")
					, b.getInt("bgint")
					, b.getInt("UIint")
					, b.getInt("captcha")
					, b.getInt("snooze")
					, b.getInt("snoozeFac")
					, b.getInt("snoozeMax")
					, b.getInt("snoozeCaptcha")
					, b.getInt("snoozeCaptchaAfter")
					, b.getLong("sound")
					, b.getString("soundChk")
					, b.getString("soundURI")
					, b.getInt("soundType")
					, b.getBoolean("shuffle") ? 1 : 0
					, b.getInt("volume")
					, b.getInt("fadeIn")
					, b.getInt("duration")
					, b.getInt("light")
					, b.getBoolean("lightFade") ? 1 : 0
					, b.getInt("tts")
					, b.getBoolean("ttsdismiss") ? 1 : 0
					, b.getInt("earlyAlarm")
					, b.getLong("eaSound")
					, b.getString("eaSoundChk")
					, b.getString("eaSoundURI")
					, b.getInt("eaSoundType")
					, b.getBoolean("eashuffle") ? 1 : 0
					, b.getInt("eaVolume")
					, b.getInt("eaFadeIn")
					, b.getInt("eaDuration")
					, b.getInt("eaLight")
					, b.getBoolean("eaLightFade") ? 1 : 0
					, b.getInt("eaTts")
					, b.getString("app")
					, id
				};
				execSQL(mSQL, sql, param);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error updating profile", e);
			}
		}
		return id;
	}

	/**
	 * True when at least one alarm row references the profile; false on error or without a
	 * database.
	 */
	public boolean isProfileInUse(final long id) {
		boolean bRet = false;
		final String sql = String.format(Locale.ENGLISH
		                           , "SELECT _id FROM Alarms WHERE profile_id=%d "
		                           , id);
		try {
			if (isValid()) {
				final int cnt = cntAndClose(mSQL.rawQuery(sql, null));
				if (cnt > 0) {
					bRet = true;
				}
			}
		} catch (SQLException e) {
			Log.e(this.getClass(), "isProfileInUse", e);
		}
		return bRet;
	}

	/**
	 * Counts profiles by fetching their ids: 0 without a database, -1 on SQLException.
	 */
	public int getProfileCount() {
		int cnt = 0;
		final String sql = String.format(Locale.ENGLISH
		                                 , "SELECT _id FROM Profiles");
		try {
			if (isValid()) {
				cnt = cntAndClose(mSQL.rawQuery(sql, null));
			}
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error in getProfileCount", e);
			cnt = -1;
		}
		return cnt;
	}

	/**
	 * Only the Profiles row is removed. Alarms that still point at it drop out of every
	 * AlarmDetailCursor result, because that query uses an inner join.
	 */
	public void deleteProfile(final long id) {
		final String sql = String.format(Locale.ENGLISH
		                           , "DELETE FROM Profiles WHERE _id = %d "
		                           , id);
		try {
			if (isValid()) {
				execSQL(mSQL, sql);
			}
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error deleting profile", e);
		}
	}

	/**
	 * Copies a profile by reading it into a Bundle without _id, replacing the name and inserting
	 * it as a new row. Values pass through the cursor getters, so NULL text becomes "", a TTS
	 * value from 1 to 29 becomes 30, and repeat columns become 1. The id must exist, since the
	 * getters read the current row without a check.
	 */
	public void duplicateProfile(final long id, final String newName) {
		if (Log._VERBOSE) {
			Log.d(this.getClass(), "duplicateProfile " + id + " '" + newName + "'");
		}
		if (isValid()) {
			final ProfileCursor cursor = getProfiles(id);
			final Bundle b = setBundleProfile(null, cursor);
			cursor.close();
			b.putString("name", newName);
			createProfile(b);
		}
	}

	/**
	 * Typed access to Profiles rows. Every getter resolves its column by name with
	 * getColumnIndexOrThrow, so a query without that column throws IllegalArgumentException.
	 * Getters taking prealarm read the ea-prefixed column when it is true and the main column
	 * otherwise.
	 */
	public static class ProfileCursor extends SQLiteCursor {
		public static final String DB = "Profiles";
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String SOUND = "sound";
		public static final String SOUNDCHK = "soundChk";
		public static final String SOUNDURI = "soundURI";
		public static final String SOUNDTYPE = "soundType";
		public static final String SHUFFLE = "shuffle";
		public static final String VOLUME = "volume";
		public static final String FADEIN = "fadeIn";
		public static final String DURATION = "duration";
		public static final String REPEAT = "repeat";
		public static final String LIGHT = "light";
		public static final String LIGHTFADE = "lightFade";
		public static final String PUZZLE = "captcha";
		public static final String BG = "bg";
		public static final String BGINT = "bgint";
		public static final String UIINT = "UIint";
		public static final String SNOOZE = "snooze";
		public static final String SNOOZEFAC = "snoozeFac";
		public static final String SNOOZEMAX = "snoozeMax";
		public static final String SNOOZEPUZZLE = "snoozeCaptcha";
		public static final String SNOOZEPUZZLEAFTER = "snoozeCaptchaAfter";
		public static final String TTS = "tts";
		public static final String TTSDISMISS = "ttsdismiss";
		public static final String EARLYALARM = "earlyAlarm";
		public static final String EASOUND = "eaSound";
		public static final String EASOUNDCHK = "eaSoundChk";
		public static final String EASOUNDURI = "eaSoundURI";
		public static final String EASOUNDTYPE = "eaSoundType";
		public static final String EASHUFFLE = "eashuffle";
		public static final String EAVOLUME = "eaVolume";
		public static final String EAFADEIN = "eaFadeIn";
		public static final String EADURATION = "eaDuration";
		public static final String EAREPEAT = "eaRepeat";
		public static final String EALIGHT = "eaLight";
		public static final String EALIGHTFADE = "eaLightFade";
		public static final String EATTS = "eaTts";
		public static final String LAUNCHAPP = "app";

		/**
		 * The trailing space lets a WHERE clause or ORDER be appended directly.
		 */
		private static final String QUERY = "SELECT * FROM Profiles ";

		private static final String ORDER = "ORDER BY name";

		/**
		 * Passed to rawQueryWithFactory so the returned cursor really is a ProfileCursor and the
		 * cast in the query methods holds.
		 */
		private static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(final SQLiteDatabase db,
			                        final SQLiteCursorDriver masterQuery,
			                        final String editTable,
			                        final SQLiteQuery query) {
				return new ProfileCursor(db, masterQuery, editTable, query);
			}
		};

		private ProfileCursor(final SQLiteDatabase db,
		                      final SQLiteCursorDriver masterQuery,
		                      final String editTable,
		                      final SQLiteQuery query) {
			super(db, masterQuery, editTable, query);
		}

		/**
		 * NULL text reads as "", so every string getter of this cursor returns non-null values.
		 */
		@Override
		public String getString(final int columnIndex) {
			String str = super.getString(columnIndex);
			if (str == null) {
				str = "";
			}
			return str;
		}

		public long getColId() {
			return this.getLong(this.getColumnIndexOrThrow(ID));
		}

		public String getColName() {
			return this.getString(this.getColumnIndexOrThrow(NAME));
		}

		public String getColBg() {
			return this.getString(this.getColumnIndexOrThrow(BG));
		}

		public int getColBgInt() {
			return this.getInt(this.getColumnIndexOrThrow(BGINT));
		}

		public int getColUiInt() {
			return this.getInt(this.getColumnIndexOrThrow(UIINT));
		}

		public int getColPuzzle() {
			return this.getInt(this.getColumnIndexOrThrow(PUZZLE));
		}

		public int getColSnooze() {
			return this.getInt(this.getColumnIndexOrThrow(SNOOZE));
		}

		public int getColSnoozeFac() {
			return this.getInt(this.getColumnIndexOrThrow(SNOOZEFAC));
		}

		public int getColSnoozeMax() {
			return this.getInt(this.getColumnIndexOrThrow(SNOOZEMAX));
		}

		public int getColSnoozePuzzle() {
			return this.getInt(this.getColumnIndexOrThrow(SNOOZEPUZZLE));
		}

		public int getColSnoozePuzzleAfter() {
			return this.getInt(this.getColumnIndexOrThrow(SNOOZEPUZZLEAFTER));
		}

		public long getColSound(final boolean prealarm) {
			return this.getLong(this.getColumnIndexOrThrow(prealarm ? EASOUND : SOUND));
		}

		public String getColSoundChk(final boolean prealarm) {
			return this.getString(this.getColumnIndexOrThrow(prealarm ? EASOUNDCHK : SOUNDCHK));
		}

		public String getColSoundURI(final boolean prealarm) {
			return this.getString(this.getColumnIndexOrThrow(prealarm ? EASOUNDURI : SOUNDURI));
		}

		/**
		 * The stored value is used as an index into SoundType.values(); a number outside that
		 * range throws ArrayIndexOutOfBoundsException.
		 */
		public Media.SoundType getColSoundType(final boolean prealarm) {
			return Media.SoundType.values()[this.getInt(this.getColumnIndexOrThrow(prealarm ? EASOUNDTYPE : SOUNDTYPE))];
		}

		/**
		 * Only a stored 1 reads as true; any other value reads as false.
		 */
		public boolean getColShuffle(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? EASHUFFLE : SHUFFLE)) == 1;
		}

		public int getColVolume(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? EAVOLUME : VOLUME));
		}

		public int getColFadeIn(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? EAFADEIN : FADEIN));
		}

		public int getColDuration(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? EADURATION : DURATION));
		}

		public int getColLight(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? EALIGHT : LIGHT));
		}

		public boolean getColLightFade(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? EALIGHTFADE : LIGHTFADE)) == 1;
		}

		/**
		 * Zero stays 0 (off); any other value is raised to at least 30, e.g. 10 reads as 30 and 45
		 * stays 45.
		 */
		public int getColTTS(final boolean prealarm) {
			final int tts = this.getInt(this.getColumnIndexOrThrow(prealarm ? EATTS : TTS));
			return tts == 0 ? 0 : Math.max(30, tts);
		}

		public boolean getColTTSDismiss() {
			return this.getInt(this.getColumnIndexOrThrow(TTSDISMISS)) == 1;
		}

		public int getColEarlyAlarm() {
			return this.getInt(this.getColumnIndexOrThrow(EARLYALARM));
		}

		public String getColLaunchAppPkg() {
			return this.getString(this.getColumnIndexOrThrow(LAUNCHAPP));
		}

		/**
		 * Scans from the first row for the given id and returns its position. When no row matches
		 * it returns 0, the same as a match on the first row, and leaves the cursor after the last
		 * row.
		 */
		public int seekPos(final long id) {
			int pos = 0;
			this.moveToFirst();
			while (!(id == this.getColId())) {
				if (!this.moveToNext()) {
					// not found
					return pos;
				}
			}
			pos = this.getPosition();
			return pos;
		}

	}

	/**
	 * Typed access to rows of Alarms joined with the owning profile. Profile fields are read with
	 * ProfileCursor's column names because the join selects them without aliases.
	 */
	public static class AlarmDetailCursor extends SQLiteCursor {
		public static final String DB = "Alarms";
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String SYSTEM = "system";
		public static final String ENABLED = "enabled";
		public static final String SHIFT = "shift";
		public static final String SCHEDULE = "schedule";
		public static final String SAFEALARM = "safeAlarm";
		public static final String WEEKDAYS = "weekdays";
		public static final String DATE = "date";
		public static final String TIME = "time";
		public static final String PROFILE_ID = "profile_id";
		public static final String MESSAGE = "msg";
		/**
		 * Alias for the alarm's own name; both joined tables have a name column, so the query
		 * renames them to tell them apart.
		 */
		public static final String ANAME = "aName";
		public static final String PNAME = "pName";

		/**
		 * The inner join returns only alarms whose profile_id matches an existing profile. The
		 * last piece carries the FROM clause, so sqlBuild's commas stop before it.
		 */
		private static final String QUERY = sqlBuild(new String[] {
				"SELECT " + DB + "." + ID + " _id"
				, DB + "." + NAME + " aName", SYSTEM, ENABLED, SHIFT, SAFEALARM, WEEKDAYS, SCHEDULE, DATE, TIME, PROFILE_ID, MESSAGE
				, "Profiles." + NAME + " pName"
				, "bg", "bgint", "UIint"
				, "captcha", "snooze", "snoozeFac", "snoozeMax", "snoozeCaptcha", "snoozeCaptchaAfter"
				, "sound", "soundChk", "soundURI", "soundType", "shuffle"
				, "volume", "fadeIn", "duration", "repeat"
				, "light", "lightFade", "tts", "ttsdismiss"
				, "earlyAlarm"
				, "eaSound", "eaSoundChk", "eaSoundURI", "eaSoundType", "eashuffle"
				, "eaVolume", "eaFadeIn", "eaDuration", "eaRepeat"
				, "eaLight", "eaLightFade", "eaTts"
				, "app"
				+ " FROM " + DB + " INNER JOIN Profiles ON " + DB + "." + PROFILE_ID + "=Profiles._id"
			});

		/**
		 * (date='') is 0 for dated rows and 1 for weekly ones, so dated alarms sort first. The
		 * zero-padded 'YYYYMMDD' and 'HHMM' text then sorts chronologically, e.g. '0700' before
		 * '1130'.
		 */
		private static final String ORDER = " ORDER BY (" + DATE + "=''), " + DATE + ", " + TIME;

		private static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(final SQLiteDatabase db,
			                        final SQLiteCursorDriver masterQuery,
			                        final String editTable,
			                        final SQLiteQuery query) {
				return new AlarmDetailCursor(db, masterQuery, editTable, query);
			}
		};

		private AlarmDetailCursor(final SQLiteDatabase db,
		                          final SQLiteCursorDriver masterQuery,
		                          final String editTable,
		                          final SQLiteQuery query) {
			super(db, masterQuery, editTable, query);
		}

		@Override
		public String getString(final int columnIndex) {
			String str = super.getString(columnIndex);
			if (str == null) {
				str = "";
			}
			return str;
		}

		public long getColId() {
			return this.getLong(this.getColumnIndexOrThrow(ID));
		}

		public boolean getColEnabled() {
			return this.getInt(this.getColumnIndexOrThrow(ENABLED)) == 1;
		}

		public boolean getColSystem() {
			return this.getInt(this.getColumnIndexOrThrow(SYSTEM)) == 1;
		}

		public int getColShift() {
			return this.getInt(this.getColumnIndexOrThrow(SHIFT));
		}

		public boolean getColSafeAlarm() {
			return this.getInt(this.getColumnIndexOrThrow(SAFEALARM)) == 1;
		}

		public String getColWeekdays() {
			return this.getString(this.getColumnIndexOrThrow(WEEKDAYS));
		}

		public int getColSchedule() {
			return this.getInt(this.getColumnIndexOrThrow(SCHEDULE));
		}

		public String getColDate() {
			return this.getString(this.getColumnIndexOrThrow(DATE));
		}

		/**
		 * Any date that is not exactly 8 characters, including '', counts as weekly; only an
		 * 8-character date makes a dated alarm.
		 */
		public boolean isWeeklyAlarm() {
			return this.getString(this.getColumnIndexOrThrow(DATE)).length() != 8 ? true : false;
		}

		public String getColTime() {
			return this.getString(this.getColumnIndexOrThrow(TIME));
		}

		public long getColProfileId() {
			return this.getLong(this.getColumnIndexOrThrow(PROFILE_ID));
		}

		public String getColMessage() {
			String msg = this.getString(this.getColumnIndexOrThrow(MESSAGE));
			if (msg == null) {
				msg = "";
			}
			return msg;
		}

		/**
		 * Falls back to the profile's name when the alarm's own name is empty.
		 */
		public String getColName() {
			String name = getColAlarmName();
			if ("".equals(name)) {
				name = getColProfileName();
			}
			return name;
		}

		public String getColAlarmName() {
			String name = this.getString(this.getColumnIndexOrThrow(ANAME));
			if (name == null) {
				name = "";
			}
			return name;
		}

		public String getColProfileName() {
			String name = this.getString(this.getColumnIndexOrThrow(PNAME));
			if (name == null) {
				name = "";
			}
			return name;
		}

		public String getColBg() {
			return this.getString(this.getColumnIndexOrThrow(ProfileCursor.BG));
		}

		public int getColBgInt() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.BGINT));
		}

		public int getColUiInt() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.UIINT));
		}

		public int getColPuzzle() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.PUZZLE));
		}

		public int getColSnooze() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.SNOOZE));
		}

		public int getColSnoozeFac() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.SNOOZEFAC));
		}

		public int getColSnoozeMax() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.SNOOZEMAX));
		}

		public int getColSnoozePuzzle() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.SNOOZEPUZZLE));
		}

		public int getColSnoozePuzzleAfter() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.SNOOZEPUZZLEAFTER));
		}

		public long getColSound(final boolean prealarm) {
			return this.getLong(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EASOUND : ProfileCursor.SOUND));
		}

		public String getColSoundChk(final boolean prealarm) {
			return this.getString(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EASOUNDCHK : ProfileCursor.SOUNDCHK));
		}

		public String getColSoundURI(final boolean prealarm) {
			return this.getString(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EASOUNDURI : ProfileCursor.SOUNDURI));
		}

		public Media.SoundType getColSoundType(final boolean prealarm) {
			return Media.SoundType.values()[this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EASOUNDTYPE : ProfileCursor.SOUNDTYPE))];
		}

		public boolean getColShuffle(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EASHUFFLE : ProfileCursor.SHUFFLE)) == 1;
		}

		public int getColVolume(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EAVOLUME : ProfileCursor.VOLUME));
		}

		public int getColFadeIn(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EAFADEIN : ProfileCursor.FADEIN));
		}

		public int getColDuration(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EADURATION : ProfileCursor.DURATION));
		}

		public int getColLight(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EALIGHT : ProfileCursor.LIGHT));
		}

		public boolean getColLightFade(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EALIGHTFADE : ProfileCursor.LIGHTFADE)) == 1;
		}

		/**
		 * Returns the stored value as is; ProfileCursor.getColTTS, by contrast, raises nonzero
		 * values to at least 30.
		 */
		public int getColTTS(final boolean prealarm) {
			return this.getInt(this.getColumnIndexOrThrow(prealarm ? ProfileCursor.EATTS : ProfileCursor.TTS));
		}

		public boolean getColTTSDismiss() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.TTSDISMISS)) == 1;
		}

		public int getColEarlyAlarm() {
			return this.getInt(this.getColumnIndexOrThrow(ProfileCursor.EARLYALARM));
		}

		public String getColLaunchAppPkg() {
			return this.getString(this.getColumnIndexOrThrow(ProfileCursor.LAUNCHAPP));
		}
	}

	/**
	 * Reads the cursor's current row into a Bundle keyed by column names, the keys createProfile
	 * and updateProfile read. _id is added only when id is non-null, so duplicateProfile passes
	 * null to get a new row. repeat and eaRepeat are not copied, and TTS values pass through the
	 * getColTTS floor.
	 */
	public Bundle setBundleProfile(final Long id, final ProfileCursor cur) {
		final Bundle b = new Bundle();
		if (id != null) {
			b.putLong(ProfileCursor.ID, id);
		}
		b.putString(ProfileCursor.NAME, cur.getColName());
		b.putString(ProfileCursor.BG, cur.getColBg());
		b.putInt(ProfileCursor.BGINT, cur.getColBgInt());
		b.putInt(ProfileCursor.UIINT, cur.getColUiInt());
		b.putInt(ProfileCursor.PUZZLE, cur.getColPuzzle());
		b.putInt(ProfileCursor.SNOOZE, cur.getColSnooze());
		b.putInt(ProfileCursor.SNOOZEFAC, cur.getColSnoozeFac());
		b.putInt(ProfileCursor.SNOOZEMAX, cur.getColSnoozeMax());
		b.putInt(ProfileCursor.SNOOZEPUZZLE, cur.getColSnoozePuzzle());
		b.putInt(ProfileCursor.SNOOZEPUZZLEAFTER, cur.getColSnoozePuzzleAfter());
		b.putLong(ProfileCursor.SOUND, cur.getColSound(false));
		b.putString(ProfileCursor.SOUNDCHK, cur.getColSoundChk(false));
		b.putString(ProfileCursor.SOUNDURI, cur.getColSoundURI(false));
		b.putInt(ProfileCursor.SOUNDTYPE, cur.getColSoundType(false).ordinal());
		b.putBoolean(ProfileCursor.SHUFFLE, cur.getColShuffle(false));
		b.putInt(ProfileCursor.VOLUME, cur.getColVolume(false));
		b.putInt(ProfileCursor.FADEIN, cur.getColFadeIn(false));
		b.putInt(ProfileCursor.DURATION, cur.getColDuration(false));
		b.putInt(ProfileCursor.LIGHT, cur.getColLight(false));
		b.putBoolean(ProfileCursor.LIGHTFADE, cur.getColLightFade(false));
		b.putInt(ProfileCursor.TTS, cur.getColTTS(false));
		b.putBoolean(ProfileCursor.TTSDISMISS, cur.getColTTSDismiss());
		b.putString(ProfileCursor.LAUNCHAPP, cur.getColLaunchAppPkg());
		b.putInt(ProfileCursor.EARLYALARM, cur.getColEarlyAlarm());
		b.putLong(ProfileCursor.EASOUND, cur.getColSound(true));
		b.putString(ProfileCursor.EASOUNDCHK, cur.getColSoundChk(true));
		b.putString(ProfileCursor.EASOUNDURI, cur.getColSoundURI(true));
		b.putInt(ProfileCursor.EASOUNDTYPE, cur.getColSoundType(true).ordinal());
		b.putBoolean(ProfileCursor.EASHUFFLE, cur.getColShuffle(true));
		b.putInt(ProfileCursor.EAVOLUME, cur.getColVolume(true));
		b.putInt(ProfileCursor.EAFADEIN, cur.getColFadeIn(true));
		b.putInt(ProfileCursor.EADURATION, cur.getColDuration(true));
		b.putInt(ProfileCursor.EALIGHT, cur.getColLight(true));
		b.putBoolean(ProfileCursor.EALIGHTFADE, cur.getColLightFade(true));
		b.putInt(ProfileCursor.EATTS, cur.getColTTS(true));
		return b;
	}

	/**
	 * Rows of Skip: _datetime is an occurrence time in milliseconds and alarmId is the alarm id,
	 * stored positive or negative.
	 */
	public static class SkipCursor extends SQLiteCursor {
		public static final String DB = "Skip";
		public static final String DATETIME = "_datetime";
		public static final String ALARMID = "alarmId";

		private static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(final SQLiteDatabase db,
			                        final SQLiteCursorDriver masterQuery,
			                        final String editTable,
			                        final SQLiteQuery query) {
				return new SkipCursor(db, masterQuery, editTable, query);
			}
		};

		private SkipCursor(final SQLiteDatabase db,
		                   final SQLiteCursorDriver masterQuery,
		                   final String editTable,
		                   final SQLiteQuery query) {
			super(db, masterQuery, editTable, query);
		}
	}

	/**
	 * Returns all alarms in ORDER sequence, positioned on the first row, or null without a
	 * database; the caller closes it.
	 */
	public AlarmDetailCursor getAlarmDetails() {
		AlarmDetailCursor c = null;
		if (isValid()) {
			c = (AlarmDetailCursor) mSQL.rawQueryWithFactory(new AlarmDetailCursor.Factory(),
			                                                 AlarmDetailCursor.QUERY + AlarmDetailCursor.ORDER,
			                                                 null,
			                                                 null);
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * At most one row, since _id is the primary key. An unknown id gives an empty cursor, which
	 * callers detect through isFirst, isLast or getCount.
	 */
	public AlarmDetailCursor getAlarmDetails(final long aid) {
		AlarmDetailCursor c = null;
		if (isValid()) {
			c = (AlarmDetailCursor) mSQL.rawQueryWithFactory(new AlarmDetailCursor.Factory(),
			        AlarmDetailCursor.QUERY + " WHERE " + AlarmDetailCursor.DB + "." + AlarmDetailCursor.ID + "=" + aid,
			        null,
			        null);
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * span is bound as a LIKE pattern against the alarm's own name, so the caller supplies any
	 * wildcards, e.g. "Work%". Unlike the other lookups, this one returns null instead of an empty
	 * cursor when nothing matches.
	 */
	public AlarmDetailCursor getAlarmDetails(final String span) {
		AlarmDetailCursor c = null;
		if (isValid()) {
			c = (AlarmDetailCursor) mSQL.rawQueryWithFactory(new AlarmDetailCursor.Factory(),
			        AlarmDetailCursor.QUERY + " WHERE " + AlarmDetailCursor.DB + "." + AlarmDetailCursor.NAME + " LIKE ?",
			        new String[] {span},
			        null);
			c.moveToFirst();
			if (c.getCount() <= 0) {
				c.close();
				c = null;
			}
		}
		return c;
	}

	/**
	 * All profiles sorted by name, positioned on the first row; null without a database.
	 */
	public ProfileCursor getProfiles() {
		ProfileCursor c = null;
		if (isValid()) {
			c = (ProfileCursor) mSQL.rawQueryWithFactory(new ProfileCursor.Factory(),
			                                             ProfileCursor.QUERY + ProfileCursor.ORDER,
			                                             null,
			                                             null);
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * The profile with the given id, or an empty cursor when there is none.
	 */
	public ProfileCursor getProfiles(final long id) {
		ProfileCursor c = null;
		if (isValid()) {
			c = (ProfileCursor) mSQL.rawQueryWithFactory(new ProfileCursor.Factory(),
			                                             ProfileCursor.QUERY
			                                             + " WHERE " + ProfileCursor.ID + " = " + id,
			                                             null,
			                                             null);
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Goes through the alarm join, so an alarm whose profile no longer exists reports false.
	 */
	public boolean existsAlarm(final long id) {
		boolean bRet = false;
		if (isValid()) {
			final AlarmDetailCursor c = getAlarmDetails(id);
			if (c.getCount() > 0) {
				bRet = true;
			}
			c.close();
		}
		return bRet;
	}

	public boolean existsProfile(final long id) {
		boolean bRet = false;
		if (isValid()) {
			final ProfileCursor c = getProfiles(id);
			if (c.getCount() > 0) {
				bRet = true;
			}
			c.close();
		}
		return bRet;
	}

	/**
	 * Keeps profileId when it exists. Otherwise it picks the first profile by name, stores it as
	 * the default preference and returns it. Example: a deleted id 9 with profiles 'Nap' (id 3)
	 * and 'Workday' (id 2) gives 3. With no profiles, the given id is kept but still written to
	 * the preference; without a database nothing is written.
	 */
	public long checkDefaultProfile(final Context context, final long profileId) {
		long id = profileId;
		if (Log._VERBOSE) {
			Log.d(
			        DbAdapter.class,
			        "checkDefaultProfile " + id);
		}

		if (!existsProfile(id)) {
			final ProfileCursor cur = getProfiles();
			if (cur != null) {
				if (cur.getCount() > 0) {
					id = cur.getColId();
				}
				cur.close();
				Preferences.setPrefDefaultProfile(context, id);
			}
		}
		if (Log._VERBOSE) {
			Log.d(
			        DbAdapter.class,
			        "checkDefaultProfile --> " + id);
		}

		return id;
	}

	/**
	 * Turns the alarm into an enabled one-shot at the given moment, moved later by the profile's
	 * early-alarm lead.
	 */
	public void setAlarmTime(final long id, final long time) {
		final AlarmDetailCursor cur = getAlarmDetails(id);
		// isFirst serves as the existence test. The cursor is closed on both branches before
		// anything else runs.
		if (cur.isFirst()) {
			// if early alarm:  compute time for sound
			final long earlyAlarm = cur.getColEarlyAlarm();
			long timeSound = time;
			if (earlyAlarm > 0) {
				// earlyAlarm is in seconds, so it is scaled to milliseconds. Example: time 06:30
				// with earlyAlarm 1800 stores 07:00. Only hours and minutes are stored, so seconds
				// are dropped.
				timeSound += earlyAlarm * 1000;
			}
			cur.close();

			final Calendar when = Calendar.getInstance();
			when.setTimeInMillis(timeSound);
			final String datestr = String.format("%04d%02d%02d", when.get(Calendar.YEAR), when.get(Calendar.MONTH) + 1,
			                                     when.get(Calendar.DAY_OF_MONTH));
			final String timestr = String.format("%02d%02d", when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));

			try {
				final String sql = String.format(Locale.ENGLISH
				                                 , "UPDATE Alarms SET enabled=1, " + AlarmDetailCursor.WEEKDAYS + "=?, " + AlarmDetailCursor.SCHEDULE + "=?, " + AlarmDetailCursor.DATE
				                                 + "=?, " + AlarmDetailCursor.TIME + "=? WHERE " + AlarmDetailCursor.ID + "=?"
				                                );
				// All-zero weekdays and schedule 0 make the row a one-shot dated alarm; enabled is
				// set to 1 in the statement itself.
				final Object[] param = new Object[] {
					"0000000"
					, 0
					, datestr
					, timestr
					, id
				};
				execSQL(mSQL, sql, param);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error in setAlarmTime", e);
			}
		} else {
			Util.reportError(this.getClass(), "setAlarmTime not found, id=" + id, null, true);
			cur.close();
		}
	}

	/**
	 * For a one-shot dated alarm whose date and time are already past, moves the date to the next
	 * time that hour:minute comes round, leaving the time column as it is.
	 */
	public void setAlarmCurrent(final long id) {
		if (Log._VERBOSE) {
			Log.v(DbAdapter.class, "setAlarmCurrent " + id);
		}

		final AlarmDetailCursor cur = getAlarmDetails(id);
		if (cur.getCount() > 0) {
			final String date = cur.getColDate();
			// Weekly alarms (empty date) and repeating alarms (schedule not 0) are left alone.
			if ("".equals(date) || cur.getColSchedule() != 0) {
				// weekly or repeated alarm, do nothing
			} else {
				final String timestr = cur.getColTime();
				final int hour = Integer.parseInt(timestr.substring(0, 2));
				final int minute = Integer.parseInt(timestr.substring(2, 4));

				// is date + time in the past?
				{
					int tday = Integer.parseInt(date.substring(6, 8));
					int tmonth = Integer.parseInt(date.substring(4, 6)) - 1;
					int tyear = Integer.parseInt(date.substring(0, 4));
					final Calendar today = new GregorianCalendar(tyear, tmonth, tday, hour, minute, 0);
					final long msDate = today.getTimeInMillis();
					// Example: stored 07:00 on a past day. If now is 08:15, today's 07:00 has
					// passed and tomorrow's date is stored; if now is 06:00, today's date is
					// stored.
					if (msDate < System.currentTimeMillis()) {
						// today at hour:minute, or tomorrow if that has passed already
						final Calendar cal = new GregorianCalendar();
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						cal.set(Calendar.SECOND, 0);
						final long msTime = cal.getTimeInMillis();
						if (msTime < System.currentTimeMillis()) {
							cal.add(Calendar.DATE, 1);
						}
						try {
							final String sql = String.format(Locale.ENGLISH
							                                 , "UPDATE Alarms SET " + AlarmDetailCursor.DATE + "=? WHERE " + AlarmDetailCursor.ID + "=?"
							                                );

							tday = cal.get(Calendar.DAY_OF_MONTH);
							tmonth = cal.get(Calendar.MONTH) + 1;
							tyear = cal.get(Calendar.YEAR);
							final Object[] param = new Object[] {
								String.format("%04d%02d%02d", tyear, tmonth, tday)
								, cur.getColId()
							};
							execSQL(mSQL, sql, param);
						} catch (SQLException e) {
							Log.e(this.getClass(), "Error updating alarm", e);
						}
					}
				}
			}
		}
		cur.close();
	}

	/**
	 * Returns the earliest next trigger over all alarms, with the id of the alarm that owns it.
	 */
	public AlarmTime getNextAlarmTime() {
		final AlarmTime alarm = new AlarmTime();
		try {
			// Repeating dates are moved forward in the database first, so the cursor opened next
			// already reads the updated dates.
			resetScheduledAlarms();
			final AlarmDetailCursor cur = getAlarmDetails();
			if (cur != null) {
				// One skip snapshot is built and shared by every getAlarmTime call in the scan, so
				// skip checks do not each query the database.
				final SkipTable skipTable = new SkipTable();
				final Calendar now = new GregorianCalendar();
				while (!cur.isAfterLast()) {
					final Long datetime = getAlarmTime(skipTable, cur, now, false);
					// mTime 0 means nothing has been found yet. A strictly earlier time replaces
					// the current best, so on a tie the row met first in ORDER sequence is kept.
					if (datetime != null && (alarm.mTime == 0 || datetime < alarm.mTime)) {
						alarm.mTime = datetime;
						alarm.mId = cur.getColId();
					}
					cur.moveToNext();
				}
				cur.close();
			}
		} catch (Exception e) {
		}

		// Any exception ends the scan silently, and whatever had been found so far is returned.
		return alarm;
	}

	/**
	 * Moves the stored date of each repeating dated alarm forward by whole schedule periods until
	 * it is no longer before now. Example: a base 10 days past at the same time with schedule 3
	 * moves 4 times, 12 days in all, ending 2 days ahead.
	 */
	public void resetScheduledAlarms() {
		final Calendar now = new GregorianCalendar();
		final AlarmDetailCursor cur = getAlarmDetails();
		if (cur != null) {
			while (!cur.isAfterLast()) {
				final Calendar alarmBaseDate = getAlarmBaseTime(cur);
				if (alarmBaseDate != null) {
					final int schedule = cur.getColSchedule();
					boolean alarmDateChanged = false;
					// getAlarmBaseTime returns null when schedule is 0, so a calendar reaching
					// this loop comes from a row with a nonzero schedule.
					while (alarmBaseDate.before(now)) {
						alarmBaseDate.add(Calendar.DAY_OF_MONTH, schedule);
						alarmDateChanged = true;
					}

					// Only moved rows are written, and only the date column; time and shift are
					// unchanged.
					if (alarmDateChanged) {
						try {
							final String sql = String.format(Locale.ENGLISH
							                                 , "UPDATE Alarms SET " + AlarmDetailCursor.DATE + "=? WHERE " + AlarmDetailCursor.ID + "=?"
							                                );

							final int alarmDay = alarmBaseDate.get(Calendar.DAY_OF_MONTH);
							final int alarmMonth = alarmBaseDate.get(Calendar.MONTH) + 1;
							final int alarmYear = alarmBaseDate.get(Calendar.YEAR);
							final Object[] param = new Object[] {
								String.format("%04d%02d%02d", alarmYear, alarmMonth, alarmDay)
								, cur.getColId()
							};
							execSQL(mSQL, sql, param);
						} catch (SQLException e) {
							Log.e(this.getClass(), "Error updating alarm", e);
						}
					}
				}
				cur.moveToNext();
			}
			cur.close();
		}
	}

	/**
	 * Next trigger time in ms for the cursor's current row, strictly after ndl. Returns null if
	 * the row is past the end, disabled, a skipped or past one-shot, or finds no day. Shift is
	 * added in minutes unless ignoreShift is set.
	 */
	public Long getAlarmTime(final SkipTable skipTable, final AlarmDetailCursor cur, final Calendar ndl, final boolean ignoreShift) {
		Long ms = null;

		if (!cur.isAfterLast()) {
			if (!cur.getColEnabled()) {
				// disabled
			} else {
				if (Log._VERBOSE) {
					Log.v(DbAdapter.class, "getAlarmTime " + cur.getColId() + " " + cur.getColAlarmName());
				}

				// Weekly branch: walks forward one day at a time from ndl's day and takes the
				// first flagged day with a time strictly after ndl.
				if (cur.isWeeklyAlarm()) {
					// scheduled weekly alarm
					final String bStr = cur.getColWeekdays();
					final String timestr = cur.getColTime();
					final int hour = Integer.parseInt(timestr.substring(0, 2));
					final int minute = Integer.parseInt(timestr.substring(2, 4));

					int cnt = 0;
					// now is the caller's calendar object itself, while alarm is a clone, so
					// adding days while searching never changes the caller's ndl.
					Calendar now = ndl;
					// start from today, current hour/min
					final Calendar alarm = (Calendar) now.clone();

					while (true) {
						// start at current day and go forward, the alarm timestamp must be in future

						final Calendar alarmTime = UtilDateFormat.timeToCalendar(alarm, hour, minute);
						// Shift is in minutes and may move the candidate across midnight. The
						// weekday tested below is the shifted time's weekday.
						if (!ignoreShift) {
							alarmTime.add(Calendar.MINUTE, cur.getColShift());
						}
						if (Log._VERBOSE) {
							Log.v(DbAdapter.class, "getAlarmTime time=" + Util.getLogTimeStr(alarmTime.getTimeInMillis()));
						}
						// A candidate counts only if it is not in the skip entries and is strictly
						// later than now; an equal time is rejected.
						if (!isAlarmSkipped(skipTable, cur.getColId(), alarmTime.getTimeInMillis()) && alarmTime.after(now)) {
							final int dow = alarmTime.get(Calendar.DAY_OF_WEEK);
							int day = -1;
							// Maps Calendar's Sunday-first weekdays to a Monday-first index into
							// the weekdays string. With '1111100' and now Friday 09:00 for an
							// 08:00 alarm, Friday is already past and Saturday and Sunday are '0',
							// so Monday 08:00 is returned.
							switch (dow) {
							case Calendar.SUNDAY:
								day = 6;
								break;
							case Calendar.MONDAY:
								day = 0;
								break;
							case Calendar.TUESDAY:
								day = 1;
								break;
							case Calendar.WEDNESDAY:
								day = 2;
								break;
							case Calendar.THURSDAY:
								day = 3;
								break;
							case Calendar.FRIDAY:
								day = 4;
								break;
							case Calendar.SATURDAY:
								day = 5;
								break;
							}
							// Without a license, Wednesday (index 2) is never chosen and the
							// search moves on to the next day.
							if (!App.mEncryption.isLicensed() && day == 2) {
								Log.i(this.getClass(), "getAlarmTime TRIAL version - skip day");
							} else if (bStr.charAt(day) == '1') {
								ms = alarmTime.getTimeInMillis();
								break;
							}
						}

						// The search gives up after 30 days and returns null, e.g. for an all-zero
						// weekdays string.
						alarm.add(Calendar.DAY_OF_MONTH, 1);
						if (++cnt >= 30) {
							// sanity check
							break;
						}
					} // while
				} else {
					// scheduled date alarm
					Calendar alarmTime = UtilDateFormat.dateStrToCalendar(cur.getColDate());
					// Dated branch: the stored 'YYYYMMDD' date and 'HHMM' time form the base
					// moment, then the shift is applied.
					alarmTime = UtilDateFormat.timeStrToCalendar(alarmTime, cur.getColTime());
					if (!ignoreShift) {
						alarmTime.add(Calendar.MINUTE, cur.getColShift());
					}

					if (Log._VERBOSE) {
						Log.v(DbAdapter.class, "getAlarmTime time=" + alarmTime.getTimeInMillis());
					}

					// an alarm repeated every schedule days goes on to its next date when this one is
					// past, skipped or barred; a one-shot (schedule 0) has only its own date
					final int schedule = cur.getColSchedule();
					for (int cnt = 0; cnt < 30; cnt++) {
						// A repeating alarm jumps ahead by whole periods until it is strictly
						// after ndl. Example: schedule 3 and a base 5 days ago moves +3 (still 2
						// days past), then +6 (1 day ahead).
						while (schedule > 0 && !alarmTime.after(ndl)) {
							alarmTime.add(Calendar.DAY_OF_MONTH, schedule);
						}
						// A skipped occurrence, and without a license a Wednesday, are passed
						// over. Only then is the candidate accepted, if it is after ndl.
						if (isAlarmSkipped(skipTable, cur.getColId(), alarmTime.getTimeInMillis())) {
							// skipped
						} else if (!App.mEncryption.isLicensed() && alarmTime.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
							Log.i(this.getClass(), "getAlarmTime TRIAL version - bail out");
						} else if (alarmTime.after(ndl)) {
							ms = alarmTime.getTimeInMillis();
						}
						// A one-shot (schedule 0) gets a single check. A repeating alarm adds one
						// period and tries again, up to 30 periods, when the candidate was skipped
						// or passed over.
						if (ms != null || schedule <= 0) {
							break;
						}
						alarmTime.add(Calendar.DAY_OF_MONTH, schedule);
					}
				}
			}
		}

		return ms;
	}

	/**
	 * Base moment of a repeating dated alarm, built from its date and time without shift. It
	 * returns null for weekly alarms, one-shots and a cursor past the end.
	 */
	public Calendar getAlarmBaseTime(final AlarmDetailCursor cur) {
		Calendar calDate = null;
		if (!cur.isAfterLast()) {
			if (!cur.isWeeklyAlarm() && cur.getColSchedule() != 0) {
				calDate = UtilDateFormat.dateStrToCalendar(cur.getColDate());
				calDate = UtilDateFormat.timeStrToCalendar(calDate, cur.getColTime());
				if (Log._VERBOSE) {
					Log.v(DbAdapter.class, "getAlarmTime time=" + Util.getLogTimeStr(calDate.getTimeInMillis()));
				}
			}
		}
		return calDate;
	}

	/**
	 * Next trigger of one alarm, counted from now. isLast is true only when positioned on the
	 * single row, so an unknown id logs a warning and returns null. No snapshot is passed, so skip
	 * checks query the database.
	 */
	public Long getAlarmTime(final long id, final boolean ignoreShift) {
		Long time = null;
		final AlarmDetailCursor cur = getAlarmDetails(id);
		if (cur.isLast()) {
			final Calendar ndl = new GregorianCalendar();
			time = getAlarmTime(null, cur, ndl, ignoreShift);
		} else {
			Log.w(this.getClass(), "getAlarmTime id=" + id + " not found");
		}
		cur.close();
		return time;
	}

	/**
	 * Copies the alarm's own fields, not the system flag or any profile field. NAME holds the
	 * alarm's own name, possibly "", not the profile-name fallback of getColName.
	 */
	public Bundle setBundleAlarm(final Long id, final AlarmDetailCursor cur) {
		final Bundle b = new Bundle();

		if (id != null) {
			b.putLong(AlarmDetailCursor.ID, id);
		}
		b.putBoolean(AlarmDetailCursor.ENABLED, cur.getColEnabled());
		b.putInt(AlarmDetailCursor.SHIFT, cur.getColShift());
		b.putBoolean(AlarmDetailCursor.SAFEALARM, cur.getColSafeAlarm());
		b.putString(AlarmDetailCursor.WEEKDAYS, cur.getColWeekdays());
		b.putString(AlarmDetailCursor.TIME, cur.getColTime());
		b.putString(AlarmDetailCursor.DATE, cur.getColDate());
		b.putInt(AlarmDetailCursor.SCHEDULE, cur.getColSchedule());
		b.putLong(AlarmDetailCursor.PROFILE_ID, cur.getColProfileId());
		b.putString(AlarmDetailCursor.MESSAGE, cur.getColMessage());
		b.putString(AlarmDetailCursor.NAME, cur.getColAlarmName());
		return b;
	}

	/**
	 * Inserts one alarm from a Bundle and returns its new _id. It returns -1 when a system alarm
	 * with the same date and time exists or when the insert threw.
	 */
	public long createAlarm(final Bundle b) {
		long id = -1;

		try {
			boolean isValid = true;
			// System alarms must be unique per date and time; a match on both leaves isValid false
			// and nothing is inserted.
			if (b.getBoolean(AlarmDetailCursor.SYSTEM)) {
				// system alarms must be unique per date and time
				final Cursor cur = mSQL.rawQuery("SELECT _id FROM " + AlarmDetailCursor.DB
				                                 + " WHERE " + AlarmDetailCursor.DB + "." + AlarmDetailCursor.SYSTEM + "=1"
				                                 + " AND " + AlarmDetailCursor.DB + "." + AlarmDetailCursor.DATE + "=?"
				                                 + " AND " + AlarmDetailCursor.DB + "." + AlarmDetailCursor.TIME + "=?"
				                                 , new String[] {
				                                     String.valueOf(b.getString(AlarmDetailCursor.DATE))
				                                     , String.valueOf(b.getString(AlarmDetailCursor.TIME))
				                                 });
				// Any existing match blocks the insert; the count only decides yes or no.
				if (cur.getCount() > 0) {
					isValid = false;
				}
				cur.close();
			}
			if (isValid) {
				// shift is written as a literal 0, so a new alarm never carries a shift.
				final String sql = sqlBuild(new String[] {"INSERT INTO Alarms (_id",
				                                          AlarmDetailCursor.SYSTEM,
				                                          AlarmDetailCursor.SHIFT,
				                                          AlarmDetailCursor.ENABLED,
				                                          AlarmDetailCursor.SAFEALARM,
				                                          AlarmDetailCursor.WEEKDAYS,
				                                          AlarmDetailCursor.SCHEDULE,
				                                          AlarmDetailCursor.DATE,
				                                          AlarmDetailCursor.TIME,
				                                          AlarmDetailCursor.PROFILE_ID,
				                                          AlarmDetailCursor.MESSAGE,
				                                          AlarmDetailCursor.NAME
				                                          + ") VALUES (NULL, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				                                        });
				// Missing keys read as false, 0 or null. SCHEDULE defaults to 0, making the alarm
				// a one-shot when it has a date.
				final Object[] param = new Object[] {
					b.getBoolean(AlarmDetailCursor.SYSTEM, false) ? 1 : 0
					, b.getBoolean(AlarmDetailCursor.ENABLED) ? 1 : 0
					, b.getBoolean(AlarmDetailCursor.SAFEALARM) ? 1 : 0
					, b.getString(AlarmDetailCursor.WEEKDAYS)
					, b.getInt(AlarmDetailCursor.SCHEDULE, 0)
					, b.getString(AlarmDetailCursor.DATE)
					, b.getString(AlarmDetailCursor.TIME)
					, b.getLong(AlarmDetailCursor.PROFILE_ID)
					, b.getString(AlarmDetailCursor.MESSAGE)
					, b.getString(AlarmDetailCursor.NAME)
				};
				execSQL(mSQL, sql, param);
				// As in createProfile, the largest _id after the insert is returned as the new
				// row's id.
				final Cursor c = mSQL.rawQuery("SELECT MAX(_id) FROM Alarms", null);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					id = c.getLong(0);
				}
				c.close();
			}
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error creating new alarm", e);
		}

		return id;
	}

	/**
	 * Marks the caller's own Bundle as system, enabled and with no weekday flags, so the alarm is
	 * driven by the DATE and TIME the caller set. A second system alarm at the same date and time
	 * returns -1.
	 */
	public long createSystemAlarm(final Bundle b) {
		b.putBoolean(AlarmDetailCursor.SYSTEM, true);
		b.putBoolean(AlarmDetailCursor.ENABLED, true);
		b.putString(AlarmDetailCursor.WEEKDAYS, "0000000");
		return createAlarm(b);
	}

	/**
	 * Saving an alarm resets its shift to 0 and drops every skip entry for it. The skip delete
	 * runs even when the Bundle has no _id; with -1 it matches no rows.
	 */
	public long updateAlarm(final Bundle b) {
		final long id = b.getLong(AlarmDetailCursor.ID, -1);
		if (id == -1) {
			Log.i(this.getClass(), "updateAlarm no id");
		} else {
			try {
				final String sql = String.format(Locale.ENGLISH
				                                 , "UPDATE Alarms SET " + AlarmDetailCursor.SHIFT + "=0, " + AlarmDetailCursor.ENABLED
				                                 + "=?, " + AlarmDetailCursor.SAFEALARM
				                                 + "=?, " + AlarmDetailCursor.WEEKDAYS + "=?, " + AlarmDetailCursor.SCHEDULE
				                                 + "=?, " + AlarmDetailCursor.DATE + "=?, " + AlarmDetailCursor.TIME
				                                 + "=?, " + AlarmDetailCursor.PROFILE_ID + "=?, " + AlarmDetailCursor.MESSAGE
				                                 + "=?, " + AlarmDetailCursor.NAME + "=? WHERE " + AlarmDetailCursor.ID + "=?"
				                                );
				final Object[] param = new Object[] {
					b.getBoolean(AlarmDetailCursor.ENABLED) ? 1 : 0
					, b.getBoolean(AlarmDetailCursor.SAFEALARM) ? 1 : 0
					, b.getString(AlarmDetailCursor.WEEKDAYS)
					, b.getInt(AlarmDetailCursor.SCHEDULE)
					, b.getString(AlarmDetailCursor.DATE)
					, b.getString(AlarmDetailCursor.TIME)
					, b.getLong(AlarmDetailCursor.PROFILE_ID)
					, b.getString(AlarmDetailCursor.MESSAGE)
					, b.getString(AlarmDetailCursor.NAME)
					, id
				};
				execSQL(mSQL, sql, param);
			} catch (SQLException e) {
				Log.e(this.getClass(), "Error updating alarm", e);
			}
		}
		deleteAllSkipTimesForAll(id);
		return id;
	}

	/**
	 * Delete existing alarm and its skip times.
	 *
	 * @param	id	Row ID to delete.
	 */
	public void deleteAlarm(final long id) {
		// Removes the alarm row, then its skip entries of both signs.
		final String sql = String.format(Locale.ENGLISH,
		                                 "DELETE FROM Alarms WHERE _id = '%d' "
		                                 , id);
		try {
			execSQL(mSQL, sql);
			// Skip entries are removed only after the alarm delete succeeded; if that statement
			// throws, they are kept.
			deleteAllSkipTimesForAll(id);
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error deleting alarm", e);
		}
	}

	/**
	 * Flips only the enabled flag; date, time and skip entries are unchanged.
	 */
	public void enableAlarm(final long id, final boolean bEnable) {
		final String sql = String.format(Locale.ENGLISH
		                                 , "UPDATE Alarms SET " + AlarmDetailCursor.ENABLED + " = " + (bEnable ? 1 : 0) + " WHERE " + AlarmDetailCursor.ID + " = %d"
		                                 , id);
		try {
			execSQL(mSQL, sql);
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error in enableAlarm", e);
		}
	}

	/**
	 * Stores the shift in minutes, which getAlarmTime adds to each trigger unless told to ignore
	 * it.
	 */
	public void setAlarmShift(final long id, final int shift) {
		final String sql = String.format(Locale.ENGLISH
		                                 , "UPDATE Alarms SET " + AlarmDetailCursor.SHIFT + "=" + shift + " WHERE " + AlarmDetailCursor.ID + "=%d"
		                                 , id);
		try {
			execSQL(mSQL, sql);
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error in setAlarmShift", e);
		}
	}

	/**
	 * The query selects only the shift column, which is enough because getColShift finds it by
	 * name. It returns 0 for an unknown id, without a database and on SQLException.
	 */
	public int getAlarmShift(final long id) {
		int shift = 0;
		try {
			if (isValid()) {
				final AlarmDetailCursor cur = (AlarmDetailCursor) mSQL.rawQueryWithFactory(new AlarmDetailCursor.Factory(),
				                                                                           "SELECT " + AlarmDetailCursor.SHIFT + " FROM Alarms WHERE " + AlarmDetailCursor.ID + "=" + id,
				                                                                           null,
				                                                                           null);
				cur.moveToFirst();
				if (cur.isFirst()) {
					shift = cur.getColShift();
				}
				cur.close();
			}
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error in getAlarmShift", e);
		}

		return shift;
	}

	/**
	 * The copy goes through createAlarm. The Bundle has no SYSTEM key, so the copy is a normal
	 * alarm with shift 0, while enabled, schedule, date, time and profile are copied.
	 */
	public void duplicateAlarm(final long id, final String newName) {
		Log.d(this.getClass(), "duplicateAlarm " + id + " '" + newName + "'");
		if (isValid()) {
			final AlarmDetailCursor cursor = getAlarmDetails(id);
			if (cursor.isLast()) {
				final Bundle b = setBundleAlarm(null, cursor);
				b.putString(AlarmDetailCursor.NAME, newName);
				createAlarm(b);
			} else {
				Log.w(this.getClass(), "duplicateAlarm id=" + id + " not found");
			}

			cursor.close();
		}
	}

	/**
	 * Deletes one-shot dated alarms whose moment has passed. Example: at 09:30 it removes those
	 * dated before today and those today with time below '0930'; one set for '0930' today stays.
	 * Weekly (empty date) and repeating rows are kept.
	 */
	public void purgeExpiredAlarms() {
		final Calendar today = new GregorianCalendar();
		final String datestr = String.format("%04d%02d%02d",
		                                     today.get(Calendar.YEAR),
		                                     today.get(Calendar.MONTH) + 1,
		                                     today.get(Calendar.DAY_OF_MONTH));
		final String timestr = String.format("%02d%02d", today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));

		try {
			final String sql = String.format(Locale.ENGLISH
			                                 , "DELETE FROM Alarms WHERE " + AlarmDetailCursor.DATE + "!='' AND " + AlarmDetailCursor.SCHEDULE
			                                 + "=0 AND " + AlarmDetailCursor.DATE + ">0 AND (" + AlarmDetailCursor.DATE + "<? OR ("
			                                 + AlarmDetailCursor.DATE + "=? AND " + AlarmDetailCursor.TIME + "<?))"
			                                );
			final Object[] param = new Object[] {datestr, datestr, timestr};
			execSQL(mSQL, sql, param);
		} catch (SQLException e) {
			Log.e(this.getClass(), "Error purging old alarms", e);
		}
	}

	/**
	 * In-memory copy of the Skip table taken when it is built. Entries added or removed later are
	 * not seen by that instance, so getNextAlarmTime builds a new one each time.
	 */
	class SkipTable {
		private long[] mAlarmTime;
		private int[] mAlarmId;

		SkipTable() {
			// Both arrays stay null when there is no database or the table is empty, and
			// isAlarmSkipped then returns false.
			if (isValid()) {
				final SkipCursor cursor = getSkipTimes(false);
				final int cnt = cursor.getCount();
				if (cnt > 0) {
					final int idxTime = cursor.getColumnIndexOrThrow(SkipCursor.DATETIME);
					final int idxId = cursor.getColumnIndexOrThrow(SkipCursor.ALARMID);
					int idx = 0;
					mAlarmTime = new long[cnt];
					mAlarmId = new int[cnt];
					while (!cursor.isAfterLast()) {
						mAlarmTime[idx] = cursor.getLong(idxTime);
						// Ids are held as int while the methods compare them with long alarm ids.
						mAlarmId[idx] = cursor.getInt(idxId);
						cursor.moveToNext();
						idx++;
					}
				}
				cursor.close();
			}
		}

		/**
		 * Linear scan comparing the absolute stored id with alarmId and requiring an exact time
		 * match. The first hit ends the scan.
		 */
		public boolean isAlarmSkipped(final long alarmId, final long time) {
			boolean bRet = false;
			if (mAlarmId != null) {
				for (int i = 0; i < mAlarmId.length; i++) {
					if (Math.abs(mAlarmId[i]) == alarmId && mAlarmTime[i] == time) {
						bRet = true;
						break;
					}
				}
			}
			return bRet;
		}
	}

}
