/*
 * Base for callbacks that need only the result. Subclasses implement the rest of
 * ProgressCallback2, while progress, finish and the cancel hookup do nothing, and getContext
 * returns the context given to the constructor.
 */
package com.dalvevan.utils;

import android.content.Context;

import com.dalvevan.telecardian.client.utils.Cancelable;

/**
 * A ProgressCallback2 for callers that only want the result and the end: progress is ignored.
 */
public abstract class ResultCallback<T> implements ProgressCallback2<T> {
    private final Context context;
    public ResultCallback(Context context) {
        this.context = context;
    }

    /** Nothing here cancels the task. */
    @Override
    public void setCancelable(Cancelable cancelable) {
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onProgress(int status, int count, String message) {
    }

    @Override
    public void onFinished() {
    }
}
