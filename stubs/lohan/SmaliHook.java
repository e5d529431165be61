// Stand-in for lohan.SmaliHook, a hook class the project's code routes a few platform calls through
// (file size, file time, package lookup). Each method just makes the call it stands for.
package lohan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class SmaliHook {

	public static long length(File file) {
		return file.length();
	}

	public static long lastModified(File file) {
		return file.lastModified();
	}

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}
}
