/*
 * Dialog fragment for editing a comment. It embeds a CommentsFragment that reports each edit
 * through onTextChanged2 and keeps the latest text in a field. Save hands the trimmed text to
 * sendResult under "comment" with RESULT_OK and then dismisses; Cancel dismisses without a result.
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

public class CommentsDialog extends BaseDialogFragment implements CommentsFragment.OnTextChangedListener {

    private String text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            text = args.getString("comment");
        }
        final View view = inflater.inflate(R.layout.fragment_edit_comments_dialog, container);
        // The child is added only on first creation, because the child fragment manager restores
        // it after recreation; replacing it again would rebuild the editor from the original
        // argument text.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.dialog_fragment, CommentsFragment.newInstance(text, "strings_lists", getString(R.string.hint_comments)), "CommentsFragment");
            transaction.commit();
        }

        final Button buttonSave = view.findViewById(R.id.button_save);
        final Button buttonCancel = view.findViewById(R.id.button_cancel);
        buttonSave.setOnClickListener(view1 -> onSaveClicked(view1));
        buttonCancel.setOnClickListener(view1 -> onCancelClicked(view1));
        getDialog().setTitle(R.string.hint_comments);
        return view;
    }

    @Override
    public void onTextChanged2(String text) {
        this.text = text;
    }

    private void onSaveClicked(View view) {
        Intent intent = new Intent();
        // With no argument and no edits the text is still null, so an empty string is sent;
        // surrounding whitespace is removed.
        intent.putExtra("comment", text == null ? "" : text.trim());
        sendResult(Activity.RESULT_OK, intent);
        getDialog().dismiss();
    }

    private void onCancelClicked(View view) {
        getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        dialog.setTitle(R.string.hint_comments);
        return dialog;
    }

}
