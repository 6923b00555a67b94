/*
 * Shows the live state of a recorder device (model, serial, connection status, validity date,
 * cable, record duration and battery) and turns taps into other activities and helper commands. A
 * RecorderServiceHelper, created in onCreate and bound in onResume, reports back through
 * handleMessage. Message 570 updates the cached connectState, parameters, recordingState and
 * batteryStatus, then redraws everything through updateInfoViews. Activities started for a result
 * return through onActivityResult, keyed by request codes 4 to 7, and their results go back to the
 * helper. onStart connects the saved client token and starts a 5-second battery polling loop,
 * which onStop cancels; the operation_mode preference picks which child fragments are embedded.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.DeviceRecordingState;
import com.dalvevan.telecardian.client.models.InvParams;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.RecorderInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.SerializableClass;
import com.dalvevan.telecardian.client.views.bike.BikeOperationParamFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Implements the helper's callback: the helper delivers service events to handleMessage on this
 * fragment.
 */
public class TcOperationParamFragment extends Fragment implements DeviceServiceHelper.HelperCallback {

    public static final String logTag = "TcOperationParamFragment";

    private final int initialState = 0;
    private ProgressBar progressBar;
    private ImageButton actionButton;

    /**
     * Created without an explicit Looper, so it runs updateRunnable on the thread that built the
     * fragment; startUpdates, stopUpdates and updateStatus all post through it.
     */
    private final Handler handler = new Handler();
    /**
     * One shared runnable instance lets removeCallbacks cancel every pending post of the polling
     * loop in a single call.
     */
    private final Runnable updateRunnable = new UpdateViewRunnable(this);

    /**
     * Set to 3 when remote view is on; applyState writes 3 or 2 and handleMessage copies it from
     * COMMUNICATOR_MODE; it picks between the server and device variants of the connection-error
     * toasts.
     */
    private int communicatorMode;

    private boolean remoteViewEnabled;
    private boolean remoteStreamServer;
    private String streamServerAddress;

    private Parameters parameters;
    private RecorderInfo recorderInfo;
    private DeviceRecordingState recordingState;
    private BatteryStatus batteryStatus;

    private RecorderServiceHelper recorderHelper;

    private String deviceAddress;
    private String deviceModel;
    private String deviceSerial;
    private int operationMode;
    /**
     * True between onStop and the next onStart; while true, the connection-failure toasts in
     * handleMessage are not shown.
     */
    private boolean stopped;
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Token handed to connectClient in onStart and disconnectClient in onStop; it is kept in the
     * saved instance state so a recreated fragment passes the same object again.
     */
    private Serializable connectClient;
    /**
     * Lets only the very first connect-state report, if it is 0, trigger reconnect(); any state
     * report clears it.
     */
    private boolean firstConnect = true;
    private FirebaseAnalytics analytics;
    private PrinterOperationFragment printerFragment;
    private int defaultTextColor;
    /**
     * -1 means no state has been received yet; onResume asks the helper for the current state only
     * in that case, and the other checks compare against 0, 2, 4, 5, 6 and 7.
     */
    private int connectState = -1;

    public TcOperationParamFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param sectionNumber int
     * @return A new instance of TcOperationParamFragment
     */
    public static TcOperationParamFragment newInstance(int sectionNumber) {
        // The section number stored here is read back in onCreate to set the activity title.
        TcOperationParamFragment fragment = new TcOperationParamFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity == null) {
            return;
        }
        analytics = FirebaseAnalytics.getInstance(activity);

        // Resolves the theme's primary text colour once, falling back to black; it is used for the
        // "connected" status and for a valid device date, while highlighted cases use color_on.
        int[] attrs = new int[]{android.R.attr.textColorPrimary};
        TypedArray ta = activity.obtainStyledAttributes(attrs);
        defaultTextColor = ta.getColor(0, Color.BLACK);
        // A TypedArray must be recycled after reading so the framework can reuse it.
        ta.recycle();

        if (activity instanceof MainActivity && getArguments() != null) {
            ((MainActivity) activity).setTitleForMode(getArguments().getInt("section_number"));
        }

        // On recreation the same client token comes back from the bundle written in
        // onSaveInstanceState; on a fresh start a new token is made.
        if (savedInstanceState != null) {
            connectClient = savedInstanceState.getSerializable("connect_client");
        } else {
            connectClient = new SerializableClass();
        }
        recorderHelper = new RecorderServiceHelper(activity, 0, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the helper first, whatever the request code, and only then are the
        // codes below handled here.
        recorderHelper.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 7 comes from openRecorderList: RESULT_OK with data connects to the chosen
            // ADDRESS, while result code 1001 disconnects the current device.
            case 7:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    connectToAddress(data.getExtras());
                } else if (resultCode == 1001) {
                    recorderHelper.disconnect();
                }
                break;

            // Request 6 comes from RecorderModeActivity; if the extras are missing, remote view
            // becomes false and the address empty, and applyState sends both to the helper.
            case 6:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean enable = false;
                    String streamAddress = "";
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        enable = extras.getBoolean("REMOTE_VIEW_ENABLE", false);
                        streamAddress = extras.getString("STREAM_SERVER_ADDRESS", "");
                    }
                    remoteViewEnabled = enable;
                    streamServerAddress = streamAddress;
                    applyState();
                }
                break;

            // Request 5 comes from openExamParams, which sends the same keys this block reads
            // back.
            case 5:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (parameters == null) {
                        Log.e(logTag, "mParameters == null");
                        // Without parameters there is no configuration to update, so the result is
                        // dropped and nothing is sent to the device.
                        return;
                    }
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // A missing EXAM_DURATION falls back to 120 and a missing
                        // PRELIMINARY_DURATION to 10, while missing flag keys become false, so
                        // those fields change even when absent.
                        int examDuration = extras.getInt("EXAM_DURATION", 120);
                        parameters.ecgConfiguration.setExamDuration(examDuration);

                        int preliminaryDuration = extras.getInt("PRELIMINARY_DURATION", 10);
                        parameters.ecgConfiguration.preliminaryDuration = preliminaryDuration;

                        boolean preliminaryChecked = extras.getBoolean("PRELIMINARY_CHECKED", false);
                        parameters.ecgConfiguration.preliminaryChecked = preliminaryChecked;

                        boolean bpEnable = extras.getBoolean("BP_CHECKED", false);
                        parameters.ecgConfiguration.bpEnable = bpEnable;

                        boolean respEnable = extras.getBoolean("RESP_CHECKED", false);
                        parameters.ecgConfiguration.respStatus = respEnable;

                        boolean spo2Enable = extras.getBoolean("SPO2_CHECKED", false);
                        parameters.ecgConfiguration.spo2Status = spo2Enable;

                        int measFreq = extras.getInt("MEAS_FREQ", recorderInfo.getDefMeasFreq());
                        parameters.ecgConfiguration.measFreq = measFreq;

                        // From here on each key falls back to the current configuration value, so
                        // a missing extra leaves that setting unchanged.
                        int cableCode = extras.getInt("CABLE", parameters.ecgConfiguration.cableCode);
                        parameters.ecgConfiguration.cableCode = cableCode;

                        boolean compressEcg = extras.getBoolean("COMPRESS_ECG", parameters.ecgConfiguration.compressEcg);
                        parameters.ecgConfiguration.compressEcg = compressEcg;

                        boolean recordOnAlarm = extras.getBoolean("RECORD_ON_ALARM", parameters.ecgConfiguration.recordOnAlarm);
                        parameters.ecgConfiguration.recordOnAlarm = recordOnAlarm;

                        boolean autoSendTc = extras.getBoolean("AUTO_UPLOAD_TC", parameters.ecgConfiguration.autoSendTc);
                        parameters.ecgConfiguration.autoSendTc = autoSendTc;

                        boolean autoSendDrive = extras.getBoolean("AUTO_UPLOAD_DRIVE", parameters.ecgConfiguration.autoSendDrive);
                        parameters.ecgConfiguration.autoSendDrive = autoSendDrive;

                        boolean autoSendEmail = extras.getBoolean("AUTO_UPLOAD_EMAIL", parameters.ecgConfiguration.autoSendEmail);
                        parameters.ecgConfiguration.autoSendEmail = autoSendEmail;

                        boolean autoSendCardiolyse = extras.getBoolean("AUTO_UPLOAD_CARDIOLYSE", parameters.ecgConfiguration.autoSendCardiolyse);
                        parameters.ecgConfiguration.autoSendCardiolyse = autoSendCardiolyse;

                        // These two settings are not part of ecgConfiguration; they are stored in
                        // the default shared preferences, where openExamParams reads them back for
                        // the next call.
                        boolean receiveCardiolyseResult = extras.getBoolean("RECEIVE_CARDIOLYSE_RESULT", getResources().getBoolean(R.bool.receive_cardiolyse_result_default));

                        String sendEmailAddress = extras.getString("UPLOAD_EMAIL_ADDRESS", "");
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putString("send_email_address", sendEmailAddress)
                                .putBoolean("receive_cardiolyse_result", receiveCardiolyseResult)
                                .apply();
                    }

                    onParamsChanged();

                    // Runs after all fields are copied, so the device receives the whole updated
                    // configuration at once.
                    recorderHelper.setEcgConfiguration(parameters.ecgConfiguration);
                }
                break;

            // Request 4 comes from RecorderInfoActivity: result 10012 unpairs the device and 10013
            // powers it off; any other result does nothing.
            case 4:
                if (resultCode == 10012) {
                    recorderHelper.unpairDevice();
                } else if (resultCode == 10013) {
                    recorderHelper.powerOff();
                }
                break;

        }
    }

    /**
     * Keeps recorderInfo in step with parameters, and null clears both. Elsewhere a null
     * recorderInfo means no live device data, so the views fall back to deviceModel and
     * deviceSerial. Because recorderInfo is only assigned here, a non-null recorderInfo always
     * means parameters is non-null too.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        if (this.parameters != null) {
            recorderInfo = this.parameters.recorderInfo;
        } else {
            recorderInfo = null;
        }
    }

    private void onParamsChanged() {
    }


    // region TAB handlers

    private void onConnectClick(View v) {
        openRecorderList();
    }


    private void onProgressBarClick(View v) {
        openRecorderList();
    }

    /**
     * Opens the help URL in a browser and logs a VIEW_ITEM_LIST analytics event that carries the
     * same URL as its item id.
     */
    private void onHelpClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
        startActivity(browserIntent);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getString(R.string.help_url));
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Picks one of three screens: full device details when recorderInfo is known, a model and
     * serial view when only an address has been reported, or the communicator-mode chooser
     * (request 6) when neither is available.
     */
    private void openRecorderInfo(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), RecorderInfoActivity.class);
        String manufacturer = "";
        if (recorderInfo != null) {
            // Manufacturer code 2 and code 1 map to their name strings; any other code leaves the
            // manufacturer empty.
            if (recorderInfo.getManufacturer() == 2) {
                manufacturer = getString(R.string.fukuda_denshi);
            } else if (recorderInfo.getManufacturer() == 1) {
                manufacturer = getString(R.string.cjsc_incardio);
            }
            intent.putExtra("MODEL", recorderInfo.getModelIdStr());
            intent.putExtra("MANUFACTURER", manufacturer);
            intent.putExtra("SERIAL_NUMBER", recorderInfo.getSerialNoStr());
            intent.putExtra("MEMORY_TYPE_VOL", recorderInfo.getFlashInfoStr());
            intent.putExtra("INDICATION", recorderInfo.getIndicationInfoStr());
            intent.putExtra("COM_INTERFACE", recorderInfo.getInterfaceInfoStr());
            intent.putExtra("FW_VERSION", recorderInfo.getSoftwareInfoStr());
            intent.putExtra("FW_ECG_MODULE", recorderInfo.getSoftwareEcgInfoStr());
            intent.putExtra("FW_BP_MODULE", recorderInfo.getSoftwareBpInfoStr());
            intent.putExtra("FW_SPO2_MODULE", recorderInfo.getSoftwareSpO2InfoStr());
            intent.putExtra("FW_DIC_MODULE", recorderInfo.getSoftwareDicInfoStr());
            // The check option is offered only when remote view is off.
            intent.putExtra("TC_CHECK_ENABLE", !remoteViewEnabled);
            intent.putExtra("POWER_OFF_DEVICE_SUPPORT", recorderInfo.getPowerOffDeviceSupport());

            // The two info screens use request 4, so unpair and power-off results are handled
            // there.
            startActivityForResult(intent, 4);
        } else if (deviceAddress != null && !deviceAddress.equals("")) {
            intent.putExtra("MODEL", deviceModel);
            intent.putExtra("SERIAL_NUMBER", deviceSerial);
            startActivityForResult(intent, 4);
        } else {
            Intent intent1 = new Intent(activity, RecorderModeActivity.class);
            intent1.putExtra("REMOTE_VIEW_ENABLE", remoteViewEnabled);
            intent1.putExtra("STREAM_SERVER_ADDRESS", streamServerAddress);
            startActivityForResult(intent1, 6);
        }
    }

    /**
     * Does nothing until device info has arrived; recorderInfo is only set together with
     * parameters, so the parameters reads below are guarded by this check.
     */
    private void openExamParams(View v) {
        if (recorderInfo == null) return;

        Intent intent = new Intent(activity.getApplicationContext(), ExamParamActivity.class);
        int duration = parameters.ecgConfiguration.recordDuration();

        // operation mode 3: bike
        intent.putExtra("BIKE_MODE", operationMode == 3);
        intent.putExtra("EXAM_DURATION", duration);
        intent.putExtra("MAX_EXAM_LENGTH", 604800);
        int prelimDuration = parameters.ecgConfiguration.preliminaryDuration;
        intent.putExtra("PRELIMINARY_CHECKED", parameters.ecgConfiguration.preliminaryChecked);
        intent.putExtra("PRELIMINARY_DURATION", prelimDuration);
        intent.putExtra("BP_ENABLE", recorderInfo.getBpFunctionStatus());
        intent.putExtra("BP_CHECKED", parameters.ecgConfiguration.bpEnable);
        intent.putExtra("RESP_ENABLE", recorderInfo.getRespFunctionStatus());
        intent.putExtra("RESP_CHECKED", parameters.ecgConfiguration.respStatus);
        intent.putExtra("SPO2_ENABLE", recorderInfo.getSpO2FunctionStatus());
        intent.putExtra("SPO2_CHECKED", parameters.ecgConfiguration.spo2Status);
        // True only when the device reports lead-type support 3.
        intent.putExtra("LEAD_TYPE_SUPPORT", recorderInfo.getLeadTypeSupport() == 3);
        intent.putExtra("SUPPORTED_MEAS_FREQS", recorderInfo.getSupportedMeasFreq());
        intent.putExtra("MEAS_FREQ", parameters.ecgConfiguration.measFreq);
        intent.putExtra("SUPPORTED_CABLES", recorderInfo.getSupportedCables());
        intent.putExtra("CABLE", parameters.ecgConfiguration.cableCode);
        intent.putExtra("COMPRESS_ECG", parameters.ecgConfiguration.compressEcg);
        intent.putExtra("COMPRESS_ECG_ENABLE", recorderInfo.getCompressEcgSupport());
        intent.putExtra("RECORD_ON_ALARM", parameters.ecgConfiguration.recordOnAlarm);

        intent.putExtra("AUTO_UPLOAD_TC", parameters.ecgConfiguration.autoSendTc);
        intent.putExtra("AUTO_UPLOAD_DRIVE", parameters.ecgConfiguration.autoSendDrive);
        intent.putExtra("AUTO_UPLOAD_EMAIL", parameters.ecgConfiguration.autoSendEmail);
        intent.putExtra("UPLOAD_EMAIL_ADDRESS", AppUtils.getSendEmailAddress(getActivity()));
        intent.putExtra("AUTO_UPLOAD_CARDIOLYSE", parameters.ecgConfiguration.autoSendCardiolyse);

        // Uses the same preference key and resource default that request 5 writes, so the screen
        // shows the last saved choice.
        intent.putExtra("RECEIVE_CARDIOLYSE_RESULT", PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("receive_cardiolyse_result", getResources().getBoolean(R.bool.receive_cardiolyse_result_default)));

        startActivityForResult(intent, 5);
    }
    // endregion

    private void connectToAddress(Bundle extras) {
        // Null extras are ignored; a missing ADDRESS key passes null to the helper.
        if (extras != null) {
            String address = extras.getString("ADDRESS");
            recorderHelper.connectAddressService(address);
        }
    }

    /**
     * Pre-fills the current device only when model, serial and address are all non-empty. Live
     * recorderInfo wins over the last reported model and serial; for example, model "X" and serial
     * "123" give the name "X [123]".
     */
    private void openRecorderList() {
        Intent intent = new Intent(activity, RecorderListActivity.class);
        RecorderInfo mRecorderInfo = recorderInfo;
        String model = mRecorderInfo == null ? deviceModel : mRecorderInfo.getModelIdStr();
        String serial = mRecorderInfo == null ? deviceSerial : mRecorderInfo.getSerialNoStr();
        if (!TextUtils.isEmpty(model) && !TextUtils.isEmpty(serial) && !TextUtils.isEmpty(deviceAddress)) {
            intent.putExtra("NAME", String.format("%s [%s]", model, serial));
            intent.putExtra("ADDRESS", deviceAddress);
            intent.putExtra("CONNECT_STATE", connectState);
        }
        startActivityForResult(intent, 7);
    }

    private void bindViews(View root) {
        BottomNavigationView navigation = root.findViewById(R.id.navigation);
        // The navigation listener returns true for every item, so a tap always counts as handled.
        navigation.setOnNavigationItemSelectedListener(item -> onNavigationItemSelected(item));

        ViewGroup infoView = root.findViewById(R.id.info_block);
        infoView.setOnClickListener(this::openRecorderInfo);
        // A long press on the battery view opens the battery-type menu built in
        // onCreateContextMenu.
        registerForContextMenu(root.findViewById(R.id.battery_status));
        View paramsView = root.findViewById(R.id.params_block);
        // operation modes 4 and 5: inv and holter
        int vis = operationMode == 4 || operationMode == 5 ? View.GONE : View.VISIBLE;
        paramsView.setVisibility(vis);
        View actionView = root.findViewById(R.id.action_block);
        actionView.setOnClickListener(this::openExamParams);
        actionButton = root.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this::onConnectClick);
        progressBar = root.findViewById(R.id.connect_progress);
        // The progress bar may be absent from the layout, so it is null-checked here and in
        // updateInfoViews.
        if (progressBar != null) {
            progressBar.setOnClickListener(this::onProgressBarClick);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (getActivity() != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.battery_popup, menu);
        }
    }

    /**
     * CR2032 sets battery type 1 and CR2450 sets 0, then the whole parameter set goes to the
     * device; with no parameters the item is still consumed but nothing changes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_battery_cr2032:
                if (parameters != null) {
                    parameters.deviceSettings.batteryType = 1;
                    onParamsChanged();
                    recorderHelper.setParameters(parameters);
                }
                return true;

            case R.id.menu_battery_cr2450:
                if (parameters != null) {
                    parameters.deviceSettings.batteryType = 0;
                    onParamsChanged();
                    recorderHelper.setParameters(parameters);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reads the flag that markEquipmentPresent sets; nothing in this fragment clears it.
     */
    private boolean hasEquipment() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("has_equipment", false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tc_operation_param, container, false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read each time the view is created; an unset preference gives -1, which embeds none of
        // the three children and hides all their containers.
        operationMode = sharedPreferences.getInt("operation_mode", -1);

        FragmentManager fm = getChildFragmentManager();
        // For each of modes 3, 4 and 5, either the matching child fragment is placed in its
        // container or that container is hidden. commitAllowingStateLoss lets the commit go ahead
        // even if state was already saved.
        if (fm != null) {
            if (operationMode == 3) {
                BikeOperationParamFragment bikeFragment = new BikeOperationParamFragment();
                fm.beginTransaction().replace(R.id.bike_fragment_container, bikeFragment, BikeOperationParamFragment.TAG).commitAllowingStateLoss();
            } else {
                FrameLayout bikeFragmentContainer = root.findViewById(R.id.bike_fragment_container);
                bikeFragmentContainer.setVisibility(View.GONE);
            }

            if (operationMode == 4) {
                InvOperationFragment invFragment = new InvOperationFragment();
                fm.beginTransaction().replace(R.id.inv_fragment_container, invFragment, InvOperationFragment.TAG).commitAllowingStateLoss();
            } else {
                FrameLayout invFragmentContainer = root.findViewById(R.id.inv_fragment_container);
                invFragmentContainer.setVisibility(View.GONE);
            }

            if (operationMode == 5) {
                HolterOperationFragment holterFragment = new HolterOperationFragment();
                fm.beginTransaction().replace(R.id.holter_fragment_container, holterFragment, HolterOperationFragment.TAG).commitAllowingStateLoss();
            } else {
                FrameLayout holterFragmentContainer = root.findViewById(R.id.holter_fragment_container);
                holterFragmentContainer.setVisibility(View.GONE);
            }
        }

        bindViews(root);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Unbinds when the view goes away; onResume binds again on the next return because it
        // checks isBound first.
        recorderHelper.unbindDeviceService();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding happens only when not already bound, and the state request is sent only while no
        // state has been received yet (-1).
        if (!recorderHelper.isBound()) {
            recorderHelper.bindDeviceService();
            if (connectState == -1) {
                recorderHelper.getCommunicatorManagerState();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stores the token so onCreate can give the recreated fragment the same client object.
        outState.putSerializable("connect_client", connectClient);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once detached, messages are not handled and false is returned, since getString and the
        // activity views would not be usable.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            // Message 570 carries an optional set of keys, each handled separately, so a bundle
            // with only BATTERY updates just the battery and leaves the other cached fields as
            // they were.
            case 570:
                Bundle data = msg.getData();
                if (data != null) {
                    if (data.containsKey("COMMUNICATOR_MODE")) {
                        communicatorMode = data.getInt("COMMUNICATOR_MODE");
                        setRemoteViewEnabled(communicatorMode == 3);
                    }
                    if (data.containsKey("REMOTE_STREAM_SERVER")) {
                        setRemoteStreamServer(data.getBoolean("REMOTE_STREAM_SERVER"));
                    }
                    if (data.containsKey("CONNECT_STATE")) {
                        int connectState = data.getInt("CONNECT_STATE");
                        // Reaching state 5 (connected) is enough to record that the user owns
                        // equipment.
                        if (connectState == 5 && !hasEquipment()) {
                            markEquipmentPresent();
                        }
                        if (data.containsKey("DEVICE_ADDRESS")) {
                            deviceAddress = data.getString("DEVICE_ADDRESS");
                            // The intro block is offered when no address is known, and
                            // showEquipmentView hides nothing once the flag is set; a non-empty
                            // address marks equipment as present.
                            if (deviceAddress == null || deviceAddress.equals("") || hasEquipment()) {
                                showEquipmentView();
                            } else {
                                markEquipmentPresent();
                            }
                        }
                        // Overwritten on every state report, and null when the keys are absent, so
                        // stale names do not survive a state change.
                        deviceModel = data.getString("DEVICE_MODEL");
                        deviceSerial = data.getString("DEVICE_SERIAL");
                        this.connectState = connectState;
                        Log.i(logTag, "MESSAGE_STATE_CHANGE: " + this.connectState);
                        // State 0 clears all device data, and on the first report it also starts a
                        // reconnect; state 2 clears recording state and parameters but keeps the
                        // last battery reading; state 7 is only logged.
                        switch (this.connectState) {
                            case 0:
                                recordingState = null;
                                setParameters(null);
                                batteryStatus = null;
                                if (firstConnect) {
                                    firstConnect = false;
                                    reconnect();
                                }
                                break;

                            case 2:
                                recordingState = null;
                                setParameters(null);
                                break;

                            case 7:
                                Log.e(logTag, "CONNECT_STATE_DEVICE_UPDATE");
                                break;
                        }
                        // Cleared after any state report, so a later 0 no longer reconnects and
                        // only a first-reported 0 does.
                        firstConnect = false;
                    }
                    if (data.containsKey("REMOTE_STREAM_SERVER_ADDRESS")) {
                        streamServerAddress = data.getString("REMOTE_STREAM_SERVER_ADDRESS");
                    }
                    // Saves the address under the name "model [serial]" in the recent recorder
                    // list, formatted with Locale.US so the digits do not depend on the device
                    // locale.
                    if (data.containsKey("PARAMETERS")) {
                        setParameters((Parameters) data.getSerializable("PARAMETERS"));
                        Log.e(logTag, "mConnectedDeviceAddress " + deviceAddress);
                        if (parameters != null && parameters.recorderInfo != null) {
                            RecorderListActivity.saveRecorder(activity, deviceAddress, String.format(Locale.US, "%s [%s]", parameters.recorderInfo.getModelIdStr(), parameters.recorderInfo.getSerialNoStr()));
                        }
                    }
                    if (data.containsKey("DEVICE_RECORDING_STATE")) {
                        recordingState = (DeviceRecordingState) data.getSerializable("DEVICE_RECORDING_STATE");
                    }
                    if (data.containsKey("BATTERY")) {
                        batteryStatus = (BatteryStatus) data.getSerializable("BATTERY");
                    }

                    // Redraws after any 570 message that carries data, even one that changed
                    // nothing.
                    updateInfoViews();
                }
                break;

            // arg1 1 means the connect failed and 2 means the connection was lost, and
            // communicator mode 3 swaps in the server wording; any other arg1 leaves the message
            // empty.
            case 5:
                String message = "";

                // communicator mode 3: drive
                switch (msg.arg1) {
                    case 1:
                        if (communicatorMode == 3) {
                            message = getString(R.string.unable_to_connect_server);
                        } else {
                            message = getString(R.string.unable_to_connect);
                        }
                        break;

                    case 2:
                        if (communicatorMode == 3) {
                            message = getString(R.string.server_connection_lost);
                        } else {
                            message = getString(R.string.connection_lost);
                        }
                        break;
                }

                // No toast is shown while the fragment is stopped.
                if (!stopped) {
                    AppUtils.showToast(activity, message);
                }
                break;

            // Start of a flash rewrite: opens the progress dialog, or keeps the one already shown.
            case 10554:
                showProgressDialog();
                break;

            case 10555:
                // End of the rewrite: closes the dialog and removes the keep-screen-on flag set in
                // showProgressDialog; a non-zero arg1 means the device refused the rewrite.
                Log.e(logTag, "MESSAGE_END_FLASH");
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = null;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (msg.arg1 != 0) {
                    AppUtils.showToast(activity, getString(R.string.device_rejected_rewrite_flash));
                }

                break;

            // Progress is arg1 out of arg2 as a whole percent, multiplied before dividing so it
            // does not truncate to 0; for example, 30 of 120 gives 100*30/120 = 25.
            case 10556:
                showProgressDialog();
                if (progressDialog != null) {
                    progressDialog.setProgress(100 * msg.arg1 / msg.arg2);
                }
                break;

            // Closes the dialog and drops the reference, so the next progress message builds a new
            // one.
            case 10557:
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = null;

                break;

            // The helper disconnects first; the dialog's OK button then calls onRestartConfirmed,
            // which reconnects.
            case 10553:
                Log.e(logTag, "MESSAGE_REQUEST_RESTART");
                recorderHelper.disconnect();
                AlertDialog alert = new AlertDialog.Builder(activity).create();
                alert.setTitle(getString(R.string.dialog_title_recorder_restart));
                alert.setMessage(getString(R.string.dialog_message_recorder_restart));

                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> {
                    onRestartConfirmed(dialog, which);
                });
                alert.show();
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Closes the restart dialog, then asks the helper to reconnect.
     */
    private void onRestartConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        reconnect();
    }

    /**
     * Builds at most one dialog and reuses it while it exists; it cannot be cancelled, so it stays
     * up until an end message arrives, and the screen is kept on meanwhile.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            progressDialog.setTitle(getString(R.string.device_rewriting_flash));
            progressDialog.setMessage(getString(R.string.device_rewriting_flash_info));
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    /**
     * Clears stopped before anything else so toasts work again, redraws from cached state, syncs
     * the printer child with its preference, reconnects the client token and restarts polling.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart");
        stopped = false;
        updateInfoViews();
        updatePrinterFragment();
        recorderHelper.connectClient(connectClient);
        startUpdates();
    }

    @Override
    public void onStop() {
        // Setting stopped first suppresses toasts from any message that arrives while the client
        // disconnects.
        Log.d(logTag, "onStop");
        stopped = true;
        recorderHelper.disconnectClient(connectClient);
        stopUpdates();
        super.onStop();
    }

    /**
     * Passes null instead of an address and leaves the target to the helper; it is used after a
     * first reported state 0 and after a restart request.
     */
    private void reconnect() {
        Log.e(logTag, "reconnect");
        recorderHelper.connectAddressService(null);
    }

    /**
     * Removing before posting keeps repeated onStart calls from running two polling loops at once.
     */
    private synchronized void startUpdates() {
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }

    private synchronized void stopUpdates() {
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Static, holding only a weak reference, so a queued post does not keep the fragment
     * reachable; if the fragment has been collected, run does nothing.
     */
    private static final class UpdateViewRunnable implements Runnable {

        private final WeakReference fragmentRef;

        public UpdateViewRunnable(TcOperationParamFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void run() {
            TcOperationParamFragment fragment = (TcOperationParamFragment) this.fragmentRef.get();
            if (fragment != null) {
                // updateStatus reposts this same runnable, so the loop keeps going until
                // stopUpdates removes it.
                TcOperationParamFragment.runUpdate(fragment);
            }
        }
    }

    static void runUpdate(TcOperationParamFragment fragment) {
        fragment.updateStatus();
    }

    /**
     * Handles the bottom navigation and always returns true. Recording opens only when
     * connectState is 5 and getBikeMode() is 5; otherwise a toast explains why.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_recorder_rec:

                String message = "";
                // connect state 5: connected
                if (connectState == 5 && getBikeMode() == 5) {
                    if (parameters != null) {
                        // A recorder reported as on study blocks the recording screen before any
                        // other check.
                        InvParams invParams = parameters.invParams;
                        if (invParams != null && invParams.isRecorderOnStudy()) {
                            AppUtils.showToast(activity, getString(R.string.inv_recorder_block_message));
                            return true;
                        }
                    }
                    if (recordingState != null && recordingState.recording) {
                        message = getString(R.string.toast_device_in_recording);
                    } else {
                        // The screen is refused while the device is charging, but only when the
                        // device says it cannot record ECG while charging.
                        if (recorderInfo != null && !recorderInfo.isCanEcgWhenCharging() && batteryStatus != null && batteryStatus.charging) {
                            AppUtils.showToast(activity, getString(R.string.toast_recorder_charging));
                            return true;
                        }
                        Intent intent = new Intent(activity.getApplicationContext(), RecViewActivity.class);
                        intent.putExtra("MODE", 1);
                        // Request 3 is not handled in onActivityResult, so only the helper sees
                        // its result.
                        startActivityForResult(intent, 3);
                        return true;
                    }
                } else {
                    // Picks the toast text: remote view uses the server wording, and when
                    // connected but the bike child is not in state 5 the bike-related message is
                    // used.
                    if (remoteViewEnabled) {
                        if (connectState == 6) {
                            message = getString(R.string.state_drive_disconnected);
                        } else {
                            message = getString(R.string.toast_drive_connection_state_on_disconnect);
                        }
                    } else {
                        if (connectState == 6) {
                            message = getString(R.string.state_disconnected);
                        } else if (connectState != 5) {
                            message = getString(R.string.state_disconnecting);
                        } else if (getBikeMode() != 5) {
                            message = getString(R.string.toast_rec_view_other_action);
                        }
                    }
                }

                // Reached for the recording-in-progress case and every refusal path, and shows the
                // message that was chosen.
                AppUtils.showToast(activity, message);

                break;

            case R.id.navigation_recorder_list:
                // Opens the patient archive for selection, and the invs archive for viewing below.
                Intent intent1 = new Intent(Intent.ACTION_PICK, Archive.Patients.CONTENT_URI);
                startActivity(intent1);
                break;

            case R.id.navigation_add:
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Archive.Invs.CONTENT_URI);
                startActivity(intent2);
                break;
        }
        return true;
    }

    /**
     * Asks for a battery reading only while connected, but reschedules itself every 5000 ms in
     * every state, so polling picks up again once a connection appears.
     */
    private void updateStatus() {
        if (connectState == 5) {
            recorderHelper.requestBattery();
        }

        handler.postDelayed(updateRunnable, 5000L);
    }

    /**
     * Outside bike mode, or when the bike child is missing, returns 5, which passes the recording
     * check; in bike mode the child's own connect state decides.
     */
    private int getBikeMode() {
        if (operationMode == 3 && getChildFragmentManager() != null) {
            BikeOperationParamFragment fragment = (BikeOperationParamFragment) getChildFragmentManager().findFragmentByTag(BikeOperationParamFragment.TAG);
            if (fragment != null) {
                return fragment.getConnectState();
            }
        }
        return 5;
    }

    /**
     * Missing parameters or battery data default to type 0, level 0, 0.0 V and not charging, so
     * the battery view shows empty instead of failing.
     */
    private void updateBattery() {
        int batteryType = (parameters != null && parameters.deviceSettings != null) ? parameters.deviceSettings.batteryType : 0;
        int batteryStatus = this.batteryStatus != null ? this.batteryStatus.percentage() : 0;
        float voltage = this.batteryStatus != null ? this.batteryStatus.voltage : 0.0f;
        boolean charging = this.batteryStatus != null ? this.batteryStatus.charging : false;

        BatteryStatusView batteryView = activity.findViewById(R.id.battery_status);
        batteryView.setLevel(batteryStatus);
        batteryView.setType(batteryType);
        batteryView.setCharged(charging);

        // The battery string is filled with the voltage and the percentage, in that order.
        String title = getString(R.string.battery, voltage, batteryStatus);
        ((TextView) activity.findViewById(R.id.battery_info)).setText(title);
    }

    private void updateInfoViews() {
        // Views are found through the activity and not this fragment's root, so nothing happens
        // until an activity is attached and the fragment is added.
        if (activity == null) return;

        if (isAdded()) {
            String modelStr = recorderInfo == null ? deviceModel : recorderInfo.getModelIdStr();
            String serialNoStr = recorderInfo == null ? deviceSerial : recorderInfo.getSerialNoStr();

            ((TextView) activity.findViewById(R.id.recorder_model)).setText(modelStr);
            ((TextView) activity.findViewById(R.id.recorder_serial)).setText(serialNoStr);

            String communicatorMode;
            // Remote view takes priority over stream server, which takes priority over the default
            // mode label.
            communicatorMode = getString(remoteViewEnabled ? R.string.mode_drive : remoteStreamServer ? R.string.mode_stream_server : R.string.mode_telecardian);
            TextView modeView = activity.findViewById(R.id.connect_mode);
            if (modeView != null) {
                modeView.setText(communicatorMode);
            }

            TextView statusView = activity.findViewById(R.id.connect_status);
            // Any state other than 5 shows its status text in the color_on highlight; connected
            // uses the theme's default text colour.
            int statusColor = ContextCompat.getColor(activity, R.color.color_on);
            String statusText;
            if (connectState == 5) {
                statusColor = defaultTextColor;
                statusText = getString(R.string.state_connected);
            } else {
                if (remoteViewEnabled) {
                    if (connectState == 6) {
                        statusText = getString(R.string.state_drive_disconnected);
                    } else {
                        // While waiting in remote view, the status shows the stream_server_address
                        // preference, which may differ from the streamServerAddress field.
                        String driveServerAddress = PreferenceManager.getDefaultSharedPreferences(activity).getString("stream_server_address", "");
                        statusText = getString(R.string.state_drive_enable, driveServerAddress);
                    }
                } else {
                    if (connectState == 6) {
                        statusText = getString(R.string.state_disconnected);
                    } else {
                        statusText = getString(R.string.state_disconnecting);
                    }
                }
            }
            statusView.setText(statusText);
            statusView.setTextColor(statusColor);

            TextView validView = activity.findViewById(R.id.device_valid_date);
            String validStr = DeviceValidDate.getValidDateMessage(activity, modelStr, serialNoStr);

            int valueColor = defaultTextColor;
            // Validity 2 is highlighted; every other status uses the default colour.
            if (DeviceValidDate.getDeviceValidStatus(activity, modelStr, serialNoStr).validity == 2) {
                valueColor = ContextCompat.getColor(activity, R.color.color_on);
            }
            validView.setText(validStr);
            validView.setTextColor(valueColor);

            CableView cableView = activity.findViewById(R.id.ecg_cable);
            TextView cableName = activity.findViewById(R.id.ecg_cable_name);
            if (parameters != null) {
                // An unknown cable code finds nothing, giving an empty name and a null cable for
                // the drawing.
                Cable cable = Cable.CABLES_MAP.get(parameters.ecgConfiguration.cableCode);
                cableName.setText(cable == null ? "" : cable.toString());
                cableView.showCable(cable, (recorderInfo != null) ? recorderInfo.getModeId() : 0);
            } else {
                cableName.setText("");
                cableView.showCable(null, 0);
            }

            TextView recordDuration = activity.findViewById(R.id.rec_duration);
            if (parameters != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // The preliminary part is shown only when checked, and its number is printed as
                // stored without unit conversion. For example, checked with 10 gives "10 <prelim>
                // / <duration> <unit>".
                int preliminaryDuration = (parameters.ecgConfiguration.preliminaryChecked) ? parameters.ecgConfiguration.preliminaryDuration : 0;
                // The main duration is stored in seconds and converted to the unit index saved in
                // preferences, which defaults to 1.
                int selectedUnitIndex = preferences.getInt("record_duration_selected_time_unit", 1);
                int duration = AppUtils.fromSeconds(selectedUnitIndex, parameters.ecgConfiguration.recordDuration());
                String timeUnitStr = AppUtils.getLabelForIndex(activity, selectedUnitIndex);
                if (preliminaryDuration == 0) {
                    recordDuration.setText(String.format(Locale.ROOT, "%d %s", duration, timeUnitStr));
                } else {
                    recordDuration.setText(String.format(Locale.ROOT, "%d %s / %d %s", preliminaryDuration, getString(R.string.prelim), duration, timeUnitStr));
                }
            } else {
                recordDuration.setText("");
            }

            if (progressBar != null) {
                // Spinner and button are complementary: states 0, 4, 5 and 6 show the button and
                // hide the spinner, and any other state (including -1) shows the spinner.
                // INVISIBLE keeps the button's layout space.
                int vis = (connectState == 5 || connectState == 4 || connectState == 0 || connectState == 6) ? View.GONE : View.VISIBLE;
                progressBar.setVisibility(vis);
            }

            if (actionButton != null) {
                int vis = (connectState == 5 || connectState == 4 || connectState == 0 || connectState == 6) ? View.VISIBLE : View.INVISIBLE;
                actionButton.setVisibility(vis);
                // States 4 and 5 show the connected icon, 6 the disconnected icon, and any other
                // visible state shows the search icon with the "select device" description.
                if (connectState == 4 || connectState == 5) {
                    actionButton.setImageResource(R.drawable.ic_device_connected);
                    actionButton.setContentDescription(getString(R.string.disconnect_device));
                } else if (connectState == 6) {
                    actionButton.setImageResource(R.drawable.ic_device_disconnected);
                    actionButton.setContentDescription(getString(R.string.disconnect_device));
                } else {
                    actionButton.setImageResource(R.drawable.ic_bt_search);
                    actionButton.setContentDescription(getString(R.string.select_device));
                }
            }

            updateBattery();
        }
    }

    /**
     * Shows the intro block only while the equipment flag is unset; tapping it opens the help
     * page.
     */
    private void showEquipmentView() {
        if (!hasEquipment()) {
            ViewGroup lo = activity.findViewById(R.id.intro_block);
            lo.setVisibility(View.VISIBLE);
            lo.setOnClickListener(this::onHelpClick);
        }
    }

    /**
     * Saves the flag first and then hides the intro, so later showEquipmentView calls do nothing.
     */
    private void markEquipmentPresent() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("has_equipment", true).apply();
        ViewGroup lo = activity.findViewById(R.id.intro_block);
        lo.setVisibility(View.GONE);
    }

    private void setRemoteViewEnabled(boolean enable) {
        remoteViewEnabled = enable;
    }

    private void setRemoteStreamServer(boolean enable) {
        remoteStreamServer = enable;
    }

    /**
     * Sends remote view as mode 3 and otherwise mode 2, together with the stream address and
     * stream-server flag, to the helper.
     */
    private void applyState() {
        Log.d(logTag, "setState");
        communicatorMode = remoteViewEnabled ? 3 : 2;
        recorderHelper.setState(communicatorMode, streamServerAddress, remoteStreamServer);
    }

    /**
     * Called from onStart so a changed preference takes effect on return. The printer child is
     * added only when enabled and not in bike mode, and created once while it stays; turning it
     * off, or bike mode, removes it and clears the reference so it can be added again later.
     */
    private void updatePrinterFragment() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showPrinter = sharedPreferences.getBoolean("show_bt_printer", getResources().getBoolean(R.bool.show_bt_printer_default));
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }

        if (showPrinter && operationMode != 3) {
            if (printerFragment == null) {
                printerFragment = new PrinterOperationFragment();
                fm.beginTransaction().replace(R.id.printer_fragment_container, printerFragment, PrinterOperationFragment.TAG).commit();
            }
        } else {
            if (printerFragment != null) {
                fm.beginTransaction().remove(printerFragment).commit();
                printerFragment = null;
            }
        }
    }
}
