/*
 * Drives an exercise bike over a line-based command protocol, using either a Bluetooth link or a
 * simulated device chosen by a preference. Bytes arriving in onDataReceived go into a circular
 * buffer, and a BufferedReader reads that buffer line by line on the worker thread, so each
 * command sent through writeLine is followed by a blocking readLine. Every write schedules a
 * timeout message 1021 on the handler; a read cancels it, and if it fires first, abort signals end
 * of input on the buffer. Worker message 1, sent on connect, resets the bike, reads its ID and
 * builds Parameters. Message 2 runs the polling loop, which sends power or status commands,
 * records parsed samples and steers the load along the protocol. onAction calls from other threads
 * change mode, clock and pendingLoad, and the loop picks these up on its next pass.
 */
package com.dalvevan.telecardian.client.controllers.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BluetoothDeviceManager;
import com.dalvevan.telecardian.client.controllers.DeviceManager;
import com.dalvevan.telecardian.client.controllers.bike.MockKettlerDevice;
import com.dalvevan.telecardian.client.controllers.KettlerBikeDataProcessor;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.RecorderInfo;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeLoadList;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.models.kettler.KettlerData;
import com.dalvevan.telecardian.client.utils.CircularByteBuffer;
import com.dalvevan.telecardian.client.utils.WorkerThread;
import com.dalvevan.utils.StopWatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class KettlerCommunicator extends StreamCommunicator implements WorkerThread.Callback, DeviceManager.ReaderListener {
    private final static String TAG = "KettlerCommunicator";
    private final InputStream inputStream;
    /**
     * A 10 KiB ring that joins the device callback, which writes through outputStream, to the
     * worker thread's reader, which reads through inputStream.
     */
    private final CircularByteBuffer inputBuffer;
    private final OutputStream outputStream;
    private final HandlerClass handler = new HandlerClass(this);
    private final WorkerThread workerThread;
    /**
     * Delay in ms for the timeout armed by each write: 2000 normally, 6000 only while the reset
     * command is sent.
     */
    private int timeoutMs;
    private final SharedPreferences preferences;
    private final Context context;
    private final DeviceManager deviceManager;
    private final BufferedReader reader;
    /**
     * Holds 0 when idle, 1 while a stream attempt runs and 2 after a stop request; the retry
     * loop's finally always sets it back to 0.
     */
    private int streamState;
    private KettlerBikeRecorderInfo recorderInfo;
    private Parameters mParameters;
    private boolean usePulseOximeter;
    /**
     * The last load sent with PW. The loop sends PW only when pendingLoad differs from it, and
     * sendResetAndHello clears it so the load is sent again.
     */
    private int lastPower;
    /**
     * 0 after a timer reset, 1 started, 2 recovery with rebuilt timestamps, 3 samples no longer
     * recorded; onAction sets it and the loop reads it.
     */
    private int mode;
    private int lastTime;
    /**
     * Seconds subtracted from the clock in mode 2 so that sample times carry on from lastTime.
     */
    private int recoveryOffset;
    private boolean pulseInitRunning;
    private boolean protocolDirty;
    /**
     * Load the protocol asks for, written by setLoad and read by the loop under the same lock; 0
     * means no load is sent.
     */
    private int pendingLoad;
    private boolean stopRequested;
    private SignalDataProcessor signalProcessor;
    // every command sent to the bike ends with CR LF
    private byte[] lineEnding = {0x0D, 0x0A};
    /**
     * The what of the worker message being handled, or 0 when none; release checks it for 2 to
     * stop a running stream.
     */
    private int lastMessageWhat;

    private KettlerBikeDataProcessor bikeDataProcessor = new KettlerBikeDataProcessor();
    /**
     * Runs from stream start or the last timer reset; sample and blood-pressure times are taken
     * from it in whole seconds.
     */
    private StopWatch clock = new StopWatch(0L);

    public KettlerCommunicator(Context context, SharedPreferences preferences) {
        verbose = true;
        this.deviceType = 3;
        this.context = context;
        this.preferences = preferences;

        // The "bike_mock_device" setting puts the program's own simulated bike in place of Bluetooth.
        deviceManager = preferences.getBoolean("bike_mock_device", false) ? new MockKettlerDevice() : new BluetoothDeviceManager();
        deviceManager.setHandler(handler);
        deviceManager.setReaderListener(this);

        timeoutMs = 2000;

        // The worker thread calls handleMessage2, and its handler must exist before onConnected or
        // onStreamStart post messages 1 or 2.
        workerThread = new WorkerThread(this);
        Log.v(TAG, "mWorkerThread.start();");
        workerThread.start();
        workerThread.initHandler();

        inputBuffer = new CircularByteBuffer(10 * 1024);
        inputStream = inputBuffer.getInputStream();
        reader = new BufferedReader(new InputStreamReader(inputStream));
        outputStream = inputBuffer.getOutputStream();
    }

    /**
     * The path by which a timeout or stop reaches a readLine waiting on the worker thread: the
     * input buffer is marked as ended.
     */
    private void abort() {
        Log.e(TAG, "abort");
        inputBuffer.signalEof();
    }

    @Override
    public synchronized void connect() {
        if (!isAddressValid()) {
            return;
        }

        // The result comes back later as handler message 1 and goes through mapStateCode into
        // onConnectStateChanged.
        deviceManager.connect(address);
    }

    /**
     * Runs on the worker thread, so the blocking reads never run on the handler thread. Message 2
     * stays inside startStreamWithRetries until streaming ends, so lastMessageWhat reads 2 for
     * that whole time.
     */
    @Override
    public void handleMessage2(Message msg) {
        lastMessageWhat = msg.what;
        switch (msg.what) {
            case 1:
                requestRecorderId();
                initParameters();
                break;
            case 2:
                requestRecorderId();
                initParameters();
                startStreamWithRetries();
                break;
        }
        lastMessageWhat = 0;
    }

    /**
     * Allows up to 8 stream attempts, each after a 1 s pause and a purge of stale input.
     * readDataLoop returns true only on a requested stop, which ends the retries. streamState is 1
     * during an attempt and always returns to 0, even on an exception.
     */
    private void startStreamWithRetries() {
        int maxAttempts = 8;
        // When the oximeter is off, the loop replaces each sample's pulse with the signal
        // processor's getLeadCount.
        usePulseOximeter = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bike_use_pulse_oximeter", context.getResources().getBoolean(R.bool.default_bike_use_pulse_oximeter));
        mode = 0;
        stopRequested = false;
        protocolDirty = false;

        clock.reset();
        clock.start();

        try {
            for (int i = 0; i < maxAttempts; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

                // Drops any reply left over from a failed attempt, so it is not read as the answer
                // to the next command.
                purgeInput();

                setStateAndNotify(1);

                if (readDataLoop()) {
                    break;
                }
            }
        }
        finally {
            setStateAndNotify(0);
        }
    }

    /**
     * An IOException yields an empty string, which takes the parse branch in readDataLoop rather
     * than the null branch.
     */
    private String readLine() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Needs recorderInfo, so nothing is loaded before the bike ID has been read. The protocol JSON
     * from preferences becomes the load list, which applyProtocolLoad then applies.
     */
    private void applyBikeSettings() {
        if (mParameters != null && mParameters.bikeParameters != null && mParameters.recorderInfo != null) {
            mParameters.bikeParameters.submaxPulse = preferences.getInt("bike_submax_pulse", context.getResources().getInteger(R.integer.default_bike_submax_pulse));
            mParameters.bikeParameters.protocolKind = preferences.getInt("bike_protocol_kind", context.getResources().getInteger(R.integer.default_bike_protocol_kind));
            mParameters.bikeParameters.protocolString = preferences.getString("bike_protocol", context.getResources().getString(R.string.default_bike_protocol));
            mParameters.bikeParameters.protocol = new BikeProtocolPattern().fromJson(mParameters.bikeParameters.protocolString).getLoadList();
            applyProtocolLoad();
        } else {
            Log.e(TAG, "mParameters.ecgConfiguration == null " + mParameters);
        }
    }

    private void initParameters() {
        mParameters = new Parameters();
        mParameters.recorderInfo = recorderInfo;
        mParameters.bikeParameters = new BikeParameters();
        applyBikeSettings();
        // Listeners get the Parameters object even when the settings could not be applied.
        sendMessage(Message.obtain(null, 10552, -1, -1, mParameters));
    }

    /**
     * Sends one command and reads one line per pass. Returns false after three passes in a row
     * without a parsed sample (attemptNo above 2), so startStreamWithRetries tries again. Returns
     * true, clearing the flag, once stopRequested is seen. ACK, ERROR, RUN and null lines all
     * count as failed passes.
     */
    private boolean readDataLoop() {
        int attemptNo = 0;
        String dataString;
        KettlerData kettlerData;
        int timestamp;

        for (; ; ) {
            attemptNo++;

            // Set by onAction. The reset clears lastPower, so the current load is sent again with
            // PW below.
            if (protocolDirty) {
                sendResetAndHello();
                applyProtocolLoad();
                synchronized (this) {
                    protocolDirty = false;
                }
            }

            int load = 0;
            synchronized (this) {
                load = pendingLoad;
            }
            // A changed load is sent with PW instead of a status request, with 200 ms for the bike
            // to apply it. The reply is then read like any other line.
            if (load != 0 && load != lastPower) {
                lastPower = load;

                sendSetPower(lastPower);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                sendStartCommand();
            }

            dataString = readLine();

            // The read has ended, so the armed timeout must not fire later and abort the next
            // read.
            cancelTimeout();

            // Restores the normal delay after a reset has raised it to 6000.
            timeoutMs = 2000;

            if (dataString != null) {
                if (dataString.contains("ACK")) {
                    Log.e(TAG, "CMD_ACK");
                } else if (dataString.equals("ERROR")) {
                    Log.e(TAG, "CMD_ERROR");
                    logAt(2, "ecgDataRq attempt " + attemptNo);
                } else if (dataString.equals("RUN")) {
                    Log.e(TAG, "CMD_RUN");
                } else {
                    // Once a stop is requested, data lines are no longer parsed or recorded.
                    if (!stopRequested) {
                        kettlerData = null;
                        try {
                            kettlerData = new KettlerData(dataString);

                            if (mode == 2) {
                                // Example: recovery started at clock 400 s with lastTime 360, so
                                // recoveryOffset is 40; at clock 430 the sample time becomes 390.
                                timestamp = (int) (clock.getElapsedTime() / 1000) - recoveryOffset;
                                kettlerData.setTime(timestamp);
                            }

                            kettlerData.setStep(getStepForTime(kettlerData.getTime()));

                            SignalDataProcessor processor = signalProcessor;
                            if (processor != null && !usePulseOximeter) {
                                kettlerData.setPulse(processor.getLeadCount());
                            }
                        } catch (Exception e) {
                            // A line that does not parse leaves kettlerData null, so attemptNo
                            // keeps rising.
                            Log.e(TAG, e.getMessage());
                        }

                        if (kettlerData != null) {
                            if (mode == 0) {
                                // Before start, only step and pulse are kept and every other value
                                // is zeroed.
                                kettlerData = new KettlerData(kettlerData.getStep(), kettlerData.getPulse(), 0, 0, 0, 0, 0, 0, 0);
                            }

                            // Mode 3 stops recording and freezes lastTime.
                            if (mode != 3) {
                                lastTime = kettlerData.getTime();
                                bikeDataProcessor.addSample((int) (clock.getElapsedTime() / 1000), kettlerData);
                            }
                            attemptNo = 0;
                        }
                    }

                    // Picks the load for the latest recorded time; the next pass sends it with PW
                    // if it changed.
                    applyLoadForCurrentTime();

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "dataString == null");
            }

            if (attemptNo > 2) {
                logAt(1, "ecgDataRq attempt > 2 break");
                return false;
            }

            if (stopRequested) {
                stopRequested = false;
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the step of the first protocol entry whose time is at or after the timestamp, or of
     * the last entry if all are earlier. Example: entries at 120 s (step 1) and 240 s (step 2)
     * with timestamp 130 give 2. Returns 0 in mode 0 or when the protocol is empty.
     */
    private int getStepForTime(int timestamp) {
        if (mode == 0) {
            return 0;
        }

        int step = 0;

        if (mParameters != null) {
            for (BikeLoadList.LoadValue lv : mParameters.bikeParameters.protocol) {
                step = lv.step;

                if (timestamp > lv.time) {
                    continue;
                }

                break;
            }
        }

        return step;
    }

    /**
     * Runs on the handler's thread for device messages and the timeout. It always returns true, so
     * HandlerClass never makes its second super call.
     */
    private boolean handleCommMessage(Message msg) {
        switch (msg.what) {
            case 1:
                onConnectStateChanged(mapStateCode(msg.arg1));
                break;
            case 5:
                int code;
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    code = bundle.getInt("error_code");
                } else {
                    code = 0;
                }

                // Device error codes 1 and 2 pass through; any other code, including a missing
                // bundle, is sent on as -1.
                switch (code) {
                    case 1:
                        code = 1;
                        break;
                    case 2:
                        code = 2;
                        break;
                    default:
                        code = -1;
                }
                sendMessage(Message.obtain(null, 5, code, -1));
                break;
            case 1021:
                Log.e(TAG, "WHAT_TIME_OUT");
                abort();
                break;
            default:
        }
        return true;
    }

    /**
     * Maps the device manager's state 3 to 5, which onConnectStateChanged treats as connected,
     * keeps 2 as it is, and maps every other value to 0.
     */
    private int mapStateCode(int state) {
        switch (state) {
            case 2:
                state = 2;
                break;
            case 3:
                state = 5;
                break;
            default:
                state = 0;
                break;
        }
        return state;
    }

    /**
     * Same choice as getStepForTime, but returns the entry. Example: entries at 60 s (load 50) and
     * 120 s (load 75) give 75 for time 90, and also 75 for time 200 through the last-entry
     * fallback. Returns null when there is no protocol or it is empty.
     */
    private BikeLoadList.LoadValue findLoadForTime(int time) {
        BikeLoadList.LoadValue lv = null;
        if (mParameters != null && mParameters.bikeParameters != null && mParameters.bikeParameters.protocol != null) {
            for (BikeLoadList.LoadValue value : mParameters.bikeParameters.protocol) {
                if (time <= value.time) {
                    return value;
                }
            }

            if (mParameters.bikeParameters.protocol.size() > 0) {
                lv = mParameters.bikeParameters.protocol.get(mParameters.bikeParameters.protocol.size() - 1);
            }
        }
        return lv;
    }

    private void applyLoadForCurrentTime() {
        if (bikeDataProcessor != null && bikeDataProcessor.getLastBikeData() != null) {
            BikeLoadList.LoadValue lv = findLoadForTime(bikeDataProcessor.getLastBikeData().getTime());
            if (lv != null) {
                setLoad(lv.load);
            }
        }
    }

    @Override
    protected void onConnectStateChanged(int state) {
        super.onConnectStateChanged(state);
        // Connected: the ID sequence on the worker sends its own 210 after reading the ID. Any
        // other state drops the parameters and forwards 210 right away.
        if (state == 5) {
            onConnected();
        } else {
            mParameters = null;
            sendMessage(Message.obtain(null, 210, state, -1));
        }
    }

    @Override
    public synchronized void stop() {
        // Order matters: the stop flag and state go first, then abort releases a blocked read,
        // then the link is closed.
        onStreamIdle();

        abort();

        deviceManager.disconnect();
    }

    @Override
    public int getState() {
        return streamState;
    }

    @Override
    public void release() {
        // A running stream is told to stop before the worker quits.
        if (lastMessageWhat == 2) {
            onStreamIdle();
        }
        Log.v(TAG, "mWorkerThread.quit();");
        workerThread.quit();

        deviceManager.disconnect();

        bikeDataProcessor.close();
    }

    @Override
    public boolean isAddressValid() {
        if (this.address == null || "".equals(this.address)) {
            Log.e(TAG, "address " + this.address);
            return false;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return deviceManager.isConnected();
    }

    @Override
    public void resetBikeParameters() {
        // Needs mParameters, which is null before connecting and after a disconnect. The fresh
        // BikeParameters are stored in preferences, and initParameters then rebuilds from those
        // preferences.
        mParameters.bikeParameters = new BikeParameters();
        saveParameters(mParameters);
        initParameters();
    }

    @Override
    public SignalDataProcessor getDataProcessor() {
        return bikeDataProcessor;
    }

    private void purgeInput() {
        Log.v(TAG, "purgeComm");
        try {
            long available = inputStream.available();
            // Skips exactly the bytes already buffered; bytes that arrive later are kept.
            if (inputStream.skip(available) != available) {
                Log.e(TAG, "skipped != available");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends RS and then CM; the replies are only logged. lastPower is cleared so the loop sends
     * the load again. The 6000 ms timeout is needed because the write arms it before
     * sendResetCommand sleeps 5000 ms, and 2000 ms would fire during that sleep and abort the
     * reply read.
     */
    private void sendResetAndHello() {
        String dataString;

        Log.i(TAG, "sendReset");
        lastPower = 0;
        timeoutMs = 6000;
        sendResetCommand();
        dataString = readLine();
        Log.v(TAG, "dataString " + dataString);

        cancelTimeout();

        timeoutMs = 2000;

        if (dataString != null) {
            if (dataString.contains("ACK")) {
                Log.e(TAG, "CMD_ACK");
            } else if (dataString.equals("ERROR")) {
                Log.e(TAG, "CMD_ERROR");
            } else if (dataString.equals("RUN")) {
                Log.e(TAG, "CMD_RUN");
            }
        }

        Log.i(TAG, "sendHello");
        sendHelloCommand();
        dataString = readLine();
        Log.v(TAG, "dataString " + dataString);

        cancelTimeout();

        if (dataString != null) {
            if (dataString.contains("ACK")) {
                Log.e(TAG, "CMD_ACK");
            } else if (dataString.equals("ERROR")) {
                Log.e(TAG, "CMD_ERROR");
            } else if (dataString.equals("RUN")) {
                Log.e(TAG, "CMD_RUN");
            }
        }
    }

    private void cancelTimeout() {
        handler.removeMessages(1021);
    }

    private void sendStartCommand() {
        // Sent on each pass with no load change; the reply line is the sample the loop parses.
        sendCommand("ST ");
    }

    private void sendGetIdCommand() {
        sendCommand("ID");
    }

    private void sendHelloCommand() {
        sendCommand("CM");
    }

    private void sendResetCommand() {
        sendCommand("RS");

        try {
            // Gives the bike 5 s after RS before its reply is read.
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
        }
    }

    private void sendSetPower(int power) {
        // Negative loads are clamped, so -5 becomes "PW 0".
        String command = "PW " + (power < 0 ? 0 : power);
        Log.e(TAG, "sendSetPower " + command);
        sendCommand(command);
    }

    /**
     * Only bikeParameters are taken from the argument. They are saved with apply, which writes in
     * the background, and the protocol load is then applied again.
     */
    private void saveParameters(Parameters parameters) {
        mParameters.bikeParameters = parameters.bikeParameters;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("bike_submax_pulse", mParameters.bikeParameters.submaxPulse);
        editor.putInt("bike_protocol_kind", mParameters.bikeParameters.protocolKind);
        editor.putString("bike_protocol", mParameters.bikeParameters.protocolString);
        editor.apply();
        applyProtocolLoad();
    }

    private void setLoad(int load) {
        synchronized (this) {
            pendingLoad = load;
        }
    }

    // passes the protocol to the data processor and picks the load for the current time
    private void applyProtocolLoad() {
        bikeDataProcessor.setParameters(mParameters.bikeParameters);
        // Time is 0 before any sample, so the first entry applies. If the time is past every
        // entry, pendingLoad stays as it was, with no last-entry fallback here.
        int time = bikeDataProcessor != null && bikeDataProcessor.getLastBikeData() != null ? bikeDataProcessor.getLastBikeData().getTime() : 0;
        for (BikeLoadList.LoadValue value : mParameters.bikeParameters.protocol) {
            if (time <= value.time) {
                setLoad(value.load);
                break;
            }
        }
    }

    private void requestRecorderId() {
        String dataString;

        sendResetAndHello();

        Log.i(TAG, "sendGetId");
        sendGetIdCommand();
        // The raw ID reply becomes the serial number; it is null if the input ended.
        dataString = readLine();
        recorderInfo = new KettlerBikeRecorderInfo();
        recorderInfo.serialNo = dataString;
        Log.e(TAG, "id " + dataString);

        cancelTimeout();

        sendMessage(Message.obtain(null, 210, getState(), -1));
    }

    private void sendCommand(String command) {
        writeLine(command.getBytes());
    }

    private void writeBytes(byte[] command) {
        writeRaw(command, 0, command.length);
    }

    private void writeRaw(byte[] arrayByte, int i, int arrayByteCapacity) {
        // The timeout is armed before the write so that a reply which never comes still leads to
        // abort.
        scheduleTimeout(timeoutMs);

        deviceManager.write(arrayByte, i, arrayByteCapacity);

        logBytes(5, arrayByte, i, arrayByteCapacity);
    }

    private void writeLine(byte[] arrayByte) {
        writeBytes(arrayByte);
        // The second write arms the timeout again, so the delay counts from the line ending.
        writeBytes(lineEnding);
    }

    private void scheduleTimeout(long timeoutMs) {
        // Removing first keeps only one timeout pending at a time.
        handler.removeMessages(1021);
        handler.sendEmptyMessageDelayed(1021, timeoutMs);
    }

    @Override
    public Parameters getParameters() {
        return mParameters;
    }

    @Override
    public void onConnected() {
        // The ID sequence blocks on reads, so it is handed to the worker thread.
        workerThread.sendMessage(1);
    }

    @Override
    public void applyParameters(Parameters parameters) {
        saveParameters(parameters);
        sendMessage(Message.obtain(null, 10552, -1, -1, mParameters));
    }

    @Override
    public void applyDataProcessor(SignalDataProcessor signalProcessor) {
        this.signalProcessor = signalProcessor;
    }

    @Override
    public void onStreamStart() {
        Log.i(TAG, "startDataStream");
        // Streaming is already running while streamState is 1.
        if (getState() == 1) {
            Log.e(TAG, "startDataStream already");
            return;
        }
        workerThread.sendMessage(2);
    }

    @Override
    protected void setStateAndNotify(int state) {
        Log.i(TAG, "stateChange " + state);
        // Only records the state for getState; nothing else is notified.
        this.streamState = state;
    }

    @Override
    public void onStreamIdle() {
        Log.e(TAG, "stopDataStream");
        // Runs on the caller's thread; the loop sees the flag after its current read returns.
        stopRequested = true;

        setStateAndNotify(2);

        initParameters();
    }

    /**
     * Called from outside the worker thread; protocolDirty is set under the lock, while mode and
     * the clock are written without it.
     */
    @Override
    public void onAction(int action, Bundle args) {
        switch (action) {
            case 1:
                Log.e(TAG, "ACTION_BIKE_RESET_TIMER");
                mode = 0;

                clock.reset();
                clock.start();

                synchronized (this) {
                    protocolDirty = true;
                }

                break;
            case 2:
                Log.e(TAG, "ACTION_BIKE_START");
                // Start takes effect only from the reset state, so repeated starts are ignored.
                if (mode != 0) {
                    break;
                }

                mode = 1;

                synchronized (this) {
                    protocolDirty = true;
                }

                break;
            case 3:
                Log.e(TAG, "ACTION_BIKE_START_RECOVERY");

                mode = 2;
                // Links the clock to the bike time at the moment recovery begins; see the example
                // in readDataLoop.
                recoveryOffset = (int) (clock.getElapsedTime() / 1000) - lastTime;

                break;
            case 4:
                Log.e(TAG, "ACTION_BIKE_START_RECOVERY");

                mode = 3;

                break;
            case 5:
                Log.e(TAG, "ACTION_BIKE_SET_INIT_PULSE");
                // Only one averaging run at a time.
                if (pulseInitRunning) {
                    break;
                }

                // averages the pulse over ten seconds
                CountDownTimer cdt = new CountDownTimer(10000, 1000) {
                    int pulseSum;
                    int sampleCount;

                    @Override
                    public void onTick(long l) {
                        if (bikeDataProcessor != null) {
                            BikeData data = bikeDataProcessor.getLastBikeData();
                            if (data != null) {
                                pulseSum += data.getPulse();
                                sampleCount += 1;

                                bikeDataProcessor.setInitPulse(pulseSum / sampleCount);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        pulseInitRunning = false;
                        // With no samples collected, the initial pulse is set to 0.
                        bikeDataProcessor.setInitPulse(sampleCount != 0 ? pulseSum / sampleCount : 0);
                    }
                };
                pulseInitRunning = true;
                cdt.start();

                break;
            case 6:
                int time;
                // TIME is given in ms and stored in seconds; without it, the current clock second
                // is used.
                if (args.containsKey("TIME")) {
                    time = args.getInt("TIME") / 1000;
                } else {
                    time = (int) (clock.getElapsedTime() / 1000);
                }
                int bpSystolic = args.getInt("SYS");
                int bpDiastolic = args.getInt("DIAS");
                int bpMean = args.getInt("MEAN");
                bikeDataProcessor.addBloodPressure(time, bpSystolic, bpDiastolic, bpMean);
                break;
            case 7:
                int bpTime = args.getInt("TIME");
                // Removes the entry keyed by TIME exactly as given in args.
                bikeDataProcessor.removeBloodPressure(bpTime);
                break;
        }
    }

    @Override
    public void onDataReceived(byte[] buffer, int length) {
        if (verbose) {
            logAt(4, String.format(Locale.US, "RxData %d", length));
        }
        // Non-positive lengths are dropped before any write to the buffer.
        if (length <= 0) {
            return;
        }
        try {
            outputStream.write(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the communicator through a weak reference, so queued messages do not keep it alive;
     * messages that arrive after it is collected are ignored.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference communicatorRef;

        HandlerClass(KettlerCommunicator communicator) {
            communicatorRef = new WeakReference<>(communicator);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            KettlerCommunicator communicator = (KettlerCommunicator) this.communicatorRef.get();
            if (communicator != null && !communicator.handleCommMessage(msg)) {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * serialNo is the ID reply read in requestRecorderId.
     */
    private final class KettlerBikeRecorderInfo extends RecorderInfo {
        private String serialNo;

        @Override
        public String getSerialNoStr() {
            return serialNo;
        }

        @Override
        public String getModelIdStr() {
            return "Kettler";
        }
    }
}
