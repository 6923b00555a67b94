/*
 * Shows an editor for recorder parameters that arrive in the launching intent's extras: record
 * length, cable, ECG compression, event sounds and a night window. onCreate reads the extras,
 * fills the widgets and wires their listeners. A TextValidator on the record-length field checks
 * the entered hours against a limit from AppUtils.getMaxRecordLength and can open dialogs that
 * turn compression on or shorten the value. Save, discard, back and the home button all go through
 * finishWithResult, which packs the current values into a result Bundle under fixed keys only when
 * allValidatorsPass returns true. When ON_STUDY is set, the editing widgets are disabled and only
 * the discard button is shown.
 */
package com.dalvevan.telecardian.client.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.TextValidator;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HolterParamActivity extends BaseActivity {

    /**
     * Holds the TextValidator registered in onCreate. allValidatorsPass casts each entry to
     * TextValidator, so anything else added here would throw ClassCastException.
     */
    private final ArrayList validators = new ArrayList<>();
    private ScrollView scrollView;
    private TextView infoText;
    private EditText recordLengthEdit;
    private Spinner cableSpinner;
    private SwitchCompat eventsSoundSwitch;
    private SwitchCompat eventsSoundNightSwitch;
    private EditText startPassiveEdit;
    private EditText endPassiveEdit;
    /**
     * recorderModel, freeSpace and ecgMeasFreq come from the extras and are only passed on to
     * AppUtils.getMaxRecordLength through computeRecordLength, apart from recorderModel also going
     * to CableView.showCable.
     */
    private int recorderModel;
    private long freeSpace;
    private int ecgMeasFreq;
    /**
     * Set from the extras. It decides whether save or discard is shown, whether the widgets are
     * editable, and whether the checks in onSaveClicked apply.
     */
    private boolean onStudy;
    private boolean charged;
    /**
     * Mirrors the compression switch. The record-length validator uses it to choose between the
     * two limits, and it is returned under COMPRESS_ECG.
     */
    private boolean compressEcg;
    /**
     * Code of the cable that resetToDefaults looks up in Cable.CABLES_MAP.
     */
    private int defaultCable;
    /**
     * The same list object as the SUPPORTED_CABLES extra, after selectCableFromList has removed
     * the code-13 entry from it. It backs the spinner adapter and may be null.
     */
    private List supportedCables;
    private SwitchCompat compressEcgSwitch;
    private CableView cableView;
    /**
     * Used only to place the spinner's first selection. It stays null when no cable matches the
     * saved code, and becomes CABLE_NONE when the list is null.
     */
    private Cable selectedCable;
    /**
     * Passive window taken from the extras, updated by the two time pickers and returned in the
     * result. The pickers also open at these values.
     */
    private int startPassiveHour, startPassiveMin, endPassiveHour, endPassiveMin;

    /**
     * For unit 0 it converts seconds to whole hours by integer division, e.g. 86400 gives 24 and
     * 5400 gives 1. Any other unit returns the seconds unchanged.
     */
    public static int toDisplayUnit(int timeUnit, int durationSeconds) {
        return (timeUnit == 0) ? durationSeconds / (60 * 60) : durationSeconds;
    }

    /**
     * Negative-button handler of the save confirmation dialog.
     */
    private static void onDialogDismiss(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * A single pass finds both the code-13 entry and the entry whose code matches the saved one.
     * The code-13 entry is removed only after the loop, so the list is not changed while it is
     * being iterated. The list is changed in place. If several entries match, the last one wins.
     * An entry with code 13 is never selected, because the first branch catches it.
     */
    private void selectCableFromList(List cables, int savedCableCode) {
        if (cables == null) {
            selectedCable = Cable.CABLE_NONE;
            return;
        }

        // the cable with code 13 is taken out of the list
        Cable noneCable = null;
        for (Iterator it = cables.iterator(); it.hasNext(); ) {
            Cable cable = (Cable) it.next();
            if (cable.mCode == 13) {
                noneCable = cable;
            } else if (cable.mCode == savedCableCode) {
                selectedCable = cable;
            }
        }
        if (noneCable != null) {
            cables.remove(noneCable);
        }
    }

    /**
     * indexOf returns -1 when selectedCable is null or missing, and position 0 is already the
     * spinner's default, so only a position above 0 is applied.
     */
    private void populateCableSpinner() {
        cableSpinner.setAdapter(
                new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, supportedCables));
        int currentCablePosition = supportedCables.indexOf(selectedCable);
        if (currentCablePosition > 0) {
            cableSpinner.setSelection(currentCablePosition);
        }
    }

    /**
     * Puts the defaultCable entry back in the spinner and clears the info text, since
     * getInfoMessage with unit 1 returns an empty string. It sets the length to 24 (86400 seconds
     * shown in hours) and turns event sound on. Compression, the night switch and the passive
     * times are left as they are.
     */
    private void resetToDefaults() {
        Cable defaultCableObj = Cable.CABLES_MAP.get(defaultCable);
        int position = supportedCables.indexOf(defaultCableObj);
        if (position > 0) {
            cableSpinner.setSelection(position);
        }
        cableSpinner.setSelection(position);
        String info = getInfoMessage(this, 1);
        infoText.setText(info);
        String recordLength = FileUtils.formatInt(
                toDisplayUnit(0, 86400));
        recordLengthEdit.setText(recordLength);
        eventsSoundSwitch.setChecked(true);
    }

    /**
     * Returns false at the first validator whose validate() returns true, so later validators are
     * not run. An empty list gives true.
     */
    private boolean allValidatorsPass() {
        for (Iterator it = validators.iterator(); it.hasNext(); ) {
            if (((TextValidator) it.next()).validate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * These static accessors let the anonymous validator and the spinner listener defined in
     * onCreate read and change this activity's private state.
     */
    static CableView getCableView(HolterParamActivity activity) {
        return activity.cableView;
    }

    static boolean isCompressEcg(HolterParamActivity activity) {
        return activity.compressEcg;
    }

    static SwitchCompat getCompressEcgSwitch(HolterParamActivity activity) {
        return activity.compressEcgSwitch;
    }

    static int getRecorderModel(HolterParamActivity activity) {
        return activity.recorderModel;
    }

    static Spinner getCableSpinner(HolterParamActivity activity) {
        return activity.cableSpinner;
    }

    static EditText getRecordLengthEdit(HolterParamActivity activity) {
        return activity.recordLengthEdit;
    }

    static void setCompressEcg(HolterParamActivity activity, boolean compressEcg) {
        activity.compressEcg = compressEcg;
    }

    static int computeRecordLength(HolterParamActivity activity, boolean compressEcg) {
        return activity.computeRecordLength(compressEcg);
    }

    static boolean validateInputs(HolterParamActivity activity) {
        return activity.allValidatorsPass();
    }

    /**
     * Reads the spinner by id on each call instead of using the field. It returns 0 when the
     * spinner is missing or has no selection, and 0 makes finishWithResult leave out the CABLE
     * key.
     */
    private int getSelectedCableCode() {
        Cable chosen = null;
        Spinner spinner = (Spinner) findViewById(R.id.cable_spinner);
        if (spinner != null) {
            chosen = (Cable) spinner.getSelectedItem();
        }
        if (chosen == null) {
            return 0;
        }
        return chosen.mCode;
    }

    /**
     * Only unit 0 yields the info string resource. Every other unit yields an empty string.
     */
    public static String getInfoMessage(Context context, int unit) {
        return (unit == 0) ? context.getString(R.string.holter_param_info) : "";
    }

    /**
     * The result is in seconds, and it depends on the currently selected cable code. A value of 0
     * from getMaxRecordLength is replaced by 86400, so the validator then allows at most 24 hours.
     */
    private int computeRecordLength(boolean includeExtra) {
        int cableCode = getSelectedCableCode();
        int record = AppUtils.getMaxRecordLength(
                recorderModel, freeSpace, cableCode, ecgMeasFreq, includeExtra
        );
        return record == 0 ? 86400 : record;
    }

    /**
     * With unit 0 the text is read as hours and returned as seconds, e.g. "12" gives 43200. Empty
     * or non-numeric text gives 0, which the validator rejects as less than an hour. Values from
     * 596524 hours upward exceed int range when multiplied and wrap around.
     */
    public static int parseDuration(int unit, String text) {
        try {
            int value = Integer.parseInt(text);
            if (unit == 0) {
                value *= 60 * 60;
            }
            return value;

        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Passes TRUE for ON_STUDY. The activity finishes only when finishWithResult produced a
     * result. Otherwise it stays open with the validator's error shown.
     */
    private void onSaveConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (finishWithResult(Boolean.TRUE)) {
            finish();
        }
    }

    /**
     * Stores the hour and minute as well as the text, so the next picker opens at the chosen time.
     */
    private void onEndTimeSet(TimePicker timePicker, int hour, int min) {
        setTimeText(this.endPassiveEdit, hour, min);
        this.endPassiveHour = hour;
        this.endPassiveMin = min;
    }


    /**
     * Passes FALSE for ON_STUDY. The activity closes only when the result was set.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (finishWithResult(Boolean.FALSE)) {
            finish();
        }

    }

    private static void onCancelDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Asks for confirmation before the discard result is built. Answering no only closes the
     * dialog.
     */
    private void showDiscardDialog(View view) {
        new AlertDialog.Builder(this).setIcon(
                        android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.abort_changes_dialog_query)).setPositiveButton(
                        android.R.string.yes, (dialog, id) -> onDiscardConfirmed(dialog, id))
                .setNegativeButton(android.R.string.no,
                        (dialog, id) -> onCancelDialog(dialog, id)).show();

    }

    /**
     * Reruns the validators after the flag changes, because the record-length limit depends on
     * whether compression is on.
     */
    private void onCompressEcgToggled(View view) {

        compressEcg = compressEcgSwitch.isChecked();
        allValidatorsPass();
    }

    /**
     * Locale.ROOT keeps the digits ASCII. For example, 7 and 5 give "07:05".
     */
    private void setTimeText(EditText editText, int hour, int min) {
        editText.setText(String.format(Locale.ROOT, "%02d:%02d", hour, min));
    }

    /**
     * Both time fields follow the night switch, so the window can only be edited while night
     * sounds are on.
     */
    private void onEventsSoundNightToggled(View view) {
        startPassiveEdit.setEnabled(eventsSoundNightSwitch.isChecked());
        endPassiveEdit.setEnabled(eventsSoundNightSwitch.isChecked());
    }

    /**
     * The picker opens at the stored end time and uses 24-hour mode when the system setting asks
     * for it.
     */
    private void showEndTimePicker(View view) {
        new TimePickerDialog(this, (timePicker, hour, min) -> onEndTimeSet(timePicker, hour, min),
                endPassiveHour, endPassiveMin, DateFormat.is24HourFormat(this)
        ).show();
    }

    /**
     * Before confirming, it stops with a toast when the recorder is not on study and is charged,
     * or when the default patient has no name. The dialog opens only when both checks pass.
     */
    private void onSaveClicked(View view) {
        if (!onStudy && charged) {
            Toast.makeText(this, getString(R.string.confirm_study_save),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!onStudy && TextUtils.isEmpty(AppUtils.getDefaultPatientInfo(this).name)) {
            Toast.makeText(this, getString(R.string.set_patient_for_save_hint),
                    Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this).setIcon(
                        android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.save_changes_dialog_query)).setPositiveButton(
                        android.R.string.yes,
                        (dialog, id) -> onSaveConfirmed(dialog, id))
                .setNegativeButton(android.R.string.no,
                        (dialog, id) -> onDialogDismiss(dialog, id)).show();
    }

    private void onStartTimeSet(TimePicker timePicker, int hour, int min) {
        setTimeText(startPassiveEdit, hour, min);
        this.startPassiveHour = hour;
        this.startPassiveMin = min;

    }

    /**
     * The picker opens at the stored start time.
     */
    private void showStartTimePicker(View view) {
        new TimePickerDialog(this, (timePicker, hour, min) -> onStartTimeSet(timePicker, hour, min),
                startPassiveHour, startPassiveMin, DateFormat.is24HourFormat(this)
        ).show();
    }

    /**
     * Validation runs first, so a failed check leaves the previous result in place and returns
     * false. A null onStudy (from back or home) leaves out the ON_STUDY key. The record length is
     * returned in seconds, e.g. "24" gives 86400. Callers decide whether to finish.
     */
    private boolean finishWithResult(Boolean onStudy) {
        boolean allValidatorsOk = allValidatorsPass();
        if (!allValidatorsOk) {
            return false;
        }
        int recordLength = parseDuration(0,
                recordLengthEdit.getText().toString());
        Bundle result = new Bundle();
        if (onStudy != null) {
            result.putBoolean("ON_STUDY", onStudy);
        }
        result.putBoolean("COMPRESS_ECG", compressEcg);
        result.putInt("RECORD_LENGTH", recordLength);
        int cableCode = getSelectedCableCode();
        if (cableCode != 0) {
            result.putInt("CABLE", cableCode);
        }
        result.putBoolean("EVENTS_SOUND", eventsSoundSwitch.isChecked());
        result.putInt("START_PASSIVE_HOUR", startPassiveHour);
        result.putInt("START_PASSIVE_MIN", startPassiveMin);
        result.putInt("END_PASSIVE_HOUR", endPassiveHour);
        result.putInt("END_PASSIVE_MIN", endPassiveMin);
        result.putBoolean("EVENTS_SOUND_NIGHT", eventsSoundNightSwitch.isChecked());

        Intent intent = new Intent();
        intent.putExtras(result);
        setResult(RESULT_OK, intent);
        return true;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Back navigation happens only when the result could be built. Otherwise the user stays on the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (finishWithResult(null)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.holter_param_activity);
        Toolbar toolbar = findViewById(R.id.parameters_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The patient spinner is loaded before the extras check, so it is filled even when no
        // extras were passed.
        Spinner spinner = (Spinner) findViewById(R.id.save_patient_spinner);
        new PatientsSpinnerLoader(this, spinner, false).setFooterText(getString(R.string.prompt));
        Bundle extras = getIntent().getExtras();
        // Without extras, the rest of the setup is skipped and the fields below keep their
        // defaults.
        if (extras == null) {
            return;
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        recorderModel = extras.getInt("RECORDER_MODEL");
        int recordLength = extras.getInt("RECORD_LENGTH");
        freeSpace = extras.getLong("FREE_SPACE");
        ecgMeasFreq = extras.getInt("ECG_MEAS_FREQ");
        onStudy = extras.getBoolean("ON_STUDY");
        charged = extras.getBoolean("CHARGED");
        compressEcg = extras.getBoolean("COMPRESS_ECG");
        // This extra only controls whether the compression switch is visible.
        boolean compressEcgEnabled = extras.getBoolean("COMPRESS_ECG_ENABLE");

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setVisibility(onStudy ? View.GONE : View.VISIBLE);
        saveButton.setOnClickListener(view -> onSaveClicked(view));

        Button discardButton = (Button) findViewById(R.id.discard_button);
        discardButton.setVisibility(onStudy ? View.VISIBLE : View.GONE);
        discardButton.setOnClickListener(view -> showDiscardDialog(view));

        // The saved cable code is read here but applied later by selectCableFromList.
        int selectedCableCode = extras.getInt("CABLE");
        this.compressEcgSwitch = (SwitchCompat) findViewById(R.id.compress_ecg_switch);
        this.compressEcgSwitch.setEnabled(!onStudy);
        this.compressEcgSwitch.setVisibility(compressEcgEnabled ? View.VISIBLE : View.GONE);
        this.compressEcgSwitch.setChecked(compressEcg);
        this.compressEcgSwitch.setOnClickListener(view -> onCompressEcgToggled(view));
        this.infoText = (TextView) findViewById(R.id.holter_param_info_text);
        this.infoText.setEnabled(!onStudy);

        // The RECORD_LENGTH extra is in seconds and is shown in whole hours, e.g. 90000 is shown
        // as 25.
        String recordLengthText = FileUtils.formatInt(
                HolterParamActivity.toDisplayUnit(0, recordLength));

        this.recordLengthEdit = (EditText) findViewById(R.id.record_length);
        this.recordLengthEdit.setEnabled(!onStudy);
        this.recordLengthEdit.setText(recordLengthText);

        // Checks the entered length against the limit for the current compression state and the
        // selected cable.
        final TextValidator recordLengthValidator = new TextValidator(this.recordLengthEdit,
                scrollView) {

            @Override
            public boolean isValid(TextView textView, String text) {
                // A disabled field, as when on study, always passes and loses any error mark.
                if (!textView.isEnabled()) {
                    textView.setError(null);
                    return true;
                }
                // Both limits are computed so that the compression dialog can quote them side by
                // side.
                int limitWithoutCompress = computeRecordLength(false);
                int limitWithCompress = computeRecordLength(true);
                int length;
                if (isCompressEcg(HolterParamActivity.this)) {
                    length = limitWithCompress;
                } else {
                    length = limitWithoutCompress;
                }
                int parsedLength = parseDuration(0,
                        getRecordLengthEdit(HolterParamActivity.this).getText().toString());

                // Less than one hour is rejected, which also covers text that does not parse,
                // since that gives 0.
                if (parsedLength < 3600) {
                    textView.setError(HolterParamActivity.this.getString(R.string.error_cond_min));
                    return false;
                } else if (parsedLength > length) {
                    Context context = HolterParamActivity.this;
                    textView.setError(context.getString(R.string.error_cond_max,
                            FileUtils.formatInt(length / (60 * 60))));
                    // With compression off, the dialog offers to turn it on (onAcceptCompressed)
                    // or to keep the uncompressed limit (onAcceptLimit).
                    if (!isCompressEcg(HolterParamActivity.this)) {
                        // offer to enable ECG compression to fit the requested length
                        new AlertDialog.Builder(HolterParamActivity.this).setMessage(
                                HolterParamActivity.this.getString(R.string.enable_compress_ecg_dialog_query,
                                        parsedLength / (60 * 60),
                                        limitWithoutCompress / (60 * 60),
                                        limitWithCompress / (60 * 60))).setPositiveButton(
                                android.R.string.yes, (dialog, id) -> onAcceptCompressed(dialog, id, parsedLength, limitWithCompress, textView)).setNegativeButton(
                                android.R.string.no, (dialog, id) -> onAcceptLimit(dialog, id, parsedLength, limitWithoutCompress, textView)).show();

                        // The check fails even while the dialog is open, so the save attempt that
                        // triggered it does not finish.
                        return false;
                    }
                    // With compression already on, the dialog only offers to set the maximum.
                    // Answering no just closes it.
                    new AlertDialog.Builder(HolterParamActivity.this).setMessage(
                            HolterParamActivity.this.getString(R.string.set_max_for_night_dialog_query,
                                    parsedLength / (60 * 60),
                                    length / (60 * 60))).setPositiveButton(android.R.string.yes, (dialog, id) -> onAcceptNight(dialog, id, parsedLength, length, textView)).setNegativeButton(android.R.string.no, (dialog, id) -> onDialogDismiss(dialog, id)).show();
                    return false;
                } else {
                    textView.setError(null);
                    return true;
                }
            }

            // Updates both the flag and the switch so that they agree. It writes the smaller of
            // the two hour counts, e.g. 48 entered against a compressed limit of 40 hours gives
            // "40". Setting the text runs the validator again through its text watcher.
            private void onAcceptCompressed(DialogInterface dialog, int id, int parsedLength, int limitWithCompress, TextView textView) {
                dialog.dismiss();
                setCompressEcg(HolterParamActivity.this, true);
                getCompressEcgSwitch(HolterParamActivity.this).setChecked(true);
                getRecordLengthEdit(HolterParamActivity.this).setText(
                        FileUtils.formatInt(Math.min(parsedLength / (60 * 60), limitWithCompress / (60 * 60))));
                textView.setError(null);
            }

            // Writes the smaller of the two given values into the field and clears the error.
            private void onAcceptLimit(DialogInterface dialog, int id, int parsedLength, int limitWithoutCompress, TextView textView) {
                dialog.dismiss();
                getRecordLengthEdit(HolterParamActivity.this).setText(
                        FileUtils.formatInt(Math.min(parsedLength, limitWithoutCompress / (60 * 60))));
                textView.setError(null);
            }

            // Writes the smaller of the two given values into the field and clears the error.
            private void onAcceptNight(DialogInterface dialog, int id, int parsedLength, int length, TextView textView) {
                dialog.dismiss();
                getRecordLengthEdit(HolterParamActivity.this).setText(
                        FileUtils.formatInt(Math.min(parsedLength, length / (60 * 60))));
                textView.setError(null);
            }

            private static void onDialogDismiss(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };

        // As a text watcher, the validator runs on every edit. Adding it to the list includes it
        // in allValidatorsPass.
        this.recordLengthEdit.addTextChangedListener(recordLengthValidator);
        this.validators.add(recordLengthValidator);

        // A null list leaves CABLE_NONE selected and hides the spinner and its hint.
        ArrayList cablesList = (ArrayList) extras.getSerializable("SUPPORTED_CABLES");
        defaultCable = extras.getInt("DEF_CABLE");
        selectCableFromList(cablesList, selectedCableCode);
        this.supportedCables = cablesList;
        this.cableView = (CableView) findViewById(R.id.cable_view);
        this.cableSpinner = (Spinner) findViewById(R.id.cable_spinner);
        this.cableSpinner.setEnabled(!onStudy);
        this.cableSpinner.setVisibility(
                cablesList != null && cablesList.size() != 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.cable_spinner_hint).setVisibility(
                cablesList != null && cablesList.size() != 0 ? View.VISIBLE : View.GONE);
        // On each selection the cable drawing is updated and the validators rerun, because the
        // length limit depends on the cable code.
        this.cableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                Cable selectedCable = (Cable) getCableSpinner(HolterParamActivity.this).getSelectedItem();
                getCableView(HolterParamActivity.this).showCable(selectedCable,
                        getRecorderModel(HolterParamActivity.this));
                validateInputs(HolterParamActivity.this);

            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        populateCableSpinner();

        // Runs validation once at start, so an out-of-range length from the extras is marked, and
        // a dialog may open, as soon as the screen appears.
        allValidatorsPass();
        boolean soundEvents = extras.getBoolean("EVENTS_SOUND");
        eventsSoundSwitch = (SwitchCompat) findViewById(R.id.events_sound_switch);
        eventsSoundSwitch.setEnabled(!onStudy);
        eventsSoundSwitch.setChecked(soundEvents);

        boolean soundEventsNight = extras.getBoolean("EVENTS_SOUND_NIGHT");
        eventsSoundNightSwitch = (SwitchCompat) findViewById(R.id.events_sound_night);
        // The night switch is configured only if it exists in the layout.
        if (eventsSoundNightSwitch != null) {
            eventsSoundNightSwitch.setEnabled(!onStudy);
            eventsSoundNightSwitch.setChecked(soundEventsNight);
            eventsSoundNightSwitch.setOnClickListener(
                    view -> onEventsSoundNightToggled(view));
        }
        startPassiveHour = extras.getInt("START_PASSIVE_HOUR");
        startPassiveMin = extras.getInt("START_PASSIVE_MIN");
        endPassiveHour = extras.getInt("END_PASSIVE_HOUR");
        endPassiveMin = extras.getInt("END_PASSIVE_MIN");
        startPassiveEdit = (EditText) findViewById(R.id.start_time_edit_text);
        // A time field is enabled only while night sounds are on and the recorder is not on study.
        startPassiveEdit.setEnabled(eventsSoundNightSwitch.isChecked() && !onStudy);
        setTimeText(startPassiveEdit, startPassiveHour, startPassiveMin);
        startPassiveEdit.setOnClickListener(view -> showStartTimePicker(view));
        startPassiveEdit.setFocusable(!onStudy);

        endPassiveEdit = (EditText) findViewById(R.id.end_time_edit_text);
        endPassiveEdit.setEnabled(eventsSoundNightSwitch.isChecked() && !onStudy);
        setTimeText(endPassiveEdit, endPassiveHour, endPassiveMin);
        endPassiveEdit.setOnClickListener(view2 -> showEndTimePicker(view2));
        endPassiveEdit.setFocusable(!onStudy);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_param, menu);
        return true;
    }

    /**
     * Cancel returns RESULT_CANCELED, reset restores the defaults, and home behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ab_cancel /* 2131296328 */:
                Intent intent = new Intent();

                // The result carries no extras, so nothing edited here is returned.
                setResult(RESULT_CANCELED, intent);
                finish();
                return true;
            case R.id.ab_reset /* 2131296327 */:
                resetToDefaults();
                return true;
            // Navigates up only when the result was built. Otherwise it returns true so that the
            // event is consumed and the screen stays.
            case android.R.id.home:
                if (finishWithResult(null)) {
                    return super.onOptionsItemSelected(item);
                }
                return true;
            // All other items are consumed without any action.
            default:
                return true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
