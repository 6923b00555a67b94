/*
 * Forwards a notification button press to the upload service as a request with the cancel-upload
 * extra set.
 */
package com.dalvevan.telecardian.client.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvevan.telecardian.client.controllers.service.UploadService;

public class NotificationButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, UploadService.class);
        serviceIntent.putExtra("CANCEL_UPLOAD", true);
        context.startService(serviceIntent);
    }
}
