/*
 * Shows the connected recorder's Holter state (cable, recording length, study status and file-sync
 * progress) and lets the user edit the configuration. Messages from a RecorderServiceHelper fill
 * recorderInfo, ecgConfiguration, parameters, recordingState and batteryStatus, and refreshUi
 * redraws the views from these fields. Clicking the configuration area packs the current values
 * into extras for HolterParamActivity. The result returns through holterParamLauncher to
 * applyHolterParams, which writes the edits back into the same objects and sends them to the
 * helper. The helper is created in onAttach, bound in onResume and unbound in onDestroyView.
 */
package com.dalvevan.telecardian.client.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.DeviceRecordingState;
import com.dalvevan.telecardian.client.models.DeviceSettings;
import com.dalvevan.telecardian.client.models.EcgConfiguration;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.ProgressInfo;
import com.dalvevan.telecardian.client.models.RecorderInfo;
import com.dalvevan.telecardian.client.utils.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HolterOperationFragment extends Fragment implements DeviceServiceHelper.HelperCallback {

    public static final String TAG = HolterOperationFragment.class.getSimpleName();
    private RecorderServiceHelper recorderHelper;
    private FragmentActivity activity;
    private ProgressBar progressBar;
    private CableView cableView;
    private TextView cableNameView;
    private TextView studyStatusView;
    private TextView recordDurationView;

    private RecorderInfo recorderInfo;
    private EcgConfiguration ecgConfiguration;
    private DeviceRecordingState recordingState;

    private BatteryStatus batteryStatus;

    /**
     * True between onResume and onPause. Patient dialogs, toasts and the sync screen are opened
     * only while it is set.
     */
    private boolean resumed;

    private Parameters parameters;

    /**
     * Registered when the fragment is constructed, as the activity-result API requires, and
     * launched from onConfigureClicked.
     */
    ActivityResultLauncher holterParamLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::applyHolterParams);


    /**
     * Sends the patient carried by the message to the helper only after the user agrees.
     */
    private void onPatientConfirmed(PatientInfo patientInfo, DialogInterface dialog, int which) {
        dialog.dismiss();
        recorderHelper.setPatientInfo(patientInfo);
    }

    private static void onDialogCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Reads the result only when it is RESULT_OK, has extras and a configuration is known. The
     * keys mirror the extras that onConfigureClicked sends, except that measFreq is always set to
     * 250 whatever was passed as ECG_MEAS_FREQ.
     */
    private void applyHolterParams(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && ecgConfiguration != null) {
                    ecgConfiguration.cableCode = bundle.getInt("CABLE");
                    ecgConfiguration.compressEcg = bundle.getBoolean("COMPRESS_ECG");
                    ecgConfiguration.setExamDuration(bundle.getInt("RECORD_LENGTH"));
                    ecgConfiguration.measFreq = 250;
                    // A nullable Boolean keeps three cases apart. If the key is absent, no start
                    // call is made. True calls startHolterInv, and false calls startHolterInvAlt.
                    Boolean onStudyRequest = null;
                    if (bundle.containsKey("ON_STUDY")) {
                        onStudyRequest = bundle.getBoolean("ON_STUDY");
                    }

                    {
                        DeviceSettings ds = parameters.deviceSettings;
                        if (ds != null) {
                            // beep is kept as an int, 1 or 0, matching the beep == 1 test used
                            // when building the extras.
                            ds.beep = bundle.getBoolean("EVENTS_SOUND") ? 1 : 0;
                            ds.beepPassive = bundle.getBoolean("EVENTS_SOUND_NIGHT");
                            ds.passiveStartHour = bundle.getInt("START_PASSIVE_HOUR");
                            ds.passiveStartMin = bundle.getInt("START_PASSIVE_MIN");
                            ds.passiveEndHour = bundle.getInt("END_PASSIVE_HOUR");
                            ds.passiveEndMin = bundle.getInt("END_PASSIVE_MIN");
                        }
                    }


                    {
                        // Device settings are sent first, then the ECG configuration, and only
                        // then any start command.
                        DeviceSettings ds = parameters.deviceSettings;
                        if (ds != null) {
                            recorderHelper.setDeviceSettings(ds);
                        }
                    }

                    recorderHelper.setEcgConfiguration(ecgConfiguration);
                    if (onStudyRequest != null) {
                        if (onStudyRequest) {
                            recorderHelper.startHolterInv();
                        } else {
                            recorderHelper.startHolterInvAlt();
                        }
                    }
                }
            }
        }
    }


    /**
     * The unsupported-study check runs only when recorderInfo is known. Both recorderInfo and
     * ecgConfiguration must then be present before anything is launched.
     */
    private void onConfigureClicked(View v) {
        if ((recorderInfo != null) && !recorderInfo.getSupportedStudy()) {
            AppUtils.showToast(getActivity(), getString(R.string.holter_study_not_supported));
            return;
        }
        if ((ecgConfiguration == null) || (recorderInfo == null)) {
            AppUtils.showToast(getActivity(), getString(R.string.current_configuration_not_defined));
            return;
        }

        Intent intent = new Intent(activity, HolterParamActivity.class);
        intent.putExtra("SUPPORTED_CABLES", recorderInfo.getSupportedCables());
        intent.putExtra("DEF_CABLE", recorderInfo.getDefCable());
        intent.putExtra("COMPRESS_ECG", ecgConfiguration.compressEcg);
        intent.putExtra("COMPRESS_ECG_ENABLE", recorderInfo.getCompressEcgSupport());
        intent.putExtra("RECORD_LENGTH", ecgConfiguration.recordDuration());
        intent.putExtra("CABLE", ecgConfiguration.cableCode);
        // Reported as false when no recording state has arrived yet.
        intent.putExtra("ON_STUDY", recordingState != null && recordingState.onHolterInv());
        intent.putExtra("ECG_MEAS_FREQ", ecgConfiguration.measFreq);
        intent.putExtra("FREE_SPACE", recorderInfo.getFlashCapacity());

        // The sound and passive-hour extras are added only when the parameters include device
        // settings.
        if (parameters.deviceSettings != null) {
            intent.putExtra("EVENTS_SOUND", parameters.deviceSettings.beep == 1);
            intent.putExtra("EVENTS_SOUND_NIGHT", parameters.deviceSettings.beepPassive);
            intent.putExtra("START_PASSIVE_HOUR", parameters.deviceSettings.passiveStartHour);
            intent.putExtra("START_PASSIVE_MIN", parameters.deviceSettings.passiveStartMin);
            intent.putExtra("END_PASSIVE_HOUR", parameters.deviceSettings.passiveEndHour);
            intent.putExtra("END_PASSIVE_MIN", parameters.deviceSettings.passiveEndMin);
        }

        intent.putExtra("CHARGED", batteryStatus != null && batteryStatus.charging);
        intent.putExtra("RECORDER_MODEL", recorderInfo.getModeId());

        holterParamLauncher.launch(intent);
    }

    private void onSyncClicked(View v) {
        openFilesSync();
    }

    /**
     * A null argument clears all three fields together. Either way the views are redrawn.
     */
    private void setParameters(Parameters parameters) {
        if (parameters != null) {
            recorderInfo = parameters.recorderInfo;
            ecgConfiguration = parameters.ecgConfiguration;
            this.parameters = parameters;
        } else {
            recorderInfo = null;
            ecgConfiguration = null;
            this.parameters = null;
        }
        refreshUi();
    }

    /**
     * The time shown is the recording start plus duration seconds: a start at 10:00 with a
     * duration of 3600 gives 11:00. Without a start time, the current time is used.
     */
    private void updateRecordingInfo() {
        if (recordingState != null) {
            boolean onStudy = recordingState.onHolterInv();
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            Calendar calendar = Calendar.getInstance();
            if (recordingState.startTime != null) {
                calendar.setTime(recordingState.startTime);
                calendar.add(Calendar.SECOND, recordingState.duration);
            }
            Date studyTime = calendar.getTime();
            studyStatusView.setText(onStudy ? getString(R.string.holter_study_time, df.format(studyTime)) : getString(R.string.no_study));
        } else {
            studyStatusView.setText("");
        }
    }

    private void openFilesSync() {
        Intent intent = new Intent(activity, FilesSyncActivity.class);
        startActivity(intent);
    }

    @SuppressLint("StringFormatInvalid")
    private void refreshUi() {
        // Returns early when detached, since getString and the views need an attached fragment.
        if ((activity == null) || !isAdded()) {
            return;
        }

        updateRecordingInfo();

        if (ecgConfiguration != null) {
            // A cable code missing from CABLES_MAP blanks the name and clears the cable drawing.
            Cable cable = Cable.CABLES_MAP.get(ecgConfiguration.cableCode);
            if (cable != null) {
                cableNameView.setText(cable.toString());
                cableView.showCable(cable, recorderInfo != null ? recorderInfo.getModeId() : 0);
            } else {
                cableNameView.setText("");
                cableView.showCable(null, 0);
            }
            // Integer division by 3600 gives whole hours: 86400 shows 24, and 5400 shows 1.
            recordDurationView.setText(String.format(Locale.ROOT, "%d %s",
                    ecgConfiguration.recordDuration() / 3600, getString(R.string.hours_cap)));
        } else {
            cableNameView.setText("");
            cableView.showCable(null, 0);
            recordDurationView.setText("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be a FragmentActivity or this cast throws.
        activity = (FragmentActivity) context;

        // Passed unchanged to the RecorderServiceHelper constructor.
        final int initialMode = 0;
        // Created at attach time, so it exists before onResume binds it and before onDestroyView unbinds it.
        recorderHelper = new RecorderServiceHelper(activity, initialMode, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_holter_operation, container, false);
        //noinspection ConstantConditions
        view.findViewById(R.id.configureContainer).setOnClickListener(this::onConfigureClicked);
        // The configuration area handles both a click, which opens the editor, and a long press,
        // which opens the context menu.
        registerForContextMenu(view.findViewById(R.id.configureContainer));

        studyStatusView = (TextView) view.findViewById(R.id.studyStatus);

        progressBar = (ProgressBar) view.findViewById(R.id.holter_sync_progress);
        // The sync progress bar also serves as the button that opens FilesSyncActivity.
        progressBar.setOnClickListener(this::onSyncClicked);

        cableView = (CableView) view.findViewById(R.id.cable);
        cableNameView = (TextView) view.findViewById(R.id.cableName);
        recordDurationView = (TextView) view.findViewById(R.id.holterRecordDuration);

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView unbindDeviceService");
        // This is the counterpart of the bind done in onResume.
        recorderHelper.unbindDeviceService();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Binds and asks for the manager state only when not already bound. refreshUi always runs,
        // so data already held is redrawn.
        if (!recorderHelper.isBound()) {
            recorderHelper.bindDeviceService();
            recorderHelper.getCommunicatorManagerState();
        }
        refreshUi();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean handleMessage(Message msg) {

        // Messages arriving while detached are reported as unhandled.
        if (!isAdded()) {
            return false;
        }

        boolean msgHandled = true;

        Bundle b = null;
        switch (msg.what) {
            case 10567:
                if (resumed) {
                    b = msg.getData();
                    // The confirmation is offered only while resumed. Otherwise the message is
                    // dropped with no dialog.
                    PatientInfo patientInfo = (PatientInfo) b.getSerializable("PATIENT_INFO");

                    new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.msg_recorder_patient_confirm))
                            .setPositiveButton(android.R.string.yes, (d, w) -> onPatientConfirmed(patientInfo, d, w))
                            .setNegativeButton(android.R.string.no, (d, w) -> onDialogCancelled(d, w))
                            .show();
                }
                break;
            case 10560: {
                int type = msg.arg1;
                // A toast appears only for arg1 equal to 15 while resumed. Every other arg1 is
                // consumed silently.
                if ((type == 15) && resumed) {
                    AppUtils.showToast(activity, getString(R.string.report_blev_notsupported));
                }
            }
            break;
            case 570:

                b = msg.getData();
                if (b != null) {
                    // The keys are checked in order, so a bundle carrying CONNECT_STATE 0 together
                    // with PARAMETERS first clears the state and then ends with the new
                    // parameters.
                    if (b.containsKey("CONNECT_STATE") && (b.getInt("CONNECT_STATE") == 0)) {
                        recordingState = null;
                        setParameters(null);
                    }
                    if (b.containsKey("PARAMETERS")) {
                        setParameters((Parameters) b.getSerializable("PARAMETERS"));
                    }
                    if (b.containsKey("DEVICE_RECORDING_STATE")) {
                        recordingState = (DeviceRecordingState) b.getSerializable("DEVICE_RECORDING_STATE");
                        refreshUi();
                    }
                    if (b.containsKey("BATTERY")) {
                        batteryStatus = (BatteryStatus) b.getSerializable("BATTERY");
                    }
                }
                break;
            case 10562:
                // The three sync messages show, hide and advance the same progress bar.
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 10563:
                progressBar.setVisibility(View.GONE);
                break;
            case 10564:
                ProgressInfo progressInfo = (ProgressInfo) msg.obj;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progressInfo.progress);
                break;
            case 5:
                // do nothing
                break;
            case 338:
                if (resumed) {
                    // The sync screen opens only while resumed.
                    openFilesSync();
                }
                break;
            default:
                msgHandled = false;
        }
        return msgHandled;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // getActivity is checked because the fragment may already be detached.
        if (getActivity() != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_holter_operation, menu);
        }
    }
}
