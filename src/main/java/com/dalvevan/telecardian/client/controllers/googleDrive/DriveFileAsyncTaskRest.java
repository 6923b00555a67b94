/*
 * Creates one file in a Drive folder through the Drive REST client on an AsyncTask. The background
 * step builds metadata with the name and the single parent, creates the file with or without
 * content, and returns its id, or null on failure. The completion step then calls the callback
 * with either the stored error or that id.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collections;

public class DriveFileAsyncTaskRest extends AsyncTask<Void, Void, String> {
    private static final String TAG = DriveFileAsyncTaskRest.class.getSimpleName();
    private final String parentId;
    private final DriveSyncRest.FileResult callback;
    private Drive driveService;
    private AbstractInputStreamContent content;
    private String fileName;
    /**
     * Set only when the create call throws IOException; checked on completion to choose onError
     * over onSuccess.
     */
    private Exception error;

    public DriveFileAsyncTaskRest(Drive driveService, String parentId, AbstractInputStreamContent content, String fileName, DriveSyncRest.FileResult callback) {
        this.driveService = driveService;
        this.parentId = parentId;
        this.content = content;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(fileName);
        fileMetadata.setParents(Collections.singletonList(parentId));
        File file = null;
        try {
            // Content is attached only when its reported length is positive; otherwise a
            // metadata-only file is created.
            if (content.getLength() > 0) {
                file = driveService.files().create(fileMetadata, content)
                        .setFields("id, name, modifiedTime, createdTime")
                        .execute();
            } else {
                file = driveService.files().create(fileMetadata)
                        .setFields("id, name, modifiedTime, createdTime")
                        .execute();
            }
            return file.getId();
        } catch (IOException e) {
            Log.e(TAG, "Unable to create file", e);
            e.printStackTrace();
            // The error is kept for onPostExecute instead of being thrown, and null is returned.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String fileId) {
        super.onPostExecute(fileId);
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(fileId);
            }
        }
    }
}
