/*
 * Displays the static instructions layout and sets the action bar title to the instructions
 * string.
 */
package com.pelrovik.fastclicker;

import android.app.Activity;
import android.os.Bundle;

import com.pelrovik.autotapper.R;

public class InstructionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        getActionBar().setTitle(R.string.pref_instructions);
    }
}
