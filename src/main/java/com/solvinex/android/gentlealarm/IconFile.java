/*
 * Wraps a file with a display icon, a selectable flag and the order used to sort it.
 * extractDirectory builds one level of a browser list: a '..' entry when there is a parent, every
 * subdirectory, and only non-hidden files with a listed audio extension. extractMediaFiles walks
 * the tree recursively and gathers matching audio files into one flat list with no icons. Both
 * sort with compareTo, which reads the sort order of the left-hand item.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IconFile implements Comparable<IconFile> {

	private File mFile;
	private Drawable mIcon;
	private boolean mSelectable;
	private SortOrder mSortOrder;
	
	public enum SortOrder {
		NONE, ALPHA, DATE
	};
	private static final String AUDIO_EXTENSIONS[] = { "mp3", "wav", "ogg", "midi", "aac", "m4a" };
	
	public IconFile(File file, Drawable bullet, SortOrder sortOrder) {
		mIcon = bullet;
		mFile = file;
		mSelectable = true;
		mSortOrder = sortOrder;
	}
	
	public boolean isSelectable() {
		return mSelectable;
	}
	
	public boolean isDirectory() {
		return mFile.isDirectory();
	}
	
	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}
	
	public File getFile() {
		return mFile;
	}
	
	public String getText() {
		return mFile.getName();
	}
	
	public void setIcon(Drawable icon) {
		mIcon = icon;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}

	@Override
	public int compareTo(IconFile another) {
		// DATE puts newer files first. NONE and ALPHA list directories before files, then compare
		// names ignoring case, so 'b.mp3' sorts before 'C.mp3'.
		int nCompare = -1;
		switch (mSortOrder) {
		case DATE:
			if (mFile.lastModified() > another.getFile().lastModified()) nCompare = -1;
			else nCompare = (mFile.lastModified() < another.getFile().lastModified())? 1 : 0;
			break;
		default:
			if (this.isDirectory() && !another.isDirectory()) {
				nCompare = -1;
			} else if (!this.isDirectory() && another.isDirectory()) {
				nCompare = 1;
			} else {
				nCompare = this.getText().toLowerCase(Locale.US).compareTo(another.getText().toLowerCase(Locale.US));
			}
			break;
		}
		return nCompare;
	}

	public static List<IconFile> extractDirectory(Context context, File aDirectory) {
		List<IconFile> it = new ArrayList<IconFile>();
		// The parent entry is the relative path '..', not the real parent, and it is sorted along
		// with the others rather than pinned to the top.
		if (aDirectory.getParent() != null) it.add(new IconFile(new File(".."), context.getResources().getDrawable(R.drawable.file_folder), SortOrder.ALPHA));
		File[] dirLst = aDirectory.listFiles();
		if (dirLst != null) {
			for (File currentFile : dirLst) {
				Drawable currentIcon = null;
				if (currentFile.isDirectory()) {
					currentIcon = context.getResources().getDrawable(R.drawable.file_folder);
				} else {
					String fileName = currentFile.getName();
					if (fileName.length() > 0) {
						// Names starting with '.' and files with no audio extension are left out;
						// folders are kept whatever their name.
						if (fileName.charAt(0) != '.') {	// not a hidden file starting with '.'
							if (checkEndsWithInStringArray(fileName, AUDIO_EXTENSIONS)) {
								currentIcon = context.getResources().getDrawable(R.drawable.file_audio);
							} else continue;
						} else continue;
					} else continue;
				}
				IconFile ft = new IconFile(currentFile, currentIcon, SortOrder.ALPHA);
				it.add(ft);
			}
		}
		Collections.sort(it);
		return it;
	} 

	public static List<IconFile> extractMediaFiles(File aDirectory, SortOrder sortOrder) {
		List<IconFile> it = new ArrayList<IconFile>();
		extractMediaFiles(aDirectory, it, sortOrder);
		// With NONE the list keeps the order that listFiles returned, which the platform does not
		// define.
		if (sortOrder != SortOrder.NONE) Collections.sort(it);
		return it;
	}

	private static void extractMediaFiles(File aDirectory, List<IconFile> it, SortOrder sortOrder) {
		File[] dirLst = aDirectory.listFiles();
		if (dirLst != null) {
			for (File currentFile : dirLst) {
				if (currentFile.isDirectory()) {
					extractMediaFiles(currentFile, it, sortOrder);
				} else {
					if ((currentFile.getName().charAt(0) != '.') &&						// not a hidden file starting with '.'
							(checkEndsWithInStringArray(currentFile.getName(), AUDIO_EXTENSIONS))) {	// and a supported audio format
						IconFile ft = new IconFile(currentFile, null, sortOrder);
						it.add(ft);
					}
				}
			}
		}
	} 

	private static boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		boolean fChecked = false;
		for (String aEnd : fileEndings) {
			// Only the end of the lower-cased name is checked, with no dot required: 'Song.MP3'
			// matches 'mp3', and so would a name like 'samp3'.
			if (checkItsEnd.toLowerCase(Locale.US).endsWith(aEnd)) {
				fChecked = true;
				break;
			}
		}
		return fChecked;
	}
}
