package com.dalvevan.telecardian.client.views;

import androidx.fragment.app.Fragment;

import r9.a_2;

import s9.r_2;
import s9.s_2;

/**
 * Uses the given producer's extras when the producer exists and yields non-null. Otherwise it
 * falls back to the activity's defaults, which is always the case for InvOperationFragment since
 * it passes null.
 */
public final class CreationExtrasProducer extends s_2 implements a_2 {
    final Fragment fragment;
    final a_2 extrasProducer;

    @Override
    public final u0.a_2 b() {
        a_2 producer = this.extrasProducer;
        u0.a_2 extras;
        if (producer != null) {
            extras = (u0.a_2) producer.b();
            if (extras != null) {
                return extras;
            }
        }
        extras = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
        r_2.e(extras, "requireActivity().defaultViewModelCreationExtras");
        return extras;
    }

    public CreationExtrasProducer(a_2 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }
}
