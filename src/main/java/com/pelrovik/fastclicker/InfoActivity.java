/*
 * Shows the about screen with its title, and sets LinkMovementMethod on the text view so taps on
 * link spans in its text are handled as links.
 */
package com.pelrovik.fastclicker;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.pelrovik.autotapper.R;

public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getActionBar().setTitle(R.string.pref_about);
        ((TextView) findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
