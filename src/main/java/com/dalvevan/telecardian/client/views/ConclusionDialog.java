/*
 * Dialog fragment for editing a conclusion, built like the comments dialog but with its own phrase
 * list "conclusion_strings_lists" and the result key "conclusion". The embedded CommentsFragment
 * pushes every edit into text through onTextChanged2. Save sends the trimmed text with RESULT_OK
 * via sendResult and dismisses; Cancel only dismisses.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.BaseDialogFragment;

public class ConclusionDialog extends BaseDialogFragment implements CommentsFragment.OnTextChangedListener {

    private String text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            text = args.getString("conclusion");
        }
        final View view = inflater.inflate(R.layout.fragment_edit_comments_dialog, container);
        // On recreation the restored child fragment is kept; replacing it would rebuild the editor
        // from the original argument text.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.dialog_fragment, CommentsFragment.newInstance(text, "conclusion_strings_lists", getString(R.string.hint_conclusion)), "CommentsFragment");
            transaction.commit();
        }

        final Button buttonSave = view.findViewById(R.id.button_save);
        final Button buttonCancel = view.findViewById(R.id.button_cancel);
        buttonSave.setOnClickListener(view1 -> onSaveClicked(view1));
        buttonCancel.setOnClickListener(view1 -> onCancelClicked(view1));
        getDialog().setTitle(R.string.hint_conclusion);
        return view;
    }

    @Override
    public void onTextChanged2(String text) {
        this.text = text;
    }

    private void onSaveClicked(View view) {
        Intent intent = new Intent();
        // A null text, from a missing argument and no edits, becomes an empty string; surrounding
        // whitespace is trimmed.
        intent.putExtra("conclusion", text == null ? "" : text.trim());
        sendResult(Activity.RESULT_OK, intent);
        getDialog().dismiss();
    }

    private void onCancelClicked(View view) {
        getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        dialog.setTitle(R.string.hint_conclusion);
        return dialog;
    }

}
