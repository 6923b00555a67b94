/*
 * Turns task progress into on-screen feedback. The bar appears on status 1, a negative status with
 * a message shows a long toast, and onFinished hides the bar.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvevan.telecardian.client.utils.Cancelable;

/**
 * A ProgressCallback2 that shows progressBar (may be null) while the task runs and a toast with
 * the message of an error.
 */
public abstract class ProgressCallback<T> extends ResultCallback<T> {
    private final ProgressBar progressBar;

    public ProgressCallback(Context context, ProgressBar progressBar) {
        super(context);
        this.progressBar = progressBar;
    }

    @Override
    public void onProgress(int status, int count, String message) {
        // Other statuses, including the upload percent 7, change nothing here.
        if (status == 1 && progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        else if (status < 0 && message != null && getContext() != null)
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinished() {
        // The bar is hidden whatever the outcome, since onFinished comes after both results and
        // errors.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }
}
