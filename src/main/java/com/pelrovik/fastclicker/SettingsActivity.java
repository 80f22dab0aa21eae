/*
 * Shows one of several preference screens, chosen by the int "menu" extra, and forwards preference
 * changes to the listener service as broadcasts whose "command" extra is refresh_graphics or
 * refresh_values. onCreate picks the theme and screen and fills list summaries from the stored
 * indexes. On the info screen it also wires buttons that open system settings, send the recents
 * command or open a web page. onResume registers the change listener and a receiver that closes
 * the activity on a "finish" message, and onPause removes both, so changes are acted on only while
 * the screen is in front. The paid flag, read once in onCreate, gates the cursor dot choice.
 */
package com.pelrovik.fastclicker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import com.pelrovik.autotapper.R;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The selected screen; it is 0 when the extra is missing, which shows the cursor screen.
	 */
	private int menuId;
	private boolean forcePaid = false; // allows us to unlock premium for testing
	private boolean debugLogging = false; // use this to enable some extra
											// logging
	private boolean paid = false; // is premium version unlocked?
	/**
	 * Recreated in every onResume and unregistered in onPause, so only the instance from the
	 * latest onResume is registered.
	 */
	private SettingsReceiver settingsReceiver;

	class SettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (debugLogging) {
				Log.d("MotionScroll", "SettingsActivity: Broadcast received");
			}

			// Any other message, or none, is ignored.
			String message = intent.getStringExtra("message");
			if ("finish".equals(message)) {
				finish();
			}
		}
	} // end internal receiver class

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		if (intent != null) {
			menuId = intent.getIntExtra("menu", 0);
			if (debugLogging) Log.d("MotionScroll", "menu = " + menuId);

			// setTheme comes before super.onCreate so the theme is in place before any view is
			// created.
			if (menuId == 7 || menuId == 8) {
				// theme used for how to use and info screens
				setTheme(R.style.AppTheme1);
			}
		}

		super.onCreate(savedInstanceState);

		// check if premium version unlocked
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		 // forcePaid overrides the stored flag; otherwise a missing "paid" key counts as not paid.
		 paid = !forcePaid ? prefs.getBoolean("paid", false) : true; if
		 (debugLogging) Log.d("MotionScroll", "paid = " + paid);
		 
		// read pref_button_size_paid (value not used here)
		boolean unlocked = prefs.getBoolean("pref_button_size_paid", false);

		// Do some additional formatting, specifically inserting a divider
		// between 'hierarchy'
		// to make the menu look more organized.
		ListView lv = getListView();
		lv.setDivider(new ColorDrawable(0x00000000)); // transparent
		lv.setDividerHeight(0); // remove default spacing

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
		
		// Values without a case, such as 1 to 3, add no preferences and leave the title unchanged,
		// giving an empty screen.
		switch (menuId) {
		case 7: // How to use
			addPreferencesFromResource(R.xml.preferences_how_to_use);
			getActionBar().setTitle("How to use");
			break;
			
		case 4: // behavior
			addPreferencesFromResource(R.xml.preferences_behavior);
			getActionBar().setTitle(R.string.pref_behavior);

			// Summaries show the chosen entry text: the stored string is parsed as an index into
			// the matching entries array, so pref_size "2" shows the third entry. This relies on
			// each stored value being a decimal index within its array.
			Preference myPref = findPreference("pref_size");
			String s = sharedPrefs.getString("pref_size", "");
			myPref.setSummary(getResources().getStringArray(
					R.array.pref_size_entries)[Integer.parseInt(s)]);
			myPref = findPreference("pref_cursor_color");
			s = sharedPrefs.getString("pref_cursor_color", "");
			myPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_color_entries)[Integer.parseInt(s)]);
			myPref = findPreference("pref_cursor_alpha");
			s = sharedPrefs.getString("pref_cursor_alpha", "");
			myPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_alpha_entries)[Integer.parseInt(s)]);
			myPref = findPreference("pref_cursor_dot");
			s = sharedPrefs.getString("pref_cursor_dot", "");
			myPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_dot_entries)[Integer.parseInt(s)]);
			
			break;

		case 0: // cursor
			addPreferencesFromResource(R.xml.preferences_cursor);
			getActionBar().setTitle(R.string.pref_cursor);
			break;

		case 5: // panel
			addPreferencesFromResource(R.xml.preferences_panel);
			getActionBar().setTitle(R.string.pref_panel);
			break;

		case 6: // quick actions
			addPreferencesFromResource(R.xml.preferences_quick_actions);
			getActionBar().setTitle(R.string.pref_quick_actions);
			break;
	
		
		case 8: // info
			addPreferencesFromResource(R.xml.preferences_info);
			getActionBar().setTitle(R.string.pref_lock);
			
			//handle on click event
			Preference button = findPreference("pref_battery_1");
			// Opens the system screen for battery optimization exceptions; returning false leaves
			// the click unconsumed.
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	String action;
	            	action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
	            	Intent intent = new Intent(action);
	            	startActivity(intent);	            	
	                return false;
	            }
	        });
	        
			button = findPreference("pref_battery_3");
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	// Sends the recents command over the same broadcast action that carries the
	            	// refresh commands.
	            	Intent myIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
	                myIntent.putExtra("command", "recents");
	                sendBroadcast(myIntent);
	                if (debugLogging) { Log.d("MotionScroll", "recents command sent"); }
	            	return false;
	            }
	        });	        
	        
			button = findPreference("pref_battery_4");
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	String action;
	            	action = Intent.ACTION_VIEW;
	            	Intent intent = new Intent(action);
	            	// Opens the page in whichever app handles web links.
	            	intent.setData(Uri.parse("https://www.dontkillmyapp.com"));
	            	startActivity(intent);	            	
	                return false;
	            }
	        });  	

			break;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		// Undoes what onResume registered, so changes made while this screen is hidden are not
		// acted on here.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(settingsReceiver);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {

		super.onResume();

		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		settingsReceiver = new SettingsReceiver();
		IntentFilter settingsIntentFilter = new IntentFilter();
		settingsIntentFilter
				.addAction("com.pelrovik.fastclicker.SETTINGS_LISTENER_SERVICE");

		// From API 33 a receiver for non-system broadcasts must state whether it is exported; this
		// one is, so broadcasts from outside the app can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		    registerReceiver(settingsReceiver, settingsIntentFilter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(settingsReceiver, settingsIntentFilter);
		}

	}// on resume

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);


	}

	/**
	 * Handles only keys shown by this activity's screens. List keys get their summary refreshed,
	 * then a broadcast tells the listener service to redraw (refresh_graphics) or reread values
	 * (refresh_values). Other keys are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference myPref = null;
		String s;
		if (debugLogging) Log.d("MotionScroll", "key = " + key);
		 
		if (key.equals("pref_size")) {
			myPref = findPreference(key);
			s = sharedPreferences.getString(key, "");
			myPref.setSummary(getResources().getStringArray(
					R.array.pref_size_entries)[Integer.parseInt(s)]);

			Intent myIntent = new Intent(
					"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
			myIntent.putExtra("command", "refresh_graphics");
			sendBroadcast(myIntent);
			if (debugLogging) { Log.d("MotionScroll", "refresh_graphics command sent"); }

		} else if (key.equals("pref_cursor_color")) {
			myPref = findPreference(key);
			s = sharedPreferences.getString(key, "");
			myPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_color_entries)[Integer.parseInt(s)]);

			Intent myIntent = new Intent(
					"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
			myIntent.putExtra("command", "refresh_graphics");
			sendBroadcast(myIntent);
			if (debugLogging) { Log.d("MotionScroll", "refresh_graphics command sent"); }

		} else if (key.equals("pref_cursor_dot")) {
			
			// When not paid, any dot choice other than "0" is reverted and an upgrade dialog is
			// shown. setValue persists "0", which fires this listener again; that time the value
			// is "0", so the branch does nothing and no loop occurs.
			if (!paid) {
				ListPreference preference = (ListPreference) findPreference(key);
				if (!preference.getValue().equals("0")) {
					
					preference.setValue("0");
	
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
					alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder.setMessage(R.string.upgrade_popup_text); 
	
					// PositiveButton
					alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog,int which){
						    	// Only dismisses the dialog; nothing else is started here.
						    	dialog.cancel();
						    };
						});
					
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				
			} else {
		
				// Paid users get the same summary update and graphics refresh as the other cursor
				// lists.
				myPref = (Preference) findPreference(key);
				s = sharedPreferences.getString(key, "");
				myPref.setSummary(getResources().getStringArray(
						R.array.pref_cursor_dot_entries)[Integer.parseInt(s)]);
	
				Intent myIntent = new Intent(
						"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
				myIntent.putExtra("command", "refresh_graphics");
				sendBroadcast(myIntent);
				if (debugLogging) { Log.d("MotionScroll", "refresh_graphics command sent"); }
			}

		} else if (key.equals("pref_cursor_alpha")) {
			myPref = findPreference(key);
			s = sharedPreferences.getString(key, "");
			myPref.setSummary(getResources().getStringArray(
					R.array.pref_cursor_alpha_entries)[Integer.parseInt(s)]);

			Intent myIntent = new Intent(
					"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
			myIntent.putExtra("command", "refresh_graphics");
			sendBroadcast(myIntent);
			if (debugLogging) { Log.d("MotionScroll", "refresh_graphics command sent"); }

		} else if (key.equals("pref_mini") || key.equals("pref_record")) {
			// These keys have no summary to update; a redraw broadcast is enough.
			Intent myIntent = new Intent(
					"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
			myIntent.putExtra("command", "refresh_graphics");
			sendBroadcast(myIntent);
			if (debugLogging) { Log.d("MotionScroll", "refresh_graphics command sent"); }

		} else if (key.equals("pref_show_rec_click") || key.equals("pref_swipe_speed")) {
			// These keys trigger a value reload instead of a redraw.
			Intent myIntent = new Intent(
					"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
			myIntent.putExtra("command", "refresh_values");
			sendBroadcast(myIntent);
			if (debugLogging) { Log.d("MotionScroll", "refresh_values command sent"); }

		} else if (key.equals("pref_show_rec_warning")) {
			
			Intent myIntent = new Intent(
					"com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
			myIntent.putExtra("command", "refresh_values");
			sendBroadcast(myIntent);
			if (debugLogging) { Log.d("MotionScroll", "refresh_values command sent"); }
			
		}
	
	}// onsharedpreferenceChanged

} // settings
