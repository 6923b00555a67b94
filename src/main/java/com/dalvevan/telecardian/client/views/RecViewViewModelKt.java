/*
 * Holds the log tag for the record view model, which is its simple class name.
 */
package com.dalvevan.telecardian.client.views;

public final class RecViewViewModelKt {
    private static final String TAG = RecViewViewModel.class.getSimpleName();

    public static final String getTag() {
        return TAG;
    }
}
