package com.android.settingslib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * EditTextPreference whose nested dialog fragment calls back into the hooks below.
 */
public class CustomEditTextPreference extends EditTextPreference {

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the dialog fragment binds its content view; sets up and focuses
     * the edit field.
     *
     * @param view the content view of the dialog
     */
    protected void onBindEditText(View view) {
        // If the layout has no android.R.id.edit, the field setup is skipped rather than failing.
        final EditText editText = (EditText) view.findViewById(android.R.id.edit);
        if (editText != null) {
            // Plain text with sentence capitalization; this replaces any input type set on the
            // field before.
            editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_CLASS_TEXT);
            // The field takes focus as soon as the dialog content is bound.
            editText.requestFocus();
        }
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

    public static class EditTextPreferenceFragment extends androidx.preference.EditTextPreferenceDialogFragmentCompat {

        private CustomEditTextPreference getEditPreference() {
            // The cast throws ClassCastException if the fragment's preference is not a
            // CustomEditTextPreference.
            return (CustomEditTextPreference) getPreference();
        }

        public static EditTextPreferenceFragment newInstance(String key) {
            final EditTextPreferenceFragment
                fragment = new EditTextPreferenceFragment();
            // Holds only the preference key, stored under "key".
            final Bundle args = new Bundle(1);
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            getEditPreference().onBindEditText(view);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // super.onDialogClosed runs before the hook, so the base result handling happens first.
            super.onDialogClosed(positiveResult);
            getEditPreference().onDialogResult(positiveResult);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Base click handling runs before the button hook.
            super.onClick(dialog, which);
            getEditPreference().onDialogButtonClicked(dialog, which);
        }
    }
}
