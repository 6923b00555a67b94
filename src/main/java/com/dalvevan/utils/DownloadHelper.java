/*
 * Opens the file behind a URL, first downloading it into the public Downloads folder when no file
 * with the same name is there. download either opens the existing copy or enqueues a
 * DownloadManager request, records the request's id in the shared static set and registers the
 * static receiver. When a completion broadcast arrives for a recorded id, checkDownloadStatus
 * queries that download. On success it drops the id and opens the saved file through openFile.
 */
package com.dalvevan.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public abstract class DownloadHelper {

    /**
     * Ids of downloads started by download; completion broadcasts for any other id are ignored.
     */
    private static Set downloadIds = new HashSet();

    private static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
                long downloadId = intent.getLongExtra("extra_download_id", 0);
                // The long id is boxed for contains, so it matches the Long values added after
                // enqueue.
                if (getDownloadIds().contains(downloadId)) {
                    DownloadHelper.onDownloadComplete(context, downloadId);
                }
            }
        }
    };

    static Set getDownloadIds() {
        return downloadIds;
    }

    static void onDownloadComplete(Context context, long downloadId) {
        checkDownloadStatus(context, downloadId);
    }

    public static void download(Context context, String fileUrl) {
        Uri fileUri;

        // The name is everything after the last slash, so "a/b/report.pdf" gives "report.pdf". A
        // URL with no slash yields the whole string, and any query part stays in the name.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
        String fileUriString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName;
        File sdCardFile = new File(fileUriString);
        // The check uses only the file name, so a different URL ending in the same name opens the
        // existing file instead of downloading.
        if (!sdCardFile.exists()) {
            try {
                if (!fileUrl.isEmpty()) {
                    fileUri = Uri.parse(fileUrl);
                    context.registerReceiver(downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
                    DownloadManager.Request request = new DownloadManager.Request(fileUri);
                    request.setTitle(fileName);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(0);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (manager != null) {
                        long downloadId = manager.enqueue(request);
                        getDownloadIds().add(downloadId);
                    }
                }
            } catch (IllegalStateException e) {
                // setDestinationInExternalPublicDir throws this when the external Downloads
                // directory cannot be used, and the toast reports that case as a missing SD card.
                Toast.makeText(context, "Please insert an SD card to download file", Toast.LENGTH_SHORT).show();
            }
        } else {
            fileUri = Uri.fromFile(sdCardFile);
            openFile(context, fileUri, getMimeType(fileUrl));
        }
    }

    private static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    private static void checkDownloadStatus(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        if (manager != null) {
            Cursor c = manager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("status");
                int status = c.getInt(columnIndex);
                int fileNameIndex = c.getColumnIndex("local_uri");
                String savedFilePath = c.getString(fileNameIndex);
                String mimeType = c.getString(c.getColumnIndex("media_type"));
                // Only status 8 with a local URI opens the file and removes the id; for any other
                // status the id stays in the set.
                if (status == 8 && savedFilePath != null) {
                    getDownloadIds().remove(downloadId);
                    openFile(context, Uri.parse(savedFilePath), mimeType);
                }
            }
            c.close();
        }
    }

    private static void openFile(Context context, Uri uri, String mimeType) {
        if (uri != null) {
            // Plain file URIs are wrapped through the FileProvider authority so that the viewing
            // app can be granted read access; URIs with other schemes pass through unchanged.
            if ("file".equals(uri.getScheme())) {
                uri = FileProvider.getUriForFile(context, "com.dalvevan.fileprovider", new File(uri.getPath()));
            }
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(uri, mimeType);
            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // When no installed app handles the type, the exception is swallowed and nothing
                // is shown.
                context.startActivity(target);
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
