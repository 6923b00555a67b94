/*
 * Shows a date picker preset from the argument bundle, falling back to today when no plausible
 * year is given. setArguments stores the date so that onCreateDialog can build the dialog from it.
 * The listener must be set before the dialog is created, or the chosen date goes nowhere.
 */
package com.dalvevan.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    private int year, month, dayOfMonth;
    private DatePickerDialog.OnDateSetListener dateSetListener;

    public DatePickerFragment() {
    }

    @Override
    public void setArguments(Bundle savedInstanceState) {
        super.setArguments(savedInstanceState);
        year = savedInstanceState.getInt("YEAR");
        month = savedInstanceState.getInt("MONTH");
        dayOfMonth = savedInstanceState.getInt("DAY_OF_MONTH");

        // A missing YEAR key reads as 0, so any year before 1900 switches all three fields to the
        // current date.
        if(year < 1900) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), 3, dateSetListener, year, month, dayOfMonth);
    }

    public void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }
}
