/*
 * Offers two choices, creating a new profile or selecting an existing one, and posts the choice to
 * a SelectProfileModel shared through the hosting activity. The view model is looked up with the
 * activity's ViewModelStore, creation extras and factory, so every fragment of that activity gets
 * the same instance and sees the same selection. The binding exists only between onCreateView and
 * onDestroyView.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.databinding.SelectProfileFragmentBinding;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class SelectProfileFragment extends Fragment {
    private SelectProfileFragmentBinding binding;

    private final Lazy viewModel$delegate;

    public SelectProfileFragment() {
        super(R.layout.select_profile_fragment);
        // Lazy, so the model is created on the first getViewModel call, which needs an attached
        // activity.
        this.viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(SelectProfileModel.class), () -> {
            ViewModelStore store = this.requireActivity().getViewModelStore();
            return store;
        }, () -> {
            // extrasProducer is always null here, so the activity's default creation extras are
            // always used.
            Function0 extrasProducer = null;
            CreationExtras extras;
            return extrasProducer != null && (extras = (CreationExtras)extrasProducer.invoke()) != null ? extras : this.requireActivity().getDefaultViewModelCreationExtras();
        }, () -> {
            ViewModelProvider.Factory factory = this.requireActivity().getDefaultViewModelProviderFactory();
            return factory;
        });
    }

    /**
     * checkNotNull throws if this is called before onCreateView or after onDestroyView.
     */
    private final SelectProfileFragmentBinding getBinding() {
        SelectProfileFragmentBinding currentBinding = this.binding;
        Intrinsics.checkNotNull(currentBinding);
        return currentBinding;
    }

    private final SelectProfileModel getViewModel() {
        return (SelectProfileModel)this.viewModel$delegate.getValue();
    }

    /**
     * The first layout posts 2 and the second, through onSelectExistingClicked, posts 1.
     */
    private static final void onCreateNewClicked(SelectProfileFragment this$0, View it) {
        this$0.getViewModel().getProfileSelection().setValue(2);
    }

    private static final void onSelectExistingClicked(SelectProfileFragment this$0, View it) {
        this$0.getViewModel().getProfileSelection().setValue(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = SelectProfileFragmentBinding.inflate(inflater, container, false);
        this.getBinding().firstLayout.setOnClickListener((view) ->  onCreateNewClicked(this, view));
        this.getBinding().secondLayout.setOnClickListener((view) ->  onSelectExistingClicked(this, view));
        ConstraintLayout root = this.getBinding().getRoot();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding drops references to the destroyed view hierarchy, while the
        // fragment itself may outlive it.
        this.binding = null;
    }
}
