package com.solvinex.android.gentlealarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that downloads the sounds in the background.
 */
public class Service_Download extends Service
{
	private AppTask mTask;

	@Override
	public void onCreate()
	{
		Log.i(getClass(), "onCreate");

		// call super
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.i(getClass(), "onStart");

		// call super
		super.onStart(intent, startId);

		// remove icon from status bar
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any earlier progress or result notification on each start.
		notificationManager.cancel(App.NOTIFICATION_DOWNLOAD);

		// cancel a running download, otherwise download if none runs, the sd card is mounted and the sounds are not local yet
		if (intent != null && intent.hasExtra("cancel"))
		{
			if (mTask != null) mTask.cancel(true);

			stopSelf();
			mTask = null;
		}
		else if (!FileData.isMediaCardMounted(true) || DownloadManager.areSoundsLocal())
		{
			stopSelf();
			mTask = null;
		}
		else if (mTask == null)
		{
			// start task to execute work in background
			mTask = new AppTask(this);
			mTask.execute(new AppTask.Payload(AppTask.TASK_DOWNLOAD_SOUNDS, new Object[1]));
		}

		Log.i(getClass(), "onStart done");
	}

	@Override
	public void onDestroy()
	{
		Log.i(getClass(), "onDestroy");

		// call super
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Started service only; binding is not supported.
		return null;
	}

	/**
	 * Posts or replaces the ongoing download notification. All download notifications share
	 * App.NOTIFICATION_DOWNLOAD, so each call overwrites the last.
	 */
	public static void postProgress(Context context, int progress)
	{
		// get notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// create Notification with icon, tickerText-string and timestamp
		Notification notification = new Notification(R.drawable.stat_sys_download, context.getString(R.string.download_ongoing), System.currentTimeMillis());
		// Ongoing keeps the user from clearing it while the download runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.ledARGB = 0; // lights color argb
		notification.ledOnMS = 0; // number of milliseconds the lights should be on 
		notification.ledOffMS = 0; // number of milliseconds the lights should be off
		
		// assign text for status bar extended view
		CharSequence contentText = progress + " / " + AudioPlayer.NUM_INTERNAL_FILES + ", " + context.getString(R.string.msg_cancel_download);
		
		// create intent to be launched when the user selects the event/progress in the status bar's window
		Intent notificationIntent = new Intent(context, Activity_Switchboard.class);
		notificationIntent.setAction("DOWNLOAD_SOUNDS");
		// Tapping the notification opens the switchboard with cancelSounds set.
		notificationIntent.putExtra("cancelSounds", true);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// set current info into "expanded status window"
		notification.setLatestEventInfo(context, context.getString(R.string.download_ongoing), contentText, contentIntent);

		// send notification to status bar
		notificationManager.notify(App.NOTIFICATION_DOWNLOAD, notification);
	}

	/**
	 * Ends the service and replaces the progress notification with the outcome.
	 */
	public static void postResult(Service service, DownloadManager.Result result)
	{
		service.stopSelf();

		// get notification manager
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(App.NOTIFICATION_DOWNLOAD);

		// create Notification
		int iconId;
		CharSequence contentText;
		Intent intent;

		switch (result)
		{
			case ERROR_SDCARD:
				iconId = R.drawable.stat_notify_error;
				contentText = service.getString(R.string.download_error_sdcard);
				intent = new Intent(service, Activity_Switchboard.class);
				break;
	
			case ERROR_NETWORK:
				iconId = R.drawable.stat_notify_error;
				contentText = service.getString(R.string.download_error_network);
				intent = new Intent(service, Activity_Switchboard.class);
				break;

			// Any result other than the two errors is treated as done and opens the profile list.
			default:
				iconId = R.drawable.stat_notify_more;
				contentText = service.getString(R.string.download_done);
				intent = new Intent(service, Activity_ListProfiles.class);
				break;
		}

		// build intent
		intent.setAction("DUMMY");
		intent.putExtra("source", Activity_Switchboard.IntentSource.NOTIFICATION.ordinal());
		// NEW_TASK is required when starting an activity from a service context. CLEAR_TOP closes
		// activities above an existing instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Notification notification = new Notification(iconId, contentText, System.currentTimeMillis());
		// Removed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = 0; // lights color argb
		notification.ledOnMS = 0; // number of milliseconds the lights should be on
		notification.ledOffMS = 0; // number of milliseconds the lights should be off

		// build pending intent
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, 0);

		// assign text for status bar extended view
		notification.setLatestEventInfo(service, service.getString(R.string.app_name), contentText, pendingIntent);

		// send notification to status bar
		notificationManager.notify(App.NOTIFICATION_DOWNLOAD, notification);
	}
}
