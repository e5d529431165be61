package com.solvinex.android.gentlealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/********************************************************************************
 * Receives BOOT_COMPLETED (and other init broadcasts) and calls
 * scheduleNextAlarm to register the next alarm time with the AlarmManager.
 * Alarms are lost when the phone is turned off, so they have to be restored.
 * Broadcasts other than BOOT_COMPLETED are ignored if the last init happened
 * less than half an hour ago.
 ********************************************************************************
 */
public class Receiver_Init extends BroadcastReceiver {
    
    /********************************************************************************
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     ********************************************************************************
     */
    @Override
    public void onReceive(Context context, Intent intent) {
                        
        if (Log._INFO) Log.i(Receiver_Init.class, "onReceive");

        // last_init is in epoch milliseconds, kept where Receiver_Action's init broadcasts read it.
        // When it is missing it reads 0, so the first non-boot broadcast always passes the check.
        long                lastInit    = App.mPref.getVSLastReceiverInit(context);

        long                testTime    = System.currentTimeMillis();
        
        if (Log._INFO) Log.i(Receiver_Init.class, "onReceive lastInit " + Util.getLogTimeStr(lastInit));
        
        // 30*60*1000 = 1,800,000 ms. Math.abs also lets a clock that moved back by more than that
        // trigger scheduling. BOOT_COMPLETED always schedules.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || Math.abs(testTime - lastInit) > 30*60*1000) {             // Compare a half-hour of grace
            
            if (Log._INFO) Log.i(Receiver_Init.class, "onReceive scheduling next alarm");
            
            // The timestamp is stored before scheduling, so further non-boot broadcasts within
            // half an hour are skipped.
            App.mPref.setVSLastReceiverInit(context, testTime);
            App.mPref.writePref(context);
        
            Alarm.scheduleNextAlarmKeepOngoing(context);
        }
        else {
            if (Log._WARN) Log.w(Receiver_Init.class, "onReceive bailing out");
        }
    }
}
