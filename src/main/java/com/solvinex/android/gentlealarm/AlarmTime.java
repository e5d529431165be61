/*
 * Result holder that keeps id -1 and time 0 until a search fills it; existsAlarmTime tests only
 * the time, so an id without a time does not count.
 */
package com.solvinex.android.gentlealarm;

/**
 * The next alarm found by DbAdapter.getNextAlarmTime: the alarm row _id and its trigger time in
 * ms. A time of 0 means that no alarm was found.
 */
class AlarmTime
{
	long mId = -1;
	long mTime = 0;

	AlarmTime()
	{
	}

	boolean existsAlarmTime()
	{
		return (mTime != 0);
	}
}
