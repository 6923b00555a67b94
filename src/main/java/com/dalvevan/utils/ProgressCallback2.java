/*
 * Defines what a network task reports back to its caller, from the cancellation handle through
 * progress and result to the final call.
 */
package com.dalvevan.utils;

import android.content.Context;

import com.dalvevan.telecardian.client.utils.Cancelable;

/**
 * Receives the course of a network task. onProgress status codes: 1 started, 2 connected,
 * 3 reading, 7 upload (count = percent), -1 error, -2 no network, -3 forbidden.
 */
public interface ProgressCallback2<T> {
    /** The task, so the receiver can cancel it. */
    void setCancelable(Cancelable cancelable);

    /** Context for the connectivity check; may be null. */
    Context getContext();

    /**
     * For status 7, count runs from 0 to 100.
     */
    void onProgress(int status, int count, String message);

    void onResult(T result);

    /** Called last, with or without a result. */
    void onFinished();

    /** The task was not started: there is no network. */
    default void onNetworkUnavailable() {
    }
}
