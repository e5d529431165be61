/*
 * Handles only the ICON_ALERT broadcast, rescheduling the next alarm through
 * Alarm.scheduleNextAlarmKeepOngoing; any other action is ignored.
 */
package com.solvinex.android.gentlealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_Icon extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(getClass(), "onReceive");

        if ("com.solvinex.android.gentlealarm.ICON_ALERT".equals(intent.getAction()))
		{
        	Alarm.scheduleNextAlarmKeepOngoing(context);
		}
	}
}
