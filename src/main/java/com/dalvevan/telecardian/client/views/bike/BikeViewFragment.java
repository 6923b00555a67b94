/*
 * Shows bike test data (pulse, blood pressure, step, time, speed, pedal rate, distance, power,
 * energy) next to a BikeGraphView, and turns button presses into protocol edits or action codes
 * sent through RecorderServiceHelper. In the view model's default mode it reads a RecordFile and
 * lets the user move a time position on the graph. In the other mode it binds the device service
 * in onActivityCreated, takes its SignalDataProcessor from the connection-state message, and
 * redraws every 300 ms between onResume and onPause. Both modes share dataProcessor and
 * parameters, which updateViews reads to refresh the widgets; protocol edits change parameters
 * locally and push the whole object back.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeLoadList;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.models.bike.BloodPressureData;
import com.dalvevan.telecardian.client.utils.SerializableClass;
import com.dalvevan.telecardian.client.views.RecViewActivity;
import com.dalvevan.telecardian.client.views.RecViewViewModel;
import com.dalvevan.utils.MessageHandler;
import com.dalvevan.utils.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the helper and message interfaces so it can be handed as this to the
 * RecorderServiceHelper built in onActivityCreated and to its connected-listener setter.
 */
public class BikeViewFragment extends Fragment
        implements DeviceServiceHelper.HelperCallback,
        DeviceServiceHelper.OnDeviceServiceConnectedListener,
        MessageHandler.Callback {

    public static final String TAG = "BikeViewFragment";
    private RecViewActivity activity;

    /**
     * Fixed at 1 in the shown code and read only when the RecorderServiceHelper is constructed.
     */
    private int deviceType = 1;

    private BikeGraphView graphView;
    private RecorderServiceHelper recorderHelper;
    /**
     * Registered with the recorder helper when message 329 arrives before any data processor
     * exists. It is saved under STREAM_CLIENT so a recreated fragment keeps the same object and
     * can unregister it when the activity finishes.
     */
    private Serializable streamClient;
    private RecViewViewModel viewModel;
    private RecordFile recordFile;
    private TextView pulseText;
    private TextView maxPulseText;
    private TextView sysBpText;
    private TextView diaBpText;
    private TextView speedText;
    private TextView rpmText;
    private TextView distanceText;
    private TextView timeText;
    private TextView remainingText;
    private TextView endTimeText;
    private TextView realPowerText;
    private TextView destPowerText;
    private TextView energyText;
    private TextView stepText;
    private TextView statusText;
    private TextView startButton;
    private TextView bpListButton;
    private ImageButton stepButton;

    private LinearLayout bottomLayout;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the update runnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable updateRunnable = new UpdateViewRunnable();

    private Parameters parameters;
    /**
     * Source of every displayed value: the RecordFile in default mode, or the processor taken from
     * the helper on connect state 5. While it is null, updateViews returns at once.
     */
    private SignalDataProcessor dataProcessor;
    /**
     * Copied from submaxPulse; computeStatus raises status 1 when the pulse is above it.
     */
    private int maxPulse;
    /**
     * Time of the last protocol entry; remaining time is endTime minus the current data time,
     * clamped at zero.
     */
    private int endTime;
    /**
     * lastStep and statusStartTime record the step seen last and the sample count when it changed;
     * computeStatus uses them to ask for a pressure reading taken after the step began.
     */
    private int lastStep;
    private int statusStartTime;
    /**
     * Set when startTest stops for a missing pressure reading; updateViews retries startTest while
     * it stays set.
     */
    private boolean waitingForBp;
    /**
     * Starts at 0, so a first computed status of 0 triggers no action in updateStatusMessage.
     */
    private int lastState;

    /**
     * Set by the start button and cleared by stopTest; while set, applyBikeParameters also writes
     * the initial pulse onto the start button outside default mode.
     */
    private boolean running;
    private int connectState;

    /**
     * Linear scan for the reading whose time is nearest sampleCount. The strict comparison keeps
     * the earlier of two equally near readings: with readings at 100 and 160 and sampleCount 130,
     * both are 30 away and the one at 100 is returned. A null or empty list gives null, which
     * updateViews shows as 0/0.
     */
    private BloodPressureData findClosestBloodPressure(int sampleCount, List<BloodPressureData> bpList) {
        BloodPressureData result = null;
        if (bpList == null) {
            return null;
        }
        int minDt = Integer.MAX_VALUE;
        for (BloodPressureData bp : bpList) {
            int dt = Math.abs(bp.getTime() - sampleCount);
            if (dt < minDt) {
                minDt = dt;
                result = bp;
            }
        }
        return result;
    }

    /**
     * Returns the first protocol time, in list order, that is not below dataTime; an exact match
     * counts. With load times 120, 240, 360, a dataTime of 200 gives 240 and 240 gives 240. It
     * returns 0 when parameters are null or no entry is late enough, for example at dataTime 400.
     */
    private int findNextLoadTime(int dataTime) {
        if (parameters == null) {
            return 0;
        }
        List<BikeLoadList.LoadValue> list = parameters.bikeParameters.protocol;
        int testStepTime;
        for (BikeLoadList.LoadValue load : list) {
            testStepTime = load.time;
            if (dataTime <= testStepTime) {
                return testStepTime;
            }
        }
        return 0;
    }

    private boolean hasBloodPressureData() {
        List<BloodPressureData> bpList = dataProcessor.getBeats();
        if (bpList == null || bpList.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Only readings strictly later than dataTime count; a reading taken exactly at dataTime does
     * not.
     */
    private boolean hasBloodPressureAfter(int dataTime) {
        for (BloodPressureData item : (List<BloodPressureData>) dataProcessor.getBeats()) {
            if (item.getTime() > dataTime) {
                return true;
            }
        }
        return false;
    }

    private void onTimePositionChanged(View view, int value, boolean fromUser) {
        setPosition(value);
    }

    private void onAddBpClick(View view) {
        showAddBpDialog();
    }

    /**
     * Hands the current data time and the amount 10 to the protocol. It then sends the whole
     * Parameters object back so the recorder works with the edited load list.
     */
    private void onLoadDownClick(View view) {
        if (parameters != null) {
            parameters.bikeParameters.protocol.loadDown(getCurrentTime(), 10);
            recorderHelper.setParameters(parameters);
        }
    }

    private void onLoadUpClick(View view) {
        if (parameters != null) {
            parameters.bikeParameters.protocol.loadUp(getCurrentTime(), 10);
            recorderHelper.setParameters(parameters);
        }
    }

    /**
     * The running flag stops a second press from sending action code 5 again. In default mode
     * recorderHelper is null, so the press does nothing.
     */
    private void onStartClick(View view) {
        if (!running && recorderHelper != null) {
            running = true;
            recorderHelper.sendActionCode(5);
        }
    }

    /**
     * Called with the value the list dialog passes to its delete listener; the recorder helper
     * receives it as the action time.
     */
    private void seekTo(int value) {
        recorderHelper.setActionTime(value);
    }

    /**
     * Each reading becomes a map through addBpEntry, and the list goes to the dialog as a
     * Serializable under BP_ARRAY.
     */
    private void onShowBpListClick(View view) {
        if (dataProcessor == null) {
            return;
        }
        ArrayList<HashMap<String, Object>> bpList = new ArrayList<>();
        for (BloodPressureData item : (List<BloodPressureData>) dataProcessor.getBeats()) {
            addBpEntry(bpList, item.getSysBp(), item.getDiaBp(),
                    FileUtils.formatTime(item.getTime()), item.getTime());
        }

        BikeBloodPressureListDialog dialog = new BikeBloodPressureListDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BP_ARRAY", bpList);
        dialog.setArguments(bundle);
        dialog.setDeleteListener((value) -> seekTo(value));
        dialog.show(getParentFragmentManager(), "bikeBpViewDialog");
    }

    private void onStopConfirmed(DialogInterface dialog, int which) {
        stopTest();
    }

    /**
     * Only the positive button reaches stopTest; the negative button just closes the dialog.
     */
    private void onStopClick(View view) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rec_view_confirm_stop_test_text)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onStopConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void onStepButtonClick(View view) {
        performStepAction();
    }

    private void onExtendClick(View view) {
        if (parameters != null) {
            parameters.bikeParameters.protocol.extend(getCurrentTime(), 30);
            recorderHelper.setParameters(parameters);
        }
    }

    private void onSkipClick(View view) {
        if (parameters != null) {
            parameters.bikeParameters.protocol.skip(getCurrentTime());
            recorderHelper.setParameters(parameters);
        }
    }

    /**
     * One button serves three phases, chosen by the sign of the current step: 0 starts the test, a
     * negative step ends it, and a positive step starts recovery. Nothing happens until bike data
     * exists.
     */
    private void performStepAction() {
        if (dataProcessor == null) {
            return;
        }
        BikeData bikeData = dataProcessor.getLastBikeData();
        if (bikeData == null) {
            return;
        }
        int step = bikeData.getStep();
        if (step == 0) {
            startTest();
        } else if (step < 0) {
            endTest();
        } else {
            startRecovery();
        }
    }

    /**
     * The recovery point is written into the protocol and pushed before action code 3 is sent. The
     * code is sent even when parameters are null.
     */
    private void startRecovery() {
        if (parameters != null) {
            parameters.bikeParameters.protocol.setRecovery(getCurrentTime());
            recorderHelper.setParameters(parameters);
        }
        recorderHelper.sendActionCode(3);
    }

    /**
     * Clears initPulse and rebuilds the protocol from protocolString. This drops every edit made
     * with the load, extend and skip buttons before the parameters are pushed. The processor is
     * then reset, and the activity is asked to refresh and then stop this view.
     */
    private void stopTest() {
        running = false;
        startButton.setText(getString(R.string.rec_view_start_button_text));
        recorderHelper.sendActionCode(1);
        if (parameters != null && parameters.bikeParameters != null) {
            parameters.bikeParameters.initPulse = 0;
            parameters.bikeParameters.protocol = new BikeProtocolPattern()
                    .fromJson(parameters.bikeParameters.protocolString).getLoadList();
            recorderHelper.setParameters(parameters);
        }
        dataProcessor.reset();
        activity.refreshRecViewFragment();
        activity.stopRecViewFragment();
    }

    /**
     * endTime comes from the time of the last protocol entry; a null or empty protocol leaves the
     * previous endTime and its text unchanged. The graph receives the protocol even when it is
     * null.
     */
    private void applyBikeParameters(BikeParameters bp) {
        if (bp == null) {
            return;
        }
        if (viewModel.isModeDefault() || running) {
            startButton.setText(FileUtils.formatInt(bp.initPulse));
        }
        graphView.setDestPower(bp.protocol);
        graphView.setMaxPulse(bp.submaxPulse);
        maxPulse = bp.submaxPulse;
        maxPulseText.setText(FileUtils.formatInt(maxPulse));
        if (bp.protocol != null && bp.protocol.size() > 0) {
            endTime = bp.protocol.get(bp.protocol.size() - 1).time;
            endTimeText.setText(FileUtils.formatTime(endTime));
        }
    }

    /**
     * Called with null on connect state 0; the views still refresh so they reflect the cleared
     * parameters.
     */
    private void setParameters(Parameters value) {
        parameters = value;
        if (parameters != null) {
            applyBikeParameters(parameters.bikeParameters);
        }
        updateViews();
    }

    /**
     * Acts only when the status differs from the last one handled, so each status schedules at
     * most once per change. Status 0 clears the hint. Statuses 3 and 4 schedule on the view
     * model's recPlayer with the arguments shown, and 4 does so only outside the warm-up step 0.
     * Statuses 1 and 2 are only recorded, since computeStatus has already set their text.
     */
    private void updateStatusMessage(int state, BikeData bikeData) {
        if (lastState != state) {
            lastState = state;
            switch (state) {
                case 0:
                    statusText.setText("");
                    break;
                case 3:
                    viewModel.recPlayer.schedule(4, 10);
                    break;
                case 4:
                    if (bikeData.getStep() != 0) {
                        viewModel.recPlayer.schedule(3, 20);
                    }
                    break;
            }
        }
    }

    /**
     * The dialog gets the current sample count as TIME and request code 1. onActivityResult
     * handles that request code and reads SYS, DIAS and TIME from the result extras.
     */
    private void showAddBpDialog() {
        BikeAddBpDialog dialog = new BikeAddBpDialog();
        dialog.setResultTarget(this);
        Bundle bundle = new Bundle();
        bundle.putInt("TIME", dataProcessor.getSampleCount());
        bundle.putInt("REQUEST_CODE", 1);
        dialog.setArguments(bundle);
        dialog.show(getParentFragmentManager(), "BikeAddBpDialog");
    }

    /**
     * Three gates in order: the view model must report ready, at least one pressure reading must
     * exist, and startRecordingWithParams must accept. With no reading, the add dialog opens and
     * waitingForBp makes updateViews call this again once a reading appears. Action code 2 is sent
     * only after recording started.
     */
    private void startTest() {
        if (!viewModel.checkReady()) {
            return;
        }
        if (!hasBloodPressureData()) {
            showAddBpDialog();
            waitingForBp = true;
            return;
        }
        if (activity.startRecordingWithParams(3600000, 60000, 1)) {
            waitingForBp = false;
            recorderHelper.sendActionCode(2);
        }
    }

    /**
     * The view is stopped before action code 4 is sent.
     */
    private void endTest() {
        activity.stopRecViewFragment();
        recorderHelper.sendActionCode(4);

    }

    // Shows the current hint text and returns its status code (0 when no hint applies)
    private int computeStatus(BikeData bikeData) {
        if (viewModel.isModeDefault()) {
            return 0;
        }
        // A step change restarts the window in which a new pressure reading is expected.
        if (lastStep != bikeData.getStep()) {
            statusStartTime = dataProcessor.getSampleCount();
            lastStep = bikeData.getStep();
        }
        int status = 0;
        // An exceeded pulse outranks every other hint, so the step, pressure and pedal checks are
        // skipped.
        if (bikeData.getPulse() > maxPulse) {
            statusText.setText(getString(R.string.bike_status_exceed_pulse));
            status = 1;
        } else {
            int step = bikeData.getStep();
            int dataTime = bikeData.getTime();
            int nextStepInt = findNextLoadTime(dataTime);
            // For example, in step 2 at time 115 with the next load time 120, the gap of 5 is
            // within 10, so the next-step hint wins.
            if (step > 0 && nextStepInt - dataTime <= 10) {
                statusText.setText(getString(R.string.bike_status_next_step, bikeData.getStep()));
                status = 3;
            } else if (((nextStepInt - dataTime <= 30) || step == 0)
                    && !hasBloodPressureAfter(statusStartTime / 1000)) {
                status = 4;
                statusText.setText(getString(R.string.bike_status_need_bp));
            } else if (step > 0 && (bikeData.getPedalRpm() > 65 || bikeData.getPedalRpm() < 55)) {
                status = 2;
                statusText.setText(getString(R.string.bike_status_check_pedal_rpm));
            }
        }
        return status;
    }

    /**
     * Parameters held by the processor override the bikeParameters copy in parameters before they
     * are applied. The closest pressure reading is searched against the sample count divided by
     * 1000.
     */
    private void updateViews() {
        if (dataProcessor == null) {
            return;
        }
        BikeParameters bp = dataProcessor.getParameters();
        if (bp != null) {
            if (parameters != null) {
                parameters.bikeParameters = bp;
            }
            applyBikeParameters(bp);
        }
        List<BloodPressureData> bpList = dataProcessor.getBeats();
        BloodPressureData bloodPressureData =
                findClosestBloodPressure(dataProcessor.getSampleCount() / 1000, bpList);
        int sysBp = (bloodPressureData == null ? 0 : bloodPressureData.getSysBp());
        int diaBp = (bloodPressureData == null ? 0 : bloodPressureData.getDiaBp());
        // A test start that was paused for a missing pressure reading resumes here once a reading
        // appears. If startRecordingWithParams refuses, waitingForBp stays set and the start is
        // retried on every refresh.
        if (hasBloodPressureData() && waitingForBp) {
            startTest();
        }
        // When the data carries no bike sample, the pressure fields still update, but the other
        // fields are reset to zero.
        sysBpText.setText(FileUtils.formatInt(sysBp));
        diaBpText.setText(FileUtils.formatInt(diaBp));

        BikeData bikeData = dataProcessor.getLastBikeData();
        if (bikeData != null) {
            updateStatusMessage(computeStatus(bikeData), bikeData);
            int step = bikeData.getStep();
            if (step == 0) {
                stepText.setText(getString(R.string.rec_view_heating_warmup));
                stepButton.setImageResource(R.drawable.ic_warmup_round);
            } else if (step < 0) {
                stepText.setText(getString(R.string.rec_view_recovery));
                stepButton.setImageResource(R.drawable.ic_cooldown_round);
            } else {
                stepText.setText(FileUtils.formatInt(bikeData.getStep()));
                stepButton.setImageResource(R.drawable.ic_bike_foreground);
            }
            pulseText.setText(FileUtils.formatInt(bikeData.getPulse()));
            timeText.setText(FileUtils.formatTime(bikeData.getTime()));
            // Speed and distance arrive as tenths and are shown with one decimal in the default
            // locale: a raw speed of 253 displays as 25.3.
            speedText.setText(String.format(Locale.getDefault(), "%.1f", bikeData.getSpeed() / 10f));
            rpmText.setText(FileUtils.formatInt(bikeData.getPedalRpm()));
            distanceText.setText(String.format(Locale.getDefault(), "%.1f", bikeData.getDistance() / 10f));
            destPowerText.setText(FileUtils.formatInt(bikeData.getDestPower()));
            realPowerText.setText(FileUtils.formatInt(bikeData.getRealPower()));
            energyText.setText(FileUtils.formatInt(bikeData.getEnergy()));

            // With endTime 720 and data time 600 this shows 120, formatted as time; past the end,
            // such as at 800, it shows 0.
            int remainingTime = endTime - dataProcessor.getLastBikeData().getTime();
            remainingTime = remainingTime >= 0 ? remainingTime : 0;
            remainingText.setText(FileUtils.formatTime(remainingTime));
        } else {
            stepText.setText("0");
            pulseText.setText("0");
            timeText.setText(FileUtils.formatTime(0));
            speedText.setText(String.format(Locale.getDefault(), "%.1f", 0f));
            rpmText.setText("0");
            distanceText.setText(String.format(Locale.getDefault(), "%.1f", 0f));
            destPowerText.setText("0");
            realPowerText.setText("0");
            energyText.setText("0");
            remainingText.setText(FileUtils.formatTime(0));
        }

        // The graph marker follows the processor's sample count on each refresh.
        graphView.setPositionTime(dataProcessor.getSampleCount());
        graphView.invalidate();
    }

    /**
     * Packs one reading into a map under SYS, DIAS, TIME_STRING (formatted) and TIME (raw) for the
     * list dialog.
     */
    private void addBpEntry(ArrayList<HashMap<String, Object>> list, int sys, int dias, String time, int value) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("SYS", sys);
        item.put("DIAS", dias);
        item.put("TIME_STRING", time);
        item.put("TIME", value);
        list.add(item);
    }

    /**
     * Time of the latest bike sample, or 0 before any sample; the protocol edits use it as their
     * reference point.
     */
    private int getCurrentTime() {
        BikeData bikeData = dataProcessor.getLastBikeData();
        if (bikeData != null) {
            return bikeData.getTime();
        }
        return 0;
    }

    /**
     * Runs after onCreateView, so the widgets already exist. The view model is scoped to the
     * activity. Default mode enables graph scrubbing, hides the status and bottom bar, and loads
     * the view model's record file. The other mode creates and binds the recorder helper, queries
     * its communicator state, and restores or creates streamClient.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (RecViewActivity) getActivity();
        if (activity == null) {
            return;
        }

        viewModel = new ViewModelProvider(getActivity(),
                new SavedStateViewModelFactory(getActivity().getApplication(), this)).get(RecViewViewModel.class);

        if (viewModel.isModeDefault()) {
            graphView.setCanChangePosition(true);
            graphView.setOnTimePositionChangeListener((View view, int value, boolean fromUser) -> onTimePositionChanged(view, value, fromUser));
            graphView.setSelectedToPrint(viewModel.getSelectedToPrint());
            statusText.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            setRecordFile(viewModel.recordFile);
        } else {
            bpListButton.setOnClickListener((view) -> onAddBpClick(view));
            recorderHelper = new RecorderServiceHelper(activity, deviceType, this);
            recorderHelper.setOnConnectedListener(this);
            recorderHelper.bindDeviceService();
            recorderHelper.getCommunicatorManagerState();
            graphView.setShowDestPower(true);
            if (savedInstanceState != null) {
                streamClient = savedInstanceState.getSerializable("STREAM_CLIENT");
            } else {
                streamClient = new SerializableClass();
            }
        }
        updateViews();
    }

    /**
     * Binds widgets and click handlers. The pressure bar opens the list in both modes, while
     * bpListButton's own add handler is set only in the non-default mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bike_view_fragment, container, false);
        pulseText = view.findViewById(R.id.textViewPulse);
        sysBpText = view.findViewById(R.id.textViewSys);
        diaBpText = view.findViewById(R.id.textViewDias);
        stepText = view.findViewById(R.id.textViewStep);
        maxPulseText = view.findViewById(R.id.textViewMaxPulse);
        timeText = view.findViewById(R.id.textViewTime);
        remainingText = view.findViewById(R.id.textViewRemaining);
        endTimeText = view.findViewById(R.id.textViewEndTime);
        speedText = view.findViewById(R.id.textViewSpeed);
        rpmText = view.findViewById(R.id.textViewRpm);
        distanceText = view.findViewById(R.id.textViewDistance);
        destPowerText = view.findViewById(R.id.textViewDestPower);
        realPowerText = view.findViewById(R.id.textViewPower);
        energyText = view.findViewById(R.id.textViewEnergy);
        graphView = (BikeGraphView) view.findViewById(R.id.bike_graph_view);
        startButton = view.findViewById(R.id.start_button);
        startButton.setText(getString(R.string.rec_view_start_button_text));
        startButton.setOnClickListener((View v) -> onStartClick(v));
        bpListButton = view.findViewById(R.id.bp_list_button);
        view.findViewById(R.id.bp_list_button_bar).setOnClickListener((View v) -> onShowBpListClick(v));
        view.findViewById(R.id.imageButton_stop).setOnClickListener((View v) -> onStopClick(v));
        statusText = view.findViewById(R.id.status_text);

        stepButton = view.findViewById(R.id.imageButton_step);
        stepButton.setOnClickListener(v -> onStepButtonClick(v));
        view.findViewById(R.id.imageButton_mins_plus).setOnClickListener(v -> onExtendClick(v));
        view.findViewById(R.id.imageButton_step_skip).setOnClickListener(v -> onSkipClick(v));
        view.findViewById(R.id.imageButton_load_down).setOnClickListener(v -> onLoadDownClick(v));
        view.findViewById(R.id.imageButton_load_up).setOnClickListener(v -> onLoadUpClick(v));

        bottomLayout = view.findViewById(R.id.bike_data_bottom_bar);
        return view;
    }

    /**
     * In the non-default mode the service is always unbound. The stream client is unregistered
     * only when the activity is finishing; on plain recreation the registration stays, and the
     * saved streamClient is restored.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        if (!viewModel.isModeDefault() && (recorderHelper != null)) {
            if (activity.isFinishing()) {
                recorderHelper.unregisterStreamClient(streamClient);
            }
            recorderHelper.unbindDeviceService();
        }
        super.onDestroyView();
    }

    /**
     * Entry point for graph scrubbing. Each target is null-checked because this is public and may
     * run before the activity or views are set.
     */
    public void setPosition(int value) {
        if (activity != null) {
            viewModel.setPositionValue(value);
        }
        if (dataProcessor != null) {
            dataProcessor.setMode(value);
        }
        if (graphView != null) {
            graphView.setPositionTime(value);
        }
        updateViews();
    }

    /**
     * Uses the record file as the data processor, so a null file also clears the processor and
     * later refreshes do nothing.
     */
    public void setRecordFile(RecordFile rec) {
        recordFile = rec;
        dataProcessor = recordFile;
        if (recordFile != null) {
            applyBikeParameters(recordFile.getParameters());
            graphView.setBikeData(dataProcessor.getBikeSamples());
            graphView.setBpData(dataProcessor.getBeats());
        }
    }

    /**
     * Removing first keeps repeated calls from running two update loops at once.
     */
    public synchronized void startUpdates() {
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }


    public synchronized void stopUpdates() {
        handler.removeCallbacks(updateRunnable);
    }

    public void refresh() {
        updateViews();
    }


    @Override
    public void onServiceReady() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("STREAM_CLIENT", streamClient);
        super.onSaveInstanceState(outState);
    }

    /**
     * Messages are ignored, returning false, while the fragment is not added. On 570 a missing
     * CONNECT_STATE keeps the previous state. PARAMETERS are applied after the state switch, so a
     * message with state 0 and parameters ends with those parameters set. Unknown codes return
     * false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (isAdded()) {
            switch (msg.what) {
                case 570:
                    Bundle data = msg.getData();
                    if (data != null) {
                        if (data.containsKey("CONNECT_STATE")) {
                            connectState = data.getInt("CONNECT_STATE");
                        }
                        activity.invalidateOptionsMenu();
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + connectState);
                        switch (connectState) {
                            case 5:
                                dataProcessor = recorderHelper.getSignalDataProcessor();
                                if (dataProcessor != null) {
                                    graphView.setBikeData(dataProcessor.getBikeSamples());
                                    graphView.setBpData(dataProcessor.getBeats());
                                }
                                break;
                            case 0:
                                setParameters(null);
                                break;
                        }
                        if (data.containsKey("COMMUNICATOR_STATE")) {
                            Log.v(TAG, "Communicator state " + data.getInt("COMMUNICATOR_STATE"));
                        }
                        if (data.containsKey("PARAMETERS")) {
                            setParameters((Parameters) data.getSerializable("PARAMETERS"));
                        }
                    }
                    break;
                // The stream is registered only while no processor has been obtained yet.
                case 329:
                    if (dataProcessor == null) {
                        recorderHelper.registerStreamClient(streamClient);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the non-default mode polls; onPause removes the callbacks in both modes, which is
     * harmless when none are posted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!viewModel.isModeDefault()) {
            startUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopUpdates();
    }


    /**
     * Request code 1 matches the one showAddBpDialog sets. The entered values and the time go to
     * the recorder helper, with 0 as the last argument.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int sys = extras.getInt("SYS");
                    int dias = extras.getInt("DIAS");
                    int time = extras.getInt("TIME");
                    recorderHelper.startBloodPressure(time, sys, dias, 0);
                }
            }
        }
    }

    /**
     * Refreshes, then reposts itself every 300 ms until stopUpdates removes it from the handler.
     */
    private class UpdateViewRunnable implements Runnable {
        @Override
        public void run() {
            updateViews();
            handler.postDelayed(updateRunnable, 300);
        }
    }

}
