/*
 * Sends each message to logcat under one tag and, when verbose mode is on, also appends it with a
 * timestamp to log.txt obtained from FileData.appFile. Every level method first calls
 * checkLogMode, which decides anew on each call whether file logging is on and trims the file when
 * it grows too large; the method then writes to the file if allowed. Calls that arrive while
 * checkLogMode is running skip the file path. All methods are synchronized on the class.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;

import java.io.IOException;

class Log {
	
	public static final String LOGTAG					=	"GentleAlarm";
	
	private static final int MAX_LOG_SIZE				= 2000000;
	private static boolean mSuspendLogging;
	
	public static boolean _VERBOSE = false;
	public static boolean _DEBUG = false;
	public static boolean _INFO = true;
	public static boolean _WARN = true;

	
	// set initial class data
	
	public static synchronized void init(Context context) {
		// Verbose and debug both follow the stored debug preference, while info and warn stay on.
		_VERBOSE = Preferences.getXMLPrefDebug(context);
		_DEBUG = _VERBOSE;
		mSuspendLogging = false;
	}
	
	
	// log interface

	static synchronized void v(Class<?> c, String log) {
		if (!mSuspendLogging) {
			// Every level passes _VERBOSE, so file output depends only on verbose mode, not on the
			// message level; logcat output happens regardless.
			checkLogMode(_VERBOSE);
			if (App.mLogToFile) logFile(c, log);
		}
		android.util.Log.v(LOGTAG, c.getSimpleName()+": "+log);
	}

	static synchronized void d(Class<?> c, String log) {
		if (!mSuspendLogging) {
			checkLogMode(_VERBOSE);
			if (App.mLogToFile) logFile(c, log);
		}
		android.util.Log.d(LOGTAG, c.getSimpleName()+": "+log);
	}

	static synchronized void i(Class<?> c, String log) {
		if (!mSuspendLogging) {
			checkLogMode(_VERBOSE);
			if (App.mLogToFile) logFile(c, log);
		}
		android.util.Log.i(LOGTAG, c.getSimpleName()+": "+log);
	}

	static synchronized void w(Class<?> c, String log) {
		if (!mSuspendLogging) {
			checkLogMode(_VERBOSE);
			if (App.mLogToFile) logFile(c, log);
		}
		android.util.Log.w(LOGTAG, c.getSimpleName()+": "+log);
	}

	static synchronized void e(Class<?> c, String log, Throwable tr) {
		if (!mSuspendLogging) {
			checkLogMode(_VERBOSE);
			if (App.mLogToFile) {
				if (tr == null) logFile(c, log);
				else logFile(c, log+" -> "+tr.getMessage());
			}
		}
		android.util.Log.e(LOGTAG, c.getSimpleName()+": "+log, tr);
	}
	
	static synchronized void logFile(Class<?> c, String log) {
		if (!mSuspendLogging) FileData.writeToFile(App.mLogFile, Util.getLogMilliTimeStr(System.currentTimeMillis())+" "+c.getSimpleName()+": "+log+"\n", true);
	}
	
	static synchronized void checkLogMode(boolean debugDataActive) {
		// Suspension is set first, so any log call made from within this check bypasses the file
		// path and does not start another check. File logging stays off unless the end is reached
		// with a file in hand.
		mSuspendLogging = true;
		App.mLogToFile = false;
		if (debugDataActive) { 
			App.mLogFile = FileData.appFile("log.txt");
			if (App.mLogFile != null) {
				if (!App.mLogFile.exists()) {
					try {
						// If the file cannot be created, this call returns with file logging off.
						if (!App.mLogFile.createNewFile()) {
							mSuspendLogging = false;
							return;
						}
					} catch (IOException e) {
					}
				} else if ((int) App.mLogFile.length() > MAX_LOG_SIZE) {
					String data = FileData.readFromFile(App.mLogFile);
					if (data == null) {
						App.mLogFile.delete();
						try {
							if (!App.mLogFile.createNewFile()) {
								mSuspendLogging = false;
								return;
							}
						} catch (IOException e) {
						}
					} else {
						// keep the newer half of the log
						int nLen = data.length();
						// Past 2,000,000 bytes the file is rewritten with only its last 1,000,000
						// characters, which keeps the newest entries.
						String dataCrop = data.substring(nLen - (MAX_LOG_SIZE / 2), nLen);
						FileData.writeToFile(App.mLogFile, dataCrop, false);
					}
				}
				App.mLogToFile = true;
			}
		}
		mSuspendLogging = false;
	}
	

}
