/*
 * Supplies the CreationExtras for a fragment's view model: the producer's extras when a producer
 * is given and returns non-null, otherwise the host activity's default creation extras.
 */
package com.dalvevan.telecardian.client.views;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelExtrasSupplier extends Lambda implements Function0 {
    final Function0 extrasProducer;
    final Fragment fragment;

    @Override
    public final CreationExtras invoke() {
        Function0 producer = this.extrasProducer;
        CreationExtras extras;
        // RecorderPayFragment passes a null producer, so it always gets the activity defaults.
        if (producer != null) {
            extras = (CreationExtras) producer.invoke();
            if (extras != null) {
                return extras;
            }
        }

        extras = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
        return extras;
    }

    public ViewModelExtrasSupplier(Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }
}
