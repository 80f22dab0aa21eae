/*
 * Shows the named recording slots stored for one app in the default shared preferences, and lets
 * the user pick, add, rename or delete a slot. Each slot's keys join a base name, a "-N" suffix
 * for slots 1 to 24 (slot 0 has none), "_" and the app number. After every change the handlers
 * commit the preferences, broadcast refresh_app_setting with app_num, and rebuild the list through
 * loadRecordings, which also sets selectedIndex from curSlot. onCreate broadcasts deactivate and
 * onDestroy broadcasts activate. onPause finishes the activity, so leaving the screen always ends
 * it and sends activate.
 */
package com.pelrovik.fastclicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrovik.autotapper.R;

import java.util.ArrayList;

public class ManageRecordingsActivity extends Activity {
    /**
     * Static switch for every Log.d call in this class, all tagged "MotionScroll"; while it is
     * false no logging happens.
     */
    private static boolean debugLogging = false;

    /**
     * Fetched again inside each handler before use rather than relied on from an earlier call.
     */
    private SharedPreferences prefs;
    /**
     * Each handler creates a fresh editor from prefs before writing to it.
     */
    private SharedPreferences.Editor editor;

    /**
     * appNum and curSlot start from the launching intent's extras (both default to 0). curSlot
     * then follows add, remove and row selection. selectedIndex is the position of curSlot's row
     * in the sorted list, set by loadRecordings.
     */
    private int appNum, curSlot, selectedIndex;

    /**
     * Scratch strings rebuilt from keyBuilder before every key lookup; their old values are never
     * relied on.
     */
    private String appKey, slotKey;

    /**
     * Reused to turn ints into key fragments; every use empties it first, and all uses run on the
     * UI thread.
     */
    private StringBuilder keyBuilder = new StringBuilder(3);

    /**
     * Replaced by a new list on each reload; its order matches the adapter's rows, so a list
     * position indexes both.
     */
    private ArrayList<Recording> recordings;
    /**
     * Holds the list created in onCreate. clear and addAll refill that list, so it stays a
     * separate list from later values of recordings that has the same elements.
     */
    private ArrayAdapter<Recording> adapter;
    /**
     * onCreate sets this to true, so the Add button always goes to the slot-count check.
     */
    private boolean paid = false;

    /**
     * One row of the list: a used slot of the current app.
     */
    class Recording {
        private String name = "";
        /**
         * selected is true only for the row whose slot equals curSlot. hasRecorded is true when
         * the slot's clicks_recorded value is nonzero.
         */
        private boolean selected = false, hasRecorded;

        /**
         * Slot number from 0 to 24; it picks the key suffix used for this recording's preferences.
         */
        private int slot;

        /**
         * Instances are only built inside loadRecordings.
         */
        private Recording() {}
    }

    // Reads all named slots of the given app, sorted by name (case-insensitive)
    private ArrayList<Recording> loadRecordings(int appNum) {
        // Besides returning the sorted list, this sets appKey, prefs and selectedIndex as side
        // effects, which the callers rely on for setSelection and the remove logic.
        ArrayList<Recording> recordings = new ArrayList<>();

        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(appNum);
        appKey = keyBuilder.toString();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Slots are numbered 0 to 24, and every one is probed, so a free slot in the middle does
        // not hide later ones.
        for (int slotNo = 0; slotNo < 25; slotNo++) {
            keyBuilder.delete(0, keyBuilder.length());
            keyBuilder.append(slotNo);
            slotKey = keyBuilder.toString();

            // Example with appNum 3: slot 0 reads "rec_name_3", and slot 7 reads "rec_name-7_3"
            // and "clicks_recorded-7_3".
            String suffix = slotNo == 0 ? "" : "-" + slotKey;
            String name = prefs.getString("rec_name" + suffix + "_" + appKey, "");
            int clicksRecorded = prefs.getInt("clicks_recorded" + suffix + "_" + appKey, 0);

            // An empty name marks an unused slot, and the slot is left out of the list.
            if (name.length() != 0) {
                Recording recording = new Recording();
                boolean added = false;

                // A slot with zero clicks gets the localized empty marker added to its name, so
                // the marker is shown in the row and also takes part in the sort.
                if (clicksRecorded == 0) {
                    name += " [" + getString(R.string.recordings_empty) + "]";
                    recording.hasRecorded = false;
                } else {
                    recording.hasRecorded = true;
                }

                recording.name = name;
                recording.slot = slotNo;

                // Marks the row of the current slot so the adapter highlights it and selectedIndex
                // can find it.
                if (recording.slot == curSlot) {
                    recording.selected = true;
                }

                // Insertion sort: the new item goes before the first existing name that compares
                // greater, ignoring case. Example: with ["alpha", "Gamma"], "beta" is placed at
                // index 1. Equal names keep ascending slot order because the test is strictly > 0.
                for (int i = 0; i < recordings.size(); i++) {
                    if (recordings.get(i).name.compareToIgnoreCase(recording.name) > 0) {
                        recordings.add(i, recording);
                        added = true;
                        break;
                    }
                }
                // No greater name was found, so the item belongs at the end; this also covers the
                // first item.
                if (!added) {
                    recordings.add(recording);
                }
            }
        }
        // Takes the first selected row. If no slot matches curSlot, selectedIndex keeps its
        // previous value, which is 0 on the first load.
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).selected) {
                selectedIndex = i;
                break;
            }
        }

        return recordings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_recordings);
        // The screen is shown without an action bar; getActionBar must return a bar here.
        getActionBar().hide();

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Both extras fall back to 0 when absent, which points to app 0, slot 0.
            appNum = startIntent.getIntExtra("app_num", 0);
            curSlot = startIntent.getIntExtra("cur_slot", 0);

            if (debugLogging) Log.d("MotionScroll", "cur_slot = " + curSlot);
        }

        // Forced on, so the upgrade dialog branch below is not reached.
        paid = true;

        if (debugLogging) Log.d("MotionScroll", "paid = " + paid);

        Button buttonAdd = (Button)findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBld;

                if (paid) {
                    // Counts only named slots. Fewer than 25 means the scan below finds an empty
                    // slot.
                    if (recordings.size() < 25) {
                        dialogBld = new AlertDialog.Builder(ManageRecordingsActivity.this);
                        dialogBld.setTitle(R.string.add_popup_title);

                        final EditText input = new EditText(ManageRecordingsActivity.this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        dialogBld.setView(input);

                        dialogBld.setCancelable(true);
                        dialogBld.setMessage(R.string.new_name_popup_text);
                        dialogBld.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs when the user confirms a new name.
                                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                                // An empty name writes nothing and only shows the name-empty
                                // message.
                                if (input.getText().toString().length() != 0) {
                                    keyBuilder.delete(0, keyBuilder.length());
                                    keyBuilder.append(appNum);
                                    appKey = keyBuilder.toString();

                                    int firstEmptySlot = -1;
                                    String emptySuffix = "";

                                    // Stops at the lowest slot whose name is empty. emptySuffix
                                    // keeps that slot's suffix after the break, and the writes
                                    // below use it.
                                    for (int slotNo = 0; slotNo < 25; slotNo++) {
                                        keyBuilder.delete(0, keyBuilder.length());
                                        keyBuilder.append(slotNo);
                                        slotKey = keyBuilder.toString();

                                        emptySuffix = slotNo == 0 ? "" : "-" + slotKey;
                                        String name = prefs.getString("rec_name" + emptySuffix + "_" + appKey, "");

                                        if (name.length() == 0) {
                                            firstEmptySlot = slotNo;
                                            break;
                                        }
                                    }

                                    if (debugLogging) Log.d("MotionScroll", "free slot = " + firstEmptySlot);

                                    // The new slot gets the name the user typed, zero recorded
                                    // clicks and the playback values 1, 100 and 0, the same
                                    // defaults the Clear handler resets to.
                                    editor = prefs.edit();
                                    editor.putString("rec_name" + emptySuffix + "_" + appKey, input.getText().toString());
                                    editor.putInt("clicks_recorded" + emptySuffix + "_" + appKey, 0);

                                    editor.putInt("playback_len" + emptySuffix + "_" + appKey, 1);
                                    editor.putInt("playback_rate" + emptySuffix + "_" + appKey, 100);
                                    editor.putInt("playback_duration" + emptySuffix + "_" + appKey, 0);

                                    // The new slot becomes current. cur_slot_ and has_recorded_
                                    // have no slot suffix: they are single per-app values that
                                    // mirror the current slot.
                                    curSlot = firstEmptySlot;

                                    editor.putInt("cur_slot_" + appKey, curSlot);
                                    editor.putBoolean("has_recorded_" + appKey, false);
                                    // commit writes synchronously, so the values are saved before
                                    // the refresh broadcast goes out.
                                    editor.commit();

                                    // Sent as an implicit broadcast with this action. The command
                                    // extra and app_num tell the receiver which app's settings to
                                    // reload.
                                    Intent serviceIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
                                    serviceIntent.putExtra("command", "refresh_app_setting");
                                    serviceIntent.putExtra("app_num", appNum);
                                    sendBroadcast(serviceIntent);

                                    if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                                    // Refresh order: clearing the adapter empties its backing
                                    // list, the reload rebuilds the data, then addAll and
                                    // notifyDataSetChanged redraw the rows.
                                    adapter.clear();
                                    recordings = loadRecordings(appNum);
                                    adapter.addAll(recordings);
                                    adapter.notifyDataSetChanged();

                                    // Scrolls to the new current slot, using the selectedIndex
                                    // that loadRecordings just set.
                                    ListView listView = (ListView)findViewById(R.id.list);
                                    listView.setSelection(selectedIndex);
                                } else {
                                    // A separate dialog, shown from inside the confirm callback
                                    // because the name dialog closes when its button is pressed.
                                    AlertDialog.Builder dialogBld = new AlertDialog.Builder(ManageRecordingsActivity.this);
                                    dialogBld.setTitle(R.string.add_popup_title);
                                    dialogBld.setCancelable(true);
                                    dialogBld.setMessage(R.string.name_empty_popup_text);
                                    dialogBld.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    dialogBld.create().show();
                                }
                            }
                        });
                        // Cancelling closes the dialog without touching the preferences.
                        dialogBld.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    } else {
                        // Shown when all 25 slots are named; no input field is offered.
                        dialogBld = new AlertDialog.Builder(ManageRecordingsActivity.this);
                        dialogBld.setTitle(R.string.add_popup_title);
                        dialogBld.setCancelable(true);
                        dialogBld.setMessage(R.string.slots_full_popup_text);
                        dialogBld.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    }
                } else {
                    // Upgrade message branch, taken only when paid is false.
                    dialogBld = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    dialogBld.setTitle(R.string.upgrade_popup_title);
                    dialogBld.setCancelable(true);
                    dialogBld.setMessage(R.string.upgrade_popup_text3);

                    dialogBld.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                }

                // Shows whichever dialog the branches above built.
                AlertDialog dialog = dialogBld.create();
                dialog.show();
            }
        });

        Button buttonRename = (Button)findViewById(R.id.buttonRename);
        buttonRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renames the current slot (curSlot), not a row the user taps here; tapping a row
                // closes the screen.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ManageRecordingsActivity.this);
                dialogBuilder.setTitle(R.string.rename_popup_title);

                final EditText input = new EditText(ManageRecordingsActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                dialogBuilder.setView(input);

                dialogBuilder.setCancelable(true);
                dialogBuilder.setMessage(R.string.rename_popup_text);
                dialogBuilder.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                        // An empty name leaves the stored name unchanged and shows the name-empty
                        // message.
                        if (input.getText().toString().length() == 0) {
                            AlertDialog.Builder dialogBld = new AlertDialog.Builder(ManageRecordingsActivity.this);
                            dialogBld.setTitle(R.string.rename_popup_title);
                            dialogBld.setCancelable(true);
                            dialogBld.setMessage(R.string.name_empty_popup_text);
                            dialogBld.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            dialogBld.create().show();
                        } else {
                            prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                            // Builds the same key pattern as loadRecordings for curSlot, e.g. slot
                            // 4 of app 2 gives "rec_name-4_2".
                            keyBuilder.delete(0, keyBuilder.length());
                            keyBuilder.append(appNum);
                            appKey = keyBuilder.toString();

                            keyBuilder.delete(0, keyBuilder.length());
                            keyBuilder.append(curSlot);
                            slotKey = keyBuilder.toString();

                            String suffix = curSlot == 0 ? "" : "-" + slotKey;

                            editor = prefs.edit();
                            // Only the name is rewritten; recorded clicks and playback settings of
                            // the slot stay as they were.
                            editor.putString("rec_name" + suffix + "_" + appKey, input.getText().toString());
                            editor.commit();

                            Intent serviceIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
                            serviceIntent.putExtra("command", "refresh_app_setting");
                            serviceIntent.putExtra("app_num", appNum);
                            sendBroadcast(serviceIntent);

                            if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                            adapter.clear();
                            recordings = loadRecordings(appNum);
                            adapter.addAll(recordings);
                            adapter.notifyDataSetChanged();

                            ListView listView = (ListView)findViewById(R.id.list);
                            listView.setSelection(selectedIndex);
                        }
                    }
                });
                dialogBuilder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        Button buttonRemove = (Button)findViewById(R.id.buttonDelete);
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder;

                // The last remaining recording cannot be removed, so at least one row always stays
                // and a neighbour always exists below.
                if (recordings.size() > 1) {
                    dialogBuilder = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    dialogBuilder.setTitle(R.string.remove_popup_title);
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setMessage(R.string.remove_popup_text);
                    dialogBuilder.setPositiveButton(R.string.popup_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Removal empties the slot's name, which loadRecordings treats as a
                            // free slot, and zeroes its clicks. Its playback keys stay until Add
                            // overwrites them.
                            prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                            keyBuilder.delete(0, keyBuilder.length());
                            keyBuilder.append(appNum);
                            appKey = keyBuilder.toString();

                            keyBuilder.delete(0, keyBuilder.length());
                            keyBuilder.append(curSlot);
                            slotKey = keyBuilder.toString();

                            String suffix = curSlot == 0 ? "" : "-" + slotKey;

                            editor = prefs.edit();
                            editor.putString("rec_name" + suffix + "_" + appKey, "");
                            editor.putInt("clicks_recorded" + suffix + "_" + appKey, 0);

                            Recording newSelectedRec;
                            // The next row in sorted order becomes current, or the previous one
                            // when the removed row is last. Example: with 3 rows and selectedIndex
                            // 2, row 1 is chosen. This relies on selectedIndex still pointing at
                            // curSlot's row and on the list having at least 2 items.
                            if (selectedIndex < recordings.size() - 1) {
                                newSelectedRec = recordings.get(selectedIndex + 1);
                            } else {
                                newSelectedRec = recordings.get(selectedIndex - 1);
                            }

                            // The neighbour's slot becomes current, and its hasRecorded flag is
                            // copied into the per-app has_recorded_ key in the same commit.
                            curSlot = newSelectedRec.slot;
                            editor.putInt("cur_slot_" + appKey, curSlot);
                            editor.putBoolean("has_recorded_" + appKey, newSelectedRec.hasRecorded);
                            editor.commit();

                            Intent serviceIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
                            serviceIntent.putExtra("command", "refresh_app_setting");
                            serviceIntent.putExtra("app_num", appNum);
                            sendBroadcast(serviceIntent);

                            if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                            // Reloading recomputes selectedIndex for the new current slot.
                            adapter.clear();
                            recordings = loadRecordings(appNum);
                            adapter.addAll(recordings);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.popup_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining leaves every slot as it is.
                            dialog.dismiss();
                        }
                    });
                } else {
                    dialogBuilder = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    dialogBuilder.setTitle(R.string.remove_popup_title);
                    dialogBuilder.setCancelable(true);
                    // Shown instead of the confirm dialog when only one recording is left.
                    dialogBuilder.setMessage(R.string.last_slot_popup_text);
                    dialogBuilder.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                }

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        Button buttonClear = (Button)findViewById(R.id.buttonClear);
        // Hidden from the layout; the listener below stays attached but cannot be tapped while the
        // button is gone.
        buttonClear.setVisibility(View.GONE);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ManageRecordingsActivity.this);
                dialogBuilder.setTitle(R.string.clear_popup_title);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setMessage(R.string.clear_popup_text);
                dialogBuilder.setPositiveButton(R.string.popup_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing keeps the slot's name, zeroes its clicks and resets the
                        // playback values to the defaults used by Add. After the reload the row
                        // shows the empty marker.
                        prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                        keyBuilder.delete(0, keyBuilder.length());
                        keyBuilder.append(appNum);
                        appKey = keyBuilder.toString();

                        keyBuilder.delete(0, keyBuilder.length());
                        keyBuilder.append(curSlot);
                        slotKey = keyBuilder.toString();

                        String suffix = curSlot == 0 ? "" : "-" + slotKey;

                        editor = prefs.edit();
                        editor.putInt("clicks_recorded" + suffix + "_" + appKey, 0);
                        editor.putBoolean("has_recorded_" + appKey, false);

                        editor.putInt("playback_len" + suffix + "_" + appKey, 1);
                        editor.putInt("playback_rate" + suffix + "_" + appKey, 100);
                        editor.putInt("playback_duration" + suffix + "_" + appKey, 0);
                        editor.commit();

                        Intent serviceIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
                        serviceIntent.putExtra("command", "refresh_app_setting");
                        serviceIntent.putExtra("app_num", appNum);
                        sendBroadcast(serviceIntent);

                        if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                        adapter.clear();
                        recordings = loadRecordings(appNum);
                        adapter.addAll(recordings);
                        adapter.notifyDataSetChanged();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.popup_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

    //check rec_name_0 empty
        if (curSlot == 0) {
            // This block only runs when the screen opens on slot 0. It names an empty slot 0
            // "Script1", so the list has at least one row. Clicks are zeroed only if the app has
            // no recording flagged.
            keyBuilder.delete(0, keyBuilder.length());
            keyBuilder.append(appNum);
            appKey = keyBuilder.toString();

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String rec_name = prefs.getString("rec_name_" + appKey, "");
            boolean has_recorded = prefs.getBoolean("has_recorded_" + appKey, false);

            if (rec_name.equals("")) {
                editor = prefs.edit();
                editor.putString("rec_name_" + appKey, "Script1");
                if (!has_recorded) {
                    editor.putInt("clicks_recorded_" + appKey, 0);
                }
                // apply updates the in-memory preferences at once, so the loadRecordings call
                // below already sees "Script1".
                editor.apply();

                if (debugLogging) Log.d("MotionScroll", "slot 0 initialized ");
            }
        }

        // The adapter keeps this list as its own backing list; later assignments to recordings
        // point elsewhere.
        recordings = new ArrayList<>();
        adapter = new RecordingAdapter(this, recordings);

        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(adapter);
        // Tapping a row makes its slot current, saves and broadcasts the choice, reloads, then
        // closes the screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View button, int position, long id) {
                if (debugLogging) Log.d("MotionScroll", "list item clicked: " + position);
                // The position matches the list index because recordings and the adapter's rows
                // hold the same items in the same order.
                Recording newSelectedRec = recordings.get(position);

                curSlot = newSelectedRec.slot;
                if (debugLogging) Log.d("MotionScroll", "cur_slot = " + curSlot);

                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                keyBuilder.delete(0, keyBuilder.length());
                keyBuilder.append(appNum);
                appKey = keyBuilder.toString();

                editor = prefs.edit();
                editor.putInt("cur_slot_" + appKey, curSlot);
                // has_recorded_ is copied from the chosen row, so it always describes the current
                // slot.
                editor.putBoolean("has_recorded_" + appKey, newSelectedRec.hasRecorded);
                editor.commit();

                Intent serviceIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
                serviceIntent.putExtra("command", "refresh_app_setting");
                serviceIntent.putExtra("app_num", appNum);
                sendBroadcast(serviceIntent);

                if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                adapter.clear();
                recordings = loadRecordings(appNum);
                adapter.addAll(recordings);
                adapter.notifyDataSetChanged();

                // finish ends the screen, and onDestroy then sends activate.
                finish();
            }
        });

        // First load. It runs after the slot 0 setup, so a newly named slot 0 is included, and it
        // sets selectedIndex for the scroll below.
        recordings = loadRecordings(appNum);
        adapter.addAll(recordings);
        adapter.notifyDataSetChanged();

        listView.setSelection(selectedIndex);

        // Sent without app_num; onDestroy sends the matching activate.
        Intent serviceIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
        serviceIntent.putExtra("command", "deactivate");
        sendBroadcast(serviceIntent);

        if (debugLogging) Log.d("MotionScroll", "deactivate command sent");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the deactivate broadcast from onCreate and runs however the screen closes.
        Intent serviceIntent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
        serviceIntent.putExtra("command", "activate");
        sendBroadcast(serviceIntent);

        if (debugLogging) Log.d("MotionScroll", "activate command sent");
    }

    @Override
    protected void onPause() {
        // The activity finishes whenever it loses the foreground, so it is never left paused in
        // the back stack.
        finish();
        super.onPause();
    }

    /**
     * Draws each recording as a label plus a radio button and highlights the selected row.
     */
    private static final class RecordingAdapter extends ArrayAdapter<Recording> {
        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        public static class ViewHolder {
            public TextView label;
            public RadioButton radioButton;
        }

        private final Context context;
        /**
         * The list given at construction; the activity's clear and addAll calls change its
         * contents.
         */
        private ArrayList<Recording> items;

        public RecordingAdapter(Context context, ArrayList<Recording> items) {
            super(context, R.layout.recording_rowlayout, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder = null;

            // Inflates and tags a row only when no recycled view is given; recycled rows already
            // carry a ViewHolder.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.recording_rowlayout, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) rowView.findViewById(R.id.label);
                viewHolder.radioButton = (RadioButton) rowView.findViewById(R.id.radiobutton);
                rowView.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) rowView.getTag();

            // 0 is a fully transparent color, so unselected rows get no background. It is set on
            // every call because a recycled row may have been highlighted.
            int colorId = 0;
            if (items.get(position).selected) {
                // The name is escaped before it goes inside the bold tag, so characters such as <
                // or & in a user name show as text and are not read as markup.
                viewHolder.label.setText(Html.fromHtml("<b>" + Html.escapeHtml(items.get(position).name) + "</b>", Html.FROM_HTML_MODE_LEGACY));
                viewHolder.label.setTextColor(Color.WHITE);
                // Highlight color for the selected row, with white text set just above.
                colorId = Color.parseColor("#af46ff");
            } else {
                viewHolder.label.setText(items.get(position).name);
                viewHolder.label.setTextColor(Color.parseColor("#808080"));
            }
            rowView.setBackgroundColor(colorId);

            // Set on every call because a recycled row may still show the state of its previous
            // item.
            viewHolder.radioButton.setChecked(items.get(position).selected);

            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row can be tapped, including rows whose slot has no recorded clicks.
            return true;
        }
    }
}
