/*
 * Builds a bounded list of at most MAX_LIST tracks and lets a caller step through it in a loop.
 * The tracks come either from a media-store query (playlist members, all audio, an artist, a genre
 * or an album) or from a file or folder on disk. Store types keep numeric audio ids in mListIndex,
 * while FOLDER keeps path strings in mListUri, and getCnt, assertValid and getSong pick the array
 * by mType. getSong is the only place that moves mIndex and sets the finished flag; getPrevSong
 * and getNextSong both go through it.
 */
package com.solvinex.android.gentlealarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;
import java.util.Random;

class Playlist {
	/**
	 * Upper bound on list length: a source with 500 tracks still yields a list of 20 entries,
	 * shuffled or taken from the front.
	 */
	final int MAX_LIST = 20;
	private int[] mListIndex = null;
	private String[] mListUri = null;
	private Media.SoundType mType;
	private int mIndex;
	private boolean mHasPlaylistFinished;
	private boolean mShuffle;
	/**
	 * Number of tracks the source reported before the MAX_LIST cap; a single plain file leaves
	 * this at 0 although the list holds one entry.
	 */
	private int mFullCntTracks;

	Playlist(Media.SoundType type, long id, String dataFile, boolean shuffle, ContentResolver cResolver) {
		mType = type;
		mShuffle = shuffle;

		Cursor cur = null;
		switch (mType) {
		case PLAYLIST: {
			String[] ccols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };
			cur = cResolver.query(
					MediaStore.Audio.Playlists.Members.getContentUri("external", id), ccols,
					null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
			getSongList(cur, MediaStore.Audio.Playlists.Members.AUDIO_ID);		
			break;
		}
		case COLLECTION: {
			String[] ccols = new String[] { BaseColumns._ID };
			cur = cResolver.query(MediaStore.Audio.Media.getContentUri("external"), ccols, null,
					null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
			getSongList(cur, BaseColumns._ID);
			break;
		}
		case ARTIST: {
			String[] ccols = new String[] { BaseColumns._ID };
			cur = cResolver.query(MediaStore.Audio.Media.getContentUri("external"), ccols,
					"ARTIST_ID = ?", new String[] { String.valueOf(id) },
					MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
			getSongList(cur, BaseColumns._ID);
			break;
		}
		case GENRE: {
			String[] ccols = new String[] { BaseColumns._ID };
			cur = cResolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", id),
					ccols, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
			getSongList(cur, BaseColumns._ID);
			break;
		}
		case ALBUM: {
			String[] ccols = new String[] { BaseColumns._ID, MediaStore.Audio.Media.TRACK };
			cur = cResolver.query(MediaStore.Audio.Media.getContentUri("external"), ccols,
					"ALBUM_ID = ?", new String[] { String.valueOf(id) },
					MediaStore.Audio.Media.TRACK);
			getSongList(cur, BaseColumns._ID);
			break;
		}
		case FOLDER:
			getSongList(dataFile);
			break;
		default:
			break;
		}
		
		if (cur != null)
			cur.close();
			
		// Starting at the last entry makes the first getNextSong wrap to 0, e.g. 5 tracks gives
		// mIndex 4 and (4+1)%5 = 0; an empty list leaves mIndex at -1.
		mIndex = getCnt()-1;
	}
	
	/**
	 * Checks only that the array for the current type exists and that mIndex is not past its end;
	 * a negative mIndex passes.
	 */
	private boolean assertValid() {
		
		boolean valid = true;
		if (mType == Media.SoundType.FOLDER) {
			if (mListUri == null || mIndex >= mListUri.length)
				valid = false;
		}
		else {
			if (mListIndex == null || mIndex >= mListIndex.length)
				valid = false;
		}
		return valid;
	}
	
	
	public int getCurrentIndex() {
		return mIndex;
	}
	
	public int getFullCntTracks() {
		return mFullCntTracks;
	}
	
	private int getCnt() {
		if (mType == Media.SoundType.FOLDER)
			return mListUri.length;
		return mListIndex.length;		
	}
	
	/**
	 * Steps back one entry and wraps from the first to the last, e.g. mIndex 0 of 5 tracks gives
	 * index 4; returns null for an empty or invalid list.
	 */
	public Uri getPrevSong() {
		Uri uri = null;
		if (assertValid() == false || getCnt() == 0)
			uri = null;
		else {
			int i = mIndex-1;
			if (i < 0)
				i = getCnt()-1;
			uri = getSong(i);
		}
		return uri;
	}
	
	/**
	 * Steps forward cyclically, e.g. mIndex 4 of 5 tracks gives (4+1)%5 = 0; returns null when the
	 * list is empty or invalid.
	 */
	public Uri getNextSong() {
		Uri uri = null;
		if (assertValid() == true) {
			int len = getCnt();
			if (len != 0)
				uri = getSong((mIndex+1)%len);
		}
		return uri;
	}
	
	public Uri getSong(int index) {
		assertValid();
		assert(index < getCnt());
		// The flag is true exactly while the last entry is current, so a caller can stop after one
		// pass.
		mHasPlaylistFinished = (index == getCnt()-1);
		mIndex = index;
		Uri uri;
		if (mType == Media.SoundType.FOLDER)
			uri = Uri.parse(mListUri[mIndex]);		
		else 
			uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mListIndex[mIndex]);
		Log.i(getClass(), "getSong: "+index+" "+uri.toString());
		return uri;
	}
	
	public boolean hasPlaylistFinished() {
		return mHasPlaylistFinished;
	}	
	
	// builds the list of song ids from the cursor, in random or in cursor order, without duplicates
	private void getSongList(Cursor cur, String colID) {
		mFullCntTracks = 0;
		if (cur != null) {
			mFullCntTracks = cur.getCount();
		}
		// listCnt is never larger than mFullCntTracks, so the shuffle below always finds a free
		// position.
		int listCnt = Math.min(mFullCntTracks,MAX_LIST);
		Log.i(getClass(), "getSongList: " + mFullCntTracks + " songs found");

		int idx = 0;
		// The array is allocated even when empty, so getCnt never meets null for store types after
		// construction.
		mListIndex = new int[listCnt];

		// return if no list required
		if (listCnt == 0)
			return;
			
		int colidx = 0;
		try {
			// If the requested column is missing, the code falls back to _ID; the fallback throws
			// in turn if _ID is absent as well.
			colidx = cur.getColumnIndexOrThrow(colID);
		} catch (IllegalArgumentException ex) {
			Log.e(getClass(), "getSongList: couldn't find column " + colID, ex);
			colidx = cur.getColumnIndexOrThrow(BaseColumns._ID);
		}
			
		if (mShuffle) {
			Random rnd = new Random();
			// Draws a random cursor position and probes forward with wrap-around past ones already
			// taken, e.g. with 3 tracks a second draw of 1 after 1 becomes 2.
			for (int j=0; j<listCnt; j++) {
				idx = rnd.nextInt(mFullCntTracks);
				while (isInList(idx,j) == true) {
					idx = (idx+1)%mFullCntTracks;
				}
				mListIndex[j] = idx;
			}
		} else {
			for (int j=0; j<listCnt; j++) {
				mListIndex[j] = j;
			}
		}
		// The second pass overwrites cursor positions with id values in place. It must run after
		// the shuffle, because isInList compares positions during the shuffle.
		for (int j=0; j<listCnt; j++) {
			cur.moveToPosition(mListIndex[j]);
			mListIndex[j] = cur.getInt(colidx);
		}
	}
	
	private void getSongList(String dataFile) {
		List<IconFile> iconFiles = null;
		
		mFullCntTracks = 0;
		// check if we have a file or a folder
		File file = new File(dataFile);
		if (file == null || !file.exists()) 
			;
		else {
			// A plain file becomes a one-entry list and returns before the count and shuffle
			// logic.
			if (!file.isDirectory()) {
				mListUri = new String [1];
				mListUri[0] = dataFile;
				return;
			}
			// Shuffling asks for unsorted files; otherwise the DATE order decides which 20 files
			// are kept.
			iconFiles = IconFile.extractMediaFiles(file, mShuffle ? IconFile.SortOrder.NONE : IconFile.SortOrder.DATE);
			mFullCntTracks = iconFiles.size();
		}
		
		int listCnt = Math.min(mFullCntTracks,MAX_LIST);
		Log.i(getClass(), "Media.Playlist: getSongList: " + mFullCntTracks + " songs found");

		int idx = 0;
		// A missing path reaches this point with a count of 0, giving an empty array rather than
		// null.
		mListUri = new String [listCnt];

		// return if no list required
		if (listCnt == 0)
			return;
			
		if (mShuffle) {
			Random rnd = new Random();
			for (int j=0; j<listCnt; j++) {
				idx = rnd.nextInt(mFullCntTracks);
				// Duplicates are detected by absolute path, with the same forward probing as the
				// id variant.
				while (isInList(iconFiles.get(idx).getFile().getAbsolutePath(),j) == true) {
					idx = (idx+1)%mFullCntTracks;
				}
				mListUri[j] = iconFiles.get(idx).getFile().getAbsolutePath();
			}
		} else {
			for (int j=0; j<listCnt; j++) {
				mListUri[j] = iconFiles.get(j).getFile().getAbsolutePath();
			}
		}
	}
	
	/**
	 * Scans only the first laenge entries, which are the ones filled so far.
	 */
	private boolean isInList(int item, int laenge) {
		for (int i=0; i<laenge; i++) {
			if (mListIndex[i] == item)
				return true;
		}
		return false;
	}
	
	private boolean isInList(String item, int laenge) {
		for (int i=0; i<laenge; i++) {
			if (mListUri[i].equals(item))
				return true;
		}
		return false;
	}
	
	
}
