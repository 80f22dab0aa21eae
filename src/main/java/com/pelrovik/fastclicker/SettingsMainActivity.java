/*
 * Top-level settings menu. Each of the four entries opens SettingsActivity with a "menu" extra (4
 * behavior, 0 cursor, 5 panel, 6 quick actions) that selects the screen shown there. A change
 * listener is registered between onResume and onPause but only logs the changed key. The list uses
 * transparent dividers 10 dp high to space out the entries.
 */
package com.pelrovik.fastclicker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ListView;

import com.pelrovik.autotapper.R;

public class SettingsMainActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set to true here, so clicks and preference changes are logged under "MotionScroll".
	 */
	private boolean debugLogging = true; 
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.activity_settings_main);
		getActionBar().setTitle("Settings");

		// Do some additional formatting, specifically inserting a divider
		// between 'hierarchy'
		// to make the menu look more organized.
		ListView lv = getListView();
		lv.setDivider(new ColorDrawable(0x00000000)); // transparent
		// Converts 10 dp to pixels for the current screen density, for example 20 px at density
		// 2.0; the cast truncates any fraction.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		lv.setDividerHeight(pixels); 
		
	
		Preference myPref;
		
		myPref = findPreference("pref_behavior");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	if (debugLogging) { Log.d("MotionScroll", "pref_behavior clicked"); }
                Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
                // The number must match a case in the switch in SettingsActivity.onCreate, or that
                // screen opens empty.
                intent.putExtra("menu", 4);
                startActivity(intent);
                // Returning false lets the default click handling run after the activity is
                // started.
                return false;
            }
        });
		
		myPref = findPreference("pref_cursor");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (debugLogging) { Log.d("MotionScroll", "pref_cursor clicked"); }
				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 0);
				startActivity(intent);
				return false;
			}
		});
		
		myPref = findPreference("pref_panel");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (debugLogging) { Log.d("MotionScroll", "pref_panel clicked"); }
				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 5);
				startActivity(intent);
				return false;
			}
		});	
		
		myPref = findPreference("pref_quick_actions");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (debugLogging) { Log.d("MotionScroll", "pref_quick_actions clicked"); }
				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 6);
				startActivity(intent);
				return false;
			}
		});			

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while in the foreground; onPause removes it again.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// No action beyond logging; the sub-screens in SettingsActivity forward changes to the
		// service.
		if (debugLogging)	Log.d("MotionScroll", "key = " + key);
	}

}
