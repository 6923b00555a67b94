/*
 * Edits a stepped-load pattern held in a SteppedProtocolParamBuilder, using start and end power
 * fields, a step-count spinner and an interval spinner. onCreateView finds the widgets and
 * attaches change listeners. onActivityCreated registers range validators, fills the interval
 * spinner, attaches its listener and calls writeInputs. Every later edit runs readInputs, which
 * copies all four inputs into the builder that getPattern returns. applyDefaults derives both
 * powers from the time value given to setTimeValue and the current step count, under the same
 * updating flag that keeps writeInputs' widget changes from being read back.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.telecardian.client.controllers.bike.SteppedProtocolParamBuilder;
import com.dalvevan.telecardian.client.utils.IntFieldValidator;
import com.dalvevan.telecardian.client.utils.SimpleTextWatcher;
import com.dalvevan.telecardian.client.utils.TextValidator;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Locale;

public class LoadSteppedPatternFragment extends PatternFragment {

    public static final String TAG = LoadSteppedPatternFragment.class.getSimpleName();
    /**
     * A keystroke in either power field re-reads all four inputs.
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
    private EditText startInput;
    /**
     * The builder handed out by getPattern; edits reach it live.
     */
    private SteppedProtocolParamBuilder paramBuilder = new SteppedProtocolParamBuilder();
    private Spinner modeSpinner;
    private Spinner rateSpinner;
    /**
     * Set while readInputs or writeInputs runs, so neither nests inside the other.
     */
    private boolean updating;
    private EditText endInput;
    /**
     * Null until onActivityCreated; writeInputs uses it to map an interval back to a spinner
     * position.
     */
    private ArrayAdapter<String> rateAdapter;
    private final ArrayList<TextValidator> validators = new ArrayList<>();
    /**
     * Result of FileUtils.toTotalSeconds from setTimeValue, 0 until that is called; applyDefaults
     * splits it across the steps.
     */
    private int timeValue;

    public LoadSteppedPatternFragment() {
    }

    public static LoadSteppedPatternFragment newInstance() {
        LoadSteppedPatternFragment fragment = new LoadSteppedPatternFragment();
        return fragment;
    }

    private void onInputChanged() {
        readInputs();
    }

    /**
     * Copies all four inputs into paramBuilder. Skipped when isAdded() is false or a write is in
     * progress.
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
            paramBuilder.setStartPower(FileUtils.parseInt(startInput.getText().toString()));
            paramBuilder.setEndPower(FileUtils.parseInt(endInput.getText().toString()));
            // The step count is parsed from the selected label's text, not taken from its
            // position.
            paramBuilder.setSteps(FileUtils.parseInt(modeSpinner.getSelectedItem().toString()));
            // Spinner items start at 30 s and grow in 30 s steps
            paramBuilder.setInterval(30 * rateSpinner.getSelectedItemPosition() + 30);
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
        // Without this flag, setText on startInput would fire the watcher, and readInputs would
        // copy the old end power and spinner values over the builder before they are written.
        updating = true;
        try {
            startInput.setText(FileUtils.formatInt(paramBuilder.getStartPower()));
            endInput.setText(FileUtils.formatInt(paramBuilder.getEndPower()));
            modeSpinner.setSelection(FileUtils.indexOfItem(modeSpinner, FileUtils.formatInt(paramBuilder.getSteps())));
            // Maps the interval back to its minute label; e.g. 90 s gives 1.5, position 2.
            // Intervals off the 30 s grid or outside 30 to 300 s match no label, and getPosition
            // returns -1.
            rateSpinner.setSelection(rateAdapter.getPosition(String.format(Locale.getDefault(), "%.1f", paramBuilder.getInterval() / 60f)));
        } finally {
            updating = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onCreate");

        FragmentActivity activity = getActivity();

        // Cleared so repeated calls leave only the two validators made below.
        validators.clear();
        // Start power bounds are 25 and 300 and end power bounds are 50 and 300; each validator is
        // also attached to its field as a text watcher.
        IntFieldValidator startValidator = new IntFieldValidator(startInput, getActivity(), 25, 300);
        validators.add(startValidator);
        startInput.addTextChangedListener(startValidator);

        IntFieldValidator endValidator = new IntFieldValidator(endInput, getActivity(), 50, 300);
        validators.add(endValidator);
        endInput.addTextChangedListener(endValidator);

        ArrayList<String> rateItems = new ArrayList<>();
        // Ten labels, 30 to 300 s in 30 s steps, shown as minutes from 0.5 to 5.0 in the default
        // locale; writeInputs formats the same way, so its lookup matches.
        for (int i = 30; i <= 300; i += 30) {
            rateItems.add(String.format(Locale.getDefault(), "%.1f", i / 60f));
        }
        rateAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item,
                rateItems);
        rateSpinner.setAdapter(rateAdapter);
        // Position 2 is 90 s, shown as 1.5.
        rateSpinner.setSelection(2);
        // Listened to only from here, so this first selection does not read the still-empty fields.
        rateSpinner.setOnItemSelectedListener(itemListener);

        // Comes after the adapter is set, since writeInputs looks up the rate position through
        // rateAdapter.
        writeInputs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_stepped, container, false);

        startInput = view.findViewById(R.id.editStart);
        startInput.addTextChangedListener(textWatcher);
        modeSpinner = view.findViewById(R.id.spinnerSteps);
        // The default step entry is position 3, chosen before itemListener is attached.
        modeSpinner.setSelection(3);
        modeSpinner.setOnItemSelectedListener(itemListener);
        rateSpinner = view.findViewById(R.id.spinnerRate);
        endInput = view.findViewById(R.id.editEnd);
        endInput.addTextChangedListener(textWatcher);

        return view;
    }

    /**
     * Returns true at the first validator whose validate() reports an error, without checking the
     * rest; an empty list gives false.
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
        // Returns the live builder rather than a copy.
        return paramBuilder;
    }

    @Override
    public void applyDefaults() {
        // Reads the form first so the builder holds the step count and interval on screen;
        // writeInputs below rewrites all widgets from the builder.
        readInputs();
        int steps = paramBuilder.getSteps();
        // Start power is the time value split evenly over the steps, raised to at least 25; e.g.
        // 200 over 4 steps gives 50, while 60 over 4 gives 15, which becomes 25. The step count
        // must be nonzero here, since integer division by zero throws ArithmeticException.
        int power = timeValue / steps;
        power = power < 25 ? 25 : power;
        // End power is the full time value, so with 200 and 4 steps the form shows start 50 and
        // end 200.
        paramBuilder.setEndPower(timeValue);
        paramBuilder.setStartPower(power);
        writeInputs();
    }

    @Override
    public void setTimeValue(int hours, int minutes, int seconds, int milliseconds) {
        // Only stores the value; the form changes when applyDefaults runs.
        timeValue = FileUtils.toTotalSeconds(hours, minutes, seconds, milliseconds);
    }
}
