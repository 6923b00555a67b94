/*
 * Turns progress status callbacks into UI. Status 1 opens a cancelable progress dialog, statuses
 * -1 and -2 show a connection-error toast, and any other status is ignored. Cancelling the dialog
 * calls the Cancelable last given to setCancelable, and onFinished dismisses the latest dialog.
 */
package com.dalvevan.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.utils.Cancelable;

public abstract class ProgressDialogController implements ProgressCallback2 {

    private final Context context;
    private ProgressDialog progressDialog;
    private Cancelable cancelable;

    public ProgressDialogController(Context context) {
        this.context = context;
    }

    private void onProgressCancelled(DialogInterface dialogInterface) {
        // If setCancelable was never called or was given null, cancelling only closes the dialog.
        if(cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public void onProgress(int status, int percent, String message) {
        switch (status) {
            case 1:
                // Each status 1 replaces the stored dialog, so onFinished closes only the
                // latest one.
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(context.getString(R.string.app_name));
                progressDialog.setMessage(context.getString(R.string.operation_in_progress));
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(dialog -> onProgressCancelled(dialog));
                progressDialog.show();
                break;
            case -1:
            case -2:
                Toast.makeText(context, context.getString(R.string.tcp_connection_error), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void setCancelable(Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void onFinished() {
        // Covers the case where status 1 never arrived and so no dialog was created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }
}
