/*
 * Edits a linear-load pattern, made of a duration picked from a spinner plus start and end power
 * fields, kept in a LinearProtocolParamBuilder that getPattern returns directly. onCreateView
 * finds the widgets and attaches change listeners. onActivityCreated registers range validators
 * and calls writeInputs to show the builder's values. Each later edit runs readInputs to copy the
 * form into the builder, while setTimeValue and applyDefaults let the host reset the powers from a
 * stored time value. The updating flag stops writeInputs' own widget changes from being read back
 * mid-write.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.telecardian.client.controllers.bike.LinearProtocolParamBuilder;
import com.dalvevan.telecardian.client.utils.IntFieldValidator;
import com.dalvevan.telecardian.client.utils.SimpleTextWatcher;
import com.dalvevan.telecardian.client.utils.TextValidator;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;

public class LoadLinearPatternFragment extends PatternFragment {

    public static final String TAG = LoadLinearPatternFragment.class.getSimpleName();
    /**
     * Any keystroke in either power field re-reads the full form.
     */
    private final TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onInputChanged();
        }
    };
    private final AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onInputChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private Spinner modeSpinner;
    private EditText startInput;
    private EditText endInput;
    /**
     * The builder handed out by getPattern; edits reach it live.
     */
    private LinearProtocolParamBuilder paramBuilder = new LinearProtocolParamBuilder();
    private final ArrayList<TextValidator> validators = new ArrayList<>();
    /**
     * Result of FileUtils.toTotalSeconds from setTimeValue; it is 0 until setTimeValue is called,
     * and applyDefaults uses it as the start power.
     */
    private int timeValue;
    /**
     * Set while readInputs or writeInputs runs, so neither nests inside the other.
     */
    private boolean updating;

    public LoadLinearPatternFragment() {
    }

    public static LoadLinearPatternFragment newInstance() {
        LoadLinearPatternFragment fragment = new LoadLinearPatternFragment();
        return fragment;
    }

    private void onInputChanged() {
        readInputs();
    }

    /**
     * Copies the spinner and both power fields into paramBuilder. Skipped when isAdded() is false or a
     * write is in progress.
     */
    private void readInputs() {
        if (!isAdded()) {
            return;
        }

        if (updating) {
            return;
        }
        updating = true;
        try {
            // The duration is parsed from the selected label's text, not taken from its position.
            paramBuilder.setDuration(FileUtils.parseInt(modeSpinner.getSelectedItem().toString()));
            paramBuilder.setStartPower(FileUtils.parseInt(startInput.getText().toString()));
            paramBuilder.setEndPower(FileUtils.parseInt(endInput.getText().toString()));
        } finally {
            updating = false;
        }
    }

    private void writeInputs() {
        if (!isAdded()) {
            return;
        }

        if (updating) {
            return;
        }
        // Guards against the text watcher: setText on startInput would otherwise run readInputs
        // and copy the old end power text over the builder before it is written.
        updating = true;
        try {
            // Finds the spinner entry whose text equals the formatted duration.
            modeSpinner.setSelection(FileUtils.indexOfItem(modeSpinner, FileUtils.formatInt(paramBuilder.getDuration())));
            startInput.setText(FileUtils.formatInt(paramBuilder.getStartPower()));
            endInput.setText(FileUtils.formatInt(paramBuilder.getEndPower()));
        } finally {
            updating = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Cleared so repeated calls leave only the two validators made below.
        validators.clear();
        // Start power bounds are 50 and 300 and end power bounds are 25 and 100; each validator is
        // also attached to its field as a text watcher.
        IntFieldValidator startValidator = new IntFieldValidator(startInput, getActivity(), 50, 300);
        validators.add(startValidator);
        startInput.addTextChangedListener(startValidator);

        IntFieldValidator endValidator = new IntFieldValidator(endInput, getActivity(), 25, 100);
        validators.add(endValidator);
        endInput.addTextChangedListener(endValidator);

        // Pushes the builder's values into the fields once the widgets and validators are set up.
        writeInputs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_linear, container, false);

        modeSpinner = view.findViewById(R.id.spinnerDuration);
        // The default duration entry is position 1, chosen before itemListener is attached.
        modeSpinner.setSelection(1);
        modeSpinner.setOnItemSelectedListener(itemListener);
        startInput = view.findViewById(R.id.editStart);
        startInput.addTextChangedListener(textWatcher);
        endInput = view.findViewById(R.id.editEnd);
        endInput.addTextChangedListener(textWatcher);

        return view;
    }

    /**
     * Returns true as soon as any validator reports an error. With no validators registered the result is
     * false.
     */
    @Override
    public boolean hasErrors() {
        for (TextValidator validator : validators) {
            if (validator.validate()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BikeProtocolPattern getPattern() {
        return paramBuilder;
    }

    @Override
    public void applyDefaults() {
        // Reads the form first so the duration now on screen is in the builder; writeInputs below
        // rewrites every widget from the builder and would otherwise restore an older duration.
        readInputs();
        // Start power takes the stored time value and end power is fixed at 25; e.g. with
        // timeValue 120 the form shows 120 and 25.
        paramBuilder.setStartPower(timeValue);
        paramBuilder.setEndPower(25);
        writeInputs();

    }

    @Override
    public void setTimeValue(int hours, int minutes, int seconds, int milliseconds) {
        // Only stores the value; the form changes when applyDefaults runs.
        timeValue = FileUtils.toTotalSeconds(hours, minutes, seconds, milliseconds);
    }
}
