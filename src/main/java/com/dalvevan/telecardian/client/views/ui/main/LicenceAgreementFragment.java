/*
 * Shows the licence text from an app asset in a WebView with two buttons. The CONSENT_REQUIRED
 * argument chooses between a consent screen, where accepting stores a flag in the LicenceAgreement
 * preferences and declining ends the process, and a read-only view with a single OK button. Either
 * way, pressing the first button sets accepted to true on the activity-scoped
 * LicenceAgreementViewModel.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.dalvevan.telecardian.client.databinding.LicenceAgreementFragmentBinding;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

public final class LicenceAgreementFragment extends Fragment {
    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws outside that window.
     */
    private LicenceAgreementFragmentBinding binding;
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(
            LicenceAgreementViewModel.class), new LicenceAgreementFragmentViewModelStoreProducer(this),
            new LicenceAgreementFragmentCreationExtrasProducer(null, this), new LicenceAgreementFragmentFactoryProducer(this));

    private final LicenceAgreementFragmentBinding getBinding() {
        LicenceAgreementFragmentBinding binding = this.binding;
        Intrinsics.checkNotNull(binding);
        return binding;
    }

    private final LicenceAgreementViewModel getViewModel() {
        return (LicenceAgreementViewModel) viewModel.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Bundle bundle = this.getArguments();
        // Without arguments the screen opens in read-only mode.
        boolean consentRequired = false;
        if (bundle != null) {
            consentRequired = bundle.getBoolean("CONSENT_REQUIRED");
        }
        this.binding = LicenceAgreementFragmentBinding.inflate(inflater, container, false);
        // The file name comes from the eula_file string resource and is loaded from the app's
        // assets directory.
        getBinding().baseLib_application_name.loadUrl("file:///android_asset/" + requireContext().getString(com.dalvevan.telecardian.client.R.string.eula_file));

        getBinding().baseLib_application_name.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intrinsics.checkNotNullParameter(view, "view");
                        Intrinsics.checkNotNullParameter(url, "url");
                        boolean handled = false;
                        // http and https links open in another app through ACTION_VIEW and mailto
                        // links go to SENDTO; any other scheme returns false, so the WebView loads
                        // it itself, such as another asset page.
                        if (!StringsKt.startsWith(url,"http://", false) && !StringsKt.startsWith(url,"https://", false)){
                            if (StringsKt.startsWith(url,"mailto:", false)) {
                                Intent mail = new Intent("android.intent.action.SENDTO", Uri.parse(url));
                                Context context = LicenceAgreementFragment.this.getContext();
                                Intrinsics.checkNotNull(context);
                                context.startActivity(mail);
                                handled = true;
                            }
                        } else {
                            view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            handled = true;
                        }
                        return handled;
                    }
                });

        // Read-only mode hides the second button and relabels the first as OK, which then reports
        // acceptance without storing it.
        if (!consentRequired) {
            getBinding().secondButton.setVisibility(View.GONE);
            getBinding().firstButton.setText(getText(android.R.string.ok));
        }
        // consentRequired is assigned twice and so is not effectively final; this copy lets the
        // lambda capture it.
        boolean saveAcceptance = consentRequired;
        LicenceAgreementFragment fragment = this;

        getBinding().firstButton.setOnClickListener((v) -> onAcceptClick(saveAcceptance, fragment, v));
        getBinding().secondButton.setOnClickListener((v) -> onDeclineClick(fragment, v));

		ConstraintLayout root = getBinding().getRootLayout();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    /**
     * The preference is written only in consent mode, and apply stores it asynchronously; accepted
     * is set in both modes.
     */
    private static void onAcceptClick(boolean consentRequired, LicenceAgreementFragment fragment, View it) {
        if (consentRequired) {
            fragment.requireContext().getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).edit().putBoolean("licenseAgreementAccepted", true).apply();
        }
        fragment.getViewModel().getAccepted().setValue(true);
    }

    /**
     * Finishes the activity if it is still attached, then halts the process; System.exit does not
     * return, so the throw is never reached in normal operation.
     */
    private static void onDeclineClick(LicenceAgreementFragment fragment, View it) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the fragment holds no reference to the destroyed view.
        this.binding = (LicenceAgreementFragmentBinding)null;
    }

}
