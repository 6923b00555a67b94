/*
 * Shows a menu sheet whose inflated layout uses this fragment as its click listener. Unlike the
 * send sheet, it reads no arguments, though newInstance still attaches the given Bundle.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevan.telecardian.client.databinding.ShareRecordSheetFragmentBinding;

public final class ShareRecordSheetFragment extends MenuSheetFragment {
    public static final Companion Companion = new Companion();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the fragment's own LayoutInflater rather than the inflater parameter, and
        // does not attach to container; the returned root is added to container by the framework.
        ShareRecordSheetFragmentBinding binding = ShareRecordSheetFragmentBinding.inflate(this.getLayoutInflater(), container, false);
        binding.setClickListener(this);
        View root = binding.getRoot();
        return root;
    }

    public static final class Companion {
        private Companion() {
        }

        public final ShareRecordSheetFragment newInstance(Bundle bundle) {
            ShareRecordSheetFragment fragment = new ShareRecordSheetFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    public static ShareRecordSheetFragment newInstance(Bundle bundle) {
        return Companion.newInstance(bundle);
    }
}
