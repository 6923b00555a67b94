package com.dalvevan.telecardian.client.views;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import r9.a_2;

import s9.r_2;
import s9.s_2;

/**
 * Uses the activity's default factory, matching the activity-scoped store. The fragment must be
 * attached when this runs.
 */
public final class ViewModelFactoryProducer extends s_2 implements a_2 {
    final Fragment fragment;

    @Override
    public final ViewModelProvider.Factory b() {
        ViewModelProvider.Factory factory = this.fragment.requireActivity().getDefaultViewModelProviderFactory();
        r_2.e(factory, "requireActivity().defaultViewModelProviderFactory");
        return factory;
    }

    public ViewModelFactoryProducer(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
