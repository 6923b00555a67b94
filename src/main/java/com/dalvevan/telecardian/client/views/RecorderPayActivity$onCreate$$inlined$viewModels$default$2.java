/*
 * Supplies the activity's ViewModelStore on demand; RecorderPayActivity hands it to ViewModelLazy
 * as the store producer, so the view model is kept in, and reused from, that activity's store.
 */
package com.dalvevan.telecardian.client.views;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RecorderPayActivity$onCreate$$inlined$viewModels$default$2 extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore viewModelStore = this.activity.getViewModelStore();
        return viewModelStore;
    }

    final ComponentActivity activity;

    public RecorderPayActivity$onCreate$$inlined$viewModels$default$2(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }
}
