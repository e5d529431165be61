/*
 * Reads the installed version codes of the app and of a separate widget package from the package
 * manager, and builds the version and licence text for display. checkOnlineVersions downloads one
 * line from a fixed server address, parses it with extractVersionInfo, and stores it again in
 * normalised form together with the time of the check. downloadAndInstallInBackground runs a
 * download through ThreadHandler. Back on the UI thread, it either hands the file to
 * DownloadManager.updateApp or shows a toast for the error.
 */
package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.URL;

/**
 * Version codes of the app and the widget, installed and online. The online information is one
 * line "versionApp versionWidget" as the update server sends it; the same text is stored in the
 * preferences and read back by extractVersionInfo.
 */
public class VersionInfo {

	private static final String VERSION_URL = "https://www.vendor.example/status/ga_version.txt";
	private static final String WIDGET_PACKAGE = "com.solvinex.android.gentlealarmwidget";

	public int versionApp;
	public int versionWidget;

	public VersionInfo() {
	}

	// must not use App state: the Preferences constructor calls this before App.mPref is set
	public static int getVersionCodeApp(Context ctx) {
		return getVersionCode(ctx, ctx.getPackageName());
	}

	public static int getVersionCodeWidget(Context ctx) {
		return getVersionCode(ctx, WIDGET_PACKAGE);
	}

	public static boolean isWidgetInstalled(Context ctx) {
		return Util.isInstalledPackage(ctx, WIDGET_PACKAGE);
	}

	@SuppressWarnings("deprecation")
	private static int getVersionCode(Context ctx, String pkg) {
		// A NameNotFoundException, as for a widget that is not installed, gives 0, which compares
		// below any positive version code.
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, 0);
			return info == null ? 0 : info.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			return 0;
		}
	}

	/** Version name; the long form adds the version code and the distribution channel. */
	@SuppressWarnings("deprecation")
	public static String getVersionApp(Context ctx, boolean longForm) {
		String name = "";
		int code = 0;
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// If the lookup fails, name stays "" and code stays 0, so the long form reads " / 0 /
			// " followed by App.DISTRO's text.
			name = info.versionName;
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(VersionInfo.class, "getVersionApp", ex);
		}
		return longForm ? name + " / " + code + " / " + App.DISTRO.toString() : name;
	}

	/** Text of the about dialog: version and licence state. */
	public static String getVersionAndLicense(Context ctx) {
		// version_text receives the long version string as its format argument; the licence line
		// follows after a line break.
		String text = String.format(ctx.getString(R.string.version_text), getVersionApp(ctx, true)) + "\n";
		// A null App.mEncryption counts as not licensed, and the e-mail is only read when
		// licensed.
		if (App.mEncryption != null && App.mEncryption.isLicensed()) {
			text += String.format(ctx.getString(R.string.version_licensed_to), App.mPref.getVSEmail(ctx));
		} else {
			text += ctx.getString(R.string.text_not_licensed);
		}
		return text;
	}

	public static boolean isKindleFire() {
		// The manufacturer is matched ignoring case; the model must start with the given prefix,
		// and a null model gives false.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("Kindle Fire");
	}

	/** Parses the stored online version text; never null, zeros when unknown. */
	public static VersionInfo extractVersionInfo(String text) {
		VersionInfo info = new VersionInfo();
		if (text != null) {
			// Example: " 123  45 " trims and splits into "123" and "45", giving versionApp 123 and
			// versionWidget 45. Blank text splits into one empty part and stays at zeros.
			String[] parts = text.trim().split("\\s+");
			try {
				if (parts.length >= 1 && !"".equals(parts[0])) info.versionApp = Integer.parseInt(parts[0]);
				if (parts.length >= 2) info.versionWidget = Integer.parseInt(parts[1]);
			} catch (NumberFormatException ex) {
				Log.w(VersionInfo.class, "extractVersionInfo " + text);
				// A bad number resets both fields, so "12 x" yields zeros, not app 12 with widget
				// 0.
				info = new VersionInfo();
			}
		}
		return info;
	}

	/** Asks the update server for the newest versions and stores the answer (background thread). */
	public static VersionInfo checkOnlineVersions(Context ctx) {
		VersionInfo info = new VersionInfo();
		try {
			// A null answer leaves the stored values as they were and returns zeros.
			String text = DownloadManager.readTextFromServer(new URL(VERSION_URL), false);
			if (text != null) {
				info = extractVersionInfo(text);
				// Stored in the same "app widget" form that extractVersionInfo reads back, with
				// any extra parts of the answer dropped.
				App.mPref.setVSOnlineVersion(ctx, info.versionApp + " " + info.versionWidget);
				App.mPref.setVSLastVersionCheck(ctx, System.currentTimeMillis());
				App.mPref.writePref(ctx);
			}
		} catch (Exception ex) {
			Log.e(VersionInfo.class, "checkOnlineVersions", ex);
		}
		return info;
	}

	/** Downloads an apk in the background and hands it to the package installer. */
	public static void downloadAndInstallInBackground(final Activity activity, final String url, final String fileName) {
		// A one-element array, because the anonymous Runnables can only capture final variables.
		// It starts as ERROR_NETWORK, so an exception thrown by the download is reported as a
		// network error.
		final DownloadManager.Result[] result = { DownloadManager.Result.ERROR_NETWORK };
		new ThreadHandler(new Runnable() {
			public void run() {
				try {
					result[0] = DownloadManager.downloadFileFromServer(new URL(url), fileName);
				} catch (Exception ex) {
					Log.e(VersionInfo.class, "downloadAndInstallInBackground", ex);
				}
			}
		}).setOnDone(new Runnable() {
			public void run() {
				// The work catches its own exceptions, so completion goes through onDone, which
				// chooses from result[0]. OK installs, ERROR_SDCARD shows its own toast, and every
				// other result shows the network toast.
				switch (result[0]) {
				case OK:
					DownloadManager.updateApp(activity, fileName);
					break;
				case ERROR_SDCARD:
					ToastManager.displayToastLong(activity, R.string.download_error_sdcard, true);
					break;
				default:
					ToastManager.displayToastLong(activity, R.string.download_error_network, true);
					break;
				}
			}
		}).start();
	}
}
