/*
 * Lets the user edit the recording parameters passed in as intent extras, then returns the edited
 * values to the caller as a result bundle. onCreate reads every extra, fills the switches,
 * spinners and text fields, and wires listeners that keep the sensor flags, the Cardiolyse options
 * and the total-time label in sync. The exam duration is shown in a time unit the user picks,
 * which is stored in shared preferences, and is converted back to seconds on return. Leaving
 * through back or home runs the validators in finishWithResult, and the activity closes only if
 * that returns true. Bike mode keeps only VEM-capable cables and hides most duration and upload
 * controls.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.googleDrive.DiacardDriveSync;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.TextValidator;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ExamParamActivity extends BaseActivity {
    /**
     * Validators for the duration, preliminary and email fields, in the order added in onCreate.
     * finishWithResult calls every one of them on each attempt to leave, so each field gets its
     * own error state and not just the first one checked.
     */
    private final ArrayList validators = new ArrayList();
    private Spinner unitSpinner;
    private TextView durationUnitLabel;
    private EditText durationText;
    private TextView totalTimeText;
    private EditText emailText;
    private EditText preliminaryText;
    private SwitchCompat preliminarySwitch;
    private SwitchCompat recordOnAlarmSwitch;
    private Spinner frequencySpinner;
    private CableView cableView;
    private Spinner cableSpinner;
    private List supportedCables;
    private SwitchCompat uploadTcSwitch;
    private SwitchCompat uploadEmailSwitch;
    private SwitchCompat uploadDriveSwitch;
    private SwitchCompat cardiolyseSwitch;
    private SwitchCompat receiveCardiolyseSwitch;
    private DiacardDriveSync driveSync;

    /**
     * Upper bound in seconds for the duration validator when Cardiolyse is off (24 * 3600 = 86400,
     * i.e. 24 h). onCreate replaces it with the MAX_EXAM_LENGTH extra whenever extras are present.
     */
    private int maxExamLength = 24 * 3600;
    private int recorderModel;
    private Cable selectedCable;
    private ArrayAdapter singleFrequencyAdapter;
    private ArrayAdapter frequencyAdapter;
    /**
     * The user's choice for receiving Cardiolyse results, kept apart from the switch state.
     * Turning Cardiolyse off and on again restores it, and it is returned as
     * RECEIVE_CARDIOLYSE_RESULT.
     */
    private boolean receiveCardiolyseResult;
    private SwitchCompat compressEcgSwitch;

    private boolean compressEcg;
    /**
     * Sensor flags seeded from the *_CHECKED extras. checkedListener updates them, and
     * finishWithResult returns them even for switches hidden because the sensor is not enabled.
     */
    private boolean bpChecked;
    private boolean respChecked;
    private boolean spo2Checked;

    /**
     * Shared by the BP, respiration and SpO2 switches. It tells them apart by comparing the sender
     * with each view looked up by id, then copies the new state into the matching flag.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == findViewById(R.id.bp_switch)) {
                bpChecked = isChecked;
            } else if (buttonView == findViewById(R.id.resp_switch)) {
                respChecked = isChecked;
            } else if (buttonView == findViewById(R.id.spo2_switch)) {
                spo2Checked = isChecked;
            }
        }
    };

    /**
     * For request code 3261, a successful result restarts the Drive sign-in. Any other result
     * unchecks the Drive switch unless driveSync already reports a connection, so the switch does
     * not claim an upload that cannot happen.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        super.onActivityResult(requestCode, resultCode, extras);
        if (requestCode == 3261) {
            if (resultCode == RESULT_OK) {
                driveSync.startSignIn();
            } else {
                if (!driveSync.isConnected()) {
                    uploadDriveSwitch.setChecked(false);
                }
            }
        }
    }

    /**
     * Back only closes the screen when validation passes and a result has been set. Otherwise the
     * activity stays open with the field errors shown.
     */
    @Override public void onBackPressed() {
        if (finishWithResult()) {
            super.onBackPressed();
        }
    }

    /**
     * driveSync is created only once Drive upload is turned on, so it can still be null here.
     */
    @Override protected void onStop() {
        if (driveSync != null) {
            driveSync.onStop();
        }
        super.onStop();
    }

    /**
     * All extras are read before any widget is bound. updateTotalTime is first called only after
     * unitSpinner, durationText, preliminaryText, preliminarySwitch and totalTimeText have all
     * been looked up, because it reads every one of them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_setting);

        Bundle bundle = getIntent().getExtras();
        // Without extras nothing below runs, so every widget field stays null.
        if (bundle == null) return;
        boolean bikeMode = bundle.getBoolean("BIKE_MODE");

        int examDuration = bundle.getInt("EXAM_DURATION");
        boolean preliminaryChecked = bundle.getBoolean("PRELIMINARY_CHECKED");
        int preliminaryDuration = bundle.getInt("PRELIMINARY_DURATION");
        // Bundle.getInt gives 0 for a missing key, which would make 0 the duration maximum when
        // Cardiolyse is off.
        maxExamLength = bundle.getInt("MAX_EXAM_LENGTH");

        boolean bpEnable = bundle.getBoolean("BP_ENABLE");
        bpChecked = bundle.getBoolean("BP_CHECKED");
        boolean respEnable = bundle.getBoolean("RESP_ENABLE");
        respChecked = bundle.getBoolean("RESP_CHECKED");
        boolean spo2Enable = bundle.getBoolean("SPO2_ENABLE");
        spo2Checked = bundle.getBoolean("SPO2_CHECKED");

        recorderModel = bundle.getInt("RECORDER_MODEL");
        int measFreq = bundle.getInt("MEAS_FREQ");
        boolean recordOnAlarm = bundle.getBoolean("RECORD_ON_ALARM");
        ArrayList frequencies = (ArrayList)bundle.getSerializable("SUPPORTED_MEAS_FREQS");


        int cableCode = bundle.getInt("CABLE");
        List cables = (ArrayList)bundle.getSerializable("SUPPORTED_CABLES");

        // Only show cables that have support for VEM
        if (bikeMode && cables != null) {
            Iterator iter = cables.iterator();
            while (iter.hasNext()) {
                Cable cable = (Cable) iter.next();
                if (!cable.mSupportVEM) {
                    // This removes entries from the list taken from the extras itself, and that
                    // filtered list becomes supportedCables.
                    iter.remove();
                }
            }
        }
        // Matching runs on the filtered list, so in bike mode a requested cable without VEM
        // support is not selected.
        selectCable(cables, cableCode);
        supportedCables = cables;

        boolean autoUploadTc = bundle.getBoolean("AUTO_UPLOAD_TC");
        boolean autoUploadEmail = bundle.getBoolean("AUTO_UPLOAD_EMAIL");
        String uploadEmailAddress = bundle.getString("UPLOAD_EMAIL_ADDRESS");
        boolean autoUploadDrive = bundle.getBoolean("AUTO_UPLOAD_DRIVE");
        boolean autoUploadCardiolyse = bundle.getBoolean("AUTO_UPLOAD_CARDIOLYSE");
        receiveCardiolyseResult = bundle.getBoolean("RECEIVE_CARDIOLYSE_RESULT");
        compressEcg = bundle.getBoolean("COMPRESS_ECG");

        compressEcgSwitch = findViewById(R.id.compress_switch);
        // The compression switch is hidden but still seeded and listened to, and its state is
        // returned as COMPRESS_ECG.
        compressEcgSwitch.setVisibility(View.GONE);
        compressEcgSwitch.setChecked(compressEcg);
        // A click listener reacts only to user taps, so the programmatic setChecked above does not
        // trigger it.
        compressEcgSwitch.setOnClickListener(this::onCompressEcgClicked);

        durationUnitLabel = findViewById(R.id.duration_unit);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int timeUnit = prefs.getInt("record_duration_selected_time_unit", 1);
        unitSpinner = findViewById(R.id.time_unit_spinner);
        if (unitSpinner != null) {
            unitSpinner.setSelection(timeUnit);
            unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String unitLabel = AppUtils.getLabelForIndex(ExamParamActivity.this, position);
                    durationUnitLabel.setText(unitLabel);
                    // Store the selected time unit index
                    prefs.edit().putInt("record_duration_selected_time_unit", position).apply();
                    updateTotalTime();
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        }


        durationText = findViewById(R.id.record_duration_text);
        // EXAM_DURATION arrives in seconds and is shown converted into the remembered unit.
        // finishWithResult converts the text back with parseToSeconds.
        examDuration = AppUtils.fromSeconds(unitSpinner.getSelectedItemPosition(), examDuration);
        durationText.setText(String.format(Locale.getDefault(), "%d", examDuration));

        preliminaryText = findViewById(R.id.record_preliminary_text);
        if (preliminaryText != null) {
            preliminaryText.setEnabled(preliminaryChecked);
            preliminaryText.setText(String.format(Locale.getDefault(), "%d", preliminaryDuration));
        }
        preliminarySwitch = findViewById(R.id.record_preliminary_switch);

        if (preliminarySwitch != null) {
            // The state is set before the listener is attached, so the initial value does not call
            // updateTotalTime before totalTimeText is bound.
            preliminarySwitch.setChecked(preliminaryChecked);
            preliminarySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                preliminaryText.setEnabled(isChecked);
                updateTotalTime();
            });
        }

        totalTimeText = findViewById(R.id.record_total_time_text);

        updateTotalTime();

        recordOnAlarmSwitch = findViewById(R.id.record_on_alarm_switch);
        recordOnAlarmSwitch.setChecked(recordOnAlarm);

        final SwitchCompat bpSwitch = findViewById(R.id.bp_switch);
        if (bpSwitch != null) {
            // A sensor that is not enabled only has its switch hidden. Its flag is still seeded
            // and returned.
            if (!bpEnable) {
                bpSwitch.setVisibility(View.GONE);
            }
            bpSwitch.setChecked(bpChecked);
            bpSwitch.setOnCheckedChangeListener(checkedListener);
        }

        final SwitchCompat respSwitch = findViewById(R.id.resp_switch);
        if (respSwitch != null) {
            if (!respEnable) {
                respSwitch.setVisibility(View.GONE);
            }
            respSwitch.setChecked(respChecked);
            respSwitch.setOnCheckedChangeListener(checkedListener);
        }

        final SwitchCompat spo2Switch = findViewById(R.id.spo2_switch);
        if (spo2Switch != null) {
            if (!spo2Enable) {
                spo2Switch.setVisibility(View.GONE);
            }
            spo2Switch.setChecked(spo2Checked);
            spo2Switch.setOnCheckedChangeListener(checkedListener);
        }

        uploadTcSwitch = findViewById(R.id.upload_tc_switch);
        if (uploadTcSwitch != null) {
            uploadTcSwitch.setChecked(autoUploadTc);
        }

        uploadDriveSwitch = findViewById(R.id.upload_drive_switch);
        if (uploadDriveSwitch != null) {
            uploadDriveSwitch.setChecked(autoUploadDrive);
            // If Drive upload was already on, sign-in starts right away so the connection state is
            // known before the user leaves.
            if (autoUploadDrive) {
                driveSync = new DiacardDriveSync(this);
                driveSync.startSignIn();
            }
            uploadDriveSwitch.setOnClickListener(this::onUploadDriveClicked);
        }

        uploadEmailSwitch = findViewById(R.id.upload_email_switch);
        if (uploadEmailSwitch != null) {
            uploadEmailSwitch.setChecked(autoUploadEmail);
            uploadEmailSwitch.setOnClickListener(this::onUploadEmailClicked);
        }

        emailText = findViewById(R.id.upload_email_text);
        emailText.setText(uploadEmailAddress);
        // The address is editable only while email upload is on. The email validator skips
        // disabled fields.
        emailText.setEnabled(autoUploadEmail);

        cardiolyseSwitch = findViewById(R.id.cardiolyse_switch);
        if (cardiolyseSwitch != null) {
            cardiolyseSwitch.setChecked(autoUploadCardiolyse);
            cardiolyseSwitch.setOnClickListener(this::onCardiolyseClicked);
        }

        receiveCardiolyseSwitch = findViewById(R.id.receive_cardiolyse_result_switch);
        if (receiveCardiolyseSwitch != null) {
            // The switch shows checked only when both the stored preference and Cardiolyse upload
            // are on. receiveCardiolyseResult keeps the preference either way.
            receiveCardiolyseSwitch.setChecked(receiveCardiolyseResult && autoUploadCardiolyse);
            receiveCardiolyseSwitch.setOnClickListener(this::onReceiveCardiolyseClicked);
        }

        TextValidator durationValidator = new TextValidator(durationText) {
            @Override public boolean isValid(TextView textView, String text) {
                // The validator ignores its text argument and reads the field, converting the
                // entered value from the selected unit to seconds.
                int duration = AppUtils.parseToSeconds(unitSpinner.getSelectedItemPosition(), durationText.getText().toString());
                // With Cardiolyse on, the bounds come from millisecond integer resources divided
                // by 1000. Otherwise the range is 10 seconds to maxExamLength.
                int minCardiolyseDuration = cardiolyseSwitch.isChecked() ? getResources().getInteger(R.integer.cardiolyse_min_length_milli) / 1000 : 10;
                int maxCardiolyseDuration = cardiolyseSwitch.isChecked() ? getResources().getInteger(R.integer.cardiolyse_max_length_milli) / 1000 : maxExamLength;
                if (duration < minCardiolyseDuration) {
                    textView.setError(getString(R.string.record_param_set_duration_min_error, FileUtils.formatInt(minCardiolyseDuration)));
                    return false;
                } else if (duration > maxCardiolyseDuration) {
                    // The maximum is converted into the selected unit for the message, while the
                    // minimum message above shows the raw seconds count.
                    int maxDuration = AppUtils.fromSeconds(unitSpinner.getSelectedItemPosition(), maxCardiolyseDuration);
                    textView.setError(getString(R.string.record_param_set_duration_max_error, Integer.toString(maxDuration)));
                    return false;
                }
                textView.setError(null);
                return true;
            }
        };
        // Any edit to the duration refreshes the total-time label. Validation of this field
        // happens in finishWithResult.
        durationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) {
                updateTotalTime();
            }
        });
        validators.add(durationValidator);

        TextValidator prelimDurValidator = new TextValidator(preliminaryText) {
            @Override public boolean isValid(TextView textView, String text) {
                // A disabled preliminary field (switch off) always passes and loses any previous
                // error.
                if (!textView.isEnabled()) {
                    textView.setError(null);
                    return true;
                }
                // Text that does not parse becomes 0 and fails the 10 minimum. The accepted range
                // is 10 to 120 inclusive.
                int duration = parseIntOrDefault(preliminaryText.getText().toString(), 0);
                if (duration < 10) {
                    textView.setError(getString(R.string.record_param_set_duration_min_error, FileUtils.formatInt(10)));
                    return false;
                } else if (duration > 120) {
                    textView.setError(getString(R.string.record_param_set_duration_max_error, FileUtils.formatInt(120)));
                    return false;
                }
                textView.setError(null);
                return true;
            }
        };
        preliminaryText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                updateTotalTime();
            }
        });
        validators.add(prelimDurValidator);

        TextValidator emailValidator = new TextValidator(emailText) {
            @Override
            public boolean isValid(TextView textView, String text) {
                if (textView.isEnabled()) {
                    String email = textView.getText().toString();
                    // An enabled address must be non-empty and contain "@". No other format check
                    // is made.
                    if (email.equals("")) {
                        textView.setError(getString(R.string.err_empty));
                        return false;
                    } else if (!email.contains("@")) {
                        textView.setError(getString(R.string.err_invalid));
                        return false;
                    }
                }
                textView.setError(null);
                return true;
            }
        };
        // Only the email validator is attached as a text watcher, so its error updates as the user
        // types.
        emailText.addTextChangedListener(emailValidator);
        validators.add(emailValidator);

        frequencySpinner = findViewById(R.id.frequency_setting);
        // The frequency picker and its label appear only when the extra holds at least one
        // frequency.
        frequencySpinner.setVisibility(frequencies != null && frequencies.size() != 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.frequency_setting_label).setVisibility(frequencies != null && frequencies.size() != 0 ? View.VISIBLE : View.GONE);
        if (frequencies != null) {
            // measFreq is boxed to Integer for the lookup, so a frequency missing from the list
            // gives -1.
            int defaultIndex = frequencies.indexOf(measFreq);
            frequencyAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, frequencies);
            ArrayList singleFreq = new ArrayList();
            if (frequencies.size() > 0) {
                singleFreq.add(frequencies.get(0));
            }
            // A one-item adapter holding only the first supported frequency, swapped in by
            // onCableSelected.
            singleFrequencyAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, singleFreq);
            if (frequencySpinner != null) {
                frequencySpinner.setAdapter(frequencyAdapter);
                frequencySpinner.setSelection(defaultIndex);
            }
        }

        cableView = findViewById(R.id.cable_view);
        cableSpinner = findViewById(R.id.available_cable_setting);
        // The cable picker and its label are hidden when there are no cables, including when
        // bike-mode filtering removed them all.
        cableSpinner.setVisibility(cables != null && cables.size() != 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.available_cable_setting_label).setVisibility(cables != null && cables.size() != 0 ? View.VISIBLE : View.GONE);
        cableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cable cable = (Cable)cableSpinner.getSelectedItem();
                onCableSelected(cable);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // This fills the spinner after the selection listener is in place, so the initial
        // selection also goes through onCableSelected.
        setupCableSpinner();

        // Bike mode only hides views. Their values are still read and returned by
        // finishWithResult, and a checked preliminary field stays enabled, so its validator still
        // runs on the hidden text.
        if (bikeMode) {
            durationUnitLabel.setVisibility(View.GONE);
        }
        TextView view;
        view = (TextView)findViewById(R.id.preliminary_duration_text);
        if (bikeMode) { view.setVisibility(View.GONE); }

        view = (TextView)findViewById(R.id.record_duration_label);
        if (bikeMode) { view.setVisibility(View.GONE); }

        view = (TextView)findViewById(R.id.upload_tc_label);
        if (bikeMode) { view.setVisibility(View.GONE); }

        if (bikeMode) { unitSpinner.setVisibility(View.GONE); }
        if (bikeMode) { durationText.setVisibility(View.GONE); }
        if (bikeMode) { preliminaryText.setVisibility(View.GONE); }
        if (bikeMode) { preliminarySwitch.setVisibility(View.GONE); }
        if (bikeMode) { totalTimeText.setVisibility(View.GONE); }
        if (bikeMode) { uploadTcSwitch.setVisibility(View.GONE); }
        if (bikeMode) { uploadEmailSwitch.setVisibility(View.GONE); }
        if (bikeMode) { uploadDriveSwitch.setVisibility(View.GONE); }
        if (bikeMode) { cardiolyseSwitch.setVisibility(View.GONE); }
    }

    private void onCompressEcgClicked(View view) {
        // The flag is read back from the switch after the tap and mirrored into the result field.
        compressEcg = compressEcgSwitch.isChecked();
        updateTotalTime();
    }

    private void onUploadDriveClicked(View view) {
        // driveSync is created lazily on the first switch-on and reused after that. Switching off
        // does not touch the existing sync.
        if (uploadDriveSwitch.isChecked()) {
            if (driveSync == null) {
                driveSync = new DiacardDriveSync(this);
            }
            driveSync.startSignIn();
        }
    }

    private void onUploadEmailClicked(View view) {
        // Enabling follows the switch, which also decides whether the email validator checks the
        // address.
        emailText.setEnabled(uploadEmailSwitch.isChecked());
    }

    private void onCardiolyseClicked(View view) {
        // The receive option can only be changed while Cardiolyse upload is on. Its checked state
        // falls back to the stored preference when upload is on again.
        receiveCardiolyseSwitch.setEnabled(cardiolyseSwitch.isChecked());
        receiveCardiolyseSwitch.setChecked(receiveCardiolyseResult && cardiolyseSwitch.isChecked());
    }

    private void onReceiveCardiolyseClicked(View view) {
        // Only a user tap changes the stored preference. Programmatic changes in
        // onCardiolyseClicked do not.
        receiveCardiolyseResult = receiveCardiolyseSwitch.isChecked();
    }

    /**
     * Returns false without setting a result when the combined validator results flag an error.
     * Otherwise it packs every field into a bundle, sets RESULT_OK and returns true, leaving the
     * actual close to the caller.
     */
    private boolean finishWithResult() {
        boolean hasError = false;
        for (TextValidator validator : (ArrayList<TextValidator>) validators) {
            // |= does not short-circuit and validate() is called on each pass, so every validator
            // runs.
            hasError |= validator.validate();
        }
        if (hasError) {
            return false;
        }

        int resultDuration = AppUtils.parseToSeconds(unitSpinner.getSelectedItemPosition(), durationText.getText().toString());
        // A preliminary value that does not parse is returned as 10 here, while updateTotalTime
        // counts it as 0.
        int preliminaryDuration = parseIntOrDefault(preliminaryText.getText().toString(), 10);
        boolean preliminaryChecked = preliminarySwitch.isChecked();

        Integer measFreq = (Integer) frequencySpinner.getSelectedItem();
        // The spinner is looked up again by id into a local that shadows the cableSpinner field.
        Spinner cableSpinner = (Spinner)findViewById(R.id.available_cable_setting);
        Cable cable = null;
        if (cableSpinner != null) {
            cable = (Cable)cableSpinner.getSelectedItem();
        }
        boolean recordOnAlarm = recordOnAlarmSwitch.isChecked();
        String emailAddress = emailText.getText().toString();

        boolean uploadTc = uploadTcSwitch.isChecked();
        boolean uploadEmail = uploadEmailSwitch.isChecked();
        boolean uploadDrive = uploadDriveSwitch.isChecked();
        boolean uploadCardiolyse = cardiolyseSwitch.isChecked();

        Bundle bundle = new Bundle();
        bundle.putBoolean("COMPRESS_ECG", compressEcg);
        bundle.putInt("EXAM_DURATION", resultDuration);
        bundle.putInt("PRELIMINARY_DURATION", preliminaryDuration);
        bundle.putBoolean("PRELIMINARY_CHECKED", preliminaryChecked);
        bundle.putBoolean("BP_CHECKED", bpChecked);
        bundle.putBoolean("RESP_CHECKED", respChecked);
        bundle.putBoolean("SPO2_CHECKED", spo2Checked);
        bundle.putBoolean("RECORD_ON_ALARM", recordOnAlarm);
        // MEAS_FREQ and CABLE are written only when their spinner has a selected item, so the
        // caller keeps its own value otherwise.
        if (measFreq != null) bundle.putInt("MEAS_FREQ", measFreq.intValue());
        if (cable != null) bundle.putInt("CABLE", cable.mCode);
        bundle.putBoolean("AUTO_UPLOAD_TC", uploadTc);
        bundle.putBoolean("AUTO_UPLOAD_EMAIL", uploadEmail);
        bundle.putBoolean("AUTO_UPLOAD_DRIVE", uploadDrive);
        bundle.putString("UPLOAD_EMAIL_ADDRESS", emailAddress);
        bundle.putBoolean("AUTO_UPLOAD_CARDIOLYSE", uploadCardiolyse);
        bundle.putBoolean("RECEIVE_CARDIOLYSE_RESULT", receiveCardiolyseResult);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // Only the result is set here. onBackPressed or the home handler then closes the activity.
        setResult(RESULT_OK, intent);
        return true;
    }

    private void onCableSelected(Cable cable) {
        // recorderModel comes from the RECORDER_MODEL extra and selects how the cable is drawn.
        cableView.showCable(cable, recorderModel);
        // cable code 13 offers only the first supported frequency
        ArrayAdapter freqAdapter = cable.mCode == 13 ? singleFrequencyAdapter : frequencyAdapter;
        // The adapter is replaced only when it changes, so reselecting a cable of the same kind
        // leaves the frequency selection as it is.
        if (freqAdapter != frequencySpinner.getAdapter()) {
            frequencySpinner.setAdapter(freqAdapter);
        }
    }

    /**
     * Sets selectedCable to CABLE_NONE when there is no list. Otherwise it picks the entry whose
     * code matches, and selectedCable stays unchanged if none does.
     */
    private void selectCable(List cables, int cableCode) {
        if (cables == null) {
            selectedCable = Cable.CABLE_NONE;
        } else {
            Iterator iter = cables.iterator();
            while (iter.hasNext()) {
                Cable cable = (Cable) iter.next();
                // The loop does not stop at a match, so with duplicate codes the last matching
                // cable wins.
                if (cable.mCode == cableCode) {
                    selectedCable = cable;
                }
            }
        }
    }

    /**
     * Returns defaultValue for any text Integer.parseInt rejects, such as an empty field or one
     * with a sign only.
     */
    private static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void updateTotalTime() {
        // The preliminary value is added as plain seconds, without conversion through the duration
        // unit.
        int preliminaryDuration = parseIntOrDefault(preliminaryText.getText().toString(), 0);
        if (!this.preliminarySwitch.isChecked()) {
            preliminaryDuration = 0; // remove preliminary
        }
        int duration = AppUtils.parseToSeconds(unitSpinner.getSelectedItemPosition(), durationText.getText().toString());
        duration += preliminaryDuration;
        // Example: 3600 s of exam plus 30 s preliminary gives 3630. minutes = 60, hours = 1, the
        // remaining seconds are 30 and minutes % 60 = 0, so the label shows 01:00:30.
        int minutes = duration / 60;
        int hours = minutes / 60;
        duration = duration % 60;
        minutes = minutes % 60;
        totalTimeText.setText(getString(R.string.total_record_duration_arg, String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, duration)));
    }

    private void setupCableSpinner() {
        if (supportedCables == null) {
            return;
        }
        cableSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, supportedCables));
        // Index 0 needs no call because a new adapter starts there. -1, when selectedCable is not
        // in the list, leaves the first cable selected.
        int index = supportedCables.indexOf(selectedCable);
        if (index > 0) {
            cableSpinner.setSelection(index);
        }
    }

    @Override public boolean onCreateOptionsMenu(@androidx.annotation.NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record_setting, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(@androidx.annotation.NonNull MenuItem item) {
        int id = item.getItemId();
        // Home leaves only after a successful finishWithResult. On failure the event is consumed
        // and the screen stays open.
        if (id == android.R.id.home) {
            if (finishWithResult()) {
                return super.onOptionsItemSelected(item);
            }
            return true;
        } else if (id == R.id.action_cancel) {
            // Cancel returns an intent with no extras, so the caller gets no edited values.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        // Any other menu item is consumed without any action.
        return true;
    }

}
