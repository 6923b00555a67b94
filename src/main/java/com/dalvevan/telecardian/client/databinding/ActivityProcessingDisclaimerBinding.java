/*
 * Gives typed access to the activity_processing_disclaimer views. inflate builds the layout, and
 * bind checks it for the WebView, failing at once if the WebView is absent.
 */
package com.dalvevan.telecardian.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvevan.telecardian.client.R;

/**
 * Binding of activity_processing_disclaimer: the root FrameLayout and its WebView.
 */
public final class ActivityProcessingDisclaimerBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final WebView webView;

    private ActivityProcessingDisclaimerBinding(@NonNull FrameLayout rootView, @NonNull WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @NonNull
    public static ActivityProcessingDisclaimerBinding bind(@NonNull View view) {
        // The search covers the root's children and their subtrees, but not the root itself.
        WebView webView = ViewBindings.findChildViewById(view, R.id.webView);
        if (webView == null) {
            // The message names the missing id's resource, so a layout and binding that disagree
            // fail here rather than at a later use.
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.webView)));
        }
        // The root must be a FrameLayout; any other root type throws ClassCastException.
        return new ActivityProcessingDisclaimerBinding((FrameLayout) view, webView);
    }

    @NonNull
    public static ActivityProcessingDisclaimerBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // Inflated without a parent, so layout params from the root's XML are not applied and the
        // caller attaches the root itself.
        return bind(layoutInflater.inflate(R.layout.activity_processing_disclaimer, null, false));
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
