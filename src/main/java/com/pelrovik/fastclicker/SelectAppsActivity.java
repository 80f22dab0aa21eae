/*
 * Lets the user tick installed apps for a package list kept in default shared preferences, under
 * "blacklist" or "whitelist" depending on pref_filter. onCreate reads the stored set and starts
 * LoadAppsTask. That task builds a label-sorted list of launchable apps plus an entry for the home
 * launcher, marks the stored packages as selected and hands the rows to the adapter on the UI
 * thread. Clicks toggle each AppInfo's selected flag in memory only. onDestroy writes the ticked
 * package names back and broadcasts refresh_lists so the listener service rereads its lists.
 */
package com.pelrovik.fastclicker;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrovik.autotapper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAppsActivity extends ListActivity {
	/**
	 * When true, loading, clicks and saving are logged under the "MotionScroll" tag.
	 */
	private static boolean debugLogging = false;
	/**
	 * Rows in display order. After LoadAppsTask runs it refers to the loaded list, whose AppInfo
	 * objects are the ones the adapter shows, so onListItemClick and onDestroy can index it by
	 * list position.
	 */
	private ArrayList<AppInfo> items;
	private ArrayAdapter<AppInfo> adapter;
	private ProgressBar progressBar;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Overwritten in onCreate before any use, so this initial value never decides which list is
	 * edited.
	 */
	private String listKey = "blacklist";

	/**
	 * Package names read from the stored set; LoadAppsTask uses them only to preselect rows.
	 */
	private ArrayList<String> selectedPackages;

	/**
	 * Row adapter that keeps the same list it hands to the ArrayAdapter constructor, so entries
	 * added through addAll are the ones getView reads.
	 */
	private static final class AppAdapter extends ArrayAdapter<AppInfo> {
		private final Context context;
		private ArrayList<AppInfo> items;

		public AppAdapter(Context context, ArrayList<AppInfo> items) {
			super(context, R.layout.rowlayout, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// 1. Create inflater
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// 2. Get rowView from inflater
				convertView = inflater.inflate(R.layout.rowlayout, parent,
						false);

				// Looks up the three child views once per inflated row and keeps them in the tag,
				// so recycled rows skip findViewById.
				viewHolder = new ViewHolder();
				viewHolder.labelView = (TextView) convertView
						.findViewById(R.id.label);
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(viewHolder);
			}
			// Reads the holder for both new and recycled rows; a recycled row still shows its
			// previous app, so label, icon and check state are all set again here.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.labelView.setText(items.get(position).label);
			viewHolder.iconView.setImageDrawable(items.get(position).icon);
			viewHolder.checkBox.setChecked(items.get(position).selected);

			return convertView;
		}

		public static class ViewHolder {
			public TextView labelView;
			public ImageView iconView;
			public CheckBox checkBox;
		}

	}

	/**
	 * One row: the display label and icon, the package name that gets saved, and whether the row
	 * is ticked. The fields are private but reachable from the enclosing activity.
	 */
	class AppInfo {
		private AppInfo() {
		}

		private String label = "";
		private Drawable icon = null;
		private String packageName = "";
		private boolean selected = false;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Only the exact value "1" picks the blacklist; a missing pref (default "") or any other
		// value edits the whitelist.
		if (prefs.getString("pref_filter", "").equals("1")) {
			listKey = "blacklist";
			getActionBar().setTitle(R.string.pref_select_apps_title);
		} else {
			listKey = "whitelist";
			getActionBar().setTitle(R.string.pref_select_apps_title2);
		}

		progressBar = (ProgressBar) findViewById(R.id.progBar);
		selectedPackages = new ArrayList<String>();
		Set<String> storedPackages;
		// With the empty-set default, a first visit leaves selectedPackages empty and no row
		// starts ticked.
		storedPackages = prefs.getStringSet(listKey, Collections
				.<String> emptySet());
		if (!storedPackages.isEmpty()) {
			selectedPackages = new ArrayList<String>(storedPackages);
		}

		// The adapter starts empty, so only the progress bar shows until LoadAppsTask delivers.
		items = new ArrayList<AppInfo>();
		adapter = new AppAdapter(this, items);
		setListAdapter(adapter);

		// Reading package labels and icons runs off the UI thread, while onPreExecute and
		// onPostExecute run on it, which is why the adapter is touched only in onPostExecute.
		new LoadAppsTask().execute();

	}

	class LoadAppsTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				items = loadApps();
			} catch (PackageManager.NameNotFoundException e) {
			}

			// Ticks each loaded app whose package name appears in selectedPackages; for example,
			// with stored {"a.b"} only the row whose packageName is "a.b" starts ticked.
			for (int i = 0; i < items.size(); i++) {
				AppInfo obj = items.get(i);
				for (int j = 0; j < selectedPackages.size(); j++) {

					if (obj.packageName.equals(selectedPackages.get(j))) {
						items.get(i).selected = true;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Copies the loaded entries into the adapter's own list; the AppInfo objects are
			// shared, so later toggles made through items show in the rows.
			adapter.addAll(items);

			adapter.notifyDataSetChanged();
			if (debugLogging) {
				Log.d("MotionScroll", "notifyDataSetChanged()");
			}
			// Hidden only after the rows are in place.
			progressBar.setVisibility(View.GONE);

			super.onPostExecute(result);

		}
	}

	/**
	 * Saves the ticked packages under listKey, then asks the listener service to reload its lists.
	 * Until LoadAppsTask has filled the adapter there is nothing to save, and the stored list stays.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter.isEmpty()) {
			return;
		}

		ArrayList<String> listItems = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			AppInfo obj = items.get(i);
			if (obj.selected) {
				listItems.add(obj.packageName);
			}
		}

		// putStringSet needs a Set; the conversion also collapses any duplicate names.
		Set<String> set = new HashSet<String>(listItems);
		editor = prefs.edit();
		editor.putStringSet(listKey, set);
		editor.commit();
		if (debugLogging) { Log.d("MotionScroll", "list saved:" + listKey); }
		
		// The command extra names the request; refresh_lists asks the receiver of this action to
		// reload the saved lists.
		Intent myIntent = new Intent(
				"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
		myIntent.putExtra("command", "refresh_lists");
		sendBroadcast(myIntent);
		if (debugLogging) { Log.d("MotionScroll", "refresh_lists command sent"); }
	}

	/**
	 * Builds the rows: first a "Home Screen" entry for the default home activity, then each
	 * installed package that has a launch intent, is not this app and has a label different from
	 * its package name. Each app is inserted before the first row whose label sorts after it,
	 * ignoring case, so the list stays sorted and the home entry is placed by its label too. For
	 * example, with rows [Home Screen], adding "Camera" finds "Home Screen" greater and inserts at
	 * index 0.
	 */
	private ArrayList<AppInfo> loadApps() throws PackageManager.NameNotFoundException {
		PackageManager manager = getPackageManager();

		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		// Flags 0 return basic package info, which is enough for the package name and
		// applicationInfo used below.
		List<PackageInfo> packs = manager.getInstalledPackages(0);

		ActivityInfo homescreenActivityInfo = getHomeActivityInfo();

		AppInfo homeScreen = new AppInfo();
		homeScreen.label = "Home Screen";
		homeScreen.packageName = homescreenActivityInfo.packageName;
		homeScreen.icon = homescreenActivityInfo.loadIcon(getPackageManager());
		apps.add(homeScreen);
		if (debugLogging) {
			Log.d("MotionScroll", "ADDED PACKAGE: " + homeScreen.packageName );
		}
	
		
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			String packageName = p.packageName;

			// check for LAUNCH intent. Ignore packages that don't have one.
			if (manager.getLaunchIntentForPackage(packageName) == null) {
				continue;
			}

			// skip self (this app)
			if (packageName.equals(getApplicationContext().getPackageName())) {
				continue;
			}

			String appName = p.applicationInfo.loadLabel(getPackageManager())
					.toString();

			// Apps whose label falls back to the package name are left out.
			if (packageName.equals(appName))
				continue;

			AppInfo app = new AppInfo();
			app.label = appName;
			app.packageName = packageName;
			app.icon = p.applicationInfo.loadIcon(getPackageManager());

			if (debugLogging) {
				Log.d("MotionScroll", "ADDED PACKAGE: " + app.packageName );
			}
			
			// keep the list sorted by label
			boolean added = false;
			for (int j = 0; j < apps.size(); j++) {
				AppInfo check = apps.get(j);
				// The test is strictly greater, so an app whose label ties with an existing row
				// goes after it; if no row sorts later, the app is appended.
				if (check.label.compareToIgnoreCase(app.label) > 0) {
					apps.add(j, app);
					added = true;
					break;
				}
			}
			if (!added)
				apps.add(app);
		}// for

		return apps;

	}


	/**
	 * Resolves the activity the system would start for the home intent; its package and icon stand
	 * for the launcher in the list.
	 */
	ActivityInfo getHomeActivityInfo() {
		ActivityInfo info = null;
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = getPackageManager();
		ResolveInfo homeInfo = pm.resolveActivity(home, 0);
		info = homeInfo.activityInfo;
		return info;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (debugLogging) {
			Log.d("MotionScroll", "list item clicked: " + position);
		}
		// The position indexes items directly because the adapter's rows hold the same entries in
		// the same order.
		AppInfo selectedItem = items.get(position);

		if (selectedItem.selected) {
			selectedItem.selected = false;
		} else {
			selectedItem.selected = true;
			if (debugLogging) {
				Log.d("MotionScroll", "list item selected: " + position);
			}
		}

		// Redraws the rows so the checkbox shows the toggled flag; nothing is saved until
		// onDestroy.
		adapter.notifyDataSetChanged();
	}

}
