/*
 * Downloads the built-in sound files off the main thread and reports progress and the outcome to
 * the owning service. doInBackground fills in the result on the Payload it was given and publishes
 * (task type, file index) before each download. onProgressUpdate and onPostExecute run on the UI
 * thread and forward these values to Service_Download with the stored service. Only
 * TASK_DOWNLOAD_SOUNDS is handled; any other type comes back with a null result.
 */
package com.solvinex.android.gentlealarm;

import android.app.Service;
import android.os.AsyncTask;

import java.io.File;
import java.net.URL;

/**
 * AsyncTask to perform actual work
 */
public class AppTask extends AsyncTask<AppTask.Payload, Object, AppTask.Payload>
{

	public static final String TAG = "AppTask";
	
	/**
	 * Carries the task type in and the outcome out: doInBackground writes result onto the instance
	 * it received and returns that same instance.
	 */
	public static class Payload {
		public int taskType;
		public Object result;
		public Exception exception;
		public Object[] data;
		public Payload(int pTaskType, Object[] pData) {
			this.taskType = pTaskType;
			this.data = pData;
		}
	}

	private Service mService;
	
	AppTask(Service service) {
		mService = service;
	}
	
	protected void onPreExecute() { 
	}

    public void onPostExecute(Payload payload) {
    	Log.i(getClass(), "onPostExecute");
        switch (payload.taskType){
	        case TASK_DOWNLOAD_SOUNDS:
	        	if (payload.result != null) {
		            DownloadManager.Result result = (DownloadManager.Result)(payload.result);	// is the result
					Service_Download.postResult(mService, result);
	        	}
	        	break;
		}
    }
    
/**
 * Progress update on UI thread
 */
    public void onProgressUpdate(Object... values) {
		Log.i(getClass(), "onProgressUpdate");
        // values[0] is the task type and values[1] the file index, in the order doInBackground
        // publishes them.
        Integer taskType = (Integer)values[0];

        switch (taskType){
	        case TASK_DOWNLOAD_SOUNDS:
	    		Service_Download.postProgress(mService, (Integer)values[1]);
	        	break;
		}
		Log.i(getClass(), "onProgressUpdate done");
    }

    
    public void onCancelled() {
		Log.i(getClass(), "onCancelled");
    }
    
	public Payload doInBackground(Payload... payloads) {
    	Log.i(getClass(), "doInBackground");
    	Payload payload = payloads[0];
    	
		try {
	        switch (payload.taskType) {
		        case TASK_DOWNLOAD_SOUNDS:
					// Checks snd_0.ogg through snd_11.ogg in order and skips files already
					// present, so a rerun only fetches what is still missing.
					for (int i=0; i<AudioPlayer.NUM_INTERNAL_FILES; i++) {
						try {
							String fileName = "snd_" + i + ".ogg";
							File file = FileData.appFile(fileName);
							if (file == null || !file.exists()) {
								publishProgress(new Integer(TASK_DOWNLOAD_SOUNDS), i);
								DownloadManager.Result result = DownloadManager.downloadFileFromServer(new URL("https://www.download.example/downloads/sounds/" + fileName), fileName);
								// Stops at the first failed download and returns its result, so
								// later files are not attempted.
								if (result != DownloadManager.Result.OK) {
				        			payload.result = result;
				        			return payload;
								}
							}
							// interrupted if cancelled
							Thread.sleep(50);
						}
						catch(InterruptedException e) {
								Log.w(getClass(), "interrupted");
							// Cancellation during the sleep is reported as a network error, not as
							// a separate outcome.
							payload.result = DownloadManager.Result.ERROR_NETWORK;
							return payload;
						}
					}
					payload.result = DownloadManager.Result.OK;
		        	break;
	        }
		}
		catch (Exception e) {
			Log.e(getClass(), "exception", e);
			// Any other exception, from building the URL or from the download, is also reported as
			// ERROR_NETWORK.
			payload.result = DownloadManager.Result.ERROR_NETWORK;
		}

		return payload;
	}
    
	/* constants */
    public static final int TASK_DOWNLOAD_SOUNDS = 1001;
    
}
