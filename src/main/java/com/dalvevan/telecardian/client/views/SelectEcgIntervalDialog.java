/*
 * Lets the user choose how an ECG record is printed (printer type, view mode, sensitivity, sweep
 * speed, duration, title and parameter options) and lists the time ranges of the intervals to
 * print. onCreateDialog reads the settings from the fragment arguments, builds the views and wires
 * the spinner listeners. These listeners call populateDurations, which fills the duration spinner,
 * and refreshIntervalList, which rebuilds selectedIntervals from savedSelected and sets each
 * interval's end from the chosen duration. The two share singleInterval, printFromRecordStart and
 * durationValues, so refreshIntervalList is called before populateDurations wherever the number of
 * intervals may change. returnResult packs the current choices into an Intent under the same keys
 * the arguments use.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.utils.BaseDialogFragment;
import com.dalvevan.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SelectEcgIntervalDialog extends BaseDialogFragment {

    /**
     * startTime is the offset in milliseconds where printing begins within the record; maxDuration
     * is the longest printable span, the shorter of the record length and the configured print
     * limit.
     */
    private int startTime, maxDuration;
    private int recordLength;
    private TextView infoText;
    private CheckBox printParamsCheckBox, showPrintDialogCheckBox;
    private CheckBox printFromStartCheckBox;
    private CheckBox titleCheckBox;
    private Spinner durationSpinner, sensitivitySpinner, sweepSpeedSpinner, viewModeSpinner;
    private Spinner printerTypeSpinner;
    private ArrayAdapter<Object> intervalAdapter;
    private Date recordStart;
    private SimpleDateFormat time;
    /**
     * Seconds for the calculated entries of the duration spinner; getSelectedDurationMs maps
     * spinner positions onto this array, so it must be rebuilt together with durationAdapter.
     */
    private Float[] durationValues;
    private ArrayAdapter<Object> durationAdapter;
    private ArrayAdapter sensitivityAdapter;
    private ArrayAdapter sweepSpeedAdapter;
    private Float[] sweepSpeeds;
    /**
     * Holds the non-strip printer's duration in ms, while durationBt holds the strip printer's;
     * returnResult overwrites only the one for the selected printer type, so the other passes
     * through unchanged.
     */
    private int duration;
    private boolean manuallySelected;
    private ArrayList selectedIntervals;
    /**
     * Snapshot of the intervals from the arguments. refreshIntervalList rebuilds selectedIntervals
     * from it on every call, so repeated refreshes don't pile up entries; both lists hold the same
     * Interval objects, so ends written during a refresh show up here too.
     */
    private ArrayList savedSelected;
    /**
     * True when at most one interval is shown. It is set once in onCreateDialog when there is no
     * SELECTED argument, and otherwise recomputed by refreshIntervalList. It enables the extra 120
     * s and whole-length entries of the duration list.
     */
    private boolean singleInterval;
    private int durationBt;
    private boolean printFromRecordStart;

    private final float referenceWidth = 175; // мм

    /**
     * Position 1 of the printer type spinner is the strip printer; position 0 is treated as the
     * other type elsewhere.
     */
    private boolean isStripPrinterType() {
        return printerTypeSpinner.getSelectedItemPosition() == 1;
    }

    /**
     * A position past the adapter's end counts as 0. For a single interval on a non-strip printer
     * the list ends with an optional 120 s entry and a whole-length entry, and the last position
     * yields 0, which refreshIntervalList turns into the remaining length. Example: values 7, 14,
     * 21, 28, 35 s, then 120 s and 180 s entries; position 2 gives 21000, position 5 gives 120000,
     * position 6 gives 0.
     */
    private int getSelectedDurationMs() {
        if (durationAdapter.getCount()==0) {
            return 0;
        }

        int pos = durationSpinner.getSelectedItemPosition();
        if (pos >= durationAdapter.getCount()) {
            pos = 0;
        }
        if (singleInterval && pos == durationSpinner.getCount() - 1 && !isStripPrinterType()) {
            // последний пункт: длительность не задана
            return 0;
        }
        if (singleInterval && pos == durationValues.length && !isStripPrinterType()) {
            // пункт 120 с, добавленный после рассчитанных значений
            return 120000;
        }
        if (pos >= 0 && pos < durationValues.length) {
            return (int)(durationValues[pos] * 1000);
        }
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        recordStart = (Date)arguments.getSerializable("RECORD_START_TIME");
        startTime = arguments.getInt("START_TIME");
        recordLength = arguments.getInt("RECORD_LENGTH");
        int printMaxLength = getResources().getInteger(R.integer.select_ecg_period_max_length);
        // Example: a 40000 ms record with a 60000 ms limit gives 40000; a zero or negative length
        // falls back to the limit.
        maxDuration = Math.min(recordLength, printMaxLength);
        if (maxDuration <= 0) {
            maxDuration = printMaxLength;
        }

        int printerType = arguments.getInt("PRINTER_TYPE");
        boolean showPrintDialog = arguments.getBoolean("SHOW_PRINT_DIALOG");
        printFromRecordStart = arguments.getBoolean("PRINT_FROM_RECORD_START");
        boolean printEcgParameters = arguments.getBoolean("PRINT_ECG_PARAMETERS");
        boolean printEcgTitle = arguments.getBoolean("PRINT_TITLE");
        duration = arguments.getInt("DURATION");
        durationBt = arguments.getInt("DURATION_BT");
        int viewMode = arguments.getInt("VIEW_MODE");

        int sensitivity = arguments.getInt("SENSITIVITY");
        int sweepSpeed = arguments.getInt("SWEEP_SPEED");
        manuallySelected = arguments.getBoolean("MANUALLY_SELECTED");
        ArrayList snapshotSelected = (ArrayList)arguments.getSerializable("SELECTED");

        // Without a SELECTED argument selectedIntervals stays null, which marks single-interval
        // mode and makes refreshIntervalList show nothing.
        if (snapshotSelected != null) {
            selectedIntervals = new ArrayList<Interval>(snapshotSelected);
        }
        savedSelected = snapshotSelected;

        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_select_ecg_interval, null);
        builder.setView(dialogView)
                .setTitle(R.string.ecg_to_print_dialog_caption);

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> onCancelClicked(v));
        }

        ListView list = dialogView.findViewById(R.id.list);
        intervalAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());

        View header = inflater.inflate(R.layout.select_ecg_interval_list_item, null);
        list.addHeaderView(header);
        list.setAdapter(intervalAdapter);

        time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        TextView caption = (TextView) dialogView.findViewById(R.id.subcaption);
        if (recordStart != null) {
            // formatTime takes whole seconds: 90500 ms becomes 90.
            String lengthString = FileUtils.formatTime(recordLength / 1000);

            // Caption reads as the record length followed by its start and end clock times.
            String format = String.format("%s %s - %s",
                    lengthString, time.format(recordStart), time.format(FileUtils.addMilliseconds(recordLength, recordStart)));
            caption.setText(format);
        }

        printerTypeSpinner = dialogView.findViewById(R.id.printerType);
        // The listener reads viewModeSpinner, infoText and durationAdapter, which are assigned
        // further down, so they must be set before the spinner reports a selection.
        printerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first refresh recomputes singleInterval for the new printer type (a strip
                // printer keeps only one interval) before populateDurations uses it; the second
                // applies the duration that populateDurations selected.
                refreshIntervalList();
                populateDurations();
                refreshIntervalList();
                updateFromStartCheckBox();
                // The view mode spinner and the info text are shown only for the strip printer.
                viewModeSpinner.setVisibility(i==1 ? View.VISIBLE : View.GONE);
                infoText.setVisibility(i==1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        printerTypeSpinner.setSelection(printerType);

        viewModeSpinner = dialogView.findViewById(R.id.viewMode);
        viewModeSpinner.setSelection(viewMode);

        infoText = dialogView.findViewById(R.id.infoText);

        durationSpinner = (Spinner)dialogView.findViewById(R.id.duration);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshIntervalList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        durationAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<Object>());
        durationSpinner.setAdapter(durationAdapter);

        sensitivitySpinner = (Spinner)dialogView.findViewById(R.id.sensitivity);
        sweepSpeedSpinner = (Spinner)dialogView.findViewById(R.id.sweepSpeed);

        titleCheckBox = (CheckBox)dialogView.findViewById(R.id.title);
        titleCheckBox.setChecked(printEcgTitle);
        printParamsCheckBox = (CheckBox)dialogView.findViewById(R.id.parameters);
        printParamsCheckBox.setChecked(printEcgParameters);
        showPrintDialogCheckBox = (CheckBox)dialogView.findViewById(R.id.showPrintDialog);
        showPrintDialogCheckBox.setChecked(showPrintDialog);

        Float[] sensitivityValues = FileUtils.getFloatArray(getResources(), R.array.printout_sensitivity_values);
        List list2 = FileUtils.formatValues(
                getContext(), R.string.printout_sensitivity_item_format, sensitivityValues);
        sensitivityAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_dropdown_item, list2);
        sensitivitySpinner.setAdapter(sensitivityAdapter);
        sensitivitySpinner.setSelection(sensitivity);

        sweepSpeeds = FileUtils.getFloatArray(getResources(), R.array.printout_sweep_speed_values);
        list2 = FileUtils.formatValues(
                getContext(), R.string.printout_sweep_speed_item_format, sweepSpeeds);
        sweepSpeedAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_dropdown_item, list2);
        sweepSpeedSpinner.setAdapter(sweepSpeedAdapter);

        // A one-element array lets the anonymous listener change the flag. The first callback,
        // caused by restoring the saved speed, is ignored so the restored duration stays selected.
        // Later speed changes on printer type 0 rebuild the durations, whose per-page values
        // depend on the speed, and select the first entry.
        Boolean[] spinnerInitialized = new Boolean[] {false};
        sweepSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!spinnerInitialized[0]) {
                    spinnerInitialized[0] = true;
                } else {
                    boolean isTelecardian = printerTypeSpinner.getSelectedItemPosition()==0;
                    if (isTelecardian) {
                        populateDurations();
                        refreshIntervalList();
                        durationSpinner.setSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        sweepSpeedSpinner.setSelection(sweepSpeed);

        View printButton = (Button) dialogView.findViewById(R.id.button_print);
        if (printButton != null) {
            printButton.setOnClickListener(v -> onConfirmClicked(v));
        }

        TextView hintText = (TextView)dialogView.findViewById(R.id.hintText);
        if (selectedIntervals == null) {
            singleInterval = true;
            hintText.setVisibility(View.GONE);
        }

        printFromStartCheckBox = (CheckBox)dialogView.findViewById(R.id.printFromStart);

        // Intervals are refreshed first so singleInterval is known when durations are built; the
        // duration adapter is still empty here, so the refresh falls back to the default length.
        refreshIntervalList();
        populateDurations();

        updateFromStartCheckBox();

        return builder.create();
    }

    /** Управление состоянием чекбокса "печатать с начала записи" в зависимости от выбранного типа принтера */
    private void updateFromStartCheckBox() {
        // The option is active only for automatically chosen intervals on a non-strip printer;
        // otherwise it is shown unchecked.
        printFromStartCheckBox.setEnabled(!manuallySelected && !isStripPrinterType());
        printFromStartCheckBox.setChecked(!manuallySelected && !isStripPrinterType() && printFromRecordStart);

        // setChecked above runs before the listener is replaced, so a listener attached by an
        // earlier call still receives that change and updates printFromRecordStart; once detached,
        // toggling the box leaves that field alone.
        if (!manuallySelected && !isStripPrinterType()) {
            printFromStartCheckBox.setOnCheckedChangeListener(this::onFromStartChanged);
        } else {
            printFromStartCheckBox.setOnCheckedChangeListener(null);
        }
    }

    private void onCancelClicked(View v) {
        getDialog().cancel();
    }

    private void onConfirmClicked(View v) {
        returnResult();
    }

    /**
     * The start mode changes the length limit used in populateDurations and the interval built in
     * refreshIntervalList, so both are rebuilt.
     */
    private void onFromStartChanged(CompoundButton compoundButton, boolean fromRecordStart) {
        printFromRecordStart = fromRecordStart;
        populateDurations();
        refreshIntervalList();
    }

    private void returnResult() {
        ArrayList selected = selectedIntervals;
        // Only the duration field of the active printer type is updated.
        int duration = getSelectedDurationMs();
        if (isStripPrinterType()) {
            durationBt = duration;
        } else {
            this.duration = duration;
        }

        boolean fromRecordStart = printFromRecordStart;

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        int printerType = printerTypeSpinner.getSelectedItemPosition();
        int viewMode = viewModeSpinner.getSelectedItemPosition();
        boolean title = titleCheckBox.isChecked();
        boolean parameters = printParamsCheckBox.isChecked();
        boolean showPrintDialog = showPrintDialogCheckBox.isChecked();

        int sensitivity = sensitivitySpinner.getSelectedItemPosition();
        // Positions past the adapter's end fall back to the first item.
        if (sensitivity >= sensitivityAdapter.getCount()) {
            sensitivity = 0;
        }
        int sweepSpeed = sweepSpeedSpinner.getSelectedItemPosition();
        if (sweepSpeed >= sweepSpeedAdapter.getCount()) {
            sweepSpeed = 0;
        }

        // Keys match the argument keys read in onCreateDialog, so the result can be passed back in
        // as arguments.
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("PRINTER_TYPE", printerType);
        bundle.putInt("VIEW_MODE", viewMode);
        bundle.putInt("SENSITIVITY", sensitivity);
        bundle.putInt("SWEEP_SPEED", sweepSpeed);
        bundle.putBoolean("PRINT_TITLE", title);
        bundle.putBoolean("PRINT_ECG_PARAMETERS", parameters);
        bundle.putInt("DURATION", this.duration);
        bundle.putInt("DURATION_BT", durationBt);
        bundle.putSerializable("SELECTED", selected);
        bundle.putBoolean("SHOW_PRINT_DIALOG", showPrintDialog);
        bundle.putBoolean("PRINT_FROM_RECORD_START", fromRecordStart);
        result.putExtras(bundle);

        sendResult(Activity.RESULT_OK, result);

        getDialog().cancel();
    }

    private void populateDurations() {
        durationAdapter.clear();

        int maxDuration = this.maxDuration;

        // When printing does not start at the record start, a single interval can run at most from
        // startTime to the record end, capped by the print limit. Example: length 300000,
        // startTime 250000 and limit 600000 give 50000.
        if ((!printFromRecordStart || manuallySelected) && singleInterval) {
            int printMaxLength = getResources().getInteger(R.integer.select_ecg_period_max_length);
            maxDuration = Math.min(recordLength - startTime, printMaxLength);
        }

        int durationBt;
        boolean strip = isStripPrinterType();

        if (strip) {
            durationBt = this.durationBt;

            // Strip printer: whole seconds from 2 upward, at most 14 entries. Example: maxDuration
            // 10000 gives 9 entries, 2 to 10 s; 60000 gives 14 entries, 2 to 15 s; 1999 or less
            // gives none.
            durationValues = new Float[Math.max(Math.min((maxDuration/1000) - 1, 14), 0)];
            for (int i = 0; i < durationValues.length; i++) {
                durationValues[i] = (float) (i + 2);
            }

            List list2 = FileUtils.formatValues(
                    getActivity(), R.string.printout_duration_item_format, durationValues);
            durationAdapter.addAll(list2);
        } else {
            durationBt = duration;
        }

        if (!strip && sweepSpeedAdapter.getCount() != 0) {
            int sweepSpeedIndex = sweepSpeedSpinner.getSelectedItemPosition();
            if (sweepSpeedIndex >= sweepSpeedAdapter.getCount()) {
                sweepSpeedIndex = 0;
            }
            if (sweepSpeedIndex >= 0 && sweepSpeedIndex < sweepSpeeds.length) {
                float sweepSpeed = sweepSpeeds[sweepSpeedIndex];
                // 175 divided by the sweep speed gives the seconds one reference width covers;
                // durations are multiples of that, at most five, each within maxDuration. Example:
                // speed 25 gives 7 s, and maxDuration 30000 gives 4 entries: 7, 14, 21, 28 s.
                float timePerMm = referenceWidth / sweepSpeed;
                durationValues = new Float[Math.min((int)(maxDuration / (timePerMm * 1000)), 5)];
                for (int i = 0; i < durationValues.length; i++) {
                    durationValues[i] = (float) (i + 1) * timePerMm;
                }

                List list2 = FileUtils.formatValues(
                        getActivity(), R.string.printout_duration_item_format, durationValues);
                durationAdapter.addAll(list2);

                // For a single interval a 120 s entry follows when maxDuration exceeds 120000,
                // then an entry for all of maxDuration in seconds; getSelectedDurationMs relies on
                // this order.
                if (singleInterval) {
                    if (maxDuration > 120000) {
                        durationAdapter.add(getString(R.string.printout_duration_item_format, String.valueOf(120f)));
                    }
                    durationAdapter.add(getString(R.string.printout_duration_item_format, String.valueOf((float)(maxDuration / 1000))));
                }
            }
        }

        // Selects the entry matching the stored duration of the active printer type. A stored 0
        // with a single interval selects position durationValues.length, the first entry after the
        // calculated ones; no match selects position 0.
        int found = 0;
        if (durationBt == 0 && singleInterval) {
            found = durationValues.length;
        } else {
            for (int i = 0; i < durationValues.length; i++) {
                int durationMs = (int) (durationValues[i] * 1000);
                if (durationMs == durationBt) {
                    found = i;
                    break;
                }
            }
        }
        durationSpinner.setSelection(found);
    }

    private void refreshIntervalList() {
        intervalAdapter.clear();
        if (selectedIntervals == null) {
            return;
        }
        if (recordStart == null) {
            return;
        }

        selectedIntervals.clear();
        // From the record start with automatic selection, one interval covers 0 to maxDuration; a
        // strip printer keeps only the first saved interval; otherwise all saved intervals are
        // used.
        if (printFromRecordStart && !manuallySelected && !isStripPrinterType()) {
            selectedIntervals.add(new Interval(0, maxDuration));
        } else if (isStripPrinterType()){ //this is one interval for the strip prnter type
            selectedIntervals.add((Interval) savedSelected.get(0));
        } else {
            selectedIntervals.addAll(savedSelected);
        }

        int duration = getSelectedDurationMs();

        // 0 means no duration chosen: from the record start it becomes maxDuration, for a single
        // interval the remainder after startTime capped by the limit; otherwise it stays 0 and
        // each end equals its start.
        if (duration == 0) {
            if (printFromRecordStart && !manuallySelected) {
                duration = maxDuration;
            } else if (singleInterval) {
                int printMaxLength = getResources().getInteger(R.integer.select_ecg_period_max_length);
                duration = Math.min(recordLength - startTime, printMaxLength);
            }
        }

        ArrayList<String> fromTo = new ArrayList();
        ArrayList<Interval> selectedIntervals = this.selectedIntervals;
        for (Interval i : selectedIntervals) {
            // Ends are clipped to the record length. Example: start 170000, duration 21000 and
            // length 180000 give end 180000.
            i.end = Math.min(i.start + duration, recordLength);
            String format = String.format("%s - %s", time.format(FileUtils.addMilliseconds(i.start, recordStart)),
                    time.format(FileUtils.addMilliseconds(i.end, recordStart)));
            fromTo.add(format);
        }
        // Recomputed here so the next populateDurations and getSelectedDurationMs see the current
        // interval count.
        singleInterval = fromTo.size() <= 1;
        intervalAdapter.addAll(fromTo);
    }
}
