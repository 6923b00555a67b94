/*
 * Drives a recorder over a Bluetooth classic or LE link with a framed request/response protocol,
 * covering connection, parameter exchange, ECG streaming, file sync and firmware update. Public
 * methods mostly post numbered messages to a WorkerThread, and handleMessage2 runs each one as
 * blocking exchanges. On the way out, writePacketFrame wraps a payload with an 8-bit header sum
 * and a CRC32; on the way in, bytes from onDataReceived go into a CircularByteBuffer that
 * readPacket scans for frames. A main-looper HandlerClass receives device-manager notifications
 * and the 1021 timeout, which signals end-of-stream on the buffer so a stalled read returns no
 * packet. On connection, onConnected queues loadParameters, which ends by moving the connect state
 * to 5; streaming then runs as message 21 followed by self-reposting message 22, and file sync as
 * self-reposting message 30.
 */
package com.dalvevan.telecardian.client.controllers.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dalvevan.telecardian.client.communicatorlib.R;
import com.dalvevan.telecardian.client.controllers.BluetoothDeviceManager;
import com.dalvevan.telecardian.client.controllers.DeviceManager;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.TcStreamSignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.ble.BluetoothLeDeviceManager;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.DeviceRecordingState;
import com.dalvevan.telecardian.client.models.DeviceSettings;
import com.dalvevan.telecardian.client.models.EcgConfiguration;
import com.dalvevan.telecardian.client.models.InvParams;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.ProgressInfo;
import com.dalvevan.telecardian.client.models.SyncFileInfo;
import com.dalvevan.telecardian.client.models.TcParameters;
import com.dalvevan.telecardian.client.models.TcRecorderInfo;
import com.dalvevan.telecardian.client.models.structs.EcgModuleStructs;
import com.dalvevan.telecardian.client.models.structs.TcComStructs;
import com.dalvevan.telecardian.client.utils.CircularByteBuffer;
import com.dalvevan.telecardian.client.utils.TcCommunicatorUtils;
import com.dalvevan.telecardian.client.utils.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the worker callback, the reader listener and the preference listener, so worker
 * messages, reader notifications and preference edits all arrive here. The cached device state in
 * the fields below is filled by the request methods that handleMessage2 runs and cleared by
 * onConnectStateChanged.
 */
public class TcCommunicator extends StreamCommunicator implements WorkerThread.Callback, DeviceManager.ReaderListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String logTag = "TcCommunicator";
    private final Context context;
    /**
     * Receives each ECG data payload through handleEcgDataResponse and is reconfigured by
     * updateSignalProcessor whenever cable, frequency or filter settings change. The timeout
     * handler and reader notification 8 clear its alarms.
     */
    private final TcStreamSignalDataProcessor signalProcessor = new TcStreamSignalDataProcessor(100000);
    /**
     * Bridge between the link and the parser: onDataReceived writes incoming bytes into it, and
     * readPacket reads them back on the worker thread. reportError clears it, and the timeout
     * handler signals end-of-stream on it; both make the current read give up.
     */
    private final CircularByteBuffer circularBuffer;
    private final Handler handler;
    private final SharedPreferences preferences;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Scratch space for the trailing CRC of a frame; readPacket fills only its first three bytes
     * and compares 24 bits.
     */
    private final byte[] headerBuffer = new byte[4];
    /**
     * Holds one whole frame without its CRC, header included: 1000 * 1024 * 4 = 4,096,000 bytes.
     * hasValidPacketSize rejects any header whose size would not fit, so a corrupt length cannot
     * run past it.
     */
    private final byte[] readBuffer = new byte[1000 * 1024 * 4];
    private final InputStream streamIn;
    private final OutputStream streamOut;
    private final WorkerThread workerThread;
    private TcParameters parameters;
    /**
     * Set by onStreamIdle from the caller's thread and read by the streaming loops on the worker.
     * Case 21 clears it before a start, and receiveEcgData clears it again once it has acted on
     * it.
     */
    private boolean stopRequested;
    /**
     * Delay handed to scheduleTimeout by each readPacket. Request methods set it before sending:
     * 2000 ms for ordinary commands, 10000 ms for bootloader commands and 20000 ms during firmware
     * transfer. Methods that do not set it, such as sendOperationMode and doDeleteHolterInv,
     * inherit whatever the previous request left.
     */
    private int timeoutMs;
    /**
     * Record objects last read from or sent to the device. The send methods overwrite fields of
     * these shared instances, and the parse methods replace them with freshly loaded ones.
     */
    private TcComStructs.PatientInfoRec patientInfoRec;
    private TcComStructs.DoctorInfoRec doctorInfoRec;
    private TcComStructs.EcgParamsRec ecgParamsRec;
    private TcComStructs.HolterParamsRec holterParamsRec;
    private TcComStructs.InvParamRec invParamRec;
    private TcComStructs.BatteryRec batteryRec;
    /**
     * Current link implementation, chosen in connect; setDeviceManager disconnects the old one
     * before swapping.
     */
    private DeviceManager deviceManager;
    /**
     * Set by parseRecorderInfo and nulled when the link drops. loadParameters stops the connection
     * when it is still null, and many branches of handleMessage2 test it before talking to the
     * device.
     */
    private TcRecorderInfo recorderInfo;
    /**
     * Same object as parameters.ecgConfiguration once loadParameters has run. The apply,
     * operation-mode and holter methods write through it, so they expect it to be non-null.
     */
    private EcgConfiguration ecgConfig;
    /**
     * Staging objects filled by the parse and apply methods during loadParameters and then copied
     * into parameters.
     */
    private PatientInfo patientInfo;
    private InvParams invParams;
    private DeviceSettings deviceSettings;
    /**
     * Replaced with a fresh object on disconnect; parseBatteryRecord updates it in place and hands
     * it to the signal processor.
     */
    private BatteryStatus batteryStatus;
    /**
     * Raised by reader notification 8 and by ECG configuration changes (message 29).
     * receiveEcgData resends the ECG setup before its next data request while it is set, and
     * setupEcg clears it.
     */
    private boolean ecgSetupNeeded;
    /**
     * Sample id requested next; each data reply moves it to the reply's start sample plus its
     * sample count.
     */
    private long ecgSampleCursor;
    /**
     * Read from preference recorder_bike_mode by applyPreferences. When true,
     * checkEcgConfiguration keeps only cables whose mSupportVEM flag is set.
     */
    private boolean bikeMode;
    /**
     * For model DC12010 the first firmware match only sends the start-firmware command and sets
     * this flag; a later load with the flag set runs the real update. updateFirmware resets it.
     */
    private boolean firmwareRetried;
    /**
     * Null until a recording-state reply parses; a reply with a different record type resets it to
     * null.
     */
    private DeviceRecordingState recordingState;
    /**
     * Files on the recorder plus sync progress; cleared on disconnect and after deleting all
     * files.
     */
    private final FileListState fileListState = new FileListState();
    /**
     * Holds 0 between messages, so a non-zero value always names the job in progress.
     */
    private int currentWhat;
    /**
     * When true, loadParameters and device event 2 start file sync through requestProcessFiles.
     */
    private boolean syncEnabled;

    /**
     * Builds all state, registers for preference changes and starts the worker thread at maximum
     * priority, so the object can accept posted work once constructed. The Bluetooth adapter can
     * be null on hardware without Bluetooth; only a log line marks that case here.
     */
    public TcCommunicator(Context context, SharedPreferences preferences) {

        batteryStatus = new BatteryStatus();
        ecgParamsRec = new TcComStructs.EcgParamsRec();
        holterParamsRec = new TcComStructs.HolterParamsRec();
        recordingState = null;
        patientInfoRec = new TcComStructs.PatientInfoRec();
        doctorInfoRec = new TcComStructs.DoctorInfoRec();
        invParamRec = new TcComStructs.InvParamRec();
        // Runs on the main looper and keeps only a weak reference to this object; device-manager
        // notifications and the 1021 timeout arrive through it.
        handler = new HandlerClass(this, Looper.getMainLooper());

        // verbose enables the per-read and per-write trace logging used throughout the packet
        // code.
        verbose = true;
        logLevel = 1;

        Log.e(logTag, "TcCommunicator created");
        this.context = context;
        this.preferences = preferences;
        this.preferences.registerOnSharedPreferenceChangeListener(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
        }

        timeoutMs = 2000;

        workerThread = new WorkerThread(this);
        workerThread.setPriority(Thread.MAX_PRIORITY);
        Log.v(logTag, "mWorkerThread.start();");
        // The worker thread is started and its handler prepared here, before any public method can
        // post to it.
        workerThread.start();
        workerThread.initHandler();

        // 500 * 1024 = 512,000 bytes of buffering between the link callback and the parser;
        // streamIn and streamOut are its two ends.
        circularBuffer = new CircularByteBuffer(500 * 1024);
        streamIn = circularBuffer.getInputStream();
        streamOut = circularBuffer.getOutputStream();
    }

    /**
     * Null until loadParameters builds a TcParameters, and null again after a disconnect clears
     * it.
     */
    @Override
    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Queues message 34, which makes the worker send the power-off command 123.
     */
    @Override
    public void onConnectNone() {
        workerThread.sendEmptyMessage(34);
    }

    /**
     * Queues a battery poll (2) and a full parameter load (1), removing earlier copies first.
     * Repeated calls from device event 4, message 35 or a finished firmware update therefore never
     * stack duplicate loads. Message 2 is queued first and runs before the load. If the state is
     * not yet 5 at that point the poll does nothing, and polling starts when loadParameters sets
     * state 5, because onConnectStateChanged then calls restartDataStream.
     */
    @Override
    public void onConnected() {
        Log.e(logTag, "recvParameters");

        workerThread.removeMessages(2);
        workerThread.removeMessages(1);

        workerThread.sendEmptyMessage(2);
        workerThread.sendEmptyMessage(1);
    }

    /**
     * This method and those below it up to applyPatientInfo only queue work: 23 sends the device
     * configuration, 29 the ECG configuration, 28 the investigation parameters, 36 an
     * operation-mode change and 27 patient and doctor info. The object passed in travels in the
     * message and is read later on the worker thread.
     */
    @Override
    public void applyDeviceSettings(DeviceSettings deviceSettings) {
        workerThread.sendMessage(23, deviceSettings);
    }

    @Override
    public void applyEcgConfiguration(EcgConfiguration ecgConfiguration) {
        workerThread.sendMessage(29, ecgConfiguration);
    }

    @Override
    public void applyInvParams(InvParams invParams) {
        workerThread.sendMessage(28, invParams);
    }

    @Override
    public void onParameterChanged(int param) {
        workerThread.sendMessage(36, param);
    }

    @Override
    public void applyPatientInfo(PatientInfo patientInfo) {
        workerThread.sendMessage(27, patientInfo);
    }

    /**
     * State 1 is the streaming state set by runStartStream, so a second start while streaming is
     * ignored. Otherwise message 21 runs the start sequence.
     */
    @Override
    protected void onStreamStart() {
        Log.e(logTag, "startDataStream");
        if (getState() == 1) {
            Log.e(logTag, "StartEcgStream already");
            return;
        }
        workerThread.sendEmptyMessage(21);
    }

    /**
     * Queues 32: delete the holter investigation, start recording in mode 4 and report the
     * resulting recording state.
     */
    @Override
    public void onStreamStop() {
        workerThread.sendEmptyMessage(32);
    }

    /**
     * Only raises stopRequested and moves to state 2. The worker's streaming loop notices the flag
     * after its current request, sends the stop command and sets state 0. When already idle (state
     * 0) nothing happens.
     */
    @Override
    protected void onStreamIdle() {
        Log.e(logTag, "stopDataStream");
        if (getState() != 0) {
            stopRequested = true;
            setStateAndNotify(2);
        }
    }

    /**
     * Re-arms the battery poll: any pending message 2 is dropped and a new one queued, which then
     * repeats every 7000 ms while connected.
     */
    public void restartDataStream() {
        workerThread.removeMessages(2);

        workerThread.sendEmptyMessage(2);
    }

    /**
     * Queues 35: stop any recording, report the recording state and reload everything through
     * onConnected.
     */
    @Override
    public void onDisconnected() {
        workerThread.sendEmptyMessage(35);
    }

    /**
     * DeviceManager.ReaderListener interface implementation
     */
    @Override
    public void onReaderNotify(int notifyType, Bundle notifyData) {
        // Only notification type 8 is acted on. The next receiveEcgData round resends the ECG
        // setup before requesting data, and the processor's alarms are cleared.
        if (notifyType == 8) {
            this.ecgSetupNeeded = true;
            signalProcessor.clearAlarms();
        }
    }

    /**
     * Drops only a pending battery poll (2); queued parameter loads and other work stay queued.
     */
    public void cancelPendingRequests() {
        workerThread.removeMessages(2);
    }

    /**
     * Persists the operation mode so loadParameters can fall back to it (default 1) when the
     * device reports none.
     */
    void saveOperationModePref(EcgConfiguration ecgConfiguration) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("operation_mode", ecgConfiguration.operationMode);
        edit.apply();
    }

    /**
     * Producer side of the circular buffer, called by the device manager with each received chunk.
     * Zero or negative counts are ignored. A write failure is only printed, so those bytes are
     * lost and readPacket has to resynchronise on a later header.
     */
    @Override
    public void onDataReceived(byte[] buffer, int receivedBytesCount) {
        if (verbose) logAt(4, String.format(Locale.US, "RxData %d", receivedBytesCount));
        if (receivedBytesCount <= 0) {
            return;
        }

        try {
            streamOut.write(buffer, 0, receivedBytesCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the link type, swaps the device manager if needed and starts connecting to the
     * stored address. transportMode 1 forces classic, 2 forces LE, and 0 or any other value asks
     * the remote device for its type. For example, mode 0 with a dual-mode device (type 3) on SDK
     * 21 or later selects the LE manager and rewrites transportMode to 2, so later connects skip
     * the type query. An existing manager of the right kind is reused.
     */
    @Override
    public synchronized void connect() {
        if (isAddressValid()) {
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            int sdkInt = Build.VERSION.SDK_INT;
            int mode = this.transportMode;
            int type;
            if (mode == 0) {
                type = remoteDevice.getType();
                Log.i(logTag, "connect TRANSPORT_MODE_NA " + type);
            } else if (mode == 1) {
                Log.i(logTag, "connect DEVICE_TYPE_CLASSIC");
                type = 1;
            } else if (mode == 2) {
                Log.i(logTag, "connect DEVICE_TYPE_LE");
                type = 2;
            } else {
                type = remoteDevice.getType();
                Log.i(logTag, "connect default " + type);
            }
            // BLE or dual mode devices use the LE manager on Lollipop and later
            if (sdkInt >= 21 && (type == 2 || type == 3)) {
                Log.e(logTag, "connect mode BLE");
                this.transportMode = 2;
                if (!(deviceManager instanceof BluetoothLeDeviceManager)) {
                    setDeviceManager(new BluetoothLeDeviceManager(context));
                }
            } else if (!(deviceManager instanceof BluetoothDeviceManager)) {
                Log.e(logTag, "connect mode BT 2.0");
                this.transportMode = 1;
                setDeviceManager(new BluetoothDeviceManager());
            }
            if (deviceManager != null) {
                deviceManager.connect(address);
            }
        }
    }

    /**
     * Disconnects the previous manager first so only one link is open. It then routes the new
     * manager's handler messages to HandlerClass and its reader notifications to onReaderNotify.
     */
    private void setDeviceManager(DeviceManager manager) {
        if (deviceManager != null) {
            deviceManager.disconnect();
        }
        deviceManager = manager;
        manager.setHandler(handler);
        deviceManager.setReaderListener(this);
    }

    /**
     * States 0, 2 and 3 drop everything learnt from the recorder: the battery poll and any pending
     * file step (30) are cancelled, parameters and recorderInfo become null, battery status is
     * reset and the file list is emptied. State 5 re-arms the battery poll instead. Every state is
     * then passed to the superclass. For example, stop() while connected passes 3, which clears
     * the caches before the link is torn down.
     */
    @Override
    protected void onConnectStateChanged(int state) {
        if (state != 0) {
            if (state == 5) {
                restartDataStream();
                super.onConnectStateChanged(state);
                return;
            }
            if (state != 2 && state != 3) {
                super.onConnectStateChanged(state);
                return;
            }
        }
        cancelPendingRequests();
        parameters = null;
        recorderInfo = null;
        batteryStatus = new BatteryStatus();
        workerThread.removeMessages(30);
        fileListState.clearAll();
        super.onConnectStateChanged(state);
    }

    /**
     * Clears cached state through state 3 when a connection exists, then asks the device manager
     * to disconnect. Without a manager, state 0 is reported here directly.
     */
    @Override
    public synchronized void stop() {
        super.stop();
        if (getConnectState() != 0) {
            onConnectStateChanged(3);
        }
        if (deviceManager != null) {
            deviceManager.disconnect();
        } else {
            onConnectStateChanged(0);
        }
    }

    /**
     * If the worker is in the middle of a stream start (21), stopRequested is raised first so the
     * start loop gives up. The signal processor is closed and the worker asked to quit before the
     * link is stopped.
     */
    @Override
    public void release() {
        if (currentWhat == 21) {
            onStreamIdle();
        }
        signalProcessor.close();
        Log.v(logTag, "mWorkerThread.quit();");
        workerThread.quit();
        stop();
    }

    /**
     * Only checks that an address is set; its format is not checked here.
     */
    @Override
    public boolean isAddressValid() {
        if (TextUtils.isEmpty(address)) {
            Log.e(logTag, "mAddress " + address);
            return false;
        }
        return true;
    }

    /**
     * Re-applies a changed recording preference to parameters.ecgConfiguration, reconfigures the
     * signal processor and publishes 10552 with the parameters. Keys outside the listed set are
     * ignored. Preference writes from saveUploadPrefs and saveEcgPrefs can also reach this
     * listener.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("auto_upload_tc") || key.equals("auto_upload_email") || key.equals("auto_upload_drive")
                || key.equals("auto_upload_processing") || key.equals("record_max_duration")
                || key.equals("record_preliminary_duration") || key.equals("record_preliminary_checked")
                || key.equals("filterCodeCable") || key.equals("filterCodeFinger") || key.equals("def_meas_freq")
                || key.equals("def_cable_code") || key.equals("recorder_bike_mode") || key.equals("60")) {
            applyPreferences(key);
            updateSignalProcessor();
            sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
        }
    }

    @Override
    public boolean supportsReconnect() {
        return true;
    }

    @Override
    public void wakeUp() {
        workerThread.sendEmptyMessage(7);
    }

    /**
     * Queues 31: the device deletes all files, and after any reply the local list is cleared and
     * 10568 published.
     */
    @Override
    public void deleteAllFiles() {
        workerThread.sendEmptyMessage(31);
    }

    /**
     * Queues 37, which deletes received files from the newest end of the list one at a time until
     * deleteLastFile refuses.
     */
    @Override
    public void deleteReceivedFiles() {
        workerThread.sendEmptyMessage(37);
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    @Override
    public SignalDataProcessor getDataProcessor() {
        return signalProcessor;
    }

    @Override
    public DeviceRecordingState getRecordingState() {
        return recordingState;
    }

    /**
     * Copies a configuration record into a new DeviceSettings. Null clears the cached settings, so
     * loadParameters skips its clock and language check.
     */
    private void applyConfiguration(TcComStructs.ConfigurationRec configuration) {
        if (configuration == null) {
            deviceSettings = null;
            return;
        }
        deviceSettings = new DeviceSettings();
        deviceSettings.currentDateTime = configuration.mDateTime;
        deviceSettings.languageCode = configuration.mLangCode;
        deviceSettings.beep = configuration.mBeep;
        deviceSettings.shutdownTimer = configuration.mShutdownTimer;
        deviceSettings.shutdownTimerActive = configuration.mShutdownTimerActive;
        deviceSettings.screenOffTime = configuration.mScreenOffTime;
        deviceSettings.passiveStartHour = configuration.mPassiveStartHour;
        deviceSettings.passiveStartMin = configuration.mPassiveStartMin;
        deviceSettings.passiveEndHour = configuration.mPassiveEndHour;
        deviceSettings.passiveEndMin = configuration.mPassiveEndMin;
        deviceSettings.beepPassive = configuration.mBeepPassive;
    }

    /**
     * Expects record type 166 in the first byte and the record after it. Charging is any non-zero
     * mCharged, and the voltage is divided by 1000, so 3700 becomes 3.7f. Any other type goes to
     * reportError.
     */
    private void parseBatteryRecord(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 166) {
            batteryRec = new TcComStructs.BatteryRec();
            batteryRec.load(currentPacket, 1, currentPacket.length - 1);
            batteryStatus.charging = batteryRec.mCharged > 0;
            batteryStatus.percentage = batteryRec.mBatteryStatus;
            batteryStatus.voltage = (float) batteryRec.mVoltage / 1000;
            signalProcessor.setBatteryStatus(batteryStatus);
            logAt(4, "Voltage " + batteryRec.mVoltage);
        } else {
            reportError(6, true, "RecType != Battery " + (currentPacket[0] & 0xff));
        }
    }

    /**
     * The request methods in this family send one command code and parse the reply only if one
     * arrives. With no reply (timeout or end-of-stream), the cached values stay as they were.
     */
    private void requestBatteryStatus() {
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(106);
        if (currentPacket != null)
            parseBatteryRecord(currentPacket);
    }

    private void requestConfiguration() {
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(107);
        if (currentPacket != null)
            parseConfigurationRecord(currentPacket);
    }

    /**
     * Builds a configuration record from the settings but stamps it with the phone's current time,
     * which is how loadParameters corrects the recorder clock. The record is prefixed by byte -89
     * (167 unsigned, the type parseConfigurationRecord expects back). Result code 17 is success
     * and stores the settings in parameters when they exist. A missing or non-17 reply returns
     * false.
     */
    private boolean sendConfiguration(DeviceSettings settings) {
        timeoutMs = 2000;

        TcComStructs.ConfigurationRec configurationRec = new TcComStructs.ConfigurationRec();
        configurationRec.mDateTime = Calendar.getInstance().getTime();
        configurationRec.mShutdownTimer = settings.shutdownTimer;
        configurationRec.mShutdownTimerActive = settings.shutdownTimerActive;
        configurationRec.mLangCode = settings.languageCode;
        configurationRec.mBeep = settings.beep;
        configurationRec.mScreenOffTime = settings.screenOffTime;
        configurationRec.mPassiveStartHour = settings.passiveStartHour;
        configurationRec.mPassiveStartMin = settings.passiveStartMin;
        configurationRec.mPassiveEndHour = settings.passiveEndHour;
        configurationRec.mPassiveEndMin = settings.passiveEndMin;
        configurationRec.mBeepPassive = settings.beepPassive;

        byte[] packet = new byte[1 + configurationRec.getSize()];
        packet[0] = -89;
        configurationRec.write(packet, 1, configurationRec.getSize());

        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "setConfiguration RecvPacketResCode != cResCodeOk " + resCode);
            } else if (parameters != null) {
                parameters.deviceSettings = settings;
                return true;
            } else return true;
        }
        return false;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /**
     * Command 81; a type 193 reply updates ecgConfig through applyEcgParams.
     */
    private void requestEcgParams() {
        Log.d(logTag, "getEcgParams");

        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(81);
        if (currentPacket != null)
            parseEcgParams(currentPacket);
    }

    private void parseEcgParams(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 193) {
            ecgParamsRec = new TcComStructs.EcgParamsRec();
            ecgParamsRec.load(currentPacket, 1, currentPacket.length - 1);
            applyEcgParams(ecgParamsRec);
        } else {
            reportError(6, true, "RecType != TypeEcgParams");
        }
    }

    /**
     * Normalises the configuration with checkEcgConfiguration first, which can change its cable
     * and filter code. It then sends the ECG params record prefixed by -63 (193, the type
     * parseEcgParams reads). Compression selects reconstruction method 2, otherwise 1. On result
     * 17, frequency, cable, filter and record duration are copied into
     * parameters.ecgConfiguration, which must exist; failures return false.
     */
    private boolean sendEcgParams(EcgConfiguration ecgConfiguration) {
        Log.i(logTag, "setEcgParams");

        if (ecgConfiguration == null) {
            Log.e(logTag, "setEcgParams ecgConfiguration == null");
            return false;
        }
        checkEcgConfiguration(ecgConfiguration);

        timeoutMs = 2000;

        ecgParamsRec.mMeasFreq = ecgConfiguration.measFreq;
        ecgParamsRec.mCableType = ecgConfiguration.cableCode;
        ecgParamsRec.mFilterCode = ecgConfiguration.getFilterCode();
        ecgParamsRec.mReconstructionMethod = ecgConfiguration.compressEcg? 2 : 1;
        ecgParamsRec.mRecordDuration = ecgConfiguration.deviceRecordDuration;

        byte[] packet = new byte[1 + ecgParamsRec.getSize()];
        packet[0] = -63;
        ecgParamsRec.write(packet, 1, ecgParamsRec.getSize());

        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "setEcgParams RecvPacketResCode != cResCodeOk " + resCode);
            } else {
                parameters.ecgConfiguration.measFreq = ecgConfiguration.measFreq;
                parameters.ecgConfiguration.cableCode = ecgConfiguration.cableCode;
                parameters.ecgConfiguration.setFilterCode(ecgConfiguration.getFilterCode());
                parameters.ecgConfiguration.deviceRecordDuration = ecgConfiguration.deviceRecordDuration;
                return true;
            }
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        return false;
    }

    /**
     * Writes the device's ECG params into ecgConfig, which is parameters.ecgConfiguration after
     * loadParameters; reconstruction method 2 maps to compressed.
     */
    private void applyEcgParams(TcComStructs.EcgParamsRec ecgParamsRec) {
        if (ecgParamsRec != null) {
            ecgConfig.deviceRecordDuration = ecgParamsRec.mRecordDuration;
            ecgConfig.measFreq = ecgParamsRec.mMeasFreq;
            ecgConfig.cableCode = ecgParamsRec.mCableType;
            ecgConfig.compressEcg = ecgParamsRec.mReconstructionMethod == 2;
            ecgConfig.setFilterCode(ecgParamsRec.mFilterCode);
        }
    }

    /**
     * Command 91; a type 202 reply updates the holter fields of ecgConfig.
     */
    private void requestHolterParams() {
        Log.d(logTag, "getHolterParam");
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(91);
        if (currentPacket != null)
            parseHolterParams(currentPacket);
    }

    private void parseHolterParams(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 202) {
            holterParamsRec = new TcComStructs.HolterParamsRec();
            holterParamsRec.load(currentPacket, 1, currentPacket.length - 1);
            applyHolterParams(holterParamsRec);
        } else {
            reportError(6, true, "RecType != TypeHolterParam");
        }
    }

    /**
     * Same flow as sendEcgParams with record prefix -54 (202) and the holter duration. On success,
     * frequency, cable, filter and holter duration are copied into parameters.ecgConfiguration.
     */
    private boolean sendHolterParams(EcgConfiguration ecgConfiguration) {
        Log.i(logTag, "setHolterParams");

        if (ecgConfiguration == null) {
            Log.e(logTag, "setHolterParams ecgConfiguration == null");
            return false;
        }
        checkEcgConfiguration(ecgConfiguration);

        timeoutMs = 2000;

        holterParamsRec.mMeasFreq = ecgConfiguration.measFreq;
        holterParamsRec.mCableType = ecgConfiguration.cableCode;
        holterParamsRec.mFilterCode = ecgConfiguration.getFilterCode();
        holterParamsRec.mInvDuration = ecgConfiguration.holterDuration;

        byte[] packet = new byte[1 + holterParamsRec.getSize()];
        packet[0] = -54;
        holterParamsRec.write(packet, 1, holterParamsRec.getSize());

        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "setHolterParams RecvPacketResCode != cResCodeOk " + resCode);
            } else {
                parameters.ecgConfiguration.measFreq = ecgConfiguration.measFreq;
                parameters.ecgConfiguration.cableCode = ecgConfiguration.cableCode;
                parameters.ecgConfiguration.setFilterCode(ecgConfiguration.getFilterCode());
                parameters.ecgConfiguration.holterDuration = ecgConfiguration.holterDuration;
                return true;
            }
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        return false;
    }

    /**
     * Holter filters go to holterFilterCode and leave the main filter code untouched, while
     * frequency and cable overwrite the shared values.
     */
    private void applyHolterParams(TcComStructs.HolterParamsRec holterParamsRec) {
        if (holterParamsRec != null) {
            ecgConfig.holterDuration = holterParamsRec.mInvDuration;
            ecgConfig.measFreq = holterParamsRec.mMeasFreq;
            ecgConfig.cableCode = holterParamsRec.mCableType;
            ecgConfig.holterFilterCode = holterParamsRec.mFilterCode;
        }
    }

    /**
     * A type 165 reply builds a fresh TcRecorderInfo. Any other type nulls recorderInfo, which
     * makes loadParameters stop the connection.
     */
    private void parseRecorderInfo(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 165) {
            TcComStructs.RecInfoRec recInfoRec = new TcComStructs.RecInfoRec();
            recInfoRec.load(currentPacket, 1, currentPacket.length - 1);
            recorderInfo = new TcRecorderInfo();
            recorderInfo.setInfoRec(recInfoRec);
        } else {
            recorderInfo = null;
            reportError(6, true, "RecType != cRecInfoRecType");
        }
    }

    /**
     * Command 105. With no reply, recorderInfo keeps its previous value, which is null after a
     * disconnect.
     */
    private void requestRecorderInfo() {
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(105);
        if (currentPacket != null)
            parseRecorderInfo(currentPacket);
    }

    /**
     * Command 82; a type 194 reply fills the doctor fields of the shared patientInfo.
     */
    private void requestDoctorInfo() {
        Log.d(logTag, "getDoctorInfo");
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(82);
        if (currentPacket != null)
            parseDoctorInfo(currentPacket);
    }

    private void parseDoctorInfo(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 194) {
            doctorInfoRec = new TcComStructs.DoctorInfoRec();
            doctorInfoRec.load(currentPacket, 1, currentPacket.length - 1);

            applyDoctorInfo(doctorInfoRec);
        } else
            reportError(6, true, "RecType != TypeDoctorInfo");
    }

    /**
     * Fills the doctor and organisation fields of the shared patientInfo, creating it if needed; a
     * null record blanks them.
     */
    private void applyDoctorInfo(TcComStructs.DoctorInfoRec infoRec) {
        if (patientInfo == null) patientInfo = new PatientInfo();
        if (infoRec == null) {
            patientInfo.doctor = "";
            patientInfo.organization = "";
            patientInfo.organisationAddress = "";
            patientInfo.organisationPhone = "";
            patientInfo.organisationEmail = "";
        } else {
            patientInfo.doctor = infoRec.mDoctorName;
            patientInfo.organization = infoRec.mOrganization;
            patientInfo.organisationAddress = infoRec.mOrganisationAddress;
            patientInfo.organisationPhone = infoRec.mOrganisationPhone;
            patientInfo.organisationEmail = infoRec.mOrganisationEmail;
        }
    }

    /**
     * Sends the doctor fields of the given PatientInfo under prefix -62 (194). An OK reply counts
     * only when parameters exist, in which case the whole PatientInfo replaces
     * parameters.patientInfo. Every other outcome blanks the doctor fields of the current
     * parameters.patientInfo and returns false.
     */
    private boolean sendDoctorInfo(PatientInfo patientInfo) {
        Log.i(logTag, "setDoctorInfo");

        timeoutMs = 2000;

        doctorInfoRec.mDoctorName = patientInfo.doctor;
        doctorInfoRec.mOrganization = patientInfo.organization;
        doctorInfoRec.mOrganisationAddress = patientInfo.organisationAddress;
        doctorInfoRec.mOrganisationPhone = patientInfo.organisationPhone;
        doctorInfoRec.mOrganisationEmail = patientInfo.organisationEmail;

        byte[] packet = new byte[1 + doctorInfoRec.getSize()];
        packet[0] = -62;
        doctorInfoRec.write(packet, 1, doctorInfoRec.getSize());

        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "setDoctorInfo RecvPacketResCode != cResCodeOk " + resCode);
            } else if (parameters != null) {
                parameters.patientInfo = patientInfo;
                return true;
            }
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        if (parameters != null) {
            PatientInfo currentPatientInfo = parameters.patientInfo;
            currentPatientInfo.doctor = "";
            currentPatientInfo.organization = "";
            currentPatientInfo.organisationAddress = "";
            currentPatientInfo.organisationPhone = "";
            currentPatientInfo.organisationEmail = "";
        }
        return false;
    }

    /**
     * Command 83; a type 195 reply is copied into the shared patientInfo.
     */
    private void requestPatientInfo() {
        Log.d(logTag, "getPatientInfo");
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(83);
        if (currentPacket != null)
            parsePatientInfo(currentPacket);
    }

    /**
     * Mirrors sendDoctorInfo for the patient fields under prefix -61 (195). On failure the current
     * parameters.patientInfo is cleared field by field, with birthdate set to null and the numbers
     * set to 0. Case 27 calls this before sendDoctorInfo, and the && there skips the doctor send
     * when this one fails.
     */
    private boolean sendPatientInfo(PatientInfo patientInfo) {
        Log.i(logTag, "setPatientInfo");
        timeoutMs = 2000;

        patientInfoRec.mName = patientInfo.name;
        patientInfoRec.mAddress = patientInfo.address;
        patientInfoRec.mBirthdate = patientInfo.birthdate;
        patientInfoRec.mGender = patientInfo.gender;
        patientInfoRec.mHeight = patientInfo.height;
        patientInfoRec.mWeight = patientInfo.weight;
        patientInfoRec.mExtra = patientInfo.extra;
        patientInfoRec.mNote = patientInfo.note;
        patientInfoRec.mIdCode = patientInfo.idCode;
        patientInfoRec.mPhone = patientInfo.phone;
        patientInfoRec.mEmail = patientInfo.email;

        byte[] packet = new byte[1 + patientInfoRec.getSize()];
        packet[0] = -61;
        patientInfoRec.write(packet, 1, patientInfoRec.getSize());

        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "setPatientInfo RecvPacketResCode != cResCodeOk " + resCode);
            } else if (parameters != null) {
                parameters.patientInfo = patientInfo;
                return true;
            }
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        if (parameters != null && parameters.patientInfo != null) {
            PatientInfo currentPatientInfo = parameters.patientInfo;
            currentPatientInfo.name = "";
            currentPatientInfo.address = "";
            currentPatientInfo.birthdate = null;
            currentPatientInfo.gender = 0;
            currentPatientInfo.height = 0;
            currentPatientInfo.weight = 0;
            currentPatientInfo.extra = "";
            currentPatientInfo.note = "";
            currentPatientInfo.idCode = "";
            currentPatientInfo.phone = "";
            currentPatientInfo.email = "";
        }
        return false;
    }

    private void parsePatientInfo(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 195) {
            patientInfoRec = new TcComStructs.PatientInfoRec();
            patientInfoRec.load(currentPacket, 1, currentPacket.length - 1);
            applyPatientInfoRec(patientInfoRec);
        } else
            reportError(6, true, "RecType != TypePatientInfo");
    }

    /**
     * Copies every patient field from the record into the shared patientInfo, creating it on first
     * use. Doctor fields set by applyDoctorInfo are left as they are.
     */
    private void applyPatientInfoRec(TcComStructs.PatientInfoRec patientInfoRec) {
        if (patientInfo == null) patientInfo = new PatientInfo();
        patientInfo.name = patientInfoRec.mName;
        patientInfo.birthdate = patientInfoRec.mBirthdate;
        patientInfo.gender = patientInfoRec.mGender;
        patientInfo.height = patientInfoRec.mHeight;
        patientInfo.weight = patientInfoRec.mWeight;
        patientInfo.note = patientInfoRec.mNote;
        patientInfo.idCode = patientInfoRec.mIdCode;
        patientInfo.address = patientInfoRec.mAddress;
        patientInfo.phone = patientInfoRec.mPhone;
        patientInfo.email = patientInfoRec.mEmail;
        patientInfo.extra = patientInfoRec.mExtra;
    }

    /**
     * Command 84; a type 196 reply rebuilds invParams.
     */
    private void requestInvParams() {
        Log.d(logTag, "getInvParams");
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(84);
        if (currentPacket != null)
            parseInvParams(currentPacket);
    }

    /**
     * Clones the start date and the schedule table into the record, so later edits of the caller's
     * InvParams do not change the bytes being built; the prefix is -60 (196). On result 17 the
     * given object replaces parameters.invParams. Nothing is returned to the caller, and case 28
     * publishes parameters whatever the outcome.
     */
    private void sendInvParams(InvParams invParams) {
        Log.i(logTag, "setInvParams");

        timeoutMs = 2000;

        invParamRec.mInvStartDate = (Date) invParams.invStartDate.clone();
        invParamRec.mInvDuration = invParams.invDuration;
        invParamRec.mPreliminaryDuration = invParams.preliminaryDuration;
        invParamRec.mScheduleEnable = invParams.scheduleEnable;
        invParamRec.mScheduleTable = invParams.scheduleTable.clone();
        invParamRec.mAlarmsEnable = invParams.alarmsEnable;
        invParamRec.mGuardInterval = invParams.guardInterval;
        invParamRec.mTachyEnable = invParams.tachyEnable;
        invParamRec.mTachyThreshold = invParams.tachyThreshold;
        invParamRec.mBradyEnable = invParams.bradyEnable;
        invParamRec.mBradyThreshold = invParams.bradyThreshold;
        invParamRec.mArrhythmiaEnable = invParams.arrhythmiaEnable;
        invParamRec.mArrhythmiaThreshold = invParams.arrhythmiaThreshold;
        invParamRec.mPauseEnable = invParams.pauseEnable;
        invParamRec.mPauseMin = invParams.pauseMin;
        invParamRec.mPauseMax = invParams.pauseMax;
        invParamRec.mNoSignalEnable = invParams.noSignalEnable;
        invParamRec.mNoSignalThreshold = invParams.noSignalThreshold;

        byte[] packet = new byte[1 + invParamRec.getSize()];
        packet[0] = -60;
        invParamRec.write(packet, 1, invParamRec.getSize());

        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "setInvParams RecvPacketResCode != cResCodeOk " + resCode);
            } else {
                parameters.invParams = invParams;
            }
        } else {
            reportError(6, true, "Recv Packet Null");
        }
    }

    private void parseInvParams(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 196) {
            invParamRec = new TcComStructs.InvParamRec();
            invParamRec.load(currentPacket, 1, currentPacket.length - 1);
            applyInvParamRec(invParamRec);
        } else
            reportError(6, true, "RecType != TypeInvParam");
    }

    /**
     * Builds a fresh InvParams with a cloned date and schedule table, so it shares no mutable data
     * with the record.
     */
    private void applyInvParamRec(TcComStructs.InvParamRec invParamRec) {
        if (invParamRec == null) {
            invParams = null;
        } else {
            invParams = new InvParams();
            invParams.invStartDate = (Date) invParamRec.mInvStartDate.clone();
            invParams.invDuration = invParamRec.mInvDuration;
            invParams.preliminaryDuration= invParamRec.mPreliminaryDuration;
            invParams.scheduleEnable = invParamRec.mScheduleEnable;
            invParams.scheduleTable = invParamRec.mScheduleTable.clone();
            invParams.alarmsEnable = invParamRec.mAlarmsEnable;
            invParams.guardInterval = invParamRec.mGuardInterval;
            invParams.tachyEnable = invParamRec.mTachyEnable;
            invParams.tachyThreshold = invParamRec.mTachyThreshold;
            invParams.bradyEnable = invParamRec.mBradyEnable;
            invParams.bradyThreshold = invParamRec.mBradyThreshold;
            invParams.arrhythmiaEnable = invParamRec.mArrhythmiaEnable;
            invParams.arrhythmiaThreshold = invParamRec.mArrhythmiaThreshold;
            invParams.pauseEnable = invParamRec.mPauseEnable;
            invParams.pauseMin = invParamRec.mPauseMin;
            invParams.pauseMax = invParamRec.mPauseMax;
            invParams.noSignalEnable = invParamRec.mNoSignalEnable;
            invParams.noSignalThreshold = invParamRec.mNoSignalThreshold;
        }
    }

    /**
     * Command 108. Returns true only when a type 175 reply set ecgConfig.operationMode, so
     * loadParameters can fall back to preferences otherwise.
     */
    private boolean requestOperationMode() {
        Log.e(logTag, "getOperationMode");
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(108);
        if (currentPacket != null) {
            return parseOperationMode(currentPacket);
        }
        return false;
    }

    /**
     * The mode is stored in ecgConfig before sending, so the local mode changes even if the device
     * rejects it. The two-byte packet is -81 (175) followed by the mode, and the previous
     * request's timeoutMs applies.
     */
    private boolean sendOperationMode(int operationCode) {
        Log.e(logTag, "setOperationMode");
        ecgConfig.operationMode = operationCode;

        byte[] packet = new byte[2];
        packet[0] = -81;
        packet[1] = (byte) operationCode;
        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "setOperationMode RecvPacketResCode != cResCodeOk " + resCode);
                return false;
            }
            return true;
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        return false;
    }

    /**
     * The second byte is taken as a signed Java byte. A wrong record type sets mode 0, which
     * loadParameters treats as no reported mode.
     */
    private boolean parseOperationMode(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 175) {
            ecgConfig.operationMode = currentPacket[1];
            return true;
        } else {
            ecgConfig.operationMode = 0;
            reportError(6, true, "RecType != OperationType");
        }
        return false;
    }

    /**
     * Queues one file-sync step only while connected (state 5), after dropping a pending one, so
     * at most one step waits. Otherwise listeners receive 10563, the same message sent when a sync
     * finds nothing left to fetch.
     */
    private void requestProcessFiles() {
        if (this.getConnectState() == 5) {
            workerThread.removeMessages(30);
            workerThread.sendEmptyMessage(30);
        } else {
            sendMessage(Message.obtain(null, 10563));
        }
    }

    /**
     * Sync bookkeeping. files holds the recorder's files newest first, because fetchFileList sorts
     * them by descending time. currentIndex is the cursor of the round-robin scan, totalSize and
     * processedBytes drive the progress percentage, and lastUpdateTime marks when progress was
     * last reset.
     */
    private static final class FileListState {
        public final List<SyncFileInfo> files = new ArrayList<>();
        public int totalSize;
        public int currentIndex;
        private int processedBytes;
        private long lastUpdateTime;

        public boolean isEmpty() {
            return files.size() == 0;
        }

        /**
         * Restarts progress: totalSize becomes the sum of the sizes of files not yet received, and
         * the timer restarts. For files of 1000, 2000 and 500 bytes where the 2000-byte one is
         * already received, totalSize is 1500.
         */
        public void resetProgress() {
            lastUpdateTime = Calendar.getInstance().getTimeInMillis();
            currentIndex = 0;
            totalSize = 0;
            processedBytes = 0;
            for (int i = 0; i < files.size(); i++) {
                SyncFileInfo currFileInfo = files.get(i);
                if (currFileInfo != null && !currFileInfo.received) totalSize += currFileInfo.size;
            }
        }

        /**
         * Empties the list and rewinds the cursor but leaves the totals; the next fetch that finds
         * files calls resetProgress.
         */
        public void clearAll() {
            currentIndex = 0;
            files.clear();
        }

        /**
         * Finds the next file not yet received, scanning at most one full lap from currentIndex
         * and wrapping at the end; it returns null when all are received or the list is empty.
         * With [A received, B pending, C received] and currentIndex 2, the scan visits C, then A,
         * and stops at B with fileCount 0, so B is returned and currentIndex is 1. When everything
         * is received, fileCount falls to -1.
         */
        private SyncFileInfo findNextPending() {
            if (files.size() - 1 < 0) return null;
            if (currentIndex >= files.size()) currentIndex = 0;
            if (!files.get(0).received) currentIndex = 0;// if first file appear to be not received, reset cyclical buffer
            int fileCount = files.size() - 1;
            while (fileCount >= 0 && files.get(currentIndex).received) {
                currentIndex++;
                if (currentIndex >= files.size()) currentIndex = 0;
                fileCount--;
            }

            return fileCount > -1 ? files.get(currentIndex) : null;
        }

        /**
         * The newest file, because the list is sorted by descending time.
         */
        private SyncFileInfo peekFirst() {
            return files.size() == 0 ? null : files.get(0);
        }

        /**
         * Removal matches with SyncFileInfo.equals, as List.remove(Object) does.
         */
        private void removeEntry(SyncFileInfo deleted) {
            files.remove(deleted);
        }
    }

    /**
     * Parts of the file-system record kept after parsing: capacity feeds the recorder's flash
     * capacity, and filesCount bounds fetchFileList.
     */
    private static final class FileSystemInfo {
        long capacity;
        long freeSpace;
        int filesCount;
    }

    /**
     * Main-looper handler that forwards messages to handleMessageEvent. The weak reference lets
     * the communicator be collected even while delayed messages such as the timeout are still
     * queued.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference communicatorRef;

        HandlerClass(TcCommunicator communicator, Looper looper) {
            super(looper);
            this.communicatorRef = new WeakReference(communicator);
        }

        /**
         * super.handleMessage runs first. handleMessageEvent returns true for every message, so
         * the second super call is not reached.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TcCommunicator communicator = (TcCommunicator) this.communicatorRef.get();

            if (communicator != null) {
                if (!communicator.handleMessageEvent(msg)) {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Worker-side dispatcher: each what code maps to one job, and a job that talks to the device
     * waits for each reply before moving on. Many jobs end by publishing 10552 with parameters so
     * listeners refresh.
     */
    @Override
    public void handleMessage2(Message msg) {

        // Records the running message so release can tell whether a stream start is in progress.
        // The finally block clears it even when a handler throws.
        currentWhat = msg.what;

        try {
            switch (msg.what) {
                // Full parameter load after connecting.
                case 1:
                    loadParameters();
                    break;
                // Battery poll: while connected (5) it reads the battery and re-queues itself 7000
                // ms later, so polling stops by itself once the state leaves 5.
                case 2:
                    if (this.getConnectState() == 5) {
                        requestBatteryStatus();
                        this.workerThread.removeMessages(2);
                        this.workerThread.sendEmptyMessageDelayed(2, 7000L);
                    }
                    break;
                // A new start clears any earlier stop request before running the start sequence.
                case 21:
                    stopRequested = false;
                    runStartStream();
                    break;
                // One round of up to five ECG data requests. receiveEcgData queues the next round
                // itself, so streaming continues as a chain of 22 messages until it stops.
                case 22:
                    receiveEcgData();
                    break;
                // Settings are sent only to recorders that support studies; parameters are
                // published either way.
                case 23:
                    DeviceSettings deviceSettings = (DeviceSettings) msg.obj;
                    if (recorderInfo != null && recorderInfo.getSupportedStudy()) {
                        if (!sendConfiguration(deviceSettings)) {
                            Log.e(logTag, "!setConfiguration");
                        }
                    }
                    sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                    break;
                // Patient and doctor info are sent only when connected and the recorder supports
                // saving parameters. 10565 reports success and 10566 failure, each after 10552.
                case 27:
                    if (getConnectState() == 5 && recorderInfo != null) {
                        if (recorderInfo.getSupportSaveParams()) {
                            PatientInfo pi = (PatientInfo) msg.obj;
                            if (!(sendPatientInfo(pi) && sendDoctorInfo(pi))) {
                                sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                                sendMessage(Message.obtain(null, 10566));
                            } else {
                                sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                                sendMessage(Message.obtain(null, 10565));
                            }
                        }
                    }
                    break;
                case 28:
                    sendInvParams((InvParams) msg.obj);
                    sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                    break;
                // Upload preferences are always saved, and ECG preferences unless the current mode
                // is 4 or 5. Device parameters are sent only when ecgConfig exists with a mode
                // other than 1, to whichever of study or holter the recorder supports, and 10566
                // or 10565 reports the outcome. ecgSetupNeeded makes a running stream push the new
                // configuration before its next data request.
                case 29:
                    EcgConfiguration ecgConfiguration = (EcgConfiguration) msg.obj;
                    if (ecgConfiguration != null) {
                        saveUploadPrefs(ecgConfiguration);
                        if (ecgConfig != null) {
                            // passive modes keep the recording preferences unchanged
                            if (ecgConfig.operationMode != 5 && ecgConfig.operationMode != 4) {
                                saveEcgPrefs(ecgConfiguration);
                            }
                        } else {
                            saveEcgPrefs(ecgConfiguration);
                        }
                        if (ecgConfig != null && ecgConfig.operationMode != 1) {
                            boolean errors = false;

                            if (recorderInfo != null && recorderInfo.getSupportedStudy()) {
                                if (!sendEcgParams(ecgConfiguration)) {
                                    errors = true;
                                }
                            }
                            if (recorderInfo != null && recorderInfo.getSupportedHolter()) {
                                if (!sendHolterParams(ecgConfiguration)) {
                                    errors = true;
                                }
                            }
                            if (recorderInfo != null) {
                                if (errors) {
                                    sendMessage(Message.obtain(null, 10566));
                                } else {
                                    sendMessage(Message.obtain(null, 10565));
                                }
                            }
                        }
                        ecgSetupNeeded = true;
                        updateSignalProcessor();
                    }
                    sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                    // Re-sends the current stream state to listeners after the configuration
                    // change.
                    setStateAndNotify(getState());
                    break;
                // One file-sync step; the new-files flag then reflects whether the local list
                // still holds entries.
                case 30:
                    processFiles();
                    if (recorderInfo != null) {
                        recorderInfo.setNewInvFiles(!fileListState.isEmpty());
                        sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                    }
                    break;
                // Delete-all runs only while connected. The local list is cleared and 10568
                // published whenever the device replied at all.
                case 31:
                    Log.e(logTag, "procFile deleteAllFiles");
                    if (this.getConnectState() == 5) {
                        if (doDeleteAllFiles()) {
                            fileListState.clearAll();
                            sendMessage(Message.obtain(null, 10568));
                        }
                    } else {
                        Log.e(logTag, "deleteAllFiles State() != CONNECT_STATE_CONNECTED");
                    }
                    break;
                // Deletes the holter investigation, starts recording in mode 4 and reports the
                // recording state. Each failed step publishes 10566, but the later steps still
                // run.
                case 32:
                    if (!doDeleteHolterInv()) {
                        sendMessage(Message.obtain(null, 10566));
                    }
                    if (!startRecording(4)) {
                        sendMessage(Message.obtain(null, 10566));
                    }
                    if (requestRecordingState()) {
                        sendMessage(Message.obtain(null, 10561, -1, -1, recordingState));
                    }
                    break;
                case 33:
                    if (requestRecordingState()) {
                        sendMessage(Message.obtain(null, 10561, -1, -1, recordingState));
                    }
                    break;
                case 34:
                    sendPowerOff();
                    break;
                // Stops recording and reports the state, then reloads everything, because
                // onConnected queues a new battery poll and parameter load.
                case 35:
                    sendStopRecord();
                    if (requestRecordingState()) {
                        sendMessage(Message.obtain(null, 10561, -1, -1, recordingState));
                    }
                    onConnected();
                    break;
                // Operation-mode change. The requested mode becomes 4 when the investigation
                // parameters say the recorder is on a study, or 5 when the recording state is a
                // holter investigation. For example, a request for 1 during a study becomes 4, is
                // saved to preferences and sent, and then ECG params are re-read and a sync step
                // queued. Device commands go only to study-capable recorders, and nothing happens
                // before parameters are loaded.
                case 36:
                    int operMode = (Integer) msg.obj;
                    if (ecgConfig != null && parameters != null) {
                        if (parameters.invParams != null && parameters.invParams.isRecorderOnStudy()) {
                            ecgConfig.operationMode = 4;
                            operMode = 4;
                        } else if (recordingState != null && recordingState.onHolterInv()) {
                            ecgConfig.operationMode = 5;
                            operMode = 5;
                        }
                        ecgConfig.operationMode = operMode;
                        saveOperationModePref(ecgConfig);
                        if (recorderInfo != null && recorderInfo.getSupportedStudy()) {
                            sendOperationMode(operMode);
                            // Follow-up per mode. 1 reloads preferences, queues a sync step and
                            // checks for holter files. 4 re-reads ECG params and queues a sync
                            // step. 5 re-reads holter params and checks for holter files. Other
                            // modes reload preferences.
                            switch (operMode) {
                                case 1:
                                    reloadPreferences();
                                    requestProcessFiles();
                                    scheduleStatusPoll();
                                    break;
                                case 4:
                                    requestEcgParams();
                                    requestProcessFiles();
                                    break;
                                case 5:
                                    requestHolterParams();
                                    scheduleStatusPoll();
                                    break;
                                default:
                                    reloadPreferences();
                                    break;
                            }
                        }
                        updateSignalProcessor();
                        sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                    }
                    break;
                // deleteLastFile returns true only after a successful delete, so the loop stops at
                // the first file it will not or cannot delete.
                case 37:
                    Log.e(logTag, "Delete Last Files");
                    while (deleteLastFile()) ;

                    if (recorderInfo != null) recorderInfo.setNewInvFiles(!fileListState.isEmpty());
                    sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                    break;
                // Holter-file check: a last-file record with non-zero size sets the
                // new-holter-files flag. Nothing is published before ecgConfig and recorderInfo
                // exist.
                case 38:
                    SyncFileInfo fileInfo = fetchLastFileInfo();
                    if (ecgConfig != null) {
                        if (recorderInfo != null) {
                            recorderInfo.setNewHolterFiles(!(fileInfo == null || fileInfo.size == 0));
                            sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
                        }
                    }
                    break;
                default:
                    break;
            }
        } finally {
            currentWhat = 0;
        }
    }

    /**
     * Queues a single holter-file check (38); it does not repeat by itself.
     */
    private void scheduleStatusPoll() {
        workerThread.sendEmptyMessage(38);
    }

    /**
     * A null key makes applyPreferences re-read every preference it handles.
     */
    private void reloadPreferences() {
        applyPreferences(null);
    }

    /**
     * Copies stored preferences into parameters.ecgConfiguration, either all of them (null key) or
     * just the changed key, then normalises cable and filters. It needs parameters with an
     * ecgConfiguration and recorderInfo set both there and on this object; otherwise it only logs.
     * record_max_duration is stored as a string and parsed here with default 60, and the default
     * cable comes from the recorder.
     */
    private void applyPreferences(String key) {
        if (parameters != null) {
            EcgConfiguration ecgConfiguration = parameters.ecgConfiguration;
            if (ecgConfiguration != null && parameters.recorderInfo != null && recorderInfo != null) {
                if (key == null || key.equals("record_max_duration")) {
                    ecgConfiguration.prefRecordDuration = Integer.parseInt(preferences.getString("record_max_duration",
                            "60"));
                }
                if (key == null || key.equals("record_preliminary_duration")) {
                    ecgConfiguration.preliminaryDuration = preferences.getInt("record_preliminary_duration", 30);
                }
                if (key == null || key.equals("record_preliminary_checked")) {
                    ecgConfiguration.preliminaryChecked = preferences.getBoolean("record_preliminary_checked", false);
                }
                if (key == null || key.equals("def_meas_freq")) {
                    ecgConfiguration.measFreq = preferences.getInt("def_meas_freq", 250);
                }
                if (key == null || key.equals("def_cable_code")) {
                    ecgConfiguration.cableCode = preferences.getInt("def_cable_code", recorderInfo.getDefCable());
                }
                if (key == null || key.equals("filterCodeCable")) {
                    ecgConfiguration.filterCodeCable = preferences.getInt("filterCodeCable", 67);
                }
                if (key == null || key.equals("filterCodeFinger")) {
                    ecgConfiguration.filterCodeFinger = preferences.getInt("filterCodeFinger", 1539);
                }
                if (key == null || key.equals("record_on_alarm")) {
                    ecgConfiguration.recordOnAlarm = preferences.getBoolean("record_on_alarm", false);
                }
                if (key == null || key.equals("auto_upload_tc")) {
                    ecgConfiguration.autoSendTc = preferences.getBoolean("auto_upload_tc", false);
                }
                if (key == null || key.equals("auto_upload_email")) {
                    ecgConfiguration.autoSendEmail = preferences.getBoolean("auto_upload_email", false);
                }
                if (key == null || key.equals("auto_upload_drive")) {
                    ecgConfiguration.autoSendDrive = preferences.getBoolean("auto_upload_drive", false);
                }
                if (key == null || key.equals("auto_upload_processing")) {
                    ecgConfiguration.autoSendCardiolyse = preferences.getBoolean("auto_upload_processing", true);
                }
                if (key == null || key.equals("recorder_bike_mode")) {
                    bikeMode = preferences.getBoolean("recorder_bike_mode", false);
                }
                checkEcgConfiguration(ecgConfiguration);
                return;
            }
        }
        Log.e(logTag, "mParameters.ecgConfiguration == null " + parameters);
    }

    /**
     * Forces the cable and filter code onto what the recorder supports. The cable is chosen in one
     * pass: the first usable cable is the fallback, the recorder's default replaces it when
     * usable, and an exact match with the requested cable wins and ends the loop. With supported
     * cables 3, 9 (default) and 13, a request for 13 gives 13 and a request for 7 gives 9. If no
     * cable is usable, as in bike mode with no VEM cable, the code becomes 0. The filter code is
     * ANDed with the supported filter mask.
     */
    private void checkEcgConfiguration(EcgConfiguration ecgConfiguration) {
        if (recorderInfo == null) {
            Log.e(logTag, "checkEcgConfiguration mRecorderInfo == null");
            return;
        }
        if (ecgConfiguration == null) {
            Log.e(logTag, "checkEcgConfiguration ecgConfiguration == null");
            return;
        }
        // in bike mode only cables that support VEM are allowed
        boolean vemOnly = bikeMode;
        int cableCode = 0;
        for (Cable cable : recorderInfo.getSupportedCables()) {
            boolean usable = !vemOnly || cable.mSupportVEM;
            if (usable && cableCode == 0) {
                cableCode = cable.mCode;
            }
            if (usable && recorderInfo.getDefCable() == cable.mCode) {
                cableCode = cable.mCode;
            }
            if (!usable) {
                continue;
            }
            if (ecgConfiguration.cableCode == cable.mCode) {
                cableCode = ecgConfiguration.cableCode;
                break;
            }
        }
        ecgConfiguration.cableCode = cableCode;
        ecgConfiguration.setFilterCode(ecgConfiguration.getFilterCode() & recorderInfo.getSupportedFilters());
    }

    /**
     * Queues 33, which only re-reads and publishes the recording state.
     */
    private void requestRecorderReload() {
        workerThread.sendEmptyMessage(33);
    }

    /**
     * Command 80; returns true only when a recording-state record parsed.
     */
    private boolean requestRecordingState() {
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(80);
        if (currentPacket != null)
            return parseRecordingState(currentPacket);
        return false;
    }

    /**
     * Type 192. A zero duration means not recording and leaves the other fields unset; any other
     * duration copies start time, duration and start code. A wrong type nulls recordingState.
     */
    private boolean parseRecordingState(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 192) {
            TcComStructs.RecordingStateRec recordingStateRec = new TcComStructs.RecordingStateRec();
            recordingStateRec.load(currentPacket, 1, currentPacket.length - 1);
            recordingState = new DeviceRecordingState();
            if (recordingStateRec.duration != 0) {
                recordingState.recording = true;
                recordingState.startTime = recordingStateRec.startTime;
                recordingState.duration = recordingStateRec.duration;
                recordingState.startCode = recordingStateRec.startCode;
            } else {
                recordingState.recording = false;
            }
            return true;
        }
        recordingState = null;
        reportError(6, true, "RecType != RecordingStateType");
        return false;
    }

    /**
     * Two-byte packet: -55 followed by the mode; returns true only on result 17.
     */
    private boolean startRecording(int mode) {
        Log.i(logTag, "startRecord");

        timeoutMs = 2000;
        byte[] packet = new byte[]{-55, (byte) mode};
        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "startRecord RecvPacketResCode != cResCodeOk " + resCode);
            } else {
                return true;
            }
        } else {
            reportError(6, true, "startRecord Recv Packet Null");
        }
        return false;
    }

    /**
     * Command 92; returns true only on result 17.
     */
    private boolean sendStopRecord() {
        Log.i(logTag, "stopRecord");

        timeoutMs = 2000;

        byte[] packet = sendCommand(92);
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "stopRecord RecvPacketResCode != cResCodeOk " + resCode);
            } else {
                return true;
            }
        } else {
            reportError(6, true, "stopRecord Recv Packet Null");
        }
        return false;
    }

    /**
     * Single byte -52. Any reply counts as success and its result code is only logged. The
     * previous request's timeoutMs applies.
     */
    private boolean doDeleteHolterInv() {
        byte[] packet = new byte[1];
        packet[0] = -52;
        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            int resCode = parseResultCode(packet);
            Log.i(logTag, "doDeleteHolterInv res " + resCode);
            return true;
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        return false;
    }

    /**
     * Command 123 with a 2000 ms wait; failures are only reported.
     */
    private void sendPowerOff() {
        Log.d(logTag, "powerOff");
        timeoutMs = 2000;

        byte[] currentPacket = sendCommand(123);
        if (currentPacket != null) {
            int resCode = parseResultCode(currentPacket);
            if (resCode != 17) {
                reportError(6, true, "powerOff RecvPacketResCode != cResCodeOk " + resCode);
            }
        } else {
            reportError(6, true, "Recv Packet Null");
        }
    }

    /**
     * Command 86 returns the device's current file record; deleteLastFile compares it with the
     * newest local entry before deleting.
     */
    private SyncFileInfo fetchFileInfo() {
        Log.d(logTag, "getFileSystemInfo");
        timeoutMs = 2000;

        byte[] packet = sendCommand(86);
        if (packet != null) {
            return parseFileInfo(packet, null);
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        return null;
    }

    /**
     * Sent as a raw code record of type 203 with code 1, not through sendCommand, whose records
     * use type 26. The reply is parsed as a file record.
     */
    private SyncFileInfo fetchLastFileInfo() {
        Log.d(logTag, "getFileSystemInfo");
        timeoutMs = 2000;

        TcComStructs.CodeRec packetRec = new TcComStructs.CodeRec();
        packetRec.mType = 203;
        packetRec.mCode = 1;
        byte[] packet = sendAndReceive(packetRec.store());
        if (packet != null) {
            return parseFileInfo(packet, null);
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        return null;
    }

    /**
     * Type 171. Fills the given object, or a new one, with name, size and time, and returns null
     * for any other type.
     */
    private SyncFileInfo parseFileInfo(byte[] currentPacket, SyncFileInfo fileInfo) {
        if ((currentPacket[0] & 0xff) == 171) {
            TcComStructs.FileInfoRec fileInfoRec = new TcComStructs.FileInfoRec();
            fileInfoRec.load(currentPacket, 1, currentPacket.length - 1);
            if (fileInfo == null) fileInfo = new SyncFileInfo();
            fileInfo.name = fileInfoRec.mFileName;
            fileInfo.size = fileInfoRec.mFileSize;
            fileInfo.time = fileInfoRec.mFileTime;

            return fileInfo;
        } else {
            reportError(6, true, "RecType != typeFileInfo");
        }
        return null;
    }

    /**
     * Returns the result code, or 0 when no reply came, so callers comparing with 17 treat silence
     * as failure.
     */
    private int sendCommandResultCode(int command) {
        byte[] packet = sendCommand(command);
        if (packet != null)
            return parseResultCode(packet);
        else
            return 0;
    }

    private byte[] sendCommand(int command) {
        return sendCommandWithData(command, null);
    }

    /**
     * One write and one read: count is 1, so the loop body runs once. Null means the read timed
     * out or the stream ended.
     */
    private byte[] sendAndReceive(byte[] data) {
        int count = 1;
        byte[] packet = null;
        for (int trial = 0; trial < count && packet == null; trial++) {
            writePacket(data);
            packet = receivePacket();
        }
        return packet;
    }

    /**
     * Wraps the command code in a type 26 code record and appends any extra data directly after it
     * before framing.
     */
    private byte[] sendCommandWithData(int command, byte[] data) {
        if (verbose)
            logAt(4, String.format(Locale.ROOT, "doExecSendCommand %d", command));
        TcComStructs.CodeRec packetRec = new TcComStructs.CodeRec();
        packetRec.mType = 26;
        packetRec.mCode = command;

        byte[] packet;
        if (data == null) {
            packet = packetRec.store();
        } else {
            packet = new byte[packetRec.getSize() + data.length];
            packetRec.write(packet);
            System.arraycopy(data, 0, packet, packetRec.getSize(), data.length);
        }

        return sendAndReceive(packet);
    }

    /**
     * Searches the firmware list in the app's XML resource for an entry whose model, modification
     * and module match and whose versioncode is strictly higher than the running version. It
     * returns the raw resource id of the first such entry, or -1. With a running version of 5, an
     * entry with versioncode 5 is skipped and one with 7 is taken. The finally block closes the
     * parser on every path.
     */
    private int findFirmwareResource(int model, int mod, int fwVersion, int module) {
        Resources res;
        final String PACKAGE_NAME = context.getPackageName();
        try {
            res = context.getPackageManager().getResourcesForApplication(PACKAGE_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        final XmlResourceParser xr = res.getXml(R.xml.resourceXml);
        try {
            int eventType = xr.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xr.getName();

                    if (tagName.equals("firmware")) {
                        int resModel = Integer.parseInt(xr.getAttributeValue(null, "model"));
                        int resModification = Integer.parseInt(xr.getAttributeValue(null, "modification"));
                        int resFwVersion = Integer.parseInt(xr.getAttributeValue(null, "versioncode"));
                        int resFwModule = Integer.parseInt(xr.getAttributeValue(null, "module"));

                        if ((resModel == model) && (resModification == mod) &&
                                (resFwVersion > fwVersion) && (resFwModule == module)) {
                            return readResourceName(xr);
                        }
                    }
                }
                eventType = xr.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(logTag, e.getMessage(), e);
        } finally {
            xr.close();
        }
        return -1;
    }

    /**
     * The text inside the matching firmware tag is a raw resource name. getIdentifier returns 0
     * when no such resource exists, and callers act only on ids above 0.
     */
    private int readResourceName(XmlResourceParser xmlGenericParser) {
        int resId = -1;
        try {
            if (xmlGenericParser.next() == XmlPullParser.TEXT) {
                String filename = xmlGenericParser.getText();
                resId = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
                xmlGenericParser.nextTag();
            }
            return resId;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes the newest local entry on the device, but only when it is received, not flagged
     * needPatient, and equal to the device's current file record (command 86). The delete is
     * command 88; on result 17 the entry leaves the list and 10569 is published with it. On a
     * mismatch the list is refetched, and if new files appeared, progress is reset, the list
     * published and a sync step queued. Any path other than a successful delete returns false.
     */
    private boolean deleteLastFile() {
        SyncFileInfo currFileInfo = fileListState.peekFirst();
        Log.d(logTag, "deleteLastFile " + (currFileInfo != null ? currFileInfo.needPatient : "null"));
        if (currFileInfo != null && currFileInfo.received && !currFileInfo.needPatient) {
            if (currFileInfo.equals(fetchFileInfo())) {
                Log.e(logTag, "trying delete");
                byte[] packet = sendCommand(88);
                if (packet != null) {
                    int resCode = parseResultCode(packet);
                    if (resCode == 17) {
                        fileListState.removeEntry(currFileInfo);
                        sendMessage(Message.obtain(null, 10569, currFileInfo));
                        return true;
                    }
                    Log.e(logTag, "delete error resCode = " + resCode);
                } else {
                    Log.e(logTag, "delete error packet != null");
                }
            } else {
                Log.e(logTag, "deleteLastFile !last.equals(getLastFileInfo)");
                Boolean hasNewFiles = fetchFileList(fileListState.files);
                if (hasNewFiles == null) {
                    Log.e(logTag, "deleteLastFile hasNewFiles == null");
                } else if (hasNewFiles) {
                    fileListState.resetProgress();
                    sendMessage(Message.obtain(null, 10562, SyncFileInfo.cloneFileInfoList(fileListState.files)));
                    requestProcessFiles();
                } else
                    Log.e(logTag, "deleteLastFile !hasNewFiles");
            }
            return false;
        }
        Log.e(logTag, "deleteLastFile !last.received");
        return false;
    }

    /**
     * One sync step per call. An empty list is fetched first, and with nothing new the list is
     * published and the step ends. Otherwise one portion of the next pending file is received,
     * progress is published, and another step is queued while still connected. When no file is
     * pending the list is refetched: new files restart progress and continue, otherwise 10563 ends
     * the sync.
     */
    private void processFiles() {
        int receivedSize;
        SyncFileInfo curr;
        Log.e(logTag, "procFile");

        if (fileListState.isEmpty()) {
            Boolean hasNewFiles = fetchFileList(fileListState.files);
            if (hasNewFiles == null) {
                Log.e(logTag, "procFile getFileList == null");
                return;
            } else if (!hasNewFiles) {
                sendMessage(Message.obtain(null, 10562, SyncFileInfo.cloneFileInfoList(fileListState.files)));
                return;
            } else {
                fileListState.resetProgress();
                sendMessage(Message.obtain(null, 10562, SyncFileInfo.cloneFileInfoList(fileListState.files)));
            }
        }
        Log.e(logTag, "Files count " + fileListState.files.size());

        curr = fileListState.findNextPending();
        if (curr != null) {
            receivedSize = receiveFilePortion(fileListState.currentIndex, curr);
            fileListState.processedBytes += receivedSize;
            // Progress is a percentage of totalSize; 2048 of 10000 bytes gives 20.48, published as
            // 20.
            float progress = fileListState.processedBytes * 100.0F / fileListState.totalSize;

            long currTimeMSec = Calendar.getInstance().getTimeInMillis();
            // Remaining time extrapolates elapsed seconds linearly: 4 s at 20.48 % gives (100 -
            // 20.48) * 4 / 20.48 = 15.5, truncated to 15. Zero progress yields 0.
            int totalTimeForProcessedBytes = (int) ((currTimeMSec - fileListState.lastUpdateTime) / 1000L);
            int totalTimeForRemainedBytes = (int) (progress != 0.0F
                    ? (100.0F - progress) * totalTimeForProcessedBytes / progress : 0.0F);

            if (getConnectState() == 5) {

                sendMessage(Message.obtain(null, 10564,
                        new ProgressInfo(
                                fileListState.currentIndex,
                                fileListState.files.size(),
                                (int) progress,
                                curr,
                                totalTimeForProcessedBytes,
                                totalTimeForRemainedBytes)));

                requestProcessFiles();
            }
        } else {
            Log.e(logTag, "procFile curr == null");

            Boolean hasNewFiles = fetchFileList(fileListState.files);
            if (hasNewFiles == null) {
                Log.e(logTag, "procFile getFileList2 == null");
            } else if (hasNewFiles) {
                fileListState.resetProgress();
                requestProcessFiles();
            } else {
                sendMessage(Message.obtain(null, 10563));
            }
        }
    }

    /**
     * Returns true when new entries were added, false when none were, and null when the
     * file-system info could not be read. Files are requested by index from filesCount down to 1,
     * each as -56 followed by the index's low and high byte, so index 300 is sent as 44 then 1.
     * Entries already present (by equals) and missing replies are skipped, and the list is finally
     * sorted newest first.
     */
    private Boolean fetchFileList(List<SyncFileInfo> files) {
        Log.d(logTag, "getFileList");
        timeoutMs = 2000;
        FileSystemInfo fileSystemInfo = fetchFileSystemInfo();
        if (fileSystemInfo != null) {
            boolean hasNewFiles = false;

            final byte[] commandPacket = new byte[3];
            commandPacket[0] = -56;
            for (int idx = fileSystemInfo.filesCount; idx >= 1; idx--) {
                commandPacket[1] = (byte) idx;
                commandPacket[2] = (byte) ((idx & 0xff00) >> 8);
                writePacket(commandPacket);
                byte[] packet = receivePacket();
                if (packet != null) {
                    SyncFileInfo fileInfo = parseFileInfo(packet, null);
                    if (fileInfo != null && !files.contains(fileInfo)) {
                        files.add(fileInfo);
                        hasNewFiles = true;
                    }
                }
            }
            Collections.sort(files, (file1, file2) -> compareFileTime(file1, file2));
            return hasNewFiles;
        }
        return null;
    }

    /**
     * Compares file2 to file1, reversing natural order so later times sort first.
     */
    private static int compareFileTime(SyncFileInfo file1, SyncFileInfo file2) {
        return file2.time.compareTo(file1.time);
    }

    /**
     * Returns 0 when the file-system info cannot be read.
     */
    private long fetchFileSystemCapacity() {
        Log.d(logTag, "getFileSystemCapacity");
        timeoutMs = 2000;

        FileSystemInfo fileSystemInfo = fetchFileSystemInfo();
        if (fileSystemInfo != null) {
            return fileSystemInfo.capacity;
        } else return 0;
    }

    /**
     * Command 85; a type 197 reply becomes a FileSystemInfo.
     */
    private FileSystemInfo fetchFileSystemInfo() {
        Log.d(logTag, "getFileSystemInfo");
        timeoutMs = 2000;

        byte[] packet = sendCommand(85);
        if (packet != null) {
            return parseFileSystemInfo(packet);
        } else {
            reportError(6, true, "Recv Packet Null");
        }
        return null;
    }

    private FileSystemInfo parseFileSystemInfo(byte[] packet) {
        if ((packet[0] & 0xff) == 197) {
            TcComStructs.FileSystemInfoRec fileSystemInfoRec = new TcComStructs.FileSystemInfoRec();
            fileSystemInfoRec.load(packet, 1, packet.length - 1);
            FileSystemInfo fileSystemInfo = new FileSystemInfo();
            fileSystemInfo.capacity = fileSystemInfoRec.mCapacity;
            fileSystemInfo.filesCount = fileSystemInfoRec.mFilesCount;
            fileSystemInfo.freeSpace = fileSystemInfoRec.mFreeSpace;
            return fileSystemInfo;
        } else {
            reportError(6, true, "RecType != TypeFileSystemInfo");
        }
        return null;
    }

    /**
     * Command 90. Returns true on any reply, even one whose result code is not 17 (that case is
     * only reported), and false when nothing arrived.
     */
    private boolean doDeleteAllFiles() {
        Log.d(logTag, "deleteAllFiles");
        timeoutMs = 2000;

        byte[] packet = sendCommand(90);
        if (packet != null) {
            int resCode = parseResultCode(packet);
            if (resCode != 17) {
                reportError(6, true, "deleteAllFiles RecvPacketResCode != cResCodeOk " + resCode);
            }
        } else {
            reportError(6, true, "Recv Packet Null");
            return false;
        }
        return true;
    }

    /**
     * Fetches the next slice of a file into a temporary .bse file in the cache directory; the file
     * is created on the first call and its stream kept on the SyncFileInfo across calls. The
     * request (prefix -58) asks for 2048 bytes at offset curr.pos; returned data is appended and
     * pos advanced by its length. Returns the bytes written, or 0 when nothing arrived or the temp
     * file could not be created.
     */
    private int receiveFilePortion(int fileIndex, SyncFileInfo curr) {
        Log.d(logTag, "getFilePortion " + curr.pos);
        timeoutMs = 2000;
        int size = 0;

        if (curr.fileStream == null) {
            File dir = context.getCacheDir();
            try {
                File tmpFile = File.createTempFile("tempsynch", ".bse", dir);
                curr.fileName = tmpFile.getAbsolutePath();
                curr.fileStream = new FileOutputStream(tmpFile);
            } catch (IOException e) {
                e.printStackTrace();
                return size;
            }
        }

        OutputStream fos = curr.fileStream;

        TcComStructs.FileDataRequestRec packetRec = new TcComStructs.FileDataRequestRec();
        byte[] packet = new byte[1 + packetRec.getSize()];
        packet[0] = -58;
        packetRec.mFileName = curr.name;
        packetRec.mDataSize = 2048;
        packetRec.mFileOffset = curr.pos;
        packetRec.write(packet, 1, packetRec.getSize());

        writePacket(packet);
        packet = receivePacket();
        if (packet != null) {
            byte[] fileData = extractFileData(packet);
            if (fileData != null) {
                try {
                    fos.write(fileData);
                    size = fileData.length;
                    curr.pos += fileData.length;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs even when no data came, so a file whose pos already reached its size, such as a
        // zero-byte file, is still marked received.
        if (curr.pos >= curr.size) {
            Log.e(logTag, "procFile curr.received");
            curr.received = true;
        }

        return size;
    }

    /**
     * Type 174; everything after the type byte is file data.
     */
    private byte[] extractFileData(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) != 174) {
            reportError(6, true, "RecType != typeFileData " + (currentPacket[0] & 0xff));
            return null;
        }
        byte[] data = Arrays.copyOfRange(currentPacket, 1, currentPacket.length);
        return data;
    }

    /**
     * Type 167 is expected; any other type is reported and leaves deviceSettings unchanged.
     */
    private void parseConfigurationRecord(byte[] currentPacket) {
        if ((currentPacket[0] & 0xff) == 167) {
            TcComStructs.ConfigurationRec configurationRec = new TcComStructs.ConfigurationRec();
            configurationRec.mPassiveStartHour = 22;
            configurationRec.mPassiveEndHour = 6;
            configurationRec.load(currentPacket, 1, currentPacket.length - 1);
            applyConfiguration(configurationRec);
        } else {
            reportError(6, true, "RecType != TypeConfiguration " + (currentPacket[0] & 0xff));
        }
    }

    /**
     * Stream start on the worker. It sets state 1, waits one second, drops stale input, then tries
     * setup and start-receiving up to twice; start-receiving runs only when setup returned 0.
     * Negative codes are retried after a one-second pause, 1 or 2 publish 10570, 3 publishes event
     * 15 through 10560 and continues like success, and 0 queues the first data round (22). For
     * example, a first setup with no reply gives -1, and a second try returning 0 from both steps
     * starts streaming. Two negative results set state 0 and publish 10558; other positive codes
     * set state 0 silently.
     */
    private void runStartStream() {
        Log.v(logTag, "startStream()");

        setStateAndNotify(1);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignore) {
        }

        purgeInputStream();

        int replyCode;
        int trialCount = 2;
        int trial = 0;
        do {
            trial++;
            replyCode = setupEcg();
            if (replyCode == 0) replyCode = startEcgReceiving();
            if (replyCode == 1 || replyCode == 2) {
                sendMessage(Message.obtain(null, 10570));
            } else if (replyCode == 3) {
                sendMessage(Message.obtain(null, 10560, 15, -1, null));
            } else if (replyCode != 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                }
            }
        } while (!stopRequested && replyCode < 0 && trial < trialCount);

        if (replyCode != 0 && replyCode != 3) {
            if (replyCode < 0) {
                Log.e(logTag, "startStream hasErrors " + replyCode);
                setStateAndNotify(0);
                sendMessage(Message.obtain(null, 10558));
            } else {
                Log.e(logTag, "startStream hasErrors " + replyCode);
                setStateAndNotify(0);
            }
        } else {
            this.workerThread.sendEmptyMessage(22);
        }
    }

    /**
     * One streaming round of up to five data requests, each carrying ecgSampleCursor so the
     * recorder continues after the last sample received. Any reply uses an attempt, and a valid
     * reply with samples resets failedAttempts. A missing reply waits 5 s and counts a failure
     * without using an attempt; the third failure since the last valid reply ends streaming with
     * errors. A stop request ends the round cleanly after the current request and sends the stop
     * command; an error skips that command and publishes 10558. Both set state 0; otherwise the
     * next round is queued.
     */
    private boolean receiveEcgData() {
        boolean hasErrors = false;
        boolean stopEcgRecv = false;
        timeoutMs = 2000;

        EcgModuleStructs.EcgDataCmdRq ecgDataRq = new EcgModuleStructs.EcgDataCmdRq();
        TcComStructs.ModuleDataHeaderRqRec header = new TcComStructs.ModuleDataHeaderRqRec();
        header.mType = 177;
        header.mModuleCode = 2;
        header.mFlags = 3;
        header.mDataToRead = 2396;
        header.mReadTimeout = 1000;

        int attempt = 0;
        int failedAttempts = 0;
        int attemptCount = 5;
        while (attempt < attemptCount) {
            // A configuration change made during streaming is pushed here before the next request.
            if (this.ecgSetupNeeded)
                setupEcg();
            ecgDataRq.mT = 3;
            ecgDataRq.mID = this.ecgSampleCursor;
            byte[] packet = new byte[header.getSize() + ecgDataRq.getSize()];
            header.write(packet);
            ecgDataRq.write(packet, header.getSize(), ecgDataRq.getSize());
            // This CRC covers the module request only and is written into its last four bytes,
            // separate from the frame CRC that writePacket adds.
            appendCrc32(packet, header.getSize(), ecgDataRq.getSize());
            logAt(4, "SendPacket EcgDataRq");
            writePacket(packet);

            packet = receivePacket();
            if (packet != null) {
                if (this.validateModuleResponse(packet))
                    failedAttempts = 0;
                attempt++;
            } else {
                logAt(2, "ecgDataRq attempt " + failedAttempts);
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                failedAttempts++;
            }
            if (failedAttempts > 2) {
                logAt(1, "ecgDataRq attempt > 2 break");
                stopEcgRecv = true;
                hasErrors = true;
                break;
            }
            if (this.stopRequested) {
                logAt(3, "mStop");
                this.stopRequested = false;
                stopEcgRecv = true;
                break;
            }
        }

        if (stopEcgRecv) {
            if (!hasErrors) {
                if (!stopEcgReceiving()) {
                    logAt(2, "StopEcgRecv error");
                }
            }
            setStateAndNotify(0);
            if (hasErrors) {
                sendMessage(Message.obtain(null, 10558));
            }
            return false;
        }
        this.workerThread.sendEmptyMessage(22);
        return true;
    }

    /**
     * Runs on the main looper. Link-state messages (1) map arg1 2 to state 2, 3 to state 4, and
     * anything else to 0. Error messages (5) forward error_code 1 or 2 unchanged and everything
     * else as -1. The read timeout (1021) first goes through reportError, which clears the buffer
     * and calls abort on the device manager.
     */
    private boolean handleMessageEvent(Message msg) {
        int what = msg.what;
        if (what == 1) {
            switch (msg.arg1) {
                case 2:
                    onConnectStateChanged(2);
                    break;
                case 3:
                    onConnectStateChanged(4);
                    break;
                case 0:
                default:
                    onConnectStateChanged(0);
                    break;
            }
        } else if (what == 5) {
            Bundle data = msg.getData();
            int errorCode = data != null ? data.getInt("error_code") : 0;
            switch (errorCode) {
                case 1:
                    errorCode = 1;
                    break;
                case 2:
                    errorCode = 2;
                    break;
                default:
                    errorCode = -1;
                    break;
            }
            sendMessage(Message.obtain(null, 5, errorCode, -1));
        } else if (what == 1021) {
            reportError(5, true, "ErrorTimeout");
            // ends the worker's blocked read, so the request returns no packet
            circularBuffer.signalEof();
            signalProcessor.clearAlarms();
        }
        return true;
    }

    /**
     * A result record is type 179 with the code in its second byte; 17 is the success code callers
     * compare against. A valid record also cancels the timeout, and anything else returns 0.
     */
    private int parseResultCode(byte[] currentPacket) {
        if (currentPacket.length >= 2 && (currentPacket[0] & 0xff) == 179) {
            resetTimeout();
            return currentPacket[1] & 0xff;
        } else {
            reportError(6, true, "RecType != cTypeResCodeRs");
        }
        return 0;
    }

    /**
     * Reads frames until one is not an unsolicited event (type 168), so callers get the reply to
     * their own request while events are dispatched on the way. A null read ends the loop because
     * handleEventPacket treats null as no event. Each readPacket call re-arms the timeout.
     */
    private byte[] receivePacket() {
        byte[] packet;
        do {
            packet = readPacket();
        } while (handleEventPacket(packet));
        if (packet != null) {
            resetTimeout();
        }
        return packet;
    }

    /**
     * Frame parser with resynchronisation. It arms the read timeout, marks the stream, reads a
     * header, and checks the sign (16) and an 8-bit sum of all header bytes but the last. On a
     * mismatch or an implausible size it rewinds to the mark and skips one byte, sliding through
     * garbage a byte at a time. A good header leads to rereading the whole frame from the mark,
     * checking the low 24 bits of the CRC32, and returning the bytes from mDataOffset up to the
     * CRC. A short read, caused by the timeout's end-of-stream or by a cleared buffer, returns
     * null.
     */
    private byte[] readPacket() {
        int seekHeadCount = 0;
        scheduleTimeout(timeoutMs);
        logAt(4, "doExecRecvPackedS");

        TcComStructs.PcePacketHeaderRec header = new TcComStructs.PcePacketHeaderRec();
        int headerSize = header.getSize();
        do {
            int nRead;
            byte[] result = null;

            markStream();
            nRead = readHeader(headerSize);
            if (nRead < headerSize) {
                logAt(4, "nRead < headSize");
                return null;
            }
            header.load(readBuffer, 0, headerSize);
            if (header.mSign == 16) {
                // checksum8 sums bytes 0 to headerSize - 2; the last header byte holds the stored
                // sum.
                if (checksum8(readBuffer, 0, headerSize - 1) == header.mHeaderCrc) {
                    if (!hasValidPacketSize(header.mSize, header.mDataOffset, headerSize)) {
                        logAt(4, "ErrorPacketSize " + header.mSize + " " + header.mDataOffset);
                        resetStream();
                        skipBytes(1);
                        continue;
                    }
                    if (seekHeadCount > 0 && verbose) {
                        logAt(4, "WarningSeekHead count " + seekHeadCount);
                    }
                    // Rewinds to the frame start, so the frame is reread from its header and the
                    // CRC runs over header and payload together.
                    resetStream();
                    nRead = readHeader(header.mSize - 4);
                    if (nRead < header.mSize - 4) {
                        logAt(4, "nRead < header.mSize - size32");
                        return null;
                    }
                    // the highest CRC byte is not read, only the lower 24 bits are compared
                    nRead = readStreamFully(headerBuffer, 0, 3);
                    if (nRead < 3) {
                        logAt(4, "nRead < size32 - 1");
                        return null;
                    }
                    long valueA = readUInt32(headerBuffer, 0);
                    long crc = TcCommunicatorUtils.stm32SoftCrc32(readBuffer, 0, header.mSize - 4);

                    // A class other than 42 is reported but the payload is still returned; only a
                    // CRC mismatch yields null.
                    if ((crc & 0xffffffL) == (valueA & 0xffffffL)) {
                        if (header.mClass != 42) {
                            reportError(4, true, "ErrorClassMode");
                        }
                        // For a frame of size headerSize + 10 + 4 with mDataOffset equal to
                        // headerSize, the result is the 10 payload bytes.
                        result = new byte[header.mSize - header.mDataOffset - 4];
                        System.arraycopy(readBuffer, header.mDataOffset, result, 0, result.length);
                    } else {
                        reportError(3, true, "DoExecRecvPacked ErrorCRC");
                    }
                    logAt(4, "doExecRecvPackedE");
                    return result;
                } else if (verbose) {
                    logAt(4, "ErrorCrcHeader");
                }
            } else {
                // Counts bytes skipped while hunting for a sign byte; the count is logged only
                // once a header passes.
                seekHeadCount++;
            }
            resetStream();
            skipBytes(1);
        } while (true);
    }

    /**
     * The size must leave room for the header and the 4 CRC bytes and must fit readBuffer once the
     * CRC is excluded. The data offset must fall before the CRC.
     */
    private boolean hasValidPacketSize(long size, long dataOffset, int headerSize) {
        return size >= headerSize + 4L && size - 4L <= readBuffer.length
                && dataOffset >= 0 && dataOffset < size - 4L;
    }

    /**
     * Module command 2 with cmd 0 stops the ECG stream, mirroring startEcgReceiving's cmd 1.
     * Success requires validateModuleResponse to accept the reply.
     */
    private boolean stopEcgReceiving() {
        EcgModuleStructs.CmdRq cmdRq = new EcgModuleStructs.CmdRq();
        TcComStructs.ModuleDataHeaderRqRec header = new TcComStructs.ModuleDataHeaderRqRec();
        header.mType = 177;
        header.mModuleCode = 2;
        header.mFlags = 3;
        header.mDataToRead = 8;
        header.mReadTimeout = 1000;
        cmdRq.mT = 2;
        cmdRq.mCmd = 0;
        byte[] packet = new byte[header.getSize() + cmdRq.getSize()];
        header.write(packet);
        cmdRq.write(packet, header.getSize(), cmdRq.getSize());
        appendCrc32(packet, header.getSize(), cmdRq.getSize());
        logAt(3, "SendPacket StopEcgRecv");
        writePacket(packet);

        boolean isOk = false;
        packet = receivePacket();
        if (packet != null && validateModuleResponse(packet)) {
            isOk = true;
        }
        if (!isOk) {
            logAt(2, "StopEcgRecv error");
        }
        return isOk;
    }

    /**
     * Little-endian unsigned 32-bit read: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    private long readUInt32(byte[] buffer, int index) {
        long value = (long) (buffer[index] & 0xff);
        value |= (buffer[index + 1] & 0xff) << 8;
        value |= (buffer[index + 2] & 0xff) << 16;
        value |= (long) (buffer[index + 3] & 0xff) << 24 & 0xffffffffL;
        return value;
    }

    /**
     * A short skip is only logged; readPacket depends on single-byte skips to resynchronise.
     */
    private void skipBytes(long count) {
        try {
            if (streamIn.skip(count) != count) {
                Log.e(logTag, "skipped != byteCount");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the current read position so resetStream can rewind readPacket to the start of a
     * candidate header.
     */
    private void markStream() {
        streamIn.mark(0);
    }

    /**
     * Reads into readBuffer from index 0, overwriting the previous frame.
     */
    private int readHeader(int byteCount) {
        return readStreamFully(readBuffer, 0, byteCount);
    }

    /**
     * Loops until byteCount bytes arrive or read returns a negative value for end of stream. A
     * read that ends early returns less than byteCount, which the callers treat as a failed read.
     * An IOException returns 0.
     */
    private int readStreamFully(byte[] buffer, int offset, int byteCount) {
        int nReadFull = 0;
        int n = byteCount;
        int ret;
        try {
            if (verbose) logAt(4, String.format(Locale.US, "DoRead1 %d %d", byteCount, streamIn.available()));
            do {
                ret = streamIn.read(buffer, offset + nReadFull, n);
                n -= ret;
                nReadFull += ret;
                if (verbose) logAt(4, String.format(Locale.US, "mCircularStreamIn.read %d %d", n, ret));
            } while (n > 0 && ret >= 0);
            logAt(5, ">");
            logBytes(5, buffer, offset, ret);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return nReadFull;
    }

    private void resetStream() {
        try {
            streamIn.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sum of the bytes from offset up to end (exclusive), modulo 256. Signed bytes give the same
     * low 8 bits as unsigned ones: 0x10, 0x01 and 0xFF sum to 16 + 1 - 1 = 16.
     */
    private int checksum8(byte[] buffer, int offset, int end) {
        int result = 0;
        for (int i = offset; i < end; i++) {
            result += buffer[i];
        }
        return result & 0xff;
    }

    /**
     * Discards everything already buffered and marks the new position, so bytes from earlier
     * exchanges are not read as the answer to the next request. It runs before loading parameters
     * and before starting a stream.
     */
    private void purgeInputStream() {
        Log.e(logTag, "purgeComm");
        try {
            int availableBytes = streamIn.available();
            long skipBytes = streamIn.skip(availableBytes);
            if (skipBytes != availableBytes) Log.e(logTag, "skipped != available");
            streamIn.mark(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to connect state 7 and resets firmwareRetried before the bootloader transfer.
     */
    private boolean updateFirmware(InputStream firmwareIn) {
        onConnectStateChanged(7);
        boolean success;
        firmwareRetried = false;

        success = sendBootloaderFirmware(firmwareIn);
        return success;
    }

    /**
     * Bootloader sequence: publish 10554, send command 115 with a 10 s timeout, wait up to three 5
     * s periods for the connect state to leave 2, send the file, then send command 113. The inner
     * finally always sends 119 and waits 4 s, even after an early return. The outer finally always
     * publishes 10555, with arg1 1 when connectionLost was set because the state stayed 2 through
     * the wait, and 0 otherwise.
     */
    private boolean sendBootloaderFirmware(InputStream firmwareIn) {
        boolean connectionLost = false;
        try {
            sendMessage(Message.obtain(null, 10554));
            logAt(3, "COMMAND_START_BOOTLOADER");
            timeoutMs = 10000;
            int resCode = sendCommandResultCode(115);
            if (resCode != 17) {
                reportError(6, true,
                        "doExecSendCommandResCode(TcComStructs.COMMAND_START_BOOTLOADER) != TcComStructs.RES_CODE_OK "
                        + resCode);
            }
            try {
                logAt(3, "doSendFwFile");
                // wait while the recorder restarts into the bootloader
                int attempt = 0;
                while (attempt < 3) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException ignore) {
                    }
                    if (getConnectState() != 2) {
                        break;
                    }
                    attempt++;
                }
                if (getConnectState() == 2) {
                    connectionLost = true;
                    return false;
                }
                if (!sendFirmwareFile(firmwareIn, false)) {
                    Log.e(logTag, "doSendFwFile false");
                    return false;
                }
                logAt(3, "COMMAND_END_BOOTLOADER");
                resCode = sendCommandResultCode(113);
                if (resCode != 17) {
                    reportError(6, true,
                            "doExecSendCommandResCode(TcComStructs.COMMAND_END_BOOTLOADER) != RES_CODE_OK "
                            + resCode);
                }
                return true;
            } finally {
                logAt(3, "COMMAND_START_FW1");
                int startResCode = sendCommandResultCode(119);
                if (startResCode != 17) {
                    reportError(6, true,
                            "doExecSendCommandResCode(TcComStructs.COMMAND_START_FW1) != RES_CODE_OK "
                            + startResCode);
                }
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException ignore) {
                }
            }
        } finally {
            sendMessage(Message.obtain(null, 10555, connectionLost ? 1 : 0, 0));
        }
    }

    /**
     * ECG-module variant: command 121, then the file with ecgModule true. 10557 is published
     * whatever the transfer result.
     */
    private void sendEcgBootloader(InputStream firmwareIn) {
        try {
            sendMessage(Message.obtain(null, 10554));
            timeoutMs = 10000;
            int resCode = sendCommandResultCode(121);
            if (resCode != 17) {
                reportError(6, true,
                        "doExecSendCommandResCode(TcComStructs.COMMAND_START_ECG_BOOTLOADER) != RES_CODE_OK " + resCode);
            }
            sendFirmwareFile(firmwareIn, true);
        } finally {
            sendMessage(Message.obtain(null, 10557));
        }
    }

    /**
     * Streams the firmware in chunks, resending each until it is acknowledged. The first chunk is
     * 64 bytes and later ones up to 1024, so a 2112-byte image goes as 64, 1024 and 1024. attempt
     * counts sends of the current chunk: result 17 resets it to 0 and advances position, and a
     * fifth unacknowledged send returns false. Each send is followed by a 500 ms pause, a rejected
     * code adds 1500 ms, and 10556 publishes position and total after every acknowledged chunk.
     */
    private boolean sendFirmwareFile(InputStream firmwareIn, boolean ecgModule) {
        timeoutMs = 20000;
        try {
            TcComStructs.FileDataRec packetRec = new TcComStructs.FileDataRec();
            packetRec.mPos = -1;
            int totalSize = firmwareIn.available();
            int position = 0;
            int chunkSize = 0;
            int attempt = 0;
            while (firmwareIn.available() > 0 || attempt > 0) {
                // read the next chunk only after the previous one was acknowledged
                if (attempt == 0) {
                    int toRead = position == 0 ? 64 : Math.min(1024, firmwareIn.available());
                    chunkSize = firmwareIn.read(packetRec.mData, 0, toRead);
                    packetRec.mType = 172;
                    if (position == 0 && ecgModule) {
                        // For the ECG module, the first chunk carries the total size with the top
                        // bit set instead of position 0; for 40000 bytes that is 0x80009C40.
                        packetRec.mPos = Integer.MIN_VALUE + totalSize;
                    } else {
                        packetRec.mPos = position;
                    }
                    packetRec.mSize = chunkSize;
                }
                logAt(3, "SendPacket FileData pos " + position);
                // Frames the stored record shortened by the unfilled part of mData, so only
                // chunkSize data bytes go out.
                writePacketFrame(packetRec.store(), 0, packetRec.getSize() + chunkSize - packetRec.mData.length);
                if (position == 0) {
                    resetTimeout();
                }
                attempt++;
                byte[] packet = receivePacket();
                if (packet != null && packet.length > 0) {
                    resetTimeout();
                    int resCode = parseResultCode(packet);
                    if (resCode != 17) {
                        reportError(6, true,
                                String.format(Locale.US, "doSendFwFile RecvPacketResCode != cResCodeOk %02X", resCode));
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignore) {
                        }
                    } else {
                        attempt = 0;
                    }
                }
                if (attempt > 4) {
                    logAt(2, "attempt > 4");
                    return false;
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ignore) {
                }
                if (attempt == 0) {
                    position += chunkSize;
                    sendMessage(Message.obtain(null, 10556, position, totalSize, null));
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Command 118. A result of 17 clears the timeout, and 10553 is published whatever the result.
     */
    private void sendStartFirmwareCommand() {
        int resCode = sendCommandResultCode(118);
        if (resCode == 17) {
            resetTimeout();
        } else {
            reportError(6, true,
                    "doExecSendCommandResCode(TcComStructs.COMMAND_START_FW0) != TcComStructs.RES_CODE_OK " + resCode);
        }
        sendMessage(Message.obtain(null, 10553));
    }

    /**
     * logLevel 0 suppresses the message; errors are logged at level 1 and other messages at level
     * 3.
     */
    private void logByLevel(int logLevel, boolean isError, String message) {
        if (logLevel > 0) {
            if (isError) {
                logAt(1, message);
            } else {
                logAt(3, message);
            }
        }
    }

    /**
     * An error discards all buffered input and calls abort on the device manager, so leftover
     * bytes are not parsed as the next reply; the message is then logged.
     */
    private void reportError(int logLevel, boolean isError, String message) {
        if (isError) {
            circularBuffer.clear();
            if (deviceManager != null) deviceManager.abort();
        }
        logByLevel(logLevel, isError, message);
    }

    private void writePacket(byte[] data) {
        writePacketFrame(data, 0, data.length);
    }

    /**
     * Builds the frame layout that readPacket expects on the way back. The header has sign 16,
     * version 1, class 42, a data offset equal to the header size and a total size of header +
     * payload + 4. The payload follows, then a CRC32 over everything before it. The 8-bit header
     * sum goes into the header's last byte after the header is written.
     */
    private void writePacketFrame(byte[] data, int offset, int count) {
        TcComStructs.PcePacketHeaderRec header = new TcComStructs.PcePacketHeaderRec();
        int headerSize = header.getSize();

        header.mSign = 16;
        header.mHeaderVer = 1;
        header.mSize = headerSize + count + 4;
        header.mDataOffset = headerSize;
        header.mClass = 42;

        byte[] packet = new byte[header.mSize];

        header.write(packet);
        // headerCrc
        packet[headerSize - 1] = (byte) checksum8(packet, 0, headerSize - 1);
        if (verbose)
            logBytes(4, packet, 0, headerSize - 1);
        if (verbose)
            logAt(4, "Crc " + (int) packet[headerSize - 1] + " " + headerSize);

        System.arraycopy(data, offset, packet, headerSize, count);
        // CRC 32
        appendCrc32(packet, 0, packet.length);
        sendPacket(packet);
    }

    private void sendPacket(byte[] packet) {
        writeToDevice(packet, 0, packet.length);
    }

    /**
     * Writes are dropped with a log line when no device manager exists yet.
     */
    private void writeToDevice(byte[] packet, int offset, int count) {
        if (verbose) {
            logAt(4, String.format(Locale.ROOT, "write %d", count));
        }
        if (deviceManager != null) {
            deviceManager.write(packet, offset, count);
        } else {
            Log.e(logTag, "BtDeviceManager == null");
        }
        logBytes(5, packet, offset, count);
    }

    /**
     * count includes the four CRC bytes at its end: the CRC covers count - 4 bytes from offset and
     * is stored little-endian in the last four.
     */
    private void appendCrc32(byte[] data, int offset, int count) {
        long crc = TcCommunicatorUtils.stm32SoftCrc32(data, offset, count - 4);
        data[offset + count - 4] = (byte) ((crc & 0xff));
        data[offset + count - 3] = (byte) ((crc & 0xff00) >> 8);
        data[offset + count - 2] = (byte) ((crc & 0xff0000) >> 16);
        data[offset + count - 1] = (byte) ((crc & 0xff000000) >> 24);
    }

    /**
     * The sample cursor moves to mStartSample + mEcgDataCnt even for an empty reply; start 1000
     * with 250 samples makes the next request start at 1250. Only replies with samples are queued
     * to the processor and return true.
     */
    private boolean handleEcgDataResponse(byte[] packet, int dataOffset, int dataSize) {
        EcgModuleStructs.EcgDataCmdRsp ecgDataCmdRsp = new EcgModuleStructs.EcgDataCmdRsp();
        ecgDataCmdRsp.load(packet, dataOffset, dataSize);
        if (verbose) logAt(4, String.format(Locale.US, "lEcgDataRsp.Cnt = %d", ecgDataCmdRsp.mEcgDataCnt));
        this.ecgSampleCursor = ecgDataCmdRsp.mStartSample + ecgDataCmdRsp.mEcgDataCnt;
        if (ecgDataCmdRsp.mEcgDataCnt > 0) {
            this.signalProcessor.enqueuePacket(packet, dataOffset, dataSize);
            return true;
        }
        logAt(4, "ecgDataCmdRsp.mEcgDataCnt = 0");
        return false;
    }

    /**
     * Type 168 with at least two bytes is an event: the timeout is cleared, the code in the second
     * byte is handled, and the code is forwarded as 10560 in arg1.
     */
    private boolean handleEventPacket(byte[] packet) {
        boolean eventReceived = false;
        int typeCode = packet != null && packet.length > 0 ? packet[0] & 0xff : 0;
        if (typeCode == 168 && packet.length >= 2) {
            resetTimeout();
            eventReceived = true;
            int eventCode = packet[1] & 0xff;
            Log.e(logTag, "MESSAGE_EVENT_OCCURRED " + eventCode);
            handleEventCode(eventCode);
            sendMessage(Message.obtain(null, 10560, eventCode, -1, null));
        }
        return eventReceived;
    }

    /**
     * Sends the ECG module configuration built by fillEcgConfigRequest and returns
     * validateModuleResultCode's result, or -1 without parameters. ecgSetupNeeded is cleared even
     * when the reply is bad, so receiveEcgData does not retry a failed setup on its own.
     */
    private int setupEcg() {
        Log.v(logTag, "setupEcg()");
        if(parameters == null || parameters.ecgConfiguration == null) {
            Log.e(logTag, "mParameters == null");
            return -1;
        }

        EcgModuleStructs.CmdConfigRq cmdConfigRq;
        TcComStructs.ModuleDataHeaderRqRec header;

        header = new TcComStructs.ModuleDataHeaderRqRec();
        cmdConfigRq = new EcgModuleStructs.CmdConfigRq();
        header.mType = 177;
        header.mModuleCode = 2;
        header.mFlags = 3;
        header.mDataToRead = 8;
        header.mReadTimeout = 1000;
        fillEcgConfigRequest(cmdConfigRq);
        cmdConfigRq.mT = 1;

        byte[] packet = new byte[header.getSize() + cmdConfigRq.getSize()];
        header.write(packet);
        cmdConfigRq.write(packet, header.getSize(), cmdConfigRq.getSize());
        appendCrc32(packet, header.getSize(), cmdConfigRq.getSize());
        logAt(3, "SendPacket SetupEcg");
        writePacket(packet);
        packet = receivePacket();

        ecgSetupNeeded = false;
        return validateModuleResultCode(packet);
    }

    /**
     * Connection bootstrap, run by message 1, and its order matters. Recorder info gates
     * everything. Recording state and investigation params are read before checkFirmwareUpdate,
     * which skips updates while recording or on a study. recorderInfo is stored in parameters
     * before reloadPreferences needs it. Finally parameters, battery status and recording state
     * are published, and state 5 is entered, which re-arms the battery poll. Sync then starts if
     * enabled, and a holter-file check is queued.
     */
    private void loadParameters() {
        Log.e(logTag, "getParams");

        purgeInputStream();

        requestRecorderInfo();
        if(recorderInfo == null) {
            Log.e(logTag, "mRecorderInfo == null");
            stop();
            return;
        }
        if (recorderInfo.variableFlashCapacity()) {
            recorderInfo.setFlashCapacity(fetchFileSystemCapacity());
        }
        if (recorderInfo.getSupportedStudy() || recorderInfo.getSupportedHolter()) {
            requestRecordingState();
            requestInvParams();
        }

        checkFirmwareUpdate();
        parameters = new TcParameters();
        requestConfiguration();
        if (deviceSettings != null && deviceSettings.currentDateTime != null) {
            // Seconds between device and phone clocks. A drift beyond 3 s, or a language different
            // from the phone's, triggers sendConfiguration, which also stamps the current time. A
            // device 5 s behind gives -5, so it is corrected.
            long dateDif = TimeUnit.MILLISECONDS.toSeconds(deviceSettings.currentDateTime.getTime() - Calendar.getInstance().getTime().getTime());
            if (!TextUtils.equals(deviceSettings.languageCode, Locale.getDefault().getLanguage()) || Math.abs(dateDif) > 3) {
                deviceSettings.languageCode = Locale.getDefault().getLanguage();
                sendConfiguration(deviceSettings);
            }
        }
        if (parameters != null) {
            parameters.recorderInfo = recorderInfo;
            parameters.deviceSettings = deviceSettings;
        }

        reloadPreferences();
        if (parameters != null) ecgConfig = parameters.ecgConfiguration;

        if (recorderInfo != null && recorderInfo.getSupportedStudy()) {
            // When the device reports no mode or mode 0, the saved preference (default 1) is used
            // if the recorder supports it; otherwise the first mode from getSupportedModes is
            // used.
            if (!requestOperationMode() || ecgConfig.operationMode == 0) {
                if(recorderInfo == null)
                    return;
                Set<Integer> operationModes = recorderInfo.getSupportedModes();
                int curMode = preferences.getInt("operation_mode", 1);
                if (!operationModes.contains(curMode)) {
                    ecgConfig.operationMode = operationModes.iterator().next();
                } else {
                    ecgConfig.operationMode = curMode;
                }
            }
            saveOperationModePref(ecgConfig);
            // Mode 1 skips reading ECG and holter params from the device.
            if (ecgConfig.operationMode != 1) {
                requestEcgParams();
            }

            requestPatientInfo();
            requestDoctorInfo();
            if(parameters == null) return;
            parameters.patientInfo = patientInfo;
            parameters.invParams = invParams;
        }
        if (recorderInfo != null && recorderInfo.getSupportedHolter() && ecgConfig.operationMode != 1) {
            requestHolterParams();
        }

        updateSignalProcessor();
        requestBatteryStatus();
        sendMessage(Message.obtain(null, 10552, -1, -1, parameters));
        sendMessage(Message.obtain(null, 10559, -1, -1, this.batteryStatus));
        sendMessage(Message.obtain(null, 10561, -1, -1, recordingState));
        onConnectStateChanged(5);
        if (syncEnabled) {
            requestProcessFiles();
        }
        scheduleStatusPoll();
    }

    /**
     * Checks for newer firmware, first for the main module (1) and then for the ECG module (4),
     * and skips both while recording or on a study. A successful main update leads to onConnected
     * and a full reload, except for model DC12010, which publishes 10553 instead; a failure
     * publishes 10566. On the first DC12010 match only the start-firmware command is sent and
     * firmwareRetried set, so the update itself runs on a later load. Without recorder info the
     * connection is stopped.
     */
    private void checkFirmwareUpdate() {
        InputStream firmwareIn;
        int resId;
        if (recorderInfo == null || recorderInfo.getInfoRec() == null) {
            Log.e(logTag, "Error mRecorderInfo " + recorderInfo);
            stop();
            return;
        }
        if (recordingState != null && recordingState.recording) return;
        if (invParams != null && invParams.isRecorderOnStudy()) return;
        resId = findFirmwareResource(
                recorderInfo.getInfoRec().mModel, recorderInfo.getInfoRec().mModification,
                recorderInfo.getInfoRec().mFwVersion, 1);

        if (resId > 0) {
            Log.e(logTag, "mFwVersion " + recorderInfo.getInfoRec().mFwVersion);
            boolean requestedRetry = "DC12010".equals(recorderInfo.getModelIdStr());
            if (requestedRetry && !firmwareRetried) {
                // dc12010 hack
                sendStartFirmwareCommand();
                firmwareRetried = true;
                return;
            }
            firmwareIn = context.getResources().openRawResource(resId);
            boolean success = updateFirmware(firmwareIn);
            if (!success) {
                Log.e(logTag, "updateFirmware false");
                sendMessage(Message.obtain(null, 10566));
                return;
            } else if(requestedRetry) {
                sendMessage(Message.obtain(null, 10553));
                return;
            } else {
                onConnected();
                return;
            }
        }

        if (recorderInfo != null && recorderInfo.getInfoRec() != null) {
            resId = findFirmwareResource(
                    recorderInfo.getInfoRec().mModel, recorderInfo.getInfoRec().mModification,
                    recorderInfo.getInfoRec().mFwEcgModuleVersion, 4);
            if (resId > 0) {
                firmwareIn = context.getResources().openRawResource(resId);
                onConnectStateChanged(7);
                sendEcgBootloader(firmwareIn);
            }
        } else {
            Log.e(logTag, "Error Update mRecorderInfo " + recorderInfo);
            stop();
        }
    }

    /**
     * Stores the four upload switches; the listener registered in the constructor can re-apply
     * them to parameters.
     */
    private void saveUploadPrefs(EcgConfiguration ecgConfig) {
        Log.i(logTag, "setEcgConfiguration");
        if(ecgConfig == null) {
            Log.e(logTag, "ecgConfiguration == null");
            return;
        }

        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("auto_upload_tc", ecgConfig.autoSendTc);
        edit.putBoolean("auto_upload_email", ecgConfig.autoSendEmail);
        edit.putBoolean("auto_upload_drive", ecgConfig.autoSendDrive);
        edit.putBoolean("auto_upload_processing", ecgConfig.autoSendCardiolyse);

        edit.apply();
    }

    /**
     * Normalises cable and filters before storing, so the saved defaults fit the connected
     * recorder. record_max_duration is stored as a string to match how applyPreferences reads it.
     */
    private void saveEcgPrefs(EcgConfiguration ecgConfiguration) {
        Log.i(logTag, "setEcgConfiguration");
        if(ecgConfiguration == null) {
            Log.e(logTag, "ecgConfiguration == null");
            return;
        }
        checkEcgConfiguration(ecgConfiguration);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("def_meas_freq", ecgConfiguration.measFreq);
        edit.putInt("def_cable_code", ecgConfiguration.cableCode);
        edit.putString("record_max_duration", Integer.toString(ecgConfiguration.prefRecordDuration));
        edit.putInt("record_preliminary_duration", ecgConfiguration.preliminaryDuration);
        edit.putBoolean("record_preliminary_checked", ecgConfiguration.preliminaryChecked);
        edit.putInt("filterCodeCable", ecgConfiguration.filterCodeCable);
        edit.putInt("filterCodeFinger", ecgConfiguration.filterCodeFinger);
        edit.putBoolean("record_on_alarm", ecgConfiguration.recordOnAlarm);

        edit.apply();
    }

    /**
     * Module command 2 with cmd 1 starts ECG sampling; parseEcgStartResponse checks the reply.
     */
    private int startEcgReceiving() {
        Log.v(logTag, "startEcgRecv()");
        EcgModuleStructs.CmdRq cmdRq = new EcgModuleStructs.CmdRq();
        TcComStructs.ModuleDataHeaderRqRec header = new TcComStructs.ModuleDataHeaderRqRec();
        header.mType = 177;
        header.mModuleCode = 2;
        header.mFlags = 3;
        header.mDataToRead = 8;
        header.mReadTimeout = 1000;
        cmdRq.mT = 2;
        cmdRq.mCmd = 1;
        byte[] packet = new byte[header.getSize() + cmdRq.getSize()];
        header.write(packet);
        cmdRq.write(packet, header.getSize(), cmdRq.getSize());
        appendCrc32(packet, header.getSize(), cmdRq.getSize());
        logAt(3, "SendPacket StartEcgRecv");
        writePacket(packet);
        packet = receivePacket();

        return parseEcgStartResponse(packet);
    }

    /**
     * Validates a module reply and returns its command result or a negative code: -1 no packet, -2
     * not a module response (178), -3 non-zero flags, -4 too short, -5 module CRC mismatch, -6 not
     * a configuration response (129). The module CRC covers the bytes after the module header up
     * to the last four. A configuration response also resets the signal processor, so samples
     * under the new setup start fresh.
     */
    private int validateModuleResultCode(byte[] packet) {
        if(packet == null) return -1;
        EcgModuleStructs.CmdRsp cmdRsp = new EcgModuleStructs.CmdRsp();
        TcComStructs.ModuleDataHeaderRsRec header = new TcComStructs.ModuleDataHeaderRsRec();
        header.load(packet, 0, header.getSize());

        if (header.mType != 178) {
            reportError(6, true, "header.mType != TcComStructs.TYPE_MODULE_DATA_RS " + header.mType);
            return -2;
        }
        if (header.mFlags != 0) {
            reportError(3, true, "ErrorCrc1 " + header.mFlags);
            return -3;
        }
        if (packet.length < 4) {
            reportError(4, true, "Error Size");
            return -4;
        }
        int size = packet.length - header.getSize();
        long valueA = readUInt32(packet, packet.length - 4);
        long crc = TcCommunicatorUtils.stm32SoftCrc32(packet, header.getSize(), size - 4);

        if (crc != valueA) {
            reportError(3, true, "ErrorCrc2");
            return -5;
        }
        if ((packet[header.getSize()] & 0xff) == 129) {
            cmdRsp.load(packet, header.getSize(), packet.length - header.getSize());
            resetTimeout();
            signalProcessor.reset();
            return cmdRsp.mCmd;
        }
        return -6;
    }

    /**
     * Same checks as validateModuleResultCode, but expects response type 130 and leaves the signal
     * processor alone.
     */
    private int parseEcgStartResponse(byte[] packet) {
        if(packet == null) return -1;
        EcgModuleStructs.CmdRsp cmdRsp = new EcgModuleStructs.CmdRsp();
        TcComStructs.ModuleDataHeaderRsRec header = new TcComStructs.ModuleDataHeaderRsRec();
        header.load(packet, 0, header.getSize());

        if (header.mType != 178) {
            reportError(6, true, "header.mType != TcComStructs.TYPE_MODULE_DATA_RS " + header.mType);
            return -2;
        }
        if (header.mFlags != 0) {
            reportError(3, true, "ErrorCrc1 " + header.mFlags);
            return -3;
        }
        if (packet.length < 4) {
            reportError(4, true, "Error Size");
            return -4;
        }
        int size = packet.length - header.getSize();
        long valueA = readUInt32(packet, packet.length - 4);
        long crc = TcCommunicatorUtils.stm32SoftCrc32(packet, header.getSize(), size - 4);

        if (crc != valueA) {
            reportError(3, true, "ErrorCrc2");
            return -5;
        }
        if ((packet[header.getSize()] & 0xff) == 130) {
            cmdRsp.load(packet, header.getSize(), packet.length - header.getSize());
            resetTimeout();
            return cmdRsp.mCmd;
        }
        return -6;
    }

    /**
     * Accepts only the listed module data response types and hands them to handleEcgDataResponse.
     * That result, true only when samples arrived, is returned, so an empty data reply does not
     * reset failedAttempts in receiveEcgData.
     */
    private boolean validateModuleResponse(byte[] packet) {
        new EcgModuleStructs.CmdRsp();
        TcComStructs.ModuleDataHeaderRsRec header = new TcComStructs.ModuleDataHeaderRsRec();
        header.load(packet, 0, header.getSize());

        if (header.mType != 178) {
            reportError(6, true, "header.mType != TcComStructs.TYPE_MODULE_DATA_RS " + header.mType);
            return false;
        }
        if (header.mFlags != 0) {
            reportError(3, true, "ErrorCrc1 " + header.mFlags);
            return false;
        }
        if (packet.length < 4) {
            reportError(4, true, "Error Size");
            return false;
        }
        int size = packet.length - header.getSize();
        long valueA = readUInt32(packet, packet.length - 4);
        if (TcCommunicatorUtils.stm32SoftCrc32(packet, header.getSize(), size - 4) != valueA) {
            reportError(3, true, "ErrorCrc2");
            return false;
        }
        int responseType = packet[header.getSize()] & 0xff;
        switch (responseType) {
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 137:
            case 138:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
                logAt(4, "DATA_RSP ok");
                resetTimeout();
                return handleEcgDataResponse(packet, header.getSize(), packet.length - header.getSize());
            default:
                reportError(6, true, "ErrorUnknown Type " + responseType);
                return false;
        }
    }

    /**
     * Maps a cable code to the module's sampling mode, with 0 for unlisted cables; cable 13, for
     * example, maps to 15. fillEcgConfigRequest and updateSignalProcessor both use it, so the
     * module and the processor get the same mode.
     */
    private int getSamplingMode(int cableCode) {
        int samplingModeCode = 0;
        switch (cableCode) {
            case 1:
            case 2:
                samplingModeCode = 11;
                break;
            case 3:
            case 4:
            case 8:
                samplingModeCode = 13;
                break;
            case 9:
            case 10:
            case 16:
            case 17:
                samplingModeCode = 7;
                break;
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
                samplingModeCode = 4;
                break;
            case 13:
            case 19:
                samplingModeCode = 15;
                break;
            case 20:
            case 21:
                samplingModeCode = 9;
                break;
            case 22:
            case 23:
                samplingModeCode = 16;
                break;
            default:
                break;
        }
        return samplingModeCode;
    }

    /**
     * Translates ecgConfiguration into the module request, masking the filter code with the
     * recorder's supported filters first. Sample rate: 500 Hz gives 1 with filter bit 0x1 and 3
     * without, 1000 Hz gives 4, and any other frequency gives 0 with bit 0x1 and 2 without. For
     * 250 Hz with filter code 0x43 the code is 0.
     */
    private void fillEcgConfigRequest(EcgModuleStructs.CmdConfigRq mECGconfigurationRQ) {
        EcgConfiguration ecgConfiguration = parameters.ecgConfiguration;
        int measFreq = ecgConfiguration.measFreq;
        int filterCode = ecgConfiguration.getFilterCode() & parameters.recorderInfo.getSupportedFilters();
        int cableCode = parameters.ecgConfiguration.cableCode;

        int sampleRateCode;
        if (measFreq == 500) {
            sampleRateCode = (filterCode & 1) > 0 ? 1 : 3;
        } else if (measFreq == 1000) {
            sampleRateCode = 4;
        } else if ((filterCode & 1) > 0) {
            sampleRateCode = 0;
        } else {
            sampleRateCode = 2;
        }

        mECGconfigurationRQ.mSamplingMode = getSamplingMode(cableCode);
        mECGconfigurationRQ.mLeadsMode = 4;
        mECGconfigurationRQ.mLeadsSensitivity = 3;
        for (EcgModuleStructs.ChannelCfgRec channelCfg : mECGconfigurationRQ.mChannelCfgArray) {
            channelCfg.mChannelMode = 0;
            channelCfg.mChannelGain = 1;
        }
        mECGconfigurationRQ.mSampleRate = sampleRateCode;
        mECGconfigurationRQ.mPacemakerX = 0L;
        mECGconfigurationRQ.mPacemakerY = 0L;
        mECGconfigurationRQ.mPacemakerZ = 0L;
        mECGconfigurationRQ.mPacemakerGain = 0L;
        // High-pass choice: later checks override earlier ones, so 0x200 beats 0x40, which beats
        // 0x80, which beats 0x100; with none set the value stays 1. Bit 0x8 then adds flag 0x80.
        // Filter code 0x43 gives 0, while 0x603 gives 3.
        mECGconfigurationRQ.mHighPassFilter = 1;
        if ((filterCode & 0x100) > 0)
            mECGconfigurationRQ.mHighPassFilter = 2;
        if ((filterCode & 0x80) > 0)
            mECGconfigurationRQ.mHighPassFilter = 1;
        if ((filterCode & 0x40) > 0)
            mECGconfigurationRQ.mHighPassFilter = 0;
        if ((filterCode & 0x200) > 0)
            mECGconfigurationRQ.mHighPassFilter = 3;
        if ((filterCode & 8) > 0)
            mECGconfigurationRQ.mHighPassFilter |= 0x80;
        // Mains filter defaults to 2; bit 0x2 selects 0 and bit 0x4 selects 1, the latter winning
        // when both are set.
        mECGconfigurationRQ.mMainsFilter = 2;
        if ((filterCode & 2) > 0)
            mECGconfigurationRQ.mMainsFilter = 0;
        if ((filterCode & 4) > 0)
            mECGconfigurationRQ.mMainsFilter = 1;
        // Bit 0x400 sets the finger filter value to 0; without it the value is 1.
        mECGconfigurationRQ.mFingerFilter = (filterCode & 0x400) > 0 ? 0 : 1;
        int samplingModeCode = mECGconfigurationRQ.mSamplingMode;
        // The tremor filter base is 2, except for sampling modes 15 and 4 where it is 0. Bits 0x10
        // and 0x20 each add their own flag plus 0x40.
        int tremorFilter = samplingModeCode != 15 && samplingModeCode != 4 ? 2 : 0;
        mECGconfigurationRQ.mTremorFilter = tremorFilter;
        if ((filterCode & 0x10) > 0)
            mECGconfigurationRQ.mTremorFilter = tremorFilter | 0x10 | 0x40;
        if ((filterCode & 0x20) > 0)
            mECGconfigurationRQ.mTremorFilter = mECGconfigurationRQ.mTremorFilter | 0x20 | 0x40;
        mECGconfigurationRQ.mRespirationFrequency = 0;
        mECGconfigurationRQ.mRespirationPhase = 10;
        mECGconfigurationRQ.mRespirationGain = 2;
    }

    /**
     * Pushes cable, frequency, encode mode and resolution from parameters.ecgConfiguration into
     * the signal processor, and does nothing before parameters and recorderInfo exist. The
     * resolution takes the configured filter code, while the sample mode takes the recorder's
     * supported filter mask.
     */
    private void updateSignalProcessor() {

        if(parameters == null)
            return;

        if(recorderInfo == null)
            return;

        EcgConfiguration ecgConfig = parameters.ecgConfiguration;
        int measFreq = ecgConfig.measFreq;
        int cableCode = ecgConfig.cableCode;
        int accuracyCode = ecgConfig.getFilterCode();
        int encodeMode = getSamplingMode(cableCode);

        int supportedFilters = recorderInfo.getSupportedFilters();

        signalProcessor.setLeadMode(cableCode);
        signalProcessor.setMeasurementFrequency(measFreq);
        signalProcessor.setEncodeMode(encodeMode);
        signalProcessor.setResolution(accuracyCode);
        // the finger filter is only kept for the finger cable
        int sampleFilters = cableCode != 13 ? supportedFilters & ~0x400 : supportedFilters;
        signalProcessor.setSampleMode(sampleFilters);
    }

    /**
     * Handles device events that arrive inside receivePacket. 1 trims the processor's time history
     * to its duration. 2 queues a sync step when enabled and re-reads the recording state. 4
     * reloads everything, and 5 re-reads the recording state. Apart from 1, each only queues work,
     * since this runs in the middle of another request.
     */
    private void handleEventCode(int eventCode) {
        switch (eventCode) {
            case 1:
                int sendDuration = signalProcessor.getDuration();
                signalProcessor.trimTimeHistory(sendDuration);
                break;
            case 2:
                if (syncEnabled) {
                    requestProcessFiles();
                }
                requestRecorderReload();
                break;
            case 4:
                onConnected();
                break;
            case 5:
                requestRecorderReload();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the pending 1021 timeout on the main handler; called whenever a valid reply or event
     * arrives.
     */
    private void resetTimeout() {
        logAt(4, "resetTimeOut");
        handler.removeMessages(1021);
    }

    /**
     * Replaces any pending timeout with a new one. If no reset comes within timeout ms,
     * handleMessageEvent signals end-of-stream and the blocked read returns short.
     */
    private void scheduleTimeout(long timeout) {
        handler.removeMessages(1021);
        handler.sendEmptyMessageDelayed(1021, timeout);
    }
}
