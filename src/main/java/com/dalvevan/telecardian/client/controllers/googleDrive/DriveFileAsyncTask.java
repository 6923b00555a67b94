/*
 * Base AsyncTask for Drive file work: the background step delegates to computeResult, which
 * subclasses supply, and completion goes through deliverResult.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

import android.os.AsyncTask;

import drive.DriveFileInfo;

public class DriveFileAsyncTask extends AsyncTask<Void, Void, DriveFileInfo> {

    protected DriveSync.FileResult listener;
    protected Exception error;

    @Override
    protected DriveFileInfo doInBackground(Void... voids) {
        return computeResult(voids);
    }

    @Override
    protected void onPostExecute(DriveFileInfo result) {
        deliverResult(result);
    }

    protected DriveFileInfo computeResult(Void[] voids) {
        throw null;
    }

    /**
     * Reports the error if a subclass set one, otherwise the result; nothing happens without a
     * listener.
     */
    protected void deliverResult(DriveFileInfo result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess(result);
            }
        }
    }

}
