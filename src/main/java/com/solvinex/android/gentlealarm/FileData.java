/*
 * Helpers for the app's folder on external storage and the files in it. isMediaCardMounted checks
 * the card state. ensureAppDataDir creates the fixed app folder and returns null when it cannot be
 * made or written, and appFile resolves names inside that folder and passes the null on. Callers
 * treat null as storage being unavailable. The remaining methods read, write, create, move, copy
 * and recursively delete files, reporting failure through a false or null return and the log
 * instead of throwing.
 */
package com.solvinex.android.gentlealarm;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class FileData {
	
	/**
	 * A read-only mount counts as mounted, so with abIsWriteAccessNeeded false the result is true
	 * even when the storage root cannot be written. The write check looks at the storage root, not
	 * the app folder.
	 */
	public static boolean isMediaCardMounted(boolean abIsWriteAccessNeeded) {
		boolean bMounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
			|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()));
		boolean bWritable = Environment.getExternalStorageDirectory().canWrite();

		if (!bMounted) {
			Log.w(FileData.class, "no ext storage"); 
		} else if (!bWritable) {
			Log.w(FileData.class, "ext storage read-only");
		}

		return (bMounted && (!abIsWriteAccessNeeded || bWritable));
	}
	
	/**
	 * Runs on every appFile lookup, so the folder is recreated if it was removed. An existing
	 * folder that cannot be written also yields null.
	 */
	public static File ensureAppDataDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "data/com.solvinex.android.gentlealarm");
        if (!dir.exists() && !dir.mkdirs()) {
        	Log.w(FileData.class, "ensureAppDataDir couldn't create " + dir.getAbsolutePath()); 
            dir = null;		
        }
        else if(!dir.canWrite()) {
        	Log.w(FileData.class, "ensureAppDataDir can't write to " + dir.getAbsolutePath());
            dir = null;					
        }
        return dir;
	}
	
	public static File appFile(String name) {
		File dir = ensureAppDataDir();
		return dir != null ? new File(dir, name) : null;
	}
	
	/**
	 * Returns true only when the whole content was written and the writer closed. abAppend adds to
	 * the end of the file instead of replacing it. Logging is skipped whenever App.mLogToFile is
	 * set, and any exception gives false.
	 */
	public static boolean writeToFile(File abFile, String content, boolean abAppend) {
        boolean result = false;
        if (abFile != null) {
            try {
                if (!App.mLogToFile) Log.i(FileData.class, "FileData: writeFile " + abFile.getAbsolutePath());
                
                BufferedWriter fbw = new BufferedWriter(new FileWriter(abFile, abAppend));
                try {
                    fbw.write(content);
                    fbw.flush();
                } finally {
                    fbw.close();
                }
                result = true;
            } catch (Exception e) {
            	if (!App.mLogToFile) Log.e(FileData.class, "writeFile", e);
            }
        }
        return result;
    }
    
    /**
     * A file that already exists is left untouched and still counts as success. The result is
     * false only for a null file or when creation throws.
     */
    public static boolean createFile(File abFile) {
        boolean result = false;
        if (abFile != null) {
            try {
                Log.i(FileData.class, "createFile " + abFile.getAbsolutePath());
                
                if (!abFile.exists()) {
                    abFile.createNewFile();
                }
                result = true;
            } catch (Exception e) {
            	Log.e(FileData.class, "createFile", e);
            }
        }
        return result;
    }

	/**
	 * Decodes the file as UTF-8 and ends every line with '\n', the last one included. For example,
	 * a file holding "a\r\nb" comes back as "a\nb\n". Returns null for a null or missing file, or
	 * when reading fails or runs out of memory.
	 */
	public static String readFromFile(File abFile) {
        String result = null;
	    if (abFile != null && abFile.exists()) {
	        StringBuilder content = new StringBuilder();
	        try {
	            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(abFile), "UTF8"));
	            String str;
	            try {
	                while ((str = in.readLine()) != null) {
	                    String line = str + '\n';
	                    content.append(line);
	                }
	            } finally {
	                in.close();
	            }
	            
	            result = content.toString();
	        } catch (java.io.FileNotFoundException e) {
	        	Log.e(FileData.class, "readFile", e);
	        } catch (java.io.IOException e) {
	        	Log.e(FileData.class, "readFile", e);
	        } catch (OutOfMemoryError e) {
	        	Log.e(FileData.class, "readFile", e);
	        }
	    }
	    return result;
	}

    /**
     * An existing dst is deleted first only when abOverwrite is set. Otherwise the outcome depends
     * on renameTo alone. Returns false for a missing src or for any Throwable.
     */
    public static boolean moveFile(File src, File dst, boolean abOverwrite) {
        boolean result = false;
        try {
            Log.i(FileData.class, "moveFile " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath());

            if (src.exists()) {
                if (abOverwrite && dst.exists()) {
                    dst.delete();
                }
                    
                result = src.renameTo(dst);
            }
        }
        catch(Throwable ex) {
            Log.e(FileData.class, "moveFile", ex);
        }

        return (result);
    }

    /**
     * Copies the full source length in one FileChannel.transferTo call. Returns true only after
     * the transfer and both channel closes succeed; each failing step logs its own message and
     * returns false.
     */
    public static boolean copyFile(File src, File dst, boolean abOverwrite) {
        try {
            Log.i(FileData.class, "copyFile " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
            
            try	{
                if (!src.exists()) {
                    return false;
                }

                if (abOverwrite && dst.exists()) {
                    dst.delete();
                }

                dst.createNewFile();
            }
            catch(IOException ex) {
                    Log.e(FileData.class, "copyFile (can't overwerite)", ex);
                    return false;
            }

            // A src that cannot be opened throws FileNotFoundException here, which the outer
            // handler catches, giving false.
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try {
                outChannel = new FileOutputStream(dst).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } 
            catch(IOException ex) {
                    Log.e(FileData.class, "copyFile (can't transfer)", ex);
                    return false;
            }
            finally {
                try {
                    if (inChannel != null)
                            inChannel.close();
                    if (outChannel != null)
                            outChannel.close();
                } 
                catch(IOException ex) {
                    Log.e(FileData.class, "copyFile (can't close)", ex);
                    return false;
            }
            }
            
            return true;
        }
        catch(java.io.FileNotFoundException ex) {
            Log.e(FileData.class, "copyFile (not found)", ex);
        }
        
        return false;
    }

    // delete file or directory recursively
    public static boolean delete(File dir) {
        // Children are removed depth first, and the first failure stops the walk and leaves the
        // remaining entries in place. A plain file goes straight to delete.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = delete(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
}
