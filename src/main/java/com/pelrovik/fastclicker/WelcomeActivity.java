/*
 * Runs a five-step setup wizard whose pages are stacked full-screen in one activity, where
 * currentStep and visibility switches decide which page shows. Buttons move from the welcome page
 * to the accessibility page, open accessibility settings, and later open the overlay-permission
 * screen. onResume checks progress each time the activity comes back. At step 2 it broadcasts a
 * "report" command and waits for a "ready" reply through ServiceReadyReceiver, which saves
 * pref_running and moves to step 3. At step 4, a granted overlay permission sends "show_overlay"
 * and moves to step 5.
 */
package com.pelrovik.fastclicker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pelrovik.autotapper.R;

public class WelcomeActivity extends Activity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the activity's whole
     * lifetime.
     */
    private ServiceReadyReceiver serviceReceiver;
    /**
     * Set true only by ServiceReadyReceiver and never reset here; while true, onResume sends no
     * report and the timeout shows no toast.
     */
    private boolean serviceRunning = false;
    /**
     * Wizard position from 1 to 5; onResume acts only when it is 2 or 4.
     */
    private int currentStep = 1;
    /**
     * Created with the activity on the main thread, so posted timeout checks run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Check posted by onResume and cancelled when the ready reply arrives or the activity is
     * destroyed.
     */
    private Runnable timeoutTask;
    private View firstPage, secondPage, thirdPage, fourthPage, fifthPage;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every page fills the activity and overlaps the others, so only visibility decides which
        // one is seen.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        LayoutInflater inflater = getLayoutInflater();
        firstPage = inflater.inflate(R.layout.activity_welcome, null);
        addContentView(firstPage, layoutParams);
        // Only the step-1 page starts visible; the other four are added hidden.
        firstPage.setVisibility(View.VISIBLE);

        secondPage = inflater.inflate(R.layout.activity_welcome2, null);
        addContentView(secondPage, layoutParams);
        secondPage.setVisibility(View.INVISIBLE);

        thirdPage = inflater.inflate(R.layout.activity_welcome3, null);
        addContentView(thirdPage, layoutParams);
        thirdPage.setVisibility(View.INVISIBLE);

        fourthPage = inflater.inflate(R.layout.activity_welcome4, null);
        addContentView(fourthPage, layoutParams);
        fourthPage.setVisibility(View.INVISIBLE);

        fifthPage = inflater.inflate(R.layout.activity_welcome5, null);
        addContentView(fifthPage, layoutParams);
        fifthPage.setVisibility(View.INVISIBLE);

        // Activity-level findViewById searches every page added above, so a button id from any of
        // the layouts resolves here.
        Button nextButton = findViewById(R.id.button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstPage.setVisibility(View.INVISIBLE);
                secondPage.setVisibility(View.VISIBLE);
                currentStep = 2;
            }
        });

        Button gotoButton = findViewById(R.id.button2);
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries a vendor-specific accessibility screen first and falls back to the
                // standard accessibility settings when no activity handles it.
                Intent intent = new Intent("com.samsung.accessibility.installed_service");
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                } else {
                    Bundle bundle = new Bundle();
                    // Component name as package/class, e.g.
                    // "com.pelrovik.fastclicker/com.pelrovik.fastclicker.AccService".
                    String showArgs = getPackageName() + "/" + AccService.class.getName();
                    // The same component string is passed both as a top-level extra and nested in
                    // the show_fragment_args bundle under the same key.
                    bundle.putString(":settings:fragment_args_key", showArgs);

                    intent.putExtra(":settings:fragment_args_key", showArgs);
                    intent.putExtra(":settings:show_fragment_args", bundle);
                }
                startActivity(intent);
            }
        });

        // This button can only be pressed on step 3, because hidden pages take no clicks and
        // ServiceReadyReceiver reveals that page.
        Button nextButton2 = findViewById(R.id.button3);
        nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdPage.setVisibility(View.INVISIBLE);
                fourthPage.setVisibility(View.VISIBLE);
                currentStep = 4;
            }
        });

        Button gotoButton2 = findViewById(R.id.button4);
        gotoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The package: URI opens the overlay permission page for this app itself instead
                // of a list of all apps.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });

        Button nextButton3 = findViewById(R.id.button5);
        nextButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity ends the wizard; onDestroy then unregisters the receiver
                // and removes the pending timeout.
                finish();
            }
        });

        serviceReceiver = new ServiceReadyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.fastclicker.ACT_LISTENER_SERVICE");

        // From API 33 the receiver is registered as not exported, so only this app and the system
        // can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceReceiver, filter);
        }
        // Assigned after registration, but registered receivers run on the main thread, so no
        // reply can be handled before onCreate returns.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Mirrors the registration in onCreate; skipping it would leave the receiver registered
        // after the activity is gone.
        unregisterReceiver(serviceReceiver);
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume at step 2, for example after returning from accessibility settings,
        // broadcasts a report request and allows 100 ms for a ready reply.
        if (currentStep == 2 && !serviceRunning) {
            Intent intent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "report");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            Log.d("MotionScroll", "report command sent");

            // Runs 100 ms after posting; if serviceRunning is still false then, it shows the
            // not-running toast.
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (!serviceRunning) {
                        Toast.makeText(getApplicationContext(), R.string.toast_service_not_running2, Toast.LENGTH_LONG).show();
                    }
                }
            };
            handler.postDelayed(timeoutTask, 100);
        }
        // Step 4 advances only once overlay permission is granted; otherwise the page stays and a
        // toast is shown, so the user can press the button again and retry.
        if (currentStep == 4){
            if (Settings.canDrawOverlays(this)) {
                Intent intent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "show_overlay");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                Log.d("MotionScroll", "show_overlay command sent");
                // Switching to the last page with currentStep 5 means later resumes fall through
                // both checks and do nothing.
                fourthPage.setVisibility(View.INVISIBLE);
                fifthPage.setVisibility(View.VISIBLE);
                currentStep = 5;
            } else {
                Toast.makeText(getApplicationContext(), R.string.toast_overlay_not_granted, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the wizard from step 2 to step 3 when a broadcast carries message "ready"; any other
     * message is ignored.
     */
    class ServiceReadyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MotionScroll", "MainActivity: Broadcast received");
            String message = intent.getStringExtra("message");
            if (message.equals("ready")) {
                Log.d("MotionScroll", "service ready");
                serviceRunning = true;
                // Stores the true flag under pref_running in the default preferences; apply writes
                // it asynchronously.
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("pref_running", serviceRunning);
                prefsEditor.apply();
                // Cancelling the pending check stops the not-running toast from appearing after a
                // successful reply.
                handler.removeCallbacks(timeoutTask);
                secondPage.setVisibility(View.INVISIBLE);
                thirdPage.setVisibility(View.VISIBLE);
                currentStep = 3;
            }
        }
    }
}
