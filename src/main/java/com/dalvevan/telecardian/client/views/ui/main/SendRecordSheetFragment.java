/*
 * Shows a menu sheet whose bound layout uses this fragment as its click listener and has an
 * optional openFaz entry. newInstance attaches the given Bundle as arguments, and onCreateView
 * reads them to decide whether openFaz is shown.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevan.telecardian.client.databinding.SendRecordSheetFragmentBinding;

public final class SendRecordSheetFragment extends MenuSheetFragment {
    public static final Companion Companion = new Companion();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SendRecordSheetFragmentBinding binding = SendRecordSheetFragmentBinding.inflate(this.getLayoutInflater(), container, false);
        View openFazView = binding.openFaz;
        Bundle arguments = this.getArguments();
        int visibility;
        // openFaz is visible only when the arguments hold HAS_FAZ set to true; missing arguments
        // or a missing key hide it, since getBoolean returns false when the key is absent.
        if (arguments != null) {
            boolean hasFaz = arguments.getBoolean("HAS_FAZ");
            visibility = hasFaz ? View.VISIBLE : View.GONE;
        } else {
            visibility = View.GONE;
        }

        openFazView.setVisibility(visibility);
        binding.setClickListener(this);
        View root = binding.getRoot();
        return root;
    }

    public static final class Companion {
        private Companion() {
        }

        public final SendRecordSheetFragment newInstance(Bundle bundle) {
            SendRecordSheetFragment fragment = new SendRecordSheetFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    public static SendRecordSheetFragment newInstance(Bundle bundle) {
        return Companion.newInstance(bundle);
    }
}
