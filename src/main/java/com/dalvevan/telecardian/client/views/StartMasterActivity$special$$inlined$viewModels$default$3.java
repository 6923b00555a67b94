/*
 * Chooses the creation extras for the licence view model. It uses the producer's result when a
 * producer is present and returns non-null, and otherwise the activity's default extras. The
 * producer is called at most once per call, because its result is assigned inside the condition
 * and reused.
 */
package com.dalvevan.telecardian.client.views;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class StartMasterActivity$special$$inlined$viewModels$default$3 extends Lambda implements Function0 {
    final Function0 $extrasProducer;
    final ComponentActivity $this_viewModels;

    public StartMasterActivity$special$$inlined$viewModels$default$3(Function0 extrasProducer, ComponentActivity componentActivity) {
        super(0);
        this.$extrasProducer = extrasProducer;
        this.$this_viewModels = componentActivity;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        Function0 producer = this.$extrasProducer;
        return (producer == null || (extras = (CreationExtras) producer.invoke()) == null) ? this.$this_viewModels.getDefaultViewModelCreationExtras() : extras;
    }
}
