/*
 * Wraps the views of the licence_agreement_fragment layout. inflate() creates the layout and hands
 * it to bind(), which looks up the two buttons and the web view by id and throws if any of them is
 * absent. The root view is stored twice, as rootLayout and as layout, and getRootLayout() returns
 * it.
 */
package com.dalvevan.telecardian.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dalvevan.telecardian.client.R;
import com.google.android.material.button.MaterialButton;

public final class LicenceAgreementFragmentBinding {
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    public final MaterialButton firstButton;
    @NonNull
    public final MaterialButton secondButton;
    @NonNull
    public final ConstraintLayout layout;
    @NonNull
    public final WebView baseLib_application_name;

    /**
     * Private, so instances come only from bind(), after every child view has been found.
     */
    private LicenceAgreementFragmentBinding(@NonNull ConstraintLayout constraintLayout, @NonNull MaterialButton materialButton, @NonNull MaterialButton materialButton2, @NonNull ConstraintLayout constraintLayout2, @NonNull WebView webView) {
        this.rootLayout = constraintLayout;
        this.firstButton = materialButton;
        this.secondButton = materialButton2;
        this.layout = constraintLayout2;
        this.baseLib_application_name = webView;
    }

    @NonNull
    public static LicenceAgreementFragmentBinding bind(@NonNull View view) {
        // Resource ids of the required child views
        int i = R.id.accept_button;
        // i always holds the id currently being looked up, so the exception below names the first
        // missing view. For example, if decline_button is absent, i is R.id.decline_button and the
        // message ends with that id's resource name.
        MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.accept_button);
        if (materialButton != null) {
            i = R.id.decline_button;
            MaterialButton materialButton2 = (MaterialButton) ViewBindings.findChildViewById(view, R.id.decline_button);
            if (materialButton2 != null) {
                // The root itself is cast, so a layout whose root is not a ConstraintLayout fails
                // here with ClassCastException rather than with the missing-view error.
                ConstraintLayout constraintLayout = (ConstraintLayout) view;
                i = R.id.licence_web_view;
                WebView webView = (WebView) ViewBindings.findChildViewById(view, R.id.licence_web_view);
                if (webView != null) {
                    return new LicenceAgreementFragmentBinding(constraintLayout, materialButton, materialButton2, constraintLayout, webView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @NonNull
    public static LicenceAgreementFragmentBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Inflates without attaching so that the parent's layout parameters still apply, then
        // attaches by hand only when z is true. z true needs a non-null viewGroup.
        View inflate = layoutInflater.inflate(R.layout.licence_agreement_fragment, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @NonNull
    public ConstraintLayout getRootLayout() {
        return this.rootLayout;
    }
}
