/*
 * Supplies CreationExtras for building LicenceAgreementViewModel: a non-null result from the given
 * extrasProducer is used, otherwise the hosting activity's default extras are.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LicenceAgreementFragmentCreationExtrasProducer extends Lambda<CreationExtras> implements Function0<CreationExtras> {
    final Function0 extrasProducer;
    final Fragment fragment;

    @Override
    public final CreationExtras invoke() {
            CreationExtras extras;
            CreationExtras producedExtras;
        // A producer returning null falls through to the activity defaults;
        // LicenceAgreementFragment passes null, so it always receives them.
        if (extrasProducer != null && (producedExtras = (CreationExtras)((Function0) this.extrasProducer).invoke()) != null) {
            extras = producedExtras;
        } else {
            // requireActivity throws when the fragment is not attached, so this must be invoked
            // while it is attached.
            extras = fragment.requireActivity().getDefaultViewModelCreationExtras();
            Intrinsics.checkNotNullExpressionValue(extras, "requireActivity().defaultViewModelCreationExtras");
        }
        return extras;
    }

    public LicenceAgreementFragmentCreationExtrasProducer(Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }
}
