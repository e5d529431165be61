/*
 * Speaks one announcement per service start. A static helper packs the action ordinal, text,
 * volume, night-display flag and alarm details into Intent extras, and onStart reads them back and
 * builds a TTS instance. Once that instance's init callback runs, the service speaks a plain
 * message, an expanded alarm template or a snooze notice. formatAlarm expands the template from
 * the current clock, the alarm's remaining time and the language level the engine found. Speech
 * start and end are reported by broadcast, the service stops itself when speech ends or fails, and
 * starts that arrive while the TTS instance is busy are ignored.
 */
package com.solvinex.android.gentlealarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Locale;

public class Service_TTS extends Service {
    public static final int TTS_VOL_MIN_SNOOZE_DISMISS = 25;

    /**
     * The ordinal of a constant is what travels in EXTRA_ACTION, and onStart indexes values() with
     * it, so the order of these constants is part of the intent format.
     */
    public enum ServiceAction {
        SPEAK, FORMAT_ALARM, SNOOZE
    }
    /**
     * FULL means the app locale or its bare language was set on the engine and resource strings
     * are spoken; ENGLISH_ONLY means English was set and the hard-coded English constants below
     * are used instead; NONE otherwise.
     */
    public enum Lang_Avail {FULL, ENGLISH_ONLY, NONE}

    private static final String EXTRA_MSG="msg";
    private static final String EXTRA_ACTION="action";
    private static final String EXTRA_NIGHTDISPLAY="stream";
    private static final String EXTRA_VOLUME="vol";

    private static final String EXTRA_ALARM_ID="a_id";
    private static final String EXTRA_ALARM_TIME="a_time";
    private static final String EXTRA_ALARM_STARTED="a_start";
    private static final String EXTRA_ALARM_NAME="a_name";
    private static final String EXTRA_ALARM_MSG="a_msg";

    public static final String INTENT_TTS_STARTED="com.solvinex.gentlealarm.TTS_STARTED";
    public static final String INTENT_TTS_COMPLETED="com.solvinex.gentlealarm.TTS_COMPLETED";

    /**
     * English fallbacks used whenever the engine lacks FULL support, so the words match the
     * English voice that was set.
     */
    private static final String TTS_1_MINUTE="1 minute";
    private static final String TTS_GT_1_MINUTE="%d minutes";
    private static final String TTS_1_HOUR="1 hour";
    private static final String TTS_GT_1_HOUR="%d hours";
    private static final String TTS_IN_HOURS_AND_MINUTES="and";
    private static final String TTS_SNOOZE_DEFAULT="I will snooze for %s";

    private TTS mTTS;
    /**
     * Extras of the last accepted start, read later inside the init callback rather than in
     * onStart itself.
     */
    private Bundle mBundle;
    private ServiceAction mAction;
    private int mStream;
    private boolean mNightdisplay;
    private int mVolume;

    /**
     * Filled only in the FORMAT_ALARM branch, right before formatAlarm reads them. An id of -1
     * makes formatAlarm drop the countdown, the ( ) group and the %next, %name and %msg values.
     */
    private long mAlarmId;
    private long mAlarmTime;
    private long mAlarmStarted;
    private String mAlarmName;
    private String mAlarmMsg;

    @Override
    public void onCreate() {
        Log.i(getClass(),"onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(getClass(),"onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null) {
            Log.w(getClass(), "onStart with no intent");
            return;
        }

        // A start that arrives while speech is initializing or playing is dropped, not queued.
        if (mTTS != null && mTTS.isSpeaking()) {
            Log.i(getClass(), "TTS in progress");
            return;
        }

        // Each accepted start overwrites these fields; this is only sound because busy starts were
        // rejected above.
        mBundle = intent.getExtras();
        mNightdisplay = mBundle.getBoolean(EXTRA_NIGHTDISPLAY, false);
        mVolume = mBundle.getInt(EXTRA_VOLUME, 80);
        // A missing action extra reads as 0 and selects SPEAK.
        mAction = ServiceAction.values()[mBundle.getInt(EXTRA_ACTION)];
        // Night display forces the music stream; otherwise Media picks the stream.
        mStream = (mNightdisplay ? AudioManager.STREAM_MUSIC : Media.getPreferredAudioStream(this));
        Log.i(getClass(),"onStart " + mAction.toString());

        // Work is deferred to this callback because speaking and the language level both need an
        // initialized engine; TTS runs the callback after init, even when init failed.
        mTTS = new TTS(this, mNightdisplay, new Runnable() {
            @Override
            public void run() {
                Log.i(Service_TTS.class,"init done " + mAction.toString());

                switch (mAction) {
                    case SPEAK: {
                        String msg = mBundle.getString(EXTRA_MSG);
                        speak(msg);
                        break;
                    }
                    case FORMAT_ALARM: {
                        String msg = mBundle.getString(EXTRA_MSG);
                        // Copied into fields before formatAlarm, which reads the fields and not
                        // the bundle.
                        mAlarmId = mBundle.getLong(EXTRA_ALARM_ID);
                        mAlarmTime = mBundle.getLong(EXTRA_ALARM_TIME);
                        mAlarmName = mBundle.getString(EXTRA_ALARM_NAME);
                        mAlarmMsg = mBundle.getString(EXTRA_ALARM_MSG);
                        mAlarmStarted = mBundle.getLong(EXTRA_ALARM_STARTED);

                        speak(formatAlarm(msg));
                        break;
                    }
                    case SNOOZE: {
                        if (mTTS.getTTSLangAvailability() == Lang_Avail.FULL) {
                            String min=" ";
                            // Minutes are whole by integer division, and anything up to 119
                            // seconds counts as 1 minute; 300 seconds gives " 5 minutes", which is
                            // then put into the snooze sentence.
                            if (App.mSnoozedForSeconds/60 <= 1)
                                min += getString(R.string.tts_1_minute);
                            else
                                min += String.format(getString(R.string.tts_gt_1_minute), App.mSnoozedForSeconds/60);
                            speak(String.format(getString(R.string.tts_snooze_default), min));
                        } else {
                            // Same as above, but with the English constants for an English-only or
                            // missing voice.
                            String min=" ";
                            if (App.mSnoozedForSeconds/60 <= 1)
                                min += TTS_1_MINUTE;
                            else
                                min += String.format(TTS_GT_1_MINUTE, App.mSnoozedForSeconds/60);
                            speak(String.format(TTS_SNOOZE_DEFAULT, min));
                        }
                        break;
                    }
                }

            }
        });
    }

    private void speak(String msg) {
        if (msg != null && mTTS != null) {
            // Night display always speaks at volume 100, ignoring the volume extra. With a null
            // message nothing is spoken and no broadcast is sent.
            mTTS.speak(msg, mStream, mNightdisplay ? 100 : mVolume, new Media.OnMediaListener() {
                @Override
                public void mediaError(Media.MediaID mediaId) {
                    Log.w(Service_TTS.class, "tts speech error");
                    // Both error and end send COMPLETED, so a receiver learns that speech is over
                    // whether it finished or failed.
                    sendBroadcast(new Intent(INTENT_TTS_COMPLETED));
                    stopSelf();
                }

                @Override
                public void mediaStarted(Media.MediaID mediaId) {
                    Log.w(Service_TTS.class, "tts speech started");
                    sendBroadcast(new Intent(INTENT_TTS_STARTED));
                }

                @Override
                public void mediaChanged(Media.MediaID mediaId, String[] mediaData) {
                }

                @Override
                public void mediaEnded(Media.MediaID mediaId) {
                    Log.w(Service_TTS.class, "tts speech completed");
                    sendBroadcast(new Intent(INTENT_TTS_COMPLETED));
                    stopSelf();
                }
            });
        }
    }

    /**
     * Expands the template in fixed order: [ ] group, { } group, ( ) group, then %next, %name and
     * %msg, then the clock placeholders. A malformed group returns the format-error string at
     * once. Returns "" when the TTS preference is off.
     */
    public String formatAlarm(String msg) {
        if (!TTS_enabled(this))
            return "";

        Log.i(Service_TTS.class, msg);
        Calendar cDate = Calendar.getInstance();
        cDate.setTimeInMillis(System.currentTimeMillis());
        int min = cDate.get(Calendar.MINUTE);

        // "[a|b]": b at the full hour, a otherwise
        if ("" != msg) {
            StringBuilder newMsg;
            // lc is the first '|' in the whole message, so a '|' before '[' fails the check. A
            // lone '[' or ']' is also an error. Only the first group is expanded.
            int fc = msg.indexOf('['), ec = msg.indexOf(']'), lc = msg.indexOf('|');

            if (!(fc==-1 && ec==-1) && !(fc!=-1 && lc>fc && ec>lc))
                return getString(R.string.text_format_error);

            // At 7:00, "It is [a quarter past|exactly] seven" becomes "It is exactly seven"; at
            // 7:15 it keeps the first alternative.
            if (fc != -1) {
                newMsg = new StringBuilder();
                newMsg.append(msg.substring(0, fc));
                if (min == 0)
                    newMsg.append(msg.substring(lc+1, ec));
                else
                    newMsg.append(msg.substring(fc+1, lc));
                newMsg.append(msg.substring(ec+1, msg.length()));
                msg = newMsg.toString();
            }
        }

        // "{a|b}": b in the afternoon, a in the morning
        if ("" != msg) {
            // Indexes are taken on the already-rewritten message, so a '|' from the [ ] group is
            // gone by now.
            int fc = msg.indexOf('{'), ec = msg.indexOf('}'), lc = msg.indexOf('|');

            if (!(fc==-1 && ec==-1) && !(fc!=-1 && lc>fc && ec>lc))
                return getString(R.string.text_format_error);

            if (fc != -1) {
                StringBuilder newMsg = new StringBuilder();
                newMsg.append(msg.substring(0, fc));
                // "Good {morning|afternoon}" gives "Good afternoon" from noon on and "Good
                // morning" before noon.
                if (cDate.get(Calendar.AM_PM) == Calendar.PM)
                    newMsg.append(msg.substring(lc+1, ec));
                else
                    newMsg.append(msg.substring(fc+1, lc));
                newMsg.append(msg.substring(ec+1, msg.length()));
                msg = newMsg.toString();
            }
        }

        int h =0, m=0;
        if (mAlarmId != -1) {
            // Adding 59 s before the integer division rounds up to whole minutes: 90 s ahead gives
            // (90000+59000)/60000 = 2, so h=0, m=2; 185 minutes ahead gives h=3, m=5. A past alarm
            // time is clamped to 1 minute.
            int alarmTime = (int) ((mAlarmTime + 59 * 1000 /* round up!*/ - System.currentTimeMillis()) / (60 * 1000));
            alarmTime = Math.max(1, alarmTime);
            h = alarmTime / 60;
            m = alarmTime % 60;
            if (h==0 && m==0)
                m = 1;
        }

        // "(...)": kept only if the next alarm is less than 24 hours away
        if ("" != msg) {
            int fc = msg.indexOf('('), ec = msg.indexOf(')');

            if (!(fc==-1 && ec==-1) && !(fc!=-1 && ec>fc))
                return getString(R.string.text_format_error);

            if (fc != -1) {
                StringBuilder newMsg = new StringBuilder();
                newMsg.append(msg.substring(0, fc));
                // With no alarm (id -1) the group's text is dropped as well.
                if (mAlarmId != -1 && h < 24)
                    newMsg.append(msg.substring(fc + 1, ec));
                newMsg.append(msg.substring(ec + 1, msg.length()));
                msg = newMsg.toString();
            }
        }

        boolean isFullLangAvailable = (mTTS.getTTSLangAvailability() == Lang_Avail.FULL);

        if ("" != msg) {
            String nextTime=""; /*%next, or empty*/
            String alarmName=""; /*%name, or empty*/
            String alarmMsg=""; /*%msg, or empty*/

            // h=1, m=0 gives "1 hour"; h=2, m=1 gives "2 hours and 1 minute"; h=0, m=45 gives "45
            // minutes".
            if (mAlarmId != -1 && h < 24) {
                StringBuilder duration=new StringBuilder();

                if (h == 1)
                    duration.append(isFullLangAvailable ? getString(R.string.tts_1_hour) : TTS_1_HOUR);
                else if (h > 0)
                    duration.append(isFullLangAvailable ? String.format(getString(R.string.tts_gt_1_hour), h) : String.format(TTS_GT_1_HOUR, h));
                if (h != 0 && m != 0)
                    duration.append(' ').append(isFullLangAvailable ? getString(R.string.tts_in_hours_and_minutes) : TTS_IN_HOURS_AND_MINUTES).append(' ');
                if (m == 1)
                    duration.append(isFullLangAvailable ? getString(R.string.tts_1_minute) : TTS_1_MINUTE);
                else if (m > 0)
                    duration.append(isFullLangAvailable ? String.format(getString(R.string.tts_gt_1_minute), m) : String.format(TTS_GT_1_MINUTE, m));

                nextTime = duration.toString();
                alarmName = mAlarmName;
                alarmMsg = mAlarmMsg;
            }

            // Without an alarm, or with one 24 hours or more away, all three placeholders become
            // empty.
            msg = msg.replace("%next", nextTime);
            msg = msg.replace("%name", alarmName);
            msg = msg.replace("%msg", alarmMsg);
        }

        if ("" != msg) {
            // Whole minutes since the alarm started; an alarmStarted of 0 reads as 0.
            long delayedBy = mAlarmStarted == 0 ? 0 : (System.currentTimeMillis() - mAlarmStarted) / (60 * 1000);

            String weekDay="";
            switch (cDate.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    weekDay = getString(R.string.text_monday);
                    break;
                case Calendar.TUESDAY:
                    weekDay = getString(R.string.text_tuesay);
                    break;
                case Calendar.WEDNESDAY:
                    weekDay = getString(R.string.text_wednesday);
                    break;
                case Calendar.THURSDAY:
                    weekDay = getString(R.string.text_thursday);
                    break;
                case Calendar.FRIDAY:
                    weekDay = getString(R.string.text_friday);
                    break;
                case Calendar.SATURDAY:
                    weekDay = getString(R.string.text_saturday);
                    break;
                case Calendar.SUNDAY:
                    weekDay = getString(R.string.text_sunday);
                    break;
            }
            msg = msg.replace("%w", String.format(Locale.US, "%s", weekDay));
            // Always uses the plural-minutes format, e.g. 3 gives "3 minutes".
            msg = msg.replace("%d", isFullLangAvailable ? String.format(getString(R.string.tts_gt_1_minute), delayedBy) : String.format(TTS_GT_1_MINUTE, delayedBy));
            msg = msg.replace("%h", String.format(Locale.US, "%d", cDate.get(Calendar.HOUR_OF_DAY)));
            int hour = cDate.get(Calendar.HOUR);
            // %k is the 12-hour clock, where Calendar.HOUR 0 is spoken as 12.
            msg = msg.replace("%k", String.format(Locale.US, "%d", hour==0?12:hour));
            // %mm must be replaced before %m, which is its prefix. Minutes below 10 become "0 "
            // plus the digit, e.g. 5 gives "0 5".
            msg = msg.replace("%mm", (min>9) ? ""+min : "0 "+ min);
            msg = msg.replace("%m", String.format(Locale.US, "%d", min));
            // Every period gets a space placed before it.
            msg = msg.replace(".", " .");
        }

        return msg;
    }

    /**
     * Both this and TTS_enabled return the same TTS preference.
     */
    public static boolean TTS_available(Context context, Locale ln) {
        return Preferences.getXMLPrefTts(context);
    }

    public static boolean TTS_enabled(Context context) {
        return Preferences.getXMLPrefTts(context);
    }

    /**
     * The static starters below build the Intent that onStart decodes. The night flag is only
     * added when true, relying on the false default on reading.
     */
    public static void TTS_speak(Context context, String msg, int vol, boolean isNightDisplay) {
        Log.i(Service_TTS.class, "TTS_speak");
        Intent serviceIntent = new Intent(context, Service_TTS.class);
        serviceIntent.putExtra(EXTRA_ACTION, ServiceAction.SPEAK.ordinal());
        serviceIntent.putExtra(EXTRA_MSG, msg);
        serviceIntent.putExtra(EXTRA_VOLUME, vol);
        if (isNightDisplay)
            serviceIntent.putExtra(EXTRA_NIGHTDISPLAY, true);
        context.startService(serviceIntent);
    }

    public static void TTS_speakFormatAlarm(Context context, String msg, Alarm alarm, long alarmStarted, int vol, boolean isNightDisplay) {
        Log.i(Service_TTS.class, "TTS_speakFormatAlarm");
        Intent serviceIntent = new Intent(context, Service_TTS.class);
        serviceIntent.putExtra(EXTRA_ACTION, ServiceAction.FORMAT_ALARM.ordinal());
        serviceIntent.putExtra(EXTRA_MSG, msg);
        serviceIntent.putExtra(EXTRA_VOLUME, vol);
        serviceIntent.putExtra(EXTRA_ALARM_ID, alarm.getAlarmId());
        // The display time is what formatAlarm counts down to for %next and the ( ) group.
        serviceIntent.putExtra(EXTRA_ALARM_TIME, alarm.getAlarmDisplayTime());
        // Kept as-is for %d; 0 makes %d read 0 minutes.
        serviceIntent.putExtra(EXTRA_ALARM_STARTED, alarmStarted);
        serviceIntent.putExtra(EXTRA_ALARM_NAME, alarm.getAlarmName());
        serviceIntent.putExtra(EXTRA_ALARM_MSG, alarm.getAlarmMessage());
        if (isNightDisplay)
            serviceIntent.putExtra(EXTRA_NIGHTDISPLAY, true);
        context.startService(serviceIntent);
    }

    public static void TTS_speakSnooze(Context context, int vol, boolean isNightDisplay) {
        Log.i(Service_TTS.class, "TTS_speakSnooze");
        Intent serviceIntent = new Intent(context, Service_TTS.class);
        serviceIntent.putExtra(EXTRA_ACTION, ServiceAction.SNOOZE.ordinal());
        serviceIntent.putExtra(EXTRA_VOLUME, vol);
        if (isNightDisplay)
            serviceIntent.putExtra(EXTRA_NIGHTDISPLAY, true);
        context.startService(serviceIntent);
    }
}
