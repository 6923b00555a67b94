/*
 * Returns the hosting activity's ViewModelStore on each call. A view model kept there belongs to
 * the activity rather than the fragment, so it outlives the fragment's view.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActivityViewModelStoreProvider extends Lambda implements Function0 {
    final Fragment fragment;

    public ActivityViewModelStoreProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore localStore = this.fragment.requireActivity().getViewModelStore();
        return localStore;
    }
}
