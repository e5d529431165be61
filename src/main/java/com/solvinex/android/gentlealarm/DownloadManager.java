/*
 * Keeps the app's files on external storage and fetches content over HTTP. updateDirectoryTree and
 * areSoundsLocal move files from the older storage folder into the folder that FileData.appFile
 * resolves, and areSoundsLocal also reports whether every sound file is present. Both network
 * methods pass their URL through serverUrl before opening the connection. readTextFromServer
 * returns the response body as text, while downloadFileFromServer streams the body into an app
 * file and reports whether the network or the card failed. updateApp then hands a downloaded
 * package file to the system installer through a view intent.
 */
package com.solvinex.android.gentlealarm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
	
	/**
	 * The outcome of a download. ERROR_SDCARD also covers an unmounted card and an app folder that
	 * could not be created or written.
	 */
	public enum Result {
		OK,
		ERROR_NETWORK,
		ERROR_SDCARD
	}
	
	public static void updateDirectoryTree() {
		try {
			if (FileData.isMediaCardMounted(false)) {
				
				// move old data directory to new location
				try {
					File newPath = new File(Environment.getExternalStorageDirectory(), "data/com.solvinex.android.gentlealarm");
					File oldPath = new File(Environment.getExternalStorageDirectory(), "solvinex/gentlealarm");
					
					// Migration runs only while the new folder is missing, so a later launch never
					// overwrites data that was already moved. After a successful rename, the whole
					// old parent folder is deleted recursively.
					if (!newPath.exists() && oldPath.exists()) {
						Log.w(DownloadManager.class, "updateDirectoryTree");
						if (oldPath.renameTo(newPath)) {
							FileData.delete(new File(Environment.getExternalStorageDirectory(), "solvinex"));
						} else {
							Log.w(DownloadManager.class, "updateDirectoryTree failed");
						}
					}
				} catch (Exception ex) {}
				
				// This step runs even when migration failed or threw. It is skipped when appFile
				// returns null because the app folder is unusable. The .nomedia marker keeps the
				// media scanner out of the folder.
				File nomedia = FileData.appFile(".nomedia");
				if (nomedia != null) {
					FileData.createFile(nomedia);
				}
			}
		}
		catch (Exception ex) {
			Log.e(DownloadManager.class, "updateDirectoryTree", ex);
		}
	}
	/**
	 * Returns true only when the card is mounted and each sound file snd_0.ogg up to
	 * snd_(NUM_INTERNAL_FILES-1).ogg exists in the app folder. A file missing there is moved over
	 * from the old folder when it is found there.
	 */
	public static boolean areSoundsLocal() {
		boolean hasDownloadCompleted = false;
		if (FileData.isMediaCardMounted(false)) {
			hasDownloadCompleted = true;
			
			File snd;
			for (int i = 0; i < AudioPlayer.NUM_INTERNAL_FILES; i++) {
				snd = FileData.appFile("snd_" + i + ".ogg");
				// A null from appFile skips the check for that file, so the file is not counted as
				// missing.
				if (snd != null && !snd.exists()) {
					// try old location to be backwards compatible
					File dir = new File(Environment.getExternalStorageDirectory(), "solvinex/gentlealarm");
					File old = new File(dir, "snd_" + i + ".ogg");
					// The first file that is neither present nor movable stops the loop and makes
					// the result false.
					if (dir == null || old == null || !old.exists() || !old.renameTo(snd)) {
						hasDownloadCompleted = false;
						break;
					}
				}
			}
		}
		
		Log.i(DownloadManager.class, "hasDownloadCompleted=" + Util.toString(hasDownloadCompleted));
		
		return hasDownloadCompleted;
	}
	
	/**
	 * The setting gentlealarm.server (a system property such as http://127.0.0.1:8080) points the app's
	 * server connections at that server, keeping each URL's path and query.
	 */
	static URL serverUrl(URL url) throws IOException {
		String server = System.getProperty("gentlealarm.server");
		return server == null || server.length() == 0 ? url : new URL(server + url.getFile());
	}

	/**
	 * Returns null for any status other than 200. Lines are joined without separators unless
	 * abAppendNewLine is set. For example, a body "a\nb" gives "ab", or "a\nb\n" with the flag.
	 */
	public static String readTextFromServer(URL url, boolean abAppendNewLine) throws IOException {

        HttpURLConnection con = (HttpURLConnection) serverUrl(url).openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept", "text/plain");
        con.connect();
        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader br  = new BufferedReader(isr );
            StringBuilder sb = new StringBuilder();
            String currentLine;
            try {
                while ((currentLine = br.readLine()) != null) {
                    sb.append(currentLine);
                    if (abAppendNewLine) {
                        sb.append('\n');
                    }
                }
            } finally {
                isr.close();
                br.close();
                con.disconnect();
            }
            return sb.toString();
        }
        con.disconnect();
        return null;
    }

	public static Result downloadFileFromServer(URL url, String filename) {
		if (Log._VERBOSE) Log.d(DownloadManager.class, "downloadFileFromServer " + url.getPath() + " -> " + filename);
		
		if (!FileData.isMediaCardMounted(false)) {
			return Result.ERROR_SDCARD;
		}
		
		File file = FileData.appFile(filename);
		if (file == null) {
			return Result.ERROR_SDCARD;
		}
		
		// result starts as ERROR_NETWORK, so a failure while connecting or reading the status
		// reports the network.
		Result result = Result.ERROR_NETWORK;
		InputStream in = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
        HttpURLConnection con = null;
		try {
            con = (HttpURLConnection) serverUrl(url).openConnection();
            con.connect();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = con.getInputStream();
				bis = new BufferedInputStream(in);
				try {
					fos = new FileOutputStream(file);
				}
				catch (FileNotFoundException ex) {
					Log.e(DownloadManager.class, "FileOutputStream", ex);
					return Result.ERROR_SDCARD;
				}				
				
				bos = new BufferedOutputStream(fos);
				// track which side failed: network on read, sd card on write
				for (;;) {
					int c = bis.read();
					if (c == -1) break;
					// result switches to ERROR_SDCARD only around the write. An exception thrown
					// by write therefore blames the card, and one thrown by read blames the
					// network.
					result = Result.ERROR_SDCARD;
					bos.write(c);
					result = Result.ERROR_NETWORK;
				}
				// flush writes the buffered tail to the file, so a failure here also blames the
				// card.
				result = Result.ERROR_SDCARD;
				bos.flush();
				result = Result.OK;
            } else {
				return Result.ERROR_NETWORK;
            }
		} catch (IOException ex) {
			Log.e(DownloadManager.class, "downloadFileFromServer", ex);
		} finally {
			try {
				// Any result other than OK deletes the partial file. This includes the early
				// returns above, because finally runs for them too. A failed download never leaves
				// a truncated file behind.
				if (result != Result.OK) {
					boolean del = file.delete();
					Log.w(DownloadManager.class, "delete " + Util.toString(del));
				}
				if (in != null) {
					in.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception ex) {
				Log.e(DownloadManager.class, "downloadFileFromServer: could not clean up", ex);
			}
		}
			
		if (Log._VERBOSE) Log.d(DownloadManager.class, "downloadFileFromServer exit");

		return result;
	}
	
	/**
	 * Does nothing when the app folder is unavailable. Otherwise it opens the file's Uri as an
	 * Android package archive. A device with no activity for that type shows a toast instead.
	 */
	public static void updateApp(Context context, String filename) {
		File file = FileData.appFile(filename);
		if (file != null) {
			try {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(i);
			} catch (ActivityNotFoundException ex) {
				// give up
				ToastManager.displayToastLong(context, R.string.msg_install_failed, true);
			}
		}
	}
}
