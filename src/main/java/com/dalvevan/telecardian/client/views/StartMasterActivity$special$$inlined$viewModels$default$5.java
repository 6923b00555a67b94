/*
 * Supplies the store for the patient view model: the activity's own ViewModelStore. The instance
 * is therefore kept across configuration changes such as rotation instead of being rebuilt. A null
 * store throws rather than being returned.
 */
package com.dalvevan.telecardian.client.views;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StartMasterActivity$special$$inlined$viewModels$default$5 extends Lambda implements Function0 {
    final ComponentActivity $this_viewModels;

    public StartMasterActivity$special$$inlined$viewModels$default$5(ComponentActivity componentActivity) {
        super(0);
        this.$this_viewModels = componentActivity;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore store = this.$this_viewModels.getViewModelStore();
        Intrinsics.checkNotNullExpressionValue(store, "viewModelStore");
        return store;
    }
}
