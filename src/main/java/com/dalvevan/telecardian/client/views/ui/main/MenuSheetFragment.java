/*
 * Bottom sheet that dismisses itself on a click and forwards the clicked view to its host, which
 * must implement ItemClickListener.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.content.Context;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kotlin.jvm.internal.Intrinsics;

public class MenuSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener{

    private ItemClickListener listener;

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // Attaching to a host that does not implement ItemClickListener throws, so misuse fails on
        // attach rather than on the first click.
        if (!(context instanceof ItemClickListener)) {
            throw new RuntimeException(context + " must implement ItemClickListener");
        }
        listener = (ItemClickListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so clicks that arrive later are not forwarded.
        listener = null;
    }

    @Override
    public void onClick(View view) {
        dismiss();

        if (listener != null) {
            listener.onItemClick(view);
        }
    }
}
