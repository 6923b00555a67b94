/*
 * Supplies the ViewModelProvider.Factory for a fragment's lazily created view model. It returns
 * the host activity's default factory, so models are built the way the activity would build them.
 */
package com.dalvevan.telecardian.client.views;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ViewModelFactoryProducer extends Lambda implements Function0 {
    final Fragment fragment;

    @Override
    public final ViewModelProvider.Factory invoke() {
        // Throws if the fragment is not attached yet.
        ViewModelProvider.Factory factory = this.fragment.requireActivity().getDefaultViewModelProviderFactory();
        Intrinsics.checkNotNullExpressionValue(factory, "requireActivity().defaultViewModelProviderFactory");
        return factory;
    }

    public ViewModelFactoryProducer(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
