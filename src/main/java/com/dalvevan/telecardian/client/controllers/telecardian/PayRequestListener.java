/*
 * Carries the values chosen when the pay request dialog is built and hands each button press,
 * together with them, to DeviceValidDate.onNoticeDialogResult, which decides what the press means.
 */
package com.dalvevan.telecardian.client.controllers.telecardian;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevan.telecardian.client.views.PayRequestDialog;

public final class PayRequestListener implements PayRequestDialog.NoticeDialogListener {

    /**
     * Filled from promptIfNotValid in showPayRequestDialog and passed first, so it decides whether
     * positive opens the pay screen; isProcessing is only forwarded.
     */
    public final boolean isBonusMonth;
    public final AppCompatActivity activity;
    public final String model;
    public final String serialNo;
    public final boolean isProcessing;
    public final DeviceValidDate.OnValidDateCheckListener listener;
    public final SharedPreferences preferences;

    public PayRequestListener(boolean bonusMonth, AppCompatActivity devActivity, String mod, String serial, boolean processing, DeviceValidDate.OnValidDateCheckListener listener, SharedPreferences preferences) {

        isBonusMonth = bonusMonth;
        activity = devActivity;
        model = mod;
        serialNo = serial;
        isProcessing = processing;
        this.listener = listener;
        this.preferences = preferences;

    }

    @Override
    public final void onDialogButtonClick(androidx.fragment.app.DialogFragment dialog, int i) {

        // The dialog and button code pass through unchanged; a code of 100 there also clears
        // auto_upload_processing.
        DeviceValidDate.onNoticeDialogResult(isBonusMonth, activity, model, serialNo, isProcessing, listener, preferences, dialog, i);
    }
}
