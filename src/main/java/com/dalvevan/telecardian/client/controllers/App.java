/*
 * Sets the app up at process start and then keeps logcat capture and the file sync alarm in step
 * with preferences. onCreate stores a default archive path on a first run, initializes helpers,
 * sends the device id to the notification setup and starts Drive sign-in. A listener sends changes
 * of "logging_enable" to updateLogging and changes of "sync_recorder_files_mode" or
 * "operation_mode" to updateSyncSchedule. onCreate also calls both once, so the state on startup
 * matches what is already stored.
 */
package com.dalvevan.telecardian.client.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.fcm.FirebaseUtils;
import com.dalvevan.telecardian.client.controllers.googleDrive.DiacardDriveSync;
import com.dalvevan.telecardian.client.controllers.service.FileSyncerService;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class App extends androidx.multidex.MultiDexApplication {
    private static final String TAG = "App";

    static {
        // The static block runs once when the class loads, before any instance is created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a listener referenced
     * nowhere else could be collected and stop receiving changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * The running logcat child process that writes to a file; null while logging is off.
     */
    private Process logcatProcess;

    public static void updateSyncSchedule(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defVal = context.getResources().getString(R.string.sync_recorder_files_mode_default);
        int val = FileUtils.parseInt(prefs.getString("sync_recorder_files_mode", defVal),
                FileUtils.parseInt(defVal));

        int interval = -1;

        // Sync is on only when operation_mode is 4. The file mode then picks the interval: 1 gives
        // 0, 2 gives 15, 3 gives 30, 4 gives 60. For example, mode 4 with "3" calls
        // startSyncAlarm(context, 30); any other mode or value leaves -1 and cancels the alarm.
        int mode = prefs.getInt("operation_mode", -1);
        if (mode == 4) {
            switch (val) {
                case 1:
                    interval = 0;
                    break;
                case 2:
                    interval = 15;
                    break;
                case 3:
                    interval = 30;
                    break;
                case 4:
                    interval = 60;
                    break;
            }
        }

        // An interval of 0 still starts the alarm; only the -1 default cancels it.
        if (interval >= 0) {
            FileSyncerService.startSyncAlarm(context, interval);
        } else {
            // cancel sync service
            FileSyncerService.stopSyncAlarm(context);
        }
    }

    /**
     * Sources are tried in order: ANDROID_ID, then the advertising id, then the stored id, then a new
     * random UUID. Whatever is chosen is written back, so a generated UUID is reused on later
     * calls. Synchronized so that concurrent first calls cannot store different UUIDs.
     */
    public static synchronized String getUniqueId(Context context) {
        String uniqueId;
        String dev_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SharedPreferences preferences = context.getSharedPreferences("unique_id", Context.MODE_PRIVATE);
        // An empty ANDROID_ID falls back to the advertising id; an exception from that lookup is
        // printed and then handled like an empty result.
        if (TextUtils.isEmpty(dev_id)) {
            try {
                dev_id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            if (TextUtils.isEmpty(dev_id)) {
                dev_id = preferences.getString("unique_id", null);
                if (dev_id == null) {
                    uniqueId = UUID.randomUUID().toString();
                } else {
                    uniqueId = dev_id;
                }
            } else {
                uniqueId = dev_id;
            }
        } else {
            uniqueId = dev_id;
        }

        // Written on every call, even when ANDROID_ID was used, so the preference holds the id
        // most recently returned.
        preferences.edit().putString("unique_id", uniqueId).apply();
        return uniqueId;
    }

    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("logging_enable".equals(key)) {
            updateLogging();
        } else if ("sync_recorder_files_mode".equals(key) ||
                "operation_mode".equals(key)) {
            updateSyncSchedule(this);
        }
    }

    private void updateLogging() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any earlier capture is stopped first, so switching the setting off, or on again, ends
        // the old process before a new one starts.
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
        if (prefs.getBoolean("logging_enable", getResources().getBoolean(R.bool.logging_enable_default))) {
            File logDir = new File(AppUtils.getLogDirectory(this));

            // Each enable writes to a new file named with the current time in milliseconds, so
            // earlier log files are kept.
            File logFile = new File(logDir, "logcat" + System.currentTimeMillis() + ".txt");
            // clear the log buffer, then stream it into the new file
            try {
                // The buffer is cleared before streaming, so the new file holds only entries
                // logged after this point.
                Runtime.getRuntime().exec("logcat -c");
                logcatProcess = Runtime.getRuntime().exec("logcat -v time -f " + logFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The flag defaults to true when it has never been stored.
        if (prefs.getBoolean("app_first_run", true)) {
            android.util.Log.d(TAG, "First run");
            // The archive path is preset only on API 30 and above, to the app-specific external
            // "ECG" directory.
            if (Build.VERSION.SDK_INT >= 30) {
                String defVal = getExternalFilesDir("ECG").getPath();
                prefs.edit().putString("archive_path", defVal).apply();
                android.util.Log.d(TAG, "archive_path " + defVal);
            }

        }

        AppUtils.init(this);

        FirebaseUtils.fetchAndSaveToken(this);
        // getUniqueId also stores the id, so it is saved at every startup.
        FirebaseUtils.syncNotificationKey(this, null, getUniqueId(this));

        new DiacardDriveSync(App.this, false).startSignIn();

        // The direct calls below are needed because the listener only fires on later changes, not
        // for the values already stored.
        preferenceListener = this::onPreferenceChanged;
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        updateLogging();
        updateSyncSchedule(this);
    }
}
