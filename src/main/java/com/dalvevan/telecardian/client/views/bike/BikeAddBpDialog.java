/*
 * Dialog for entering a systolic and diastolic blood pressure reading by hand, returned together
 * with the time from the "TIME" argument. The submit button and the Done action on the diastolic
 * field both call submitValues. That method checks each value lies in 10..300 and then sends
 * RESULT_OK with SYS, DIAS and TIME extras and dismisses. If a value is bad, it flags the first
 * bad field instead. onCreateDialog supplies the themed, titled window that onCreateView fills.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.BaseDialogFragment;
import com.dalvevan.utils.FileUtils;

public class BikeAddBpDialog extends BaseDialogFragment {
    private int measuredTime;
    EditText sysInput;
    EditText diasInput;

    private void submitValues() {
        // Unparseable text becomes -1 and fails the range check just as an out-of-range number
        // does, so "abc" and "350" both show the error. Systolic is checked first, so at most one
        // field is flagged per attempt.
        int sysInt = FileUtils.parseInt(sysInput.getText().toString(), -1);
        if (sysInt < 10 || sysInt > 300) {
            sysInput.requestFocus();
            sysInput.setError(getString(R.string.val_wrong));
            return;
        }
        int diasInt = FileUtils.parseInt(diasInput.getText().toString(), -1);
        if (diasInt < 10 || diasInt > 300) {
            diasInput.requestFocus();
            diasInput.setError(getString(R.string.val_wrong));
            return;
        }
        returnResult(measuredTime, sysInt, diasInt);
    }

    private boolean onSubmitEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits; other actions return false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitValues();
            return true;
        }
        return false;
    }

    private void onSubmitClicked(View v) {
        submitValues();
    }

    private void onCancelClicked(View v) {
        getDialog().dismiss();
    }

    private void returnResult(int timeSinceEpoch, int sys, int dias) {
        Intent data = new Intent();
        data.putExtra("SYS", sys);
        data.putExtra("DIAS", dias);
        data.putExtra("TIME", timeSinceEpoch);
        sendResult(Activity.RESULT_OK, data);
        getDialog().dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_bp_manual, container);

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Keeps the soft keyboard shown while the dialog is open. A missing window is skipped.
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // getInt yields 0 if the arguments lack TIME.
        measuredTime = getArguments().getInt("TIME");

        sysInput = (EditText) rootView.findViewById(R.id.sysfield);
        diasInput = (EditText) rootView.findViewById(R.id.diasfield);
        diasInput.setOnEditorActionListener(this::onSubmitEditorAction);

        Button buttonSubmit = (Button) rootView.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(this::onSubmitClicked);
        Button buttonCancel = (Button) rootView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this::onCancelClicked);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.AppDialogTheme);
        dialog.setTitle(R.string.measure_hand_bloodpressure_dialog_title);
        return dialog;
    }


}
