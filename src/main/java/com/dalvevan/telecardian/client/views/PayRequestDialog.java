/*
 * A DialogFragment showing a payment request message, with an optional "resend by SMS" checkbox,
 * that reports which button was pressed through NoticeDialogListener. The pay button calls
 * handleCancel, which reports DialogInterface.BUTTON_POSITIVE. The cancel button calls
 * handleConfirm, which reports 100 if the checkbox is checked and 0 if not. Message, checkbox
 * visibility and listener are plain fields read only when onCreateDialog builds the dialog, so the
 * setters must be called before it is shown.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvevan.telecardian.client.R;

public final class PayRequestDialog extends DialogFragment {

    /**
     * Both fields are applied only in onCreateDialog.
     */
    private boolean showCheckBox;
    private String message = "";

    /**
     * Cancels the dialog if it exists, then reports BUTTON_POSITIVE (-1) to the listener if one is
     * set.
     */
    private static final void handleCancel(PayRequestDialog owner, DialogInterface dialog, int id) {
        Dialog dialog1 = owner.getDialog();
        if (dialog1 != null) {
            dialog1.cancel();
        }

        NoticeDialogListener noticeListener = owner.noticeListener;
        if (noticeListener != null) {
            noticeListener.onDialogButtonClick(owner, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Cancels the dialog, then reads the checkbox from it; a missing dialog or checkbox counts as
     * unchecked, giving 0.
     */
    private static final void handleConfirm(PayRequestDialog owner, DialogInterface dialog, int id) {
        Dialog dialog1 = owner.getDialog();
        if (dialog1 != null) {
            dialog1.cancel();
        }

        Dialog dialogRef;
        dialogRef = owner.getDialog();
        boolean isChecked;
        CheckBox dialogView;
        if (dialogRef != null && (dialogView = dialogRef.findViewById(R.id.resendBySms)) != null) {
            isChecked = dialogView.isChecked();
        } else {
            isChecked = false;
        }

        NoticeDialogListener noticeListener = owner.noticeListener;
        if (noticeListener != null) {
            noticeListener.onDialogButtonClick(
                    owner,
                    isChecked ? 100 : 0 // 100 - the check box is checked
            );
        }
    }

    private NoticeDialogListener noticeListener;

    /**
     * which is BUTTON_POSITIVE from the pay button, or 100/0 from the cancel button.
     */
    public interface NoticeDialogListener {
        void onDialogButtonClick(DialogFragment dialog, int which);
    }

    /**
     * Without a listener, button presses only cancel the dialog.
     */
    public final void setNoticeDialogListener(NoticeDialogListener noticeListener) {
        this.noticeListener = noticeListener;
    }


    public final void setShowCheckBox(boolean value) {
        this.showCheckBox = value;
    }

    public final void setMessage(String value) {
        this.message = value;
    }



    /**
     * Builds an AlertDialog from pay_request_dialog, fills the message and sets the checkbox
     * visibility; it throws IllegalStateException when the fragment has no activity.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog alertDialog;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = this.requireActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.pay_request_dialog, null);
            PayRequestDialog owner = this;
            // Positive (pay) goes to handleCancel and negative (cancel) goes to handleConfirm;
            // each lambda captures owner so the static handlers can reach getDialog and the
            // listener.
            builder.setView(dialogView)
                    .setPositiveButton(R.string.pay_request_pay,
                            (dialog, id) -> handleCancel(owner, dialog, id))
                    .setNegativeButton(R.string.pay_request_cancel,
                            (dialog, id) -> handleConfirm(owner, dialog, id));
            TextView messageTextView = dialogView.findViewById(R.id.requestMessage);
            if (messageTextView != null) {
                messageTextView.setText(this.message);
            }

            CheckBox checkBox = dialogView.findViewById(R.id.resendBySms);
            if (checkBox != null) {
                // When hidden with GONE, the checkbox keeps its state and is still read by
                // handleConfirm.
                checkBox.setVisibility(this.showCheckBox ? View.VISIBLE : View.GONE);
            }

            alertDialog = builder.create();
        } else {
            alertDialog = null;
        }

        if (alertDialog == null) {
            throw new IllegalStateException("Activity cannot be null");
        } else {
            return alertDialog;
        }
    }
}
