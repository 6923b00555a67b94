/*
 * Gives typed access to the views of fragment_recorder_pay. inflate creates the layout and can
 * attach it to a parent. bind then resolves the seven children in a fixed order, returning a
 * binding only when all exist and otherwise throwing for the first one absent. The binding only
 * holds view references and has no behaviour of its own.
 */
package com.dalvevan.telecardian.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvevan.telecardian.client.R;

/**
 * Binding of fragment_recorder_pay: recorder name, course and period spinners, total, message,
 * progress bar and pay button under a LinearLayout root.
 */
public final class FragmentRecorderPayBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView recorderName;
    @NonNull
    public final Spinner coursesSpinner;
    @NonNull
    public final Spinner periodSpinner;
    @NonNull
    public final TextView totalText;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final Button payButton;

    /**
     * bind calls this only after all seven lookups succeed, so every field is non-null.
     */
    private FragmentRecorderPayBinding(@NonNull LinearLayout rootView, @NonNull TextView recorderName, @NonNull Spinner coursesSpinner, @NonNull Spinner periodSpinner, @NonNull TextView totalText, @NonNull TextView messageText, @NonNull ProgressBar progressBar, @NonNull Button payButton) {
        this.rootView = rootView;
        this.recorderName = recorderName;
        this.coursesSpinner = coursesSpinner;
        this.periodSpinner = periodSpinner;
        this.totalText = totalText;
        this.messageText = messageText;
        this.progressBar = progressBar;
        this.payButton = payButton;
    }

    @NonNull
    public static FragmentRecorderPayBinding bind(@NonNull View view) {
        // id names the lookup that came back null when the exception below is thrown.
        int id = R.id.recorderName;
        // Lookups are nested, so a failure skips all later ones. For example, a missing
        // messageText leaves id at R.id.messageText, and the progressBar and payButton lookups are
        // never made.
        TextView recorderName = ViewBindings.findChildViewById(view, id);
        if (recorderName != null) {
            id = R.id.coursesSpinner;
            Spinner coursesSpinner = ViewBindings.findChildViewById(view, id);
            if (coursesSpinner != null) {
                id = R.id.periodSpinner;
                Spinner periodSpinner = ViewBindings.findChildViewById(view, id);
                if (periodSpinner != null) {
                    id = R.id.totalText;
                    TextView totalText = ViewBindings.findChildViewById(view, id);
                    if (totalText != null) {
                        id = R.id.messageText;
                        TextView messageText = ViewBindings.findChildViewById(view, id);
                        if (messageText != null) {
                            id = R.id.progressBar;
                            ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
                            if (progressBar != null) {
                                id = R.id.payButton;
                                Button payButton = ViewBindings.findChildViewById(view, id);
                                if (payButton != null) {
                                    // The cast requires the layout root to be a LinearLayout; any
                                    // other root type throws ClassCastException.
                                    return new FragmentRecorderPayBinding((LinearLayout) view, recorderName, coursesSpinner, periodSpinner, totalText, messageText, progressBar, payButton);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a failed lookup falls through to here, and id then identifies the view that was not
        // found.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @NonNull
    public static FragmentRecorderPayBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflating against the parent without attaching gives the root proper layout params, and
        // it returns the root itself rather than the parent, which is what bind expects.
        View view = layoutInflater.inflate(R.layout.fragment_recorder_pay, viewGroup, false);
        // A null viewGroup is fine only when attachToParent is false.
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
