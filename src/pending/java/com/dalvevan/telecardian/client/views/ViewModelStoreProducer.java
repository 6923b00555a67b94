package com.dalvevan.telecardian.client.views;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import r9.a_2;

import s9.r_2;
import s9.s_2;

/**
 * Supplies the activity's store, so the model is shared across the activity's fragments.
 * requireActivity throws if the fragment is not attached.
 */
public final class ViewModelStoreProducer extends s_2 implements a_2 {
    final Fragment fragment;

    @Override
    public final ViewModelStore b() {
        ViewModelStore viewModelStore = this.fragment.requireActivity().getViewModelStore();
        r_2.e(viewModelStore, "requireActivity().viewModelStore");
        return viewModelStore;
    }

    public ViewModelStoreProducer(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
