/*
 * Shows a dialog with a custom layout and OK and Cancel buttons. OK passes a RESULT_OK Intent with
 * no extras to sendResult and then cancels the dialog; Cancel only cancels it.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.BaseDialogFragment;

public class SelectHrViewModeDialog extends BaseDialogFragment {

    private void onPositiveClicked(DialogInterface dialog, int which) {
        returnResult();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        getDialog().cancel();
    }

    /**
     * The Intent carries an empty Bundle, so the receiver learns only that OK was pressed.
     */
    private void returnResult() {
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        result.putExtras(bundle);

        sendResult(Activity.RESULT_OK, result);

        getDialog().cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated without a parent because the AlertDialog attaches it through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_select_hr_view_mode, null);
        builder.setView(dialogView)
                .setMessage(R.string.ecg_to_print_dialog_caption)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which));

        return builder.create();
    }
}
