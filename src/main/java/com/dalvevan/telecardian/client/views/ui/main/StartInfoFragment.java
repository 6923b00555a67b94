/*
 * Shows a start-info screen whose one button closes the host activity: onCreateView inflates the
 * layout, finds the start button and wires its click to finishActivity, which finishes the
 * activity hosting the fragment.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.R;

import kotlin.jvm.internal.Intrinsics;

public final class StartInfoFragment extends Fragment {

    private static final void finishActivity(StartInfoFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.requireActivity().finish();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_start_info, container, false);
        Button button = (Button) rootView.findViewById(R.id.startClientBtn);
        button.setOnClickListener((v) -> finishActivity(this, v));
        return rootView;
    }

}
