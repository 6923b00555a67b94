/*
 * Runs a periodic wait for device files, driven by AlarmManager. startSyncAlarm either starts this
 * service once, when the interval is zero, or schedules it to start every checkInterval minutes.
 * The first run is aligned by computeNextAlignedTime. Each start binds a RecorderServiceHelper,
 * asks it to wait for files and requests the sync state. Replies come back through handleMessage,
 * which ends the wait and unbinds on a scheduled run in these cases: the sync list is empty, an
 * entry has needPatient set, a new file is announced, or connection state 0 lasts over a minute.
 * stopSyncAlarm cancels the alarm and sends a running instance a negative interval.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalvevan.telecardian.client.models.SyncFileInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class FileSyncerService extends Service implements DeviceServiceHelper.HelperCallback {

    private static final String logTag = FileSyncerService.class.getSimpleName();

    /**
     * Created in onCreate with id 0 and this service as callback, bound in onStartCommand and
     * unbound by finishWaitFiles.
     */
    private RecorderServiceHelper recorderHelper;
    /**
     * Minutes between alarm starts, read from the INTERVAL extra of the latest start. 0 marks a
     * one-shot start, which never ends its wait from handleMessage; a negative value ends the wait
     * at once.
     */
    private int interval;

    /**
     * Time of the latest accepted start, so handleMessage allows a full minute of connection state
     * 0 before giving up.
     */
    private long lastConnectTime;

    private static void cancelSyncAlarm(Context context) {
        Log.e(logTag, "Cancel FileSync Alarm");
        // Rebuilds the PendingIntent with the same request code 1 and intent so it matches the one
        // startSyncAlarm registered; FLAG_NO_CREATE yields null when none exists, and then nothing
        // is cancelled.
        PendingIntent pintent = getServicePendingIntent(context, 1, createServiceIntent(context), PendingIntent.FLAG_NO_CREATE);

        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarm != null && pintent != null) {
            alarm.cancel(pintent);
            // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup
            // finds nothing.
            pintent.cancel();
        }
    }

    private boolean containsNeedPatient(ArrayList<SyncFileInfo> filesSyncList) {
        for (int i = 0; i < filesSyncList.size(); i++) {
            SyncFileInfo info = filesSyncList.get(i);
            // Null entries are skipped, and one flagged entry is enough.
            if (info != null && info.needPatient) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {

            // state notification
            case 570:
                if (bundle != null) {
                    if (bundle.containsKey("CONNECT_STATE")) {
                        int connectState = bundle.getInt("CONNECT_STATE");
                        Log.e(logTag, "connectState " + connectState);
                        // Every connection report restarts the helper's wait before deciding
                        // whether to end it.
                        recorderHelper.startWaitFiles();
                        // Ends only for state 0, more than 60000 ms since onStartCommand, and a
                        // scheduled run; e.g. a report 45 s after start keeps waiting.
                        if (connectState == 0 && System.currentTimeMillis() - lastConnectTime > 60000 && interval != 0) {
                            finishWaitFiles();
                        }
                    }
                    if (bundle.containsKey("FILES_SYNC_LIST")) {
                        ArrayList<SyncFileInfo> filesSyncList = (ArrayList<SyncFileInfo>) bundle.getSerializable("FILES_SYNC_LIST");
                        // An empty list or any needPatient entry ends a scheduled run, while a
                        // null list or one without flagged entries keeps waiting.
                        if (filesSyncList != null && (filesSyncList.size() == 0 || containsNeedPatient(filesSyncList))) {
                            if (interval != 0) {
                                finishWaitFiles();
                            }
                        }
                    }
                }
                break;

            // files sync list
            case 10562: {
                if (bundle != null) {
                    if (bundle.containsKey("FILES_SYNC_LIST")) {
                        ArrayList<SyncFileInfo> filesSyncList = (ArrayList<SyncFileInfo>) bundle.getSerializable("FILES_SYNC_LIST");
                        if (filesSyncList != null && (filesSyncList.size() == 0 || containsNeedPatient(filesSyncList))) {
                            if (interval != 0) {
                                finishWaitFiles();
                            }
                        }
                    }
                }
                break;
            }
            // new file available
            case 10563:
                if (interval != 0) {
                    finishWaitFiles();
                }
                break;
        }
        // Every code, known or not, is logged and reported as handled.
        Log.e(logTag, "msg " + msg.what + " " + msg.arg1 + " " + msg.arg2);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(logTag, "onCreate");
        recorderHelper = new RecorderServiceHelper(this, 0, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(logTag, "onDestroy");
    }


    /**
     * Only the helper's wait and binding end; the service itself keeps running.
     */
    private void finishWaitFiles() {
        Log.e(logTag, "finishWaitFiles");
        if (recorderHelper != null) {
            recorderHelper.stopWaitFiles();
            recorderHelper.unbindDeviceService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; with no extras there is nothing
        // to run, so it is not kept sticky.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        Bundle bundle = intent.getExtras();
        // Without extras the interval from the previous start is kept.
        if (bundle != null) {
            interval = bundle.getInt("INTERVAL");
        }
        Log.e(logTag, "onStartCommand mInterval " + interval);

        if (interval < 0) {
            finishWaitFiles();
            return START_NOT_STICKY;
        }

        lastConnectTime = System.currentTimeMillis();

        // Binds once; later alarm starts reuse the binding and just restart the wait and re-query
        // the state.
        if (!recorderHelper.isBound()) {
            recorderHelper.bindDeviceService();
        }

        recorderHelper.startWaitFiles();
        recorderHelper.getFilesSyncState();

        return START_STICKY;
    }

    private static Intent createServiceIntent(Context context) {
        return new Intent(context, FileSyncerService.class);
    }

    public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // FLAG_IMMUTABLE exists from API 23, so it is added only there; older releases get the
        // flags unchanged.
        if (Build.VERSION.SDK_INT >= 23) {
            return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
    }


    private static long computeNextAlignedTime(long t, int offset, int cyclePeriod) {

        // Example with offset 5 and cyclePeriod 15: at 10:17:42, min 17 ≥ 5, so alignPoint = 15 -
        // (12 % 15) = 3, giving 10:20:00.000. At 10:03, alignPoint = 2, giving 10:05. At exactly
        // 10:05 it is 15, so the current minute is never returned.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);

        int min = c.get(Calendar.MINUTE);

        int alignPoint;

        if (min < offset) {
            alignPoint = offset - min;
        } else {
            alignPoint = cyclePeriod - (min - offset) % cyclePeriod;
        }

        // Seconds and milliseconds are cleared before minutes are added, so the result falls on a
        // whole minute.
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.MINUTE, alignPoint);

        return c.getTimeInMillis();
    }

    private static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (FileSyncerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startSyncAlarm(Context context, int checkInterval) {
        // Any earlier alarm is cancelled, and a running instance told to finish, before the new
        // schedule is set.
        stopSyncAlarm(context);

        Intent intent = createServiceIntent(context);

        boolean alarmUp = getServicePendingIntent(context, 1, intent, PendingIntent.FLAG_NO_CREATE) != null;
        if (alarmUp) {
            Log.e(logTag, "Alarm is already active");
            return;
        }
        intent.putExtra("INTERVAL", checkInterval);
        // Zero means one immediate run with no alarm; a failure to start is swallowed.
        if (checkInterval == 0) {
            try {
                context.startService(intent);
            } catch (Exception e) {
            }
            return;
        }

        // cyclePeriod is never zero here because zero returned above.
        long startTime = computeNextAlignedTime(System.currentTimeMillis(), 5, checkInterval);

        PendingIntent pintent = getServicePendingIntent(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        if (alarm != null) {
            Log.e(logTag, "setRepeating");
            // Repeats every checkInterval minutes, e.g. 15 gives 900000 ms; the long literal keeps
            // the product from overflowing int.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, startTime, checkInterval * 60000L, pintent);
        }
    }

    public static void stopSyncAlarm(Context context) {
        cancelSyncAlarm(context);

        // Only a running instance gets the -1 interval, so stopping never starts the service just
        // to end it.
        if (isServiceRunning(context)) {
            Intent intent = createServiceIntent(context);
            intent.putExtra("INTERVAL", -1);
            context.startService(intent);
        }
    }

    /**
     * Needed by the helper callback; this service has no activity to start, so requests are
     * ignored.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
    }
}
