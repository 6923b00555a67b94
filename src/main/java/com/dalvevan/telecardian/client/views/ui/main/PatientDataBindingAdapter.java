/*
 * Converts between widgets and form values: an integer shown as text in a TextView, and gender as
 * the position of a Spinner item. Each getter reads back what the matching setter wrote, and the
 * Companion methods only forward to the static ones.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;

import kotlin.text.StringsKt;

public final class PatientDataBindingAdapter {
    public static final Companion Companion = new Companion();

    /**
     * A null view is ignored, and a null value is shown as empty text.
     */
    public static void setIntText(TextView view, Integer value)
    {
        if (view != null)
            view.setText(value != null ? value.toString() : "");
    }

    /**
     * Empty or non-numeric text gives null, e.g. "175" gives 175 but "" or "abc" give null.
     */
    public static Integer getIntText(TextView view) {
        return StringsKt.toIntOrNull(view.getText().toString());
    }


    /**
     * Positions 0 and 1 map to themselves; any other position, including none selected, gives
     * null.
     */
    public static Integer getGenderSelection(Spinner spinner) {
        switch (spinner.getSelectedItemPosition())
        {
            case 0: return 0;
            case 1: return 1;
        }
        return null;
    }

    public static void bindGenderChanged(
            final Spinner spinner,
            final InverseBindingListener changeListener)
    {
        // Both callbacks call onChange, so the bound value is read again whenever the selection
        // changes or is cleared.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                changeListener.onChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                changeListener.onChange();
            }
        });
    }

    /**
     * Only 0 selects position 0; every other value selects position 1.
     */
    public static void setGenderSelection(Spinner view, int value)
    {
        if (value == 0)
        {
            view.setSelection(0);
        }
        else
            view.setSelection(1);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void setGenderSelection(Spinner view, int value) {
            PatientDataBindingAdapter.setGenderSelection(view, value);
        }

        public final void bindGenderChanged(Spinner spinner, InverseBindingListener changeListener) {
            PatientDataBindingAdapter.bindGenderChanged(spinner, changeListener);
        }

        public final Integer getGenderSelection(Spinner spinner) {
            return PatientDataBindingAdapter.getGenderSelection(spinner);
        }

        public final Integer getIntText(TextView view) {
            return PatientDataBindingAdapter.getIntText(view);
        }

        public final void setIntText(TextView view, Integer value) {
            PatientDataBindingAdapter.setIntText(view, value);
        }
    }
}
