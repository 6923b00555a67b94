/*
 * Supplies the activity's default ViewModelProvider.Factory on demand; RecorderPayActivity hands
 * it to ViewModelLazy as the factory producer, so the factory is fetched only when the view model
 * is first requested.
 */
package com.dalvevan.telecardian.client.views;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RecorderPayActivity$onCreate$$inlined$viewModels$default$1 extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {

    @Override
    public final ViewModelProvider.Factory invoke() {
        ViewModelProvider.Factory defaultViewModelProviderFactory = this.activity.getDefaultViewModelProviderFactory();
        return defaultViewModelProviderFactory;
    }

    final ComponentActivity activity;

    public RecorderPayActivity$onCreate$$inlined$viewModels$default$1(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }
}
