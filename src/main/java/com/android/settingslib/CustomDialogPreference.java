package com.android.settingslib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;

/**
 * DialogPreference whose nested dialog fragment passes binding, button clicks and the result back
 * to the preference through overridable hooks.
 */
public class CustomDialogPreference extends DialogPreference {
    /**
     * Read by the fragment through getPreferenceOnShowListener each time it builds a dialog.
     */
    private DialogInterface.OnShowListener onShowListener;
    private CustomDialogPreferenceFragment dialogFragment;

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the dialog fragment binds its content view.
     *
     * @param view the content view of the dialog
     */
    protected void onBindDialogContent(View view) {
    }

    /**
     * Called when any dialog button is clicked, which can be positive, negative, or
     * neutral.
     *
     * @param dialog the dialog that received the click
     * @param button the button that was clicked
     */
    protected void onDialogButtonClicked(DialogInterface dialog, int button) {
    }

    /**
     * Called with the result reported by the dialog fragment.
     *
     * @param positiveResult the result passed on by the dialog fragment
     */
    protected void onDialogResult(boolean positiveResult) {
    }

    /**
     * Returns null whenever dialogFragment is null.
     */
    public Dialog getDialog() {
        return dialogFragment != null ? dialogFragment.getDialog() : null;
    }

    public static class CustomDialogPreferenceFragment extends androidx.preference.PreferenceDialogFragmentCompat {

        private CustomDialogPreference getDialogPreference() {
            // The cast throws ClassCastException if the fragment's preference is not a
            // CustomDialogPreference.
            return (CustomDialogPreference) getPreference();
        }

        public static CustomDialogPreferenceFragment newInstance(String key) {
            final CustomDialogPreferenceFragment
                    fragment = new CustomDialogPreferenceFragment();
            // Bundle sized for its single entry, the preference key stored under "key".
            final Bundle args = new Bundle(1);
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            // Superclass binding runs first, so the hook sees the view after the default setup.
            super.onBindDialogView(view);
            getDialogPreference().onBindDialogContent(view);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            getDialogPreference().onDialogResult(positiveResult);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Base click handling runs before the button hook.
            super.onClick(dialog, which);
            getDialogPreference().onDialogButtonClicked(dialog, which);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The show listener is attached each time a dialog is built, so a recreated dialog
            // gets it too.
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setOnShowListener(getPreferenceOnShowListener(getDialogPreference()));
            getDialogPreference().dialogFragment = this;
            return dialog;
        }
    }

    private DialogInterface.OnShowListener getOnShowListener() {
        return onShowListener;
    }

    /**
     * Static accessor the nested fragment uses to reach the private listener.
     */
    static DialogInterface.OnShowListener getPreferenceOnShowListener(
            CustomDialogPreference preference) {
        return preference.getOnShowListener();
    }
}
