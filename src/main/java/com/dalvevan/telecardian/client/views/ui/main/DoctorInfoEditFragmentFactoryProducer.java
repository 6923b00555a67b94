/*
 * Returns the hosting activity's default ViewModelProvider.Factory, so DoctorEditInfoViewModel is
 * created by that factory rather than by a factory of the fragment's own.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DoctorInfoEditFragmentFactoryProducer extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    final Fragment fragment;

    @Override
    public final ViewModelProvider.Factory invoke() {
        // Runs lazily when the view model is first requested; requireActivity throws if the
        // fragment is not attached at that moment.
        ViewModelProvider.Factory factory = fragment.requireActivity().getDefaultViewModelProviderFactory();
        Intrinsics.checkNotNullExpressionValue(factory, "requireActivity().defaultViewModelProviderFactory");
        return factory;
    }

    public DoctorInfoEditFragmentFactoryProducer(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
