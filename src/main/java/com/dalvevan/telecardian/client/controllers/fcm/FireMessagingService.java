/*
 * Handles Firebase Cloud Messaging traffic for the app. New registration tokens go to
 * FirebaseUtils.syncNotificationKey, and data messages are dispatched on their msg_type. Type "1"
 * writes a conclusion into the local record file matching rec_no, updates the archive row, shows a
 * notification and uploads a msg_type "3" reply through DiacardDriveSync. Type "2" sets sent flags
 * on the listed archive rows and broadcasts a history update. Both handlers reach the archive
 * through the ContentResolver at Archive.Records.CONTENT_URI.
 */
package com.dalvevan.telecardian.client.controllers.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.googleDrive.DiacardDriveSync;
import com.dalvevan.telecardian.client.controllers.googleDrive.DriveSyncRest;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.views.RecViewActivity;
import com.dalvevan.utils.FileUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FireMessagingService extends FirebaseMessagingService {
    private static final String TAG = FireMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        // The client id is passed as null so that syncNotificationKey falls back to the saved one.
        Log.d(TAG, "Refreshed token");
        saveToken(token);
    }

    private void saveToken(String token) {
        FirebaseUtils.syncNotificationKey(this, token, null);
    }

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a data payload are only logged. A missing msg_type returns at once
        // without the done log, and unknown types reach the done log without any handling.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            /*
            msg_type:
            1 - conclusion for a record
            2 - records uploaded to the cloud
             */

            String msgType = remoteMessage.getData().get("msg_type");
            if (msgType == null) {
                return;
            }

            if (msgType.equals("1")) {
                handleConclusionMessage(remoteMessage);
            } else if (msgType.equals("2")) {
                markRecordsSent(remoteMessage);
            }
            logShortTaskDone();
        }
    }

    /**
     * msg_content must be a JSON object holding a string "conclusion". If parsing fails, the
     * method returns without touching any record or sending a reply.
     */
    private void handleConclusionMessage(RemoteMessage remoteMessage) {

        String recordNo = remoteMessage.getData().get("record_no");
        String msgContent = remoteMessage.getData().get("msg_content");
        String msgNo = remoteMessage.getData().get("msg_no");
        String msgFileName = remoteMessage.getData().get("msg_file_name");

        String conclusion;
        try {
            JSONObject jsonObject = new JSONObject(msgContent);
            conclusion = jsonObject.getString("conclusion");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Stays true when no archive row has this rec_no or the query returns null, so the reply
        // is still sent in those cases.
        boolean delivered = true;
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(Archive.Records.CONTENT_URI, new String[]{"_id", "file_name"},
                "rec_no=?", new String[]{String.valueOf(recordNo)}, null);
        // Only the first matching row is used, even if several rows share the rec_no.
        if (c != null && c.moveToFirst()) {
            String recFileName = c.getString(c.getColumnIndex("file_name"));
            long recId = c.getLong(c.getColumnIndex("_id"));

            BseRecordFile recordFile = null;
            // Reset to false so that any exception while opening, updating or flushing the record
            // suppresses the reply.
            delivered = false;
            try {
                recordFile = new BseRecordFile(this, recFileName, 1);
                recordFile.getAdditionalInfo().setConclusion(conclusion);
                recordFile.flush();
                ContentValues values = new ContentValues();
                // After the record file has been flushed, the row's modified column is set to the
                // current time in milliseconds.
                values.put("modified", System.currentTimeMillis());
                Uri updateUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId);
                getContentResolver().update(updateUri, values, null, null);
                delivered = true;

                // The notification comes after delivered is set, so a failure while showing it
                // still lets the reply go out.
                showNotification(getString(R.string.fcm_new_message, recordFile.getPatientInfo().name), recFileName, recId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // recordFile is null only when the constructor threw. Otherwise the file is closed on
            // both the success and the failure path.
            if (recordFile != null) {
                recordFile.close();
            }
        }

        if (c != null) {
            c.close();
        }

        // The reply is sent unless writing the conclusion into a matching record failed.
        if (delivered) {
            sendConclusionNotify(recordNo, msgFileName, msgNo);
        }
    }

    private void sendConclusionNotify(String recordNo, String msgFileName, String msgNo) {
        // The new extension is ".smsg" followed by msg_no, for example ".smsg5" when msg_no is
        // "5".
        String fileName = FileUtils.replaceExtension(msgFileName,".smsg" + msgNo);

        // create json response
        DiacardDriveSync connection = new DiacardDriveSync(this, true);

        byte[] contents = null;
        JSONObject json = new JSONObject();
        try {
            json.put("msg_type", "3");
            json.put("record_no", recordNo);
            json.put("msg_no", msgNo);
            json.put("msg_file_name", msgFileName);
            // The time is formatted in UTC, with milliseconds and without a zone suffix.
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
            format.setTimeZone(time.getTimeZone());
            String timeStr = format.format(time.getTime());
            json.put("time", timeStr);
            contents = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The upload runs asynchronously. Success is ignored and errors are only logged, so this
        // method never learns the outcome.
        connection.uploadAsync(new DriveSyncRest.FileResult() {
                                   @Override
                                   public void onSuccess(String s) {
                                   }

                                   @Override
                                   public void onError(Exception ex) {
                                       Log.e(FireMessagingService.getTag(), "Error Create Conclusion Notify File");
                                       ex.printStackTrace();
                                   }
                               },
                fileName,
                contents
        );

    }

    /**
     * Gives the anonymous upload callback the class log tag.
     */
    static String getTag() {
        return TAG;
    }

    private void markRecordsSent(RemoteMessage remoteMessage) {
        // record_nos is a comma-separated list, and its entries are used exactly as given, without
        // trimming.
        String recordNosText = remoteMessage.getData().get("record_nos");
        if (recordNosText == null) {
            return;
        }

        boolean changed = false;
        String[] recordNos = recordNosText.split(",");

        // Builds one placeholder per entry, joined with OR. For example, "12,15" gives "rec_no=?
        // OR rec_no=?" with the arguments "12" and "15".
        String[] args = new String[recordNos.length];
        Arrays.fill(args, "rec_no=?");
        String selection = TextUtils.join(" OR ", args);

        Cursor c = getContentResolver().query(Archive.Records.CONTENT_URI, new String[]{
                        "_id",
                        "file_name",
                        "sent",
                },
                selection,
                recordNos, null);

        while (c != null && c.moveToNext()) {
            String filename = c.getString(c.getColumnIndex("file_name"));
            long recId = c.getLong(c.getColumnIndex("_id"));
            int sent = c.getInt(c.getColumnIndex("sent"));

            // ignore if already sent and confirmed
            if ((sent & 0x200) != 0 && (sent & 0x400) != 0) {
                continue;
            }

            // Both 0x200 and 0x400 are OR-ed in, and any other bits of sent are kept. A row with
            // only one of the two bits set is updated as well.
            sent |= 0x200 | 0x400;
            ContentValues values = new ContentValues();
            values.put("sent", sent);
            Uri updateUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId);
            getContentResolver().update(updateUri, values, null, null);
            changed = true;
        }

        if (c != null) {
            c.close();
        }

        // The history update is broadcast only if at least one row was changed.
        if (changed) {
            AppUtils.sendServiceMessage(this, getString(R.string.history_need_update));
        }
    }

    /**
     * Create and show a simple notification that opens the given record.
     */
    private void showNotification(String message, String filename, long recordId) {
        // RecViewActivity receives MODE 0, the record file name and the archive row id.
        Intent intent = new Intent(this, RecViewActivity.class);
        intent.putExtra("MODE", 0);
        intent.putExtra("FILE_NAME", filename);
        intent.putExtra("REC_ID", recordId);
        // A unique action makes each Intent differ under Intent.filterEquals. With the shared
        // request code 0, each notification therefore gets its own PendingIntent instead of
        // matching an earlier one.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                AppUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT));

        // The same string resource is the channel id for both the builder and the channel.
        String packageName = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, packageName)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.new_message))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Channel human readable title";
            // Recreating an existing channel id keeps the importance it was first given. On
            // Android O and later, that channel importance, not setPriority, decides how the
            // notification is shown.
            NotificationChannel channel = new NotificationChannel(packageName,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The notification id is the row id cast to int, so a later notification for the same
            // record replaces the earlier one.
            notificationManager.notify((int) recordId, notificationBuilder.build());
        }
    }

    private void logShortTaskDone() {
        Log.d(TAG, "Short lived task is done.");
    }
}
