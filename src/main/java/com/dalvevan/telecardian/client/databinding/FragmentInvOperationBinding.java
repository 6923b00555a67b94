/*
 * Gives typed access to the views of fragment_inv_operation. inflate creates the layout and
 * optionally attaches it. bind looks up all seven child views in a fixed order, then either
 * returns a binding holding them with the root or throws naming the first one missing. The binding
 * holds no other state and stays valid as long as the inflated view does.
 */
package com.dalvevan.telecardian.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.CableView;

/**
 * Binding of fragment_inv_operation: the study grid (status, cable, cable name, record split) and
 * the sync progress bar with its files-left text under a LinearLayout root.
 */
public final class FragmentInvOperationBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final GridLayout gridLayout;
    @NonNull
    public final TextView textView8;
    @NonNull
    public final CableView cableView;
    @NonNull
    public final TextView textViewSecond;
    @NonNull
    public final TextView textView5;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView textViewThird;

    /**
     * Only bind calls this, after every lookup has succeeded, so none of the fields is ever null.
     */
    private FragmentInvOperationBinding(@NonNull LinearLayout rootView, @NonNull GridLayout gridLayout, @NonNull TextView textView8, @NonNull CableView cableView, @NonNull TextView textViewSecond, @NonNull TextView textView5, @NonNull ProgressBar progressBar, @NonNull TextView textViewThird) {
        this.rootView = rootView;
        this.gridLayout = gridLayout;
        this.textView8 = textView8;
        this.cableView = cableView;
        this.textViewSecond = textViewSecond;
        this.textView5 = textView5;
        this.progressBar = progressBar;
        this.textViewThird = textViewThird;
    }

    @NonNull
    public static FragmentInvOperationBinding bind(@NonNull View view) {
        // id names the lookup that came back null when the exception below is thrown.
        int id = R.id.gridLayout;
        // Each lookup runs only if the one before it succeeded. For example, if textView5 is
        // absent, id is left at R.id.textView5, and the progressBar and textViewThird lookups
        // never run.
        GridLayout gridLayout = ViewBindings.findChildViewById(view, id);
        if (gridLayout != null) {
            id = R.id.textView8;
            TextView textView8 = ViewBindings.findChildViewById(view, id);
            if (textView8 != null) {
                id = R.id.cableView;
                CableView cableView = ViewBindings.findChildViewById(view, id);
                if (cableView != null) {
                    id = R.id.textViewSecond;
                    TextView textViewSecond = ViewBindings.findChildViewById(view, id);
                    if (textViewSecond != null) {
                        id = R.id.textView5;
                        TextView textView5 = ViewBindings.findChildViewById(view, id);
                        if (textView5 != null) {
                            id = R.id.progressBar;
                            ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
                            if (progressBar != null) {
                                id = R.id.textViewThird;
                                TextView textViewThird = ViewBindings.findChildViewById(view, id);
                                if (textViewThird != null) {
                                    // The root must be a LinearLayout; the cast throws
                                    // ClassCastException for any other root type.
                                    return new FragmentInvOperationBinding((LinearLayout) view, gridLayout, textView8, cableView, textViewSecond, textView5, progressBar, textViewThird);
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is reached only from a failed lookup, since every success path returns above.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @NonNull
    public static FragmentInvOperationBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // The parent is passed so the root's layout params are built for it. Attaching is left to
        // the next step, so bind always gets the inflated root rather than the parent.
        View view = layoutInflater.inflate(R.layout.fragment_inv_operation, viewGroup, false);
        // When attachToParent is true, viewGroup must be non-null, because addView is called on
        // it.
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return bind(view);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
