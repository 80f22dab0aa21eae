/*
 * Shows a screen for editing three per-app playback numbers that arrive as intent extras, and
 * saves them to the default shared preferences under keys built from the app number and slot.
 * onCreate reads the extras, wires the views, sizes buttons and moves rows by orientation, then
 * fills the inputs through refreshFields and broadcasts a deactivate command. onDestroy broadcasts
 * activate, and onPause finishes the activity, so leaving the screen ends it. readInputs copies
 * text boxes into fields and refreshFields copies fields back, so every handler reads before it
 * rewrites.
 */
package com.pelrovik.fastclicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovik.autotapper.R;

public class ContextMenuActivity extends Activity {
    /**
     * Reused buffer for turning ints into strings; each use clears it first, so digits from an
     * earlier conversion never mix into the next.
     */
    private StringBuilder textBuilder = new StringBuilder(15);
    /**
     * Last string built by refreshFields; it is reassigned for each box, and the runnable for the
     * length box reads it.
     */
    private String text;
    /**
     * Both default to 0 when the extras are absent and only select the preference keys on save and
     * the app named in the refresh broadcast.
     */
    private int appNum, curSlot;
    private boolean bright;
    private boolean recordMode;
    private boolean isLandscape;

    /**
     * Edited values; they start from the extras (0 when absent), are updated by readInputs and are
     * written back to the boxes by refreshFields.
     */
    private int playbackLen;
    private int playbackRate;
    private int playbackDuration;

    private EditText playbackLenInput, playbackRateInput, playbackDurationInput, normalDurationInput, longpressDurationInput;
    private TextView playbackLenLabel, playbackLenHint;
    private TextView playbackRateLabel, playbackRateHint;
    private TextView pauseLabel, pauseHint, normalDurationLabel, longpressDurationLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_context_menu);
        getActionBar().hide();

        Intent i = getIntent();
        if (i != null)
        {
            appNum = i.getIntExtra("app_num", 0);
            curSlot = i.getIntExtra("cur_slot", 0);
            bright = i.getBooleanExtra("bright", false);
            recordMode = i.getBooleanExtra("record_mode", false);

            playbackLen = i.getIntExtra("playback_len", 0);
            playbackRate = i.getIntExtra("playback_rate", 0);
            playbackDuration = i.getIntExtra("playback_duration", 0);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.getBoolean("pref_free_clicks", false);
        sharedPref.getBoolean("pref_standard_mode_free", false);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        // A square display counts as portrait because only a strictly wider one is landscape; this
        // flag chooses focus, button height and the constraint changes below.
        isLandscape = (h < w);

        playbackLenInput = (EditText) findViewById(R.id.editText);
        playbackLenInput.setSelectAllOnFocus(true);
        if (!isLandscape)
        {
            // Focus goes to the length box only in portrait; with select-all-on-focus, typing
            // replaces the shown number instead of appending to it.
            playbackLenInput.requestFocus();
        }
        playbackRateInput = (EditText) findViewById(R.id.editText2);
        playbackRateInput.setSelectAllOnFocus(true);
        playbackDurationInput = (EditText) findViewById(R.id.editText3);
        playbackDurationInput.setSelectAllOnFocus(true);

        normalDurationInput = (EditText) findViewById(R.id.editText6);
        normalDurationInput.setSelectAllOnFocus(true);
        longpressDurationInput = (EditText) findViewById(R.id.editText7);
        longpressDurationInput.setSelectAllOnFocus(true);

        playbackLenLabel = (TextView) findViewById(R.id.textView);
        playbackLenHint = (TextView) findViewById(R.id.textView1a);
        playbackRateLabel = (TextView) findViewById(R.id.textView2);
        playbackRateHint = (TextView) findViewById(R.id.textView2a);
        pauseLabel = (TextView) findViewById(R.id.textView3);
        pauseHint = (TextView) findViewById(R.id.textView3a);
        normalDurationLabel = (TextView) findViewById(R.id.textView6);
        longpressDurationLabel = (TextView) findViewById(R.id.textView7);

        CheckBox brightCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        brightCheckBox.setChecked(bright);

        final CheckBox recordCheckBox = (CheckBox) findViewById(R.id.checkBox2);
        // Inputs are read before toggling so typed but unsaved numbers survive refreshFields
        // rewriting every box.
        recordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readInputs();
                recordMode = !recordMode;
                refreshFields();
            }
        });
        recordCheckBox.setChecked(recordMode);

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed values are read first, then both flags come from the checkboxes rather
                // than the fields; the checkboxes are hidden below, so they hold whatever the
                // extras and toggles set.
                readInputs();
                CheckBox brightCheckBox = (CheckBox) findViewById(R.id.checkBox1);
                bright = brightCheckBox.isChecked();
                CheckBox recordCheckBox = (CheckBox) findViewById(R.id.checkBox2);
                recordMode = recordCheckBox.isChecked();
                // The rate has a floor of 10 before saving, e.g. 4 or -1 becomes 10, while 10 and
                // above are kept.
                if (playbackRate < 10)
                {
                    playbackRate = 10;
                }

                textBuilder.delete(0, textBuilder.length());
                textBuilder.append(appNum);
                String appNumString = textBuilder.toString();
                int slot = curSlot;
                textBuilder.delete(0, textBuilder.length());
                textBuilder.append(slot);
                String slotString = textBuilder.toString();
                // Slot 0 gives keys without a slot part: app 3 with slot 0 gives playback_len_3,
                // with slot 2 gives playback_len-2_3.
                if (slot == 0)
                {
                    slotString = "";
                }
                else
                {
                    slotString = "-" + slotString;
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ContextMenuActivity.this);
                SharedPreferences.Editor spe = sp.edit();
                spe.putInt("playback_len" + slotString + "_" + appNumString, playbackLen);
                spe.putInt("playback_rate" + slotString + "_" + appNumString, playbackRate);
                spe.putInt("playback_duration" + slotString + "_" + appNumString, playbackDuration);
                // commit writes synchronously, so the values are stored before the refresh
                // broadcast is sent.
                spe.commit();

                // The refresh names only the app number, not the slot.
                Intent intent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "refresh_app_setting");
                intent.putExtra("app_num", appNum);
                sendBroadcast(intent);

                // Finishing leads to onDestroy, which broadcasts the activate command.
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without reading inputs or writing preferences.
                finish();
            }
        });

        TextView brightTextView = (TextView) findViewById(R.id.textView4);
        brightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox brightness_checkBox = (CheckBox) findViewById(R.id.checkBox1);
                brightness_checkBox.setChecked(!brightness_checkBox.isChecked());
            }
        });
        // Both checkbox rows are hidden here, so their click handlers only matter if this
        // visibility is changed.
        brightTextView.setVisibility(View.GONE);
        brightCheckBox.setVisibility(View.GONE);

        TextView recordTextView = (TextView) findViewById(R.id.textView5);
        recordTextView.setVisibility(View.GONE);
        recordCheckBox.setVisibility(View.GONE);
        recordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the checkbox listener, after flipping the box itself so its state
                // matches recordMode.
                CheckBox recordCheckBox = (CheckBox) findViewById(R.id.checkBox2);
                recordCheckBox.setChecked(!recordCheckBox.isChecked());
                readInputs();
                recordMode = !recordMode;
                refreshFields();
            }
        });

        if (!isLandscape)
        {
            final ViewGroup.LayoutParams params = saveButton.getLayoutParams();
            // Portrait button height is a sixth of the screen width, e.g. 1080 px gives 180 px;
            // landscape below uses a fourteenth, e.g. 1920 px gives 137 px.
            int buttonHeight = w / 6;
            params.height = buttonHeight;
            saveButton.setLayoutParams(params);
            final ViewGroup.LayoutParams params2 = cancelButton.getLayoutParams();
            params2.height = buttonHeight;
            cancelButton.setLayoutParams(params2);
        }
        else
        {
            final ViewGroup.LayoutParams params = saveButton.getLayoutParams();
            int buttonHeight = w / 14;
            params.height = buttonHeight;
            saveButton.setLayoutParams(params);
            final ViewGroup.LayoutParams params2 = cancelButton.getLayoutParams();
            params2.height = buttonHeight;
            cancelButton.setLayoutParams(params2);

            // In landscape the checkboxes and their labels are placed below the buttons
            ConstraintLayout cl = (ConstraintLayout) findViewById(R.id.layout);
            ConstraintSet cs = new ConstraintSet();
            cs.clone(cl);
            cs.connect(R.id.textView5, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            cs.connect(R.id.checkBox2, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            cs.connect(R.id.textView4, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            cs.connect(R.id.checkBox1, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            cs.connect(R.id.textView4, ConstraintSet.START, R.id.guideline2a, ConstraintSet.START, 0);
            cs.connect(R.id.checkBox1, ConstraintSet.START, R.id.textView4, ConstraintSet.END, 0);
            cs.applyTo(cl);

            ViewGroup.MarginLayoutParams cMarginParams = (ViewGroup.MarginLayoutParams) recordTextView.getLayoutParams();
            // Top margins of 236 dp for labels and 230 dp for checkboxes, converted by toPixels,
            // offset the rows from the cancel button bottom they were just attached to.
            cMarginParams.setMargins(0, toPixels(236), 0, 0);
            recordTextView.requestLayout();

            ViewGroup.MarginLayoutParams cMarginParams2 = (ViewGroup.MarginLayoutParams) recordCheckBox.getLayoutParams();
            cMarginParams2.setMargins(0, toPixels(230), 0, 0);
            recordCheckBox.requestLayout();

            ViewGroup.MarginLayoutParams cMarginParams3 = (ViewGroup.MarginLayoutParams) brightTextView.getLayoutParams();
            cMarginParams3.setMargins(0, toPixels(236), 0, 0);
            brightTextView.requestLayout();

            ViewGroup.MarginLayoutParams cMarginParams4 = (ViewGroup.MarginLayoutParams) brightCheckBox.getLayoutParams();
            cMarginParams4.setMargins(0, toPixels(230), 0, 0);
            brightCheckBox.requestLayout();
        }
        // Runs after every view is found, so it can fill all boxes and labels.
        refreshFields();

        Intent intent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
        // Paired with the activate broadcast in onDestroy, so the service is told to deactivate
        // only while this screen exists.
        intent.putExtra("command", "deactivate");
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
        intent.putExtra("command", "activate");
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        // Any pause, such as switching away, closes the screen, so the deactivated state does not
        // outlast it.
        finish();
        super.onPause();
    }

    /**
     * Writes the three numbers into their boxes and sets labels and hint visibility to one fixed
     * arrangement whatever recordMode is. runOnUiThread runs its action at once when called on the
     * UI thread, as from onCreate and click handlers, so the length box gets the length text
     * before text is reassigned.
     */
    private void refreshFields()
    {
        textBuilder.delete(0, textBuilder.length());
        textBuilder.append(playbackLen);
        text = textBuilder.toString();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playbackLenInput.setText(text);
            }
        });
        textBuilder.delete(0, textBuilder.length());
        textBuilder.append(playbackRate);
        text = textBuilder.toString();
        playbackRateInput.setText(text);
        textBuilder.delete(0, textBuilder.length());
        textBuilder.append(playbackDuration);
        text = textBuilder.toString();
        playbackDurationInput.setText(text);

        playbackLenLabel.setText(R.string.context_playback_len);
        playbackLenHint.setText(R.string.context_playback_len2);
        playbackLenHint.setVisibility(View.GONE);
        playbackRateLabel.setText(R.string.context_playback_rate);
        playbackRateHint.setVisibility(View.GONE);
        playbackRateHint.setText(R.string.context_playback_rate2);
        pauseLabel.setText(R.string.context_playback_pause);
        pauseHint.setVisibility(View.VISIBLE);
        pauseHint.setText(R.string.context_playback_pause2);
        normalDurationLabel.setVisibility(View.GONE);
        normalDurationInput.setVisibility(View.GONE);
        longpressDurationLabel.setVisibility(View.GONE);
        longpressDurationInput.setVisibility(View.GONE);
    }

    /**
     * Copies each box into its field only when the text parses as an int; empty, non-numeric or
     * out-of-range text (e.g. 9999999999 throws NumberFormatException) leaves the previous value
     * in place.
     */
    private void readInputs()
    {
        String s = playbackLenInput.getText().toString();
        if (s.length() != 0)
        {
            try {
                playbackLen = Integer.valueOf(s);
            }
            catch (NumberFormatException e) {}
        }
        s = playbackRateInput.getText().toString();
        if (s.length() != 0)
        {
            try {
                playbackRate = Integer.valueOf(s);
            }
            catch (NumberFormatException e) {}
        }
        s = playbackDurationInput.getText().toString();
        if (s.length() != 0)
        {
            try {
                playbackDuration = Integer.valueOf(s);
            }
            catch (NumberFormatException e) {}
        }
    }

    /**
     * Converts dp to pixels with the display density, e.g. 236 dp at density 2.0 gives 472 px; the
     * cast drops any fraction.
     */
    private int toPixels(int dp)
    {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
