/*
 * Turns system screen and configuration broadcasts into commands for the app: screen off becomes
 * "deactivate", unlock (user present) becomes "activate", and a configuration change becomes
 * "configuration_changed". Each command goes out as a "command" extra on a new broadcast with the
 * ACC_LISTENER_SERVICE action.
 */
package com.pelrovik.fastclicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String command = "";
        Intent intentCommand;
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            intentCommand = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
            command = "deactivate";
        }
        else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            intentCommand = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
            command = "activate";
        } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            intentCommand = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
            command = "configuration_changed";
        }
        else {
            // Any other action is dropped without sending anything.
            return;
        }
        intentCommand.putExtra("command", command);
        // Setting the package limits delivery of the command to receivers inside this app.
        intentCommand.setPackage(context.getPackageName());
        context.sendBroadcast(intentCommand);
    }
}
