/*
 * Reacts to system broadcasts. On shutdown it stops DeviceService. After boot it opens
 * MainActivity when the autostart_enable preference is true; if that preference was never stored,
 * a boolean resource supplies the value.
 */
package com.dalvevan.telecardian.client.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.service.DeviceService;
import com.dalvevan.telecardian.client.views.MainActivity;

public class BootReceiver extends BroadcastReceiver {
    final String tag = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "onReceive " + intent.getAction());

        // Actions are compared ignoring case, and both checks run for every broadcast received.
        if (Intent.ACTION_SHUTDOWN.equalsIgnoreCase(intent.getAction())) {
            Log.i(tag, "Shutdown event");
            Intent serviceIntent = new Intent(context, DeviceService.class);
            context.stopService(serviceIntent);
        }

        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean autostart = prefs.getBoolean("autostart_enable", context.getResources().getBoolean(R.bool.default_autostart_enable));
            if (autostart) {
                Log.i(tag, "Boot complete event");
                Intent activityIntent = new Intent(context, MainActivity.class);
                // Needed because the activity is started from a receiver's Context, which has no
                // task of its own.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
        }
    }
}
