/*
 * Lists every package that has a launcher activity, sorted by label, behind a leading "none"
 * entry, and returns the tapped package to the caller. onCreate presets RESULT_CANCELED, then
 * loadApps fills mApps once before AppAdapter is attached. The adapter and onListItemClick both
 * index mApps by list position, so position 0 is always the empty-package entry. Icons are not
 * loaded up front; getView loads each row's icon when the row is drawn.
 */
package com.solvinex.android.gentlealarm;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Picks a launchable app. The result is RESULT_OK with the package name as extra "app"; the
 * first entry "none" returns "" (clears the slot). Back returns RESULT_CANCELED.
 */
public class Activity_AppList extends ListActivity {

	/**
	 * One row: the package returned to the caller, the text shown and sorted on, and the
	 * ResolveInfo used to load the icon.
	 */
	private static class AppEntry {
		String mPackage;
		String mLabel;
		ResolveInfo mInfo;	// null for the "none" entry
	}

	/**
	 * Filled only by loadApps; the adapter and the click handler rely on its order matching list
	 * positions.
	 */
	private final List<AppEntry> mApps = new ArrayList<AppEntry>();
	private PackageManager mPm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_list);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		int brightness = getIntent().getIntExtra("brightness", 0);
		if (brightness > 0) {
			App.setDisplayHardwareBrightness(brightness, getWindow());
		}

		// Preset so that leaving without a choice reports cancel; onListItemClick overwrites it.
		setResult(RESULT_CANCELED);
		mPm = getPackageManager();
		// Must run before the adapter is set, because the adapter reads mApps directly and is
		// never notified of later changes.
		loadApps();
		setListAdapter(new AppAdapter());
	}

	private void loadApps() {
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> infos = null;
		// A failed query is reported and leaves infos null, so the list then holds only the "none"
		// entry.
		try {
			infos = mPm.queryIntentActivities(main, 0);
		} catch (Exception ex) {
			Util.reportError(getClass(), "queryIntentActivities", ex, true);
		}

		List<AppEntry> apps = new ArrayList<AppEntry>();
		HashSet<String> seen = new HashSet<String>();
		if (infos != null) {
			for (ResolveInfo info : infos) {
				String pkg = info.activityInfo.packageName;
				// consumers launch by package, so each package appears once
				if (pkg == null || !seen.add(pkg)) continue;
				AppEntry entry = new AppEntry();
				entry.mPackage = pkg;
				CharSequence label = info.loadLabel(mPm);
				// Falls back to the package name so the sort never compares a null label.
				entry.mLabel = label == null ? pkg : label.toString();
				entry.mInfo = info;
				apps.add(entry);
			}
		}
		// Collator gives locale-aware ordering, so case and accents sort as the user's language
		// expects rather than by raw char code.
		final Collator collator = Collator.getInstance();
		Collections.sort(apps, new Comparator<AppEntry>() {
			public int compare(AppEntry a, AppEntry b) {
				return collator.compare(a.mLabel, b.mLabel);
			}
		});

		// Added after sorting so it stays at position 0; its empty package is what clears the
		// slot.
		AppEntry none = new AppEntry();
		none.mPackage = "";
		none.mLabel = getString(R.string.applist_none);
		mApps.add(none);
		mApps.addAll(apps);
		Log.i(getClass(), "apps found: " + apps.size());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AppEntry entry = mApps.get(position);
		Log.i(getClass(), "selected " + entry.mPackage);
		// The extra is the package name, which for the first row is "".
		setResult(RESULT_OK, new Intent().putExtra("app", entry.mPackage));
		finish();
	}

	private class AppAdapter extends BaseAdapter {
		private final LayoutInflater mInflater = LayoutInflater.from(Activity_AppList.this);

		public int getCount() {
			return mApps.size();
		}

		public Object getItem(int position) {
			return mApps.get(position);
		}

		public long getItemId(int position) {
			// Positions double as ids because mApps never changes after loading.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is offered; label, icon and visibility are all set
			// below, so nothing from a previous row remains.
			View v = convertView != null ? convertView : mInflater.inflate(R.layout.app_list_row, parent, false);
			AppEntry entry = mApps.get(position);

			((TextView)v.findViewById(R.id.app_label)).setText(entry.mLabel);
			ImageView icon = (ImageView)v.findViewById(R.id.app_icon);
			if (entry.mInfo != null) {
				try {
					// A failing icon load leaves the row without an image instead of breaking the
					// list.
					icon.setImageDrawable(entry.mInfo.loadIcon(mPm));
				} catch (Exception ex) {
					icon.setImageDrawable(null);
				}
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setImageDrawable(null);
				// INVISIBLE rather than GONE keeps the "none" label in the same column as labels
				// that have icons.
				icon.setVisibility(View.INVISIBLE);
			}
			return v;
		}
	}
}
