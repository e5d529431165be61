// Stand-in for com.lslk.sleepbot.extras.SleepBotConnect, the connector library of the sleep tracker
// SleepBot (another app). Written from its callers only (Activity_AlarmAlert, Activity_Main,
// Activity_Nightmode): it tells SleepBot by broadcast about a punch.
package com.lslk.sleepbot.extras;

import android.content.Context;
import android.content.Intent;

public class SleepBotConnect {

	public static final String SLEEPBOT_PACKAGE = "com.lslk.sleepbot";
	public static final String ACTION_PUNCH = "com.lslk.sleepbot.extras.PUNCH";

	/** Punch types as the callers pass them. */
	public static final int PUNCH_OUT = 1;	// woke up (alarm dismissed, night display closed)
	public static final int PUNCH_IN = 2;	// going to bed (night display started)

	/**
	 * Sends SleepBot one punch.
	 * @param context sender
	 * @param punchType PUNCH_OUT (1) or PUNCH_IN (2)
	 * @param flag passed through as is (every caller passes true)
	 * @param sender package name of the sending app
	 * @param note free text for the record (callers pass "")
	 */
	public static void PunchTrigger(Context context, int punchType, boolean flag, String sender, String note) {
		try {
			Intent intent = new Intent(ACTION_PUNCH);
			intent.setPackage(SLEEPBOT_PACKAGE);
			intent.putExtra("punch", punchType);
			intent.putExtra("flag", flag);
			intent.putExtra("sender", sender);
			intent.putExtra("note", note);
			intent.putExtra("time", System.currentTimeMillis());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			// SleepBot not reachable: nothing to do.
		}
	}
}
