/*
 * Edits the parameters of a constant-load pattern through an Android form and keeps them in a
 * ConstantProtocolParamBuilder, which getPattern hands out directly. onCreateView inflates the
 * layout, finds the widgets and attaches the change listeners. onActivityCreated then fills the
 * rate spinner, registers range validators and calls writeInputs, so the builder's values appear
 * in the form. After that, every text edit or spinner selection runs readInputs, which copies all
 * fields back into the builder. The shared updating flag keeps the two directions apart, so widget
 * changes made by writeInputs are not read back mid-write.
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
import com.dalvevan.telecardian.client.controllers.bike.ConstantProtocolParamBuilder;
import com.dalvevan.telecardian.client.utils.IntFieldValidator;
import com.dalvevan.telecardian.client.utils.SimpleTextWatcher;
import com.dalvevan.telecardian.client.utils.TextValidator;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Locale;

public class LoadConstantPatternFragment extends PatternFragment {

    public static final String TAG = LoadConstantPatternFragment.class.getSimpleName();
    /**
     * Fires on every keystroke in the three text fields and re-reads the whole form, not just the
     * field that changed.
     */
    private final TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onInputChanged();
        }
    };
    /**
     * Shared by both spinners; a selection change re-reads all inputs into the builder.
     */
    private final AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onInputChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private EditText valueInput;
    /**
     * The single builder returned by getPattern, so a caller sees each later edit without asking
     * again.
     */
    private ConstantProtocolParamBuilder paramBuilder = new ConstantProtocolParamBuilder();
    /**
     * Set while readInputs or writeInputs runs; the other one then returns at once instead of
     * nesting.
     */
    private boolean updating;
    /**
     * Filled in onActivityCreated with one validator for each of the three text fields; hasErrors
     * walks it.
     */
    private final ArrayList<TextValidator> validators = new ArrayList<>();
    private Spinner modeSpinner;
    private Spinner rateSpinner;
    private EditText durationInput;
    private EditText limitInput;
    /**
     * Null until onActivityCreated; writeInputs needs it to map an interval back to a spinner
     * position.
     */
    private ArrayAdapter<String> rateAdapter;

    public LoadConstantPatternFragment() {
    }

    /**
     * Creates the fragment with no arguments bundle; its values start from a fresh builder.
     */
    public static LoadConstantPatternFragment newInstance() {
        LoadConstantPatternFragment fragment = new LoadConstantPatternFragment();
        return fragment;
    }

    private void onInputChanged() {
        readInputs();
    }

    /**
     * Copies every field into paramBuilder. Does nothing when isAdded() is false or a write is already
     * in progress.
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
            paramBuilder.setPower(FileUtils.parseInt(valueInput.getText().toString()));
            // The step count comes from parsing the selected label's text, not from its position.
            paramBuilder.setSteps(FileUtils.parseInt(modeSpinner.getSelectedItem().toString()));
            // Spinner items start at 120 s and grow in 30 s steps
            paramBuilder.setInterval(30 * rateSpinner.getSelectedItemPosition() + 120);
            paramBuilder.setSecondInterval(FileUtils.parseInt(durationInput.getText().toString()));
            paramBuilder.setSecondPower(FileUtils.parseInt(limitInput.getText().toString()));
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
        // Without this flag, each setText below would fire the text watcher, and readInputs would
        // copy fields not yet written back over the builder. For example, after the value field is
        // set, the old duration and limit text would replace the builder's values before they are
        // shown.
        updating = true;
        try {
            valueInput.setText(FileUtils.formatInt(paramBuilder.getPower()));
            modeSpinner.setSelection(FileUtils.indexOfItem(modeSpinner, FileUtils.formatInt(paramBuilder.getSteps())));
            // Converts the interval to the same minute label built in onActivityCreated and looks
            // up its position; e.g. 150 s gives 2.5 and position 1. Only intervals on the 120 to
            // 300 s grid have a label, and ArrayAdapter.getPosition returns -1 for any other.
            rateSpinner.setSelection(rateAdapter.getPosition(String.format(Locale.getDefault(), "%.1f", paramBuilder.getInterval() / 60f)));
            durationInput.setText(FileUtils.formatInt(paramBuilder.getSecondInterval()));
            limitInput.setText(FileUtils.formatInt(paramBuilder.getSecondPower()));
        } finally {
            updating = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onCreate");

        FragmentActivity activity = getActivity();

        // Labels give minutes to one decimal in the default locale: 120, 150 and so on up to 300 s
        // yield seven items from 2.0 to 5.0. writeInputs formats with the same locale, so its
        // lookup finds them.
        ArrayList<String> rateItems = new ArrayList<>();
        for (int i = 120; i <= 300; i += 30) {
            rateItems.add(String.format(Locale.getDefault(), "%.1f", i / 60f));
        }
        rateAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item,
                rateItems);
        rateSpinner.setAdapter(rateAdapter);
        // Position 2 is 180 s, shown as 3.0.
        rateSpinner.setSelection(2);
        // Listened to only from here, so this first selection does not read the still-empty fields.
        rateSpinner.setOnItemSelectedListener(itemListener);

        // Cleared first so a repeated call keeps only the three validators made below instead of
        // adding duplicates.
        validators.clear();
        // The validators watch the same fields as textWatcher, so an edit both updates the builder
        // and reaches its validator; bounds are 25 and 100 here, 10 and 180 for duration, 25 and
        // 50 for the limit.
        IntFieldValidator valueValidator = new IntFieldValidator(valueInput, activity, 25, 100);
        validators.add(valueValidator);
        valueInput.addTextChangedListener(valueValidator);

        IntFieldValidator durationValidator = new IntFieldValidator(durationInput, activity, 10, 180);
        validators.add(durationValidator);
        durationInput.addTextChangedListener(durationValidator);

        IntFieldValidator limitValidator = new IntFieldValidator(limitInput, activity, 25, 50);
        validators.add(limitValidator);
        limitInput.addTextChangedListener(limitValidator);

        // Runs last, once the adapter exists, because writeInputs looks up the rate position
        // through rateAdapter.
        writeInputs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_constant, container, false);

        valueInput = view.findViewById(R.id.editLoadValue);
        valueInput.addTextChangedListener(textWatcher);
        modeSpinner = view.findViewById(R.id.spinnerSteps);
        // The default step entry is position 3 of the layout's items; itemListener is attached
        // only afterwards.
        modeSpinner.setSelection(3);
        modeSpinner.setOnItemSelectedListener(itemListener);
        // rateSpinner gets its adapter and listener only in onActivityCreated.
        rateSpinner = view.findViewById(R.id.spinnerRate);
        durationInput = view.findViewById(R.id.editDuration);
        durationInput.addTextChangedListener(textWatcher);
        limitInput = view.findViewById(R.id.editLimit);
        limitInput.addTextChangedListener(textWatcher);

        return view;
    }

    /**
     * Returns true as soon as any one validator reports an error. Before onCreateView adds validators the list is
     * empty and the result is false.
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
        // Returns the live builder rather than a copy; its values are whatever readInputs or
        // writeInputs' source last stored.
        return paramBuilder;
    }
}
