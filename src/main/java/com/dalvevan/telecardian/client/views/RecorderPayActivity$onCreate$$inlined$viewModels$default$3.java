/*
 * Supplies CreationExtras for ViewModelLazy: extras from an optional producer take precedence, and
 * the activity's default creation extras are used otherwise.
 */
package com.dalvevan.telecardian.client.views;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RecorderPayActivity$onCreate$$inlined$viewModels$default$3 extends Lambda<CreationExtras> implements Function0<CreationExtras> {

    @Override
    public final CreationExtras invoke() {
        Function0 factoryPromise = this.extrasProducer;
        // A null producer, which RecorderPayActivity passes, or a producer returning null both
        // fall through to the activity defaults.
        if (factoryPromise != null) {
            CreationExtras extras = (CreationExtras) factoryPromise.invoke();
            if (extras != null) {
                return extras;
            }
        }

        CreationExtras defaultExtras = this.activity.getDefaultViewModelCreationExtras();
        return defaultExtras;
    }

    final ComponentActivity activity;
    final Function0 extrasProducer;

    public RecorderPayActivity$onCreate$$inlined$viewModels$default$3(Function0 producer, ComponentActivity activity) {
        super(0);
        this.extrasProducer = producer;
        this.activity = activity;
    }
}
