/*
 * Hands out the activity's ViewModelStore, so DoctorEditInfoViewModel lives as long as the
 * activity and is shared with other code using that store, rather than ending with the fragment.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DoctorInfoEditFragmentViewModelStoreProducer extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final Fragment fragment;

    @Override
    public final ViewModelStore invoke() {
        // requireActivity throws if the fragment is detached when the view model is first
        // resolved.
        ViewModelStore store = fragment.requireActivity().getViewModelStore();
        Intrinsics.checkNotNullExpressionValue(store, "requireActivity().viewModelStore");
        return store;
    }

    public DoctorInfoEditFragmentViewModelStoreProducer(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
