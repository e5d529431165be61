/*
 * Wraps AudioManager volume access and turns a stored sound choice (a SoundType plus an id and a
 * data string) into display text, a color or a content URI. Volume backup and restore share
 * counters and saved levels held in static App fields, with one set for the alarm stream and one
 * for every other stream. Each backupStreamVolume call is meant to be paired with a
 * restoreStreamVolume call, so the saved level is written back only when the last holder restores.
 * getSoundVisualDescription builds on getSoundLabel, which resolves MediaStore-backed types by
 * querying the URI from getURI with the columns from getMediaLabelColumns.
 */
package com.solvinex.android.gentlealarm;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvinex.android.gentlealarm.Media.SoundType;

public class MediaSupport {
	/**
	 * Label returned by getSoundLabel when the MediaStore query finds no row for the id.
	 */
	public  static final String 	MEDIA_LABEL_INVALID       = "?";

	public static int getStreamMaxVolume(Context context, int stream) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(stream);
	}
	public static int getStreamVolume(Context context, int stream) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(stream);
	}
	public static void setStreamVolume(Context context, int stream, int vol) {
		Log.w(MediaSupport.class, "setStreamVolume "+vol);
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Flags of 0 make the change without showing the system volume UI.
		audioManager.setStreamVolume(stream, vol, 0);	
	}
	public static void setStreamMaxVolume(Context context, int stream) {
		setStreamVolume(context, stream, getStreamMaxVolume(context, stream));
	}
	/**
	 * Works as a nesting counter: only the first call (count 0) records the current level, and
	 * later calls just increment, so two backups leave the count at 2 with the first level kept.
	 * Any stream other than STREAM_ALARM shares the single media slot.
	 */
	public static void backupStreamVolume(Context context, int stream) {
		if (stream==AudioManager.STREAM_ALARM) {
			Log.w(MediaSupport.class,"backupAlarmStreamVol cnt="+App.mAlarmStreamVolumeBackupCnt);
			if (App.mAlarmStreamVolumeBackupCnt==0) {
				App.mAlarmStreamVolumeBackup=	getStreamVolume(context, stream);
				Log.w(MediaSupport.class,"backup alarmstreamVolume "+App.mAlarmStreamVolumeBackup);
			}
			App.mAlarmStreamVolumeBackupCnt++;
		} else {
			Log.w(MediaSupport.class,"backupMediaStreamVol cnt="+App.mMediaStreamVolumeBackupCnt);
			if (App.mMediaStreamVolumeBackupCnt==0) {
				App.mMediaStreamVolumeBackup=	getStreamVolume(context, stream);
				Log.w(MediaSupport.class,"backup mediastreamVolume "+App.mMediaStreamVolumeBackup);
			}
			App.mMediaStreamVolumeBackupCnt++;
		}
	}
	/**
	 * Only the call that brings the count from 1 to 0 writes the level back; with a count of 2 the
	 * first restore just decrements. A saved level of 0 is not written back, and the count never
	 * drops below zero, so extra restores change nothing.
	 */
	public static void restoreStreamVolume(Context context, int stream) {
		if (stream==AudioManager.STREAM_ALARM) {
			Log.w(MediaSupport.class,"restore alarmstreamVolume cnt="+App.mAlarmStreamVolumeBackupCnt);
			if (App.mAlarmStreamVolumeBackupCnt==1)
				if (App.mAlarmStreamVolumeBackup!=0) {
					Log.w(MediaSupport.class,"restore streamVolume "+App.mAlarmStreamVolumeBackup);
					setStreamVolume(context, stream, App.mAlarmStreamVolumeBackup);
				}
			if (App.mAlarmStreamVolumeBackupCnt>0)
				App.mAlarmStreamVolumeBackupCnt--;
		} else {
			Log.w(MediaSupport.class,"restore mediastreamVolume cnt="+App.mMediaStreamVolumeBackupCnt);
			if (App.mMediaStreamVolumeBackupCnt==1)
				if (App.mMediaStreamVolumeBackup!=0) {
					Log.w(MediaSupport.class,"restore streamVolume "+App.mMediaStreamVolumeBackup);
					setStreamVolume(context, stream, App.mMediaStreamVolumeBackup);
				}
			if (App.mMediaStreamVolumeBackupCnt>0)
				App.mMediaStreamVolumeBackupCnt--;
		}
	}
	/**
	 * Returns display lines: usually a type heading, the label from getSoundLabel and an optional
	 * duration. MUSIC instead splits the two-line "artist:\ntitle" label into two entries.
	 * INTERNAL indexes R.array.sounds by id, and an id outside the array yields an error pair.
	 */
	public static String[] getSoundVisualDescription(Context context, long id, SoundType type, String data, int duration) {
		String typeText;
		switch (type) {
		case RINGTONE: typeText = context.getString(R.string.text_ringtone); break;			
		case MUSIC: 
			return getSoundLabel(context, id, type, data, false).split("\n");
		case PLAYLIST: typeText = context.getString(R.string.text_playlist); break;
		case VIBRATION_ONLY: return new String[]{context.getString(R.string.text_vibration_only)}; 
		case BEEP_VIBRATE: return new String[]{context.getString(R.string.text_not_chosen)};
		case ARTIST: typeText = context.getString(R.string.text_artist); break;
		case GENRE: typeText = context.getString(R.string.text_genre); break;
		case ALBUM: typeText = context.getString(R.string.text_album); break;
		case FOLDER: typeText = context.getString(R.string.text_folder); break;
		case STREAM: typeText = context.getString(R.string.text_internet); break;		
		case COLLECTION: return new String[]{context.getString(R.string.text_collection)};	
		case INTERNAL: {
			CharSequence[] sounds = context.getResources().getTextArray(R.array.sounds);
			if ((id>=0)&&(id<sounds.length))
				return new String[]{sounds[(int)id].toString()}; 
			else
				return new String[]{"Error: ",""+id}; 
		}
		default: return new String[]{context.getString(R.string.text_not_chosen)};
		}
		// A positive duration adds a third entry formatted by Util.timeToString, e.g. a heading, a
		// label and "(...)".
		if (duration>0)
			return new String[]{typeText, getSoundLabel(context, id, type, data, false),"("+Util.timeToString(duration)+")"};
		else
			return new String[]{typeText, getSoundLabel(context, id, type, data, false)};
	}
	/**
	 * Joins only the first two entries with a newline and drops the second when it is empty, so a
	 * third duration entry never appears. The array must hold at least one element.
	 */
	public static String toString(String[] str) {
		String result = str[0];
		if ((str.length>1) && (!"".equals(str[1])))
			result = result+"\n"+str[1];
		return result;
	}
	/**
	 * a method for getting the label column names from a sound type 
	 * @param type SoundType
	 * @return column names
	 */
	private static String[] getMediaLabelColumns(SoundType type) {
		// Types not listed here get null, so only these five have columns to query by name.
		switch (type) {
		case MUSIC: return new String[]{MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ARTIST};
		case PLAYLIST: return new String[]{MediaStore.Audio.Playlists.NAME};
		case ARTIST: return new String[]{MediaStore.Audio.Artists.ARTIST};
		case GENRE: return new String[]{MediaStore.Audio.Genres.NAME};
		case ALBUM: return new String[]{MediaStore.Audio.Albums.ALBUM};
		}
		return null;
	}
	/**
	 * Every listed sound type shares color h3, vibration only gets h2, and anything else, such as
	 * BEEP_VIBRATE, falls through to red.
	 */
	public static int getSoundTypeColor(Context context, long id, SoundType type) {
		switch (type) {
		case RINGTONE: 			
		case MUSIC: 
		case PLAYLIST: 
		case INTERNAL:
		case COLLECTION:
		case ARTIST:
		case GENRE: 
		case ALBUM: 
		case FOLDER: 
		case STREAM:
			return context.getResources().getColor(R.color.h3);
		case VIBRATION_ONLY:  
			return context.getResources().getColor(R.color.h2);
		}
		return Color.RED;		
	}
	/**
	 * singleString asks for the compact form: an empty string instead of "not chosen" or the raw
	 * data, and the title alone for MUSIC. Types handled in the first switch return without
	 * touching MediaStore.
	 */
	public static String getSoundLabel(Context context, long id, SoundType type, String data, boolean singleString) {
		switch (type) {
		case RINGTONE: 
			// An id of -1 marks a ringtone that was never chosen; otherwise data is parsed as the
			// ringtone URI.
			if (id==-1)
				return singleString?"":context.getString(R.string.text_not_chosen);
			Ringtone rt = RingtoneManager.getRingtone(context, Uri.parse(data));
			if (rt==null) return "-"; else return rt.getTitle(context);
		case VIBRATION_ONLY: case INTERNAL: case COLLECTION: case BEEP_VIBRATE : return "";
		case FOLDER: case STREAM:
			return singleString?"":data;
		}
		Uri contentUri = getURI(type, data);
		String[] cols = getMediaLabelColumns(type);
		try {
			String label = MEDIA_LABEL_INVALID;
			// The row is selected by appending the id to an _ID equality clause, with the URI from
			// getURI and the columns from getMediaLabelColumns.
			Cursor cursor = context.getContentResolver().query(contentUri, cols, MediaStore.Audio.Media._ID+" = "+id,null,null);
			// When no row matches, the label stays MEDIA_LABEL_INVALID.
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				switch (type) {
				case MUSIC: 
					// The long form is "Artist:\nTitle", which getSoundVisualDescription splits
					// into two lines.
					if (singleString)
						label = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					else
						label = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))+":\n"+cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					break;
				case PLAYLIST: label = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME)); break;
				case ARTIST: label = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)); break;
				case GENRE: label = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME)); break;
				case ALBUM: label = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)); break;
				}
			}
			cursor.close();			
			return label;
		} catch (Exception e) {
			// failed lookups (e.g. no cursor) yield a placeholder label
			return singleString?"":"-";
		}
	}
	/**
	 * a method for get the content uri for sound type media 
	 * @param type SoundType
	 * @return Uri
	 */
	public static Uri getURI(SoundType type, String data) {
		// COLLECTION resolves to the same media table as MUSIC; every other type gets null.
		switch (type) {
		case MUSIC: return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		case PLAYLIST: return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		case ARTIST: return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		case GENRE: return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		case ALBUM: return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		case COLLECTION: return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		return null;
	}
	/**
	 * a method to create a valid uri string to a sound media  
	 * @param id the media id
	 * @param dir the base uri, internal media if empty
	 * @return the uri string
	 */
	public static String getUriRingtone(long id, String dir) {
		// Internal media is the base when dir is null or empty, and also when parsing dir throws,
		// since the failure is only logged.
		Uri baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		
		if ((dir!=null) && (!"".equals(dir)))
			try {
				baseUri = Uri.parse(dir);
			} catch (Exception ex) {
				Log.e(Media.class,"getURI", ex);
			}		
		// The id is appended as a final path segment, e.g. id 5 gives the base URI followed by
		// "/5".
		return ContentUris.withAppendedId(baseUri, id).toString();
	}
}
