/*
 * Shows fixed snooze lengths over the lock screen and returns the chosen one as the result code,
 * in seconds. A receiver registered in onCreate for three alarm broadcasts closes the dialog when
 * the alarm ends by other means, and onDestroy unregisters it.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks the length of one snooze while the alarm rings. The result code is the chosen length
 * in seconds (> 0); Back gives RESULT_CANCELED. The dialog closes itself when the alarm is
 * snoozed, dismissed or finished meanwhile.
 */
public class Activity_DialogSnooze extends Activity {

	// selectable snooze lengths in minutes
	private static final int[] SNOOZE_MINUTES = { 1, 2, 3, 5, 10, 15, 20, 30, 45, 60 };

	/**
	 * Finishes on any of the filtered actions without setting a result, so the caller then sees
	 * the preset RESULT_CANCELED.
	 */
	private final BroadcastReceiver mReceiverAlarmEnd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Activity_DialogSnooze.class, "onReceive " + intent.getAction());
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// shown above the lock screen like the ringing alarm
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.dialog_snooze);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		int brightness = getIntent().getIntExtra("brightness", 0);
		if (brightness > 0) {
			App.setDisplayHardwareBrightness(brightness, getWindow());
		}

		// Preset so Back or an alarm broadcast reports cancel.
		setResult(RESULT_CANCELED);

		String[] labels = new String[SNOOZE_MINUTES.length];
		for (int i = 0; i < SNOOZE_MINUTES.length; i++) {
			// Labels follow SNOOZE_MINUTES order, so list position i maps back to
			// SNOOZE_MINUTES[i] on click.
			labels[i] = getString(R.string.snooze_dialog_minutes, SNOOZE_MINUTES[i]);
		}
		ListView list = (ListView)findViewById(R.id.snooze_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// E.g. position 4 is 10 minutes and gives result code 600; every entry gives a
				// positive code, which never equals RESULT_CANCELED (0) or RESULT_OK (-1).
				int seconds = SNOOZE_MINUTES[position] * 60;
				Log.i(Activity_DialogSnooze.class, "snooze for " + seconds);
				setResult(seconds);
				finish();
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvinex.android.gentlealarm.ALARM_SNOOZED");
		filter.addAction("com.solvinex.android.gentlealarm.ALARM_DISMISSED");
		filter.addAction("com.solvinex.android.gentlealarm.ALARM_FINISHED");
		// Registered here and released in onDestroy, so the dialog reacts to alarm events only
		// while it exists.
		registerReceiver(mReceiverAlarmEnd, filter);
	}

	@Override
	public void onDestroy() {
		// An IllegalArgumentException for a receiver that is not registered is ignored, so
		// super.onDestroy is always reached.
		try {
			unregisterReceiver(mReceiverAlarmEnd);
		} catch (IllegalArgumentException ex) {
		}
		super.onDestroy();
	}
}
