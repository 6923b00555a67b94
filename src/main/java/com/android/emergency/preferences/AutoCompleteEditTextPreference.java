/*
 * Keeps a text preference's summary in step with its value and supplies the dialog fragment that
 * edits it. Every path that changes the value goes through setText, so the summary always matches.
 * refresh and hasMissingData serve the Refreshable screens that call them.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import com.dalvevan.telecardian.client.R;

import settings.Refreshable;

/**
 * Text preference of the emergency screens, edited in a dialog whose field is an
 * AutoCompleteTextView. Its summary is the stored text, or value_not_set when there is none.
 */
public class AutoCompleteEditTextPreference extends EditTextPreference implements Refreshable {

    public AutoCompleteEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Re-reads the stored text, which the edit screen may have written to the preferences
     * directly.
     */
    @Override
    public void refresh() {
        // An absent stored value reads as the empty string. setText then shows value_not_set
        // rather than a blank summary.
        setText(getPersistedString(""));
    }

    @Override
    public void setText(String text) {
        // The base setter stores and persists the text first, so the summary set next agrees with
        // what getText returns.
        super.setText(text);
        setSummary(TextUtils.isEmpty(text) ? getContext().getString(R.string.value_not_set) : text);
    }

    @Override
    public boolean hasMissingData() {
        // Null and empty both count as missing, since TextUtils.isEmpty accepts null.
        return TextUtils.isEmpty(getText());
    }

    /**
     * Dialog that edits one AutoCompleteEditTextPreference. Create it through newInstance so the
     * preference key is in its arguments.
     */
    public static class AutoCompleteEditTextPreferenceFragment extends EditTextPreferenceDialogFragmentCompat {

        public static AutoCompleteEditTextPreferenceFragment newInstance(String key) {
            final AutoCompleteEditTextPreferenceFragment fragment = new AutoCompleteEditTextPreferenceFragment();
            final Bundle args = new Bundle(1);
            // "key" is the argument name under which the base dialog fragment looks up the
            // preference it edits.
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The field carries android.R.id.edit, where the base fragment looks for its EditText.
         */
        @Override
        protected View onCreateDialogView(Context context) {
            AutoCompleteTextView editText = new AutoCompleteTextView(context);
            editText.setId(android.R.id.edit);
            return editText;
        }
    }
}
