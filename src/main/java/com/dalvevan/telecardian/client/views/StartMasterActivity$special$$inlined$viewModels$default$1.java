/*
 * Supplies the factory for the licence view model's lazy holder. Each call returns the activity's
 * default ViewModelProvider factory, and a null result throws instead of being returned. The
 * holder calls it only when the model is first needed, not when the activity is constructed.
 */
package com.dalvevan.telecardian.client.views;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StartMasterActivity$special$$inlined$viewModels$default$1 extends Lambda implements Function0 {
    final ComponentActivity $this_viewModels;

    public StartMasterActivity$special$$inlined$viewModels$default$1(ComponentActivity componentActivity) {
        super(0);
        this.$this_viewModels = componentActivity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        ViewModelProvider.Factory factory = this.$this_viewModels.getDefaultViewModelProviderFactory();
        Intrinsics.checkNotNullExpressionValue(factory, "defaultViewModelProviderFactory");
        return factory;
    }
}
