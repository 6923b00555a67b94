/*
 * Connects to a recorder over gRPC at the configured address on a fixed port. It keeps a status
 * stream alive to receive device parameters and, on request, pulls a signal stream whose samples,
 * beats, electrode flags and battery readings go into a StreamSignalDataProcessor. All blocking
 * work runs on one WorkerThread: connect, onStreamStart and stop post codes 1, 4 and 2, and
 * handleMessage2 runs them one at a time while recording the active code in workState. doConnect
 * waits on lock until the status stream delivers parameters or fails. The stream observers run on
 * gRPC callback threads and share stopRequested, hasError, params and lock with the worker.
 */
package com.dalvevan.telecardian.client.controllers.net;

import android.os.Message;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.StreamSignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.communication.StreamCommunicator;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.DeviceSettings;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.SimpleRecorderInfo;
import com.dalvevan.telecardian.client.models.TcParameters;
import com.dalvevan.telecardian.client.utils.WorkerThread;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Date;

import app.telemetry.BoolMessage;
import app.telemetry.ConfigEnvelope;
import app.telemetry.EventRecord;
import app.telemetry.GroupData;
import app.telemetry.MessageOneof;
import app.telemetry.MotionSample;
import app.telemetry.NestedOneof;
import app.telemetry.Payload;
import app.telemetry.SignalStreamGrpc;

public class TcpCommunicator extends StreamCommunicator implements WorkerThread.Callback {

    private static final String TAG = TcpCommunicator.class.getSimpleName();

    /**
     * Monitor that doConnect waits on. It is notified by handleParameters, both observers,
     * doDisconnect and stop.
     */
    private final Object lock = new Object();
    /**
     * handleInfo and handleEcgData write decoded data into it, and getDataProcessor exposes it to
     * readers.
     */
    private final StreamSignalDataProcessor dataProcessor = new StreamSignalDataProcessor(100000);
    private final WorkerThread workerThread;

    private BatteryStatus batteryStatus = new BatteryStatus();
    private Parameters parameters;
    /**
     * Code of the message the worker is running now, or 0 when idle. onStreamStart and release
     * test it for 4 to detect a running signal stream.
     */
    private int workState;
    private String tcpAddress;
    /**
     * Ends the once-per-second loop in runEcgStream. It is set by onStreamIdle, doDisconnect and
     * the stream observer, and cleared at the start of every worker job and after each stream
     * ends.
     */
    private boolean stopRequested;
    /**
     * Set by StreamObserverImpl.onError. runEcgStream checks it after the stream ends and posts an
     * error message if it is set.
     */
    private boolean hasError;
    /**
     * Outgoing side of the status stream; StatusObserverImpl sends its keep-alive requests through
     * it.
     */
    private StreamObserver requestObserver;
    private StatusObserverImpl statusObserver;
    private ManagedChannel channel;
    /**
     * Latest ConfigEnvelope from the status stream. onConnectStateChanged clears it on every state
     * other than 5.
     */
    private ConfigEnvelope params;
    /**
     * Sample-count offset added to incoming positions so they continue the processor's timeline;
     * handleInfo recomputes it from each info message.
     */
    private int startTimeOffset;

    public TcpCommunicator() {
        workerThread = new WorkerThread(this);
        // NORM_PRIORITY + 5 equals Thread.MAX_PRIORITY (10), the highest thread priority Java
        // allows.
        workerThread.setPriority(Thread.NORM_PRIORITY + 5);
        Log.v(TAG, "mWorkerThread.start();");
        workerThread.start();
        workerThread.initHandler();

        dataProcessor.setPulseCount(5000);

        // Starting in state 0 also clears params through the override below.
        onConnectStateChanged(0);
    }

    /**
     * Runs on the worker thread. connect already rejects a null or empty address before posting
     * this job.
     */
    private void doConnect() {
        Log.e(TAG, "doConnect " + tcpAddress);
        onConnectStateChanged(2);

        if ("".equals(tcpAddress)) {
            return;
        }

        // Copies the field into a local so the channel is built from a single read of the address.
        String tcpAddress = this.tcpAddress;
        int tcpPort = 9263;

        try {
            // usePlaintext builds the channel without TLS.
            channel = ManagedChannelBuilder.forAddress(tcpAddress, tcpPort).usePlaintext().build();
        } catch (Exception e) {
            Log.e(TAG, "ManagedChannelBuilder forAddress " + e);
            return;
        }

        statusObserver = new StatusObserverImpl();
        try {
            SignalStreamGrpc.SignalStreamStub stub = SignalStreamGrpc.newStub(channel);
            // Opens the status stream. The first request below asks the device to start sending
            // status, and each reply is handled by statusObserver.
            requestObserver = stub.requestStatusInfo(statusObserver); // handle response messages
            NestedOneof nestedOneof = new NestedOneof();
            nestedOneof.setNested(new NestedOneof.EmptyMessage());
            requestObserver.onNext(nestedOneof);
        } catch (StatusRuntimeException e) {
            Log.e(TAG, "RPC failed: {0} " + e.getStatus());
        }
        // wait next message for get params

        synchronized (lock) {
            try {
                // There is no timeout: only a notify from handleParameters, an observer callback,
                // doDisconnect or stop ends this wait. Because the worker runs one job at a time,
                // the disconnect job that stop posts cannot start until this wait returns, which
                // is why stop notifies first.
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If no parameters arrived, for example after an error or a stop, the connection state
        // goes back to 0.
        if (params == null) {
            onConnectStateChanged(0);
        }
    }

    /**
     * Can be called on the worker thread or a gRPC thread, so it is synchronized. The order
     * matters: mark state 3, wake any waiter, close the status observer so later callbacks are
     * ignored, end the stream loop, drop the channel, then report state 0.
     */
    private synchronized void doDisconnect() {
        Log.e(TAG, "doDisconnect");
        if (getConnectState() == 0) {
            Log.e(TAG, "mConnectState == CONNECT_STATE_NONE");
            return;
        }

        onConnectStateChanged(3);

        synchronized (lock) {
            lock.notifyAll();
        }

        if (statusObserver != null) {
            statusObserver.close();
        }

        stopRequested = true;

        if (channel != null) {
            channel.shutdownNow();
            channel = null;
        }

        onConnectStateChanged(0);
    }

    /**
     * The return on a null channel still runs the finally block, so the state is reset either way.
     * While running, it sends one BoolMessage per second. When stopRequested is set, it sends a
     * final one with flag true and completes responseObserver locally, which marks it closed so
     * late payloads are dropped.
     */
    private void runEcgStream() {
        Log.d(TAG, "ecgStream");

        try {
            if (channel == null) return;
            SignalStreamGrpc.SignalStreamStub stub = SignalStreamGrpc.newStub(channel);
            StreamObserverImpl responseObserver = new StreamObserverImpl();
            StreamObserver<BoolMessage> requestObserver = stub.requestSignalStream(responseObserver);

            try {
                BoolMessage boolMessage = new BoolMessage();
                while (!stopRequested) {
                    requestObserver.onNext(boolMessage);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }

                boolMessage.flag = true;
                requestObserver.onNext(boolMessage);
                responseObserver.onCompleted();
            } catch (RuntimeException e) {
                responseObserver.onError(e);
                throw e;
            }
        } finally {
            if (stopRequested) Log.e(TAG, "mStop");
            stopRequested = false;

            // Resets the state to 0 whether the loop ended by request, by error or by exception.
            setStateAndNotify(0);

            if (hasError) {
                Log.e(TAG, "mHasError");
                sendMessage(Message.obtain(null, 10558));
            }
        }
    }

    /**
     * Header items become sample arrays appended at header.kind + startTimeOffset. Beat ends
     * arrive in milliseconds and are turned into sample positions: end 2000 at a 250 Hz rate gives
     * 2000*250/1000 = 500, plus the offset. The long cast keeps end*rate from overflowing int.
     */
    private void handleEcgData(EventRecord ecgData) {
        if (ecgData == null) return;

        ArrayList samples = new ArrayList<>();
        for (GroupData.GroupItem item : ecgData.header.items) {
            samples.add(item.values);
        }
        dataProcessor.appendSamples(samples, ecgData.header.kind + startTimeOffset, ecgData.header.size);

        for (int i = 0; i < ecgData.points.length; i++) {
            dataProcessor.addBeat(ecgData.points[i].start, (int) ((long) ecgData.points[i].end * dataProcessor.getSampleRate() / 1000L + startTimeOffset));
        }

        int electrodes = 0;
        // Only the nine listed codes set bits, and any other code is ignored, so codes {0x0100,
        // 0x0800, 0x0003} give 0x0900. A repeated code changes nothing.
        for (int i = 0; i < ecgData.codes.length; i++) {
            switch (ecgData.codes[i]) {
                case 0x0001: electrodes |= 0x0001; break;
                case 0x0100: electrodes |= 0x0100; break;
                case 0x0200: electrodes |= 0x0200; break;
                case 0x0400: electrodes |= 0x0400; break;
                case 0x0800: electrodes |= 0x0800; break;
                case 0x1000: electrodes |= 0x1000; break;
                case 0x2000: electrodes |= 0x2000; break;
                case 0x4000: electrodes |= 0x4000; break;
                case 0x8000: electrodes |= 0x8000; break;
            }
        }
        // The second argument is the sample position divided by the rate, a whole number of
        // seconds.
        dataProcessor.updateElectrodes(electrodes, ((ecgData.header.kind + startTimeOffset) / dataProcessor.getSampleRate()));

        // Overwrites the same BatteryStatus instance that onConnected already sent, so holders of
        // that object see the new values.
        batteryStatus.voltage = ecgData.settings.scale;
        batteryStatus.percentage = ecgData.settings.level;
        batteryStatus.charging = ecgData.settings.enabled;
        dataProcessor.setBatteryStatus(batteryStatus);
    }

    /**
     * Sets the rate, channel count and gain. On the first info, with the processor empty, the
     * offset is -limit and the start time moves forward by limit/count seconds: limit 1250 at
     * count 250 gives offset -1250 and +5000 ms. Later infos turn the time gap into samples: a
     * processor timestamp 3000 ms after info.timestamp at count 250 gives offset -(250*3000/1000)
     * = -750.
     */
    private void handleInfo(MotionSample info) {
        Log.v(TAG, "nextInfo");
        if (info != null) {
            dataProcessor.setMeasurementFrequency(info.count);
            dataProcessor.setChannelCount(info.offset);
            dataProcessor.setGain(info.weight);

            if (dataProcessor.getSampleTotal() == 0) {
                // is first info
                startTimeOffset = -info.limit;
                dataProcessor.setStartDateTime(new Date(info.timestamp + (info.limit / info.count) * 1000));
            } else {
                int startTimeDif = (int) (dataProcessor.getTimestamp().getTime() - info.timestamp);
                startTimeOffset = -(int) ((info.count * startTimeDif) / 1000L);
                Log.d(TAG, "startTimeDif " + startTimeDif + " " +
                        "mStreamEcgDataProcessor.sizeEcg() " + dataProcessor.getSampleTotal() + " " +
                        "info.startTimeCount " + info.limit + " " +
                        "mStartTimeCount " + startTimeOffset);
            }
            // State 1 marks an active stream; onStreamIdle acts only in this state.
            setStateAndNotify(1);
        }
    }

    /**
     * Null params or a missing info block return without waking doConnect. Info type 5 maps to
     * state 5 and any other type to state 6. A change to 6 clears this.params first, so the label
     * check below then finds no previous serial and onConnected runs again.
     */
    private void handleParameters(ConfigEnvelope params) {
        if (params == null) return;

        if (params.info == null) {
            Log.e(TAG, "params.recorderInfo == null");
            return;
        }

        int newConnectState = params.info.type == 5 ? 5 : 6;
        if (newConnectState != getConnectState()) {
            onConnectStateChanged(newConnectState);
        }

        String oldSerial = null;
        if (this.params != null && this.params.info != null) {
            oldSerial = this.params.info.label;
        }

        this.params = params;

        if (!this.params.info.label.equals(oldSerial)) {
            onConnected();
        }

        // Wakes doConnect, which now finds params set and keeps the connection.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Only case 1 carries parameters; other status cases are ignored.
     */
    private void handleStatusMessage(MessageOneof status) {
        if (status.getCaseNumber() == 1) {
            handleParameters(status.getMessage());
        }
    }

    /**
     * Case 1 is stream info and case 2 is signal data. Info must arrive before data for
     * startTimeOffset to be set.
     */
    private void handleStreamMessage(Payload message) {
        if (message.getValueCase() == 1) {
            handleInfo(message.getMotion());
        } else if (message.getValueCase() == 2) {
            handleEcgData(message.getEvent());
        }
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Builds recorder info and battery type from params and posts them, then fills the shared
     * batteryStatus from params.config and posts it too. With no params, it only clears
     * parameters.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "recvParameters");

        if (params == null) {
            parameters = null;
            return;
        }

        SimpleRecorderInfo recorderInfo = new SimpleRecorderInfo();
        recorderInfo.mName = params.info.name;
        recorderInfo.mSerial = params.info.label;
        recorderInfo.mManufacturer = params.info.code;
        recorderInfo.mFwVersion = params.info.tag;
        recorderInfo.mFwEcgModuleVersion = params.info.description;

        parameters = new TcParameters();
        parameters.recorderInfo = recorderInfo;
        parameters.deviceSettings = new DeviceSettings();
        parameters.deviceSettings.batteryType = params.config.count;
        sendMessage(Message.obtain(null, 10552, -1, -1, parameters));

        batteryStatus.voltage = params.config.scale;
        batteryStatus.percentage = params.config.level;
        batteryStatus.charging = params.config.enabled;
        sendMessage(Message.obtain(null, 10559, -1, -1, batteryStatus));
    }

    @Override
    protected void onStreamStart() {
        // Only a running stream is detected here; a start already queued but not yet running is
        // not.
        if (workState == 4) {
            Log.e(TAG, "StartEcgStream already");
            return;
        }
        Log.i(TAG, "startDataStream");
        workerThread.sendMessage(4);
    }

    @Override
    protected void onStreamIdle() {
        Log.i(TAG, "stopDataStream");
        // Acts only in state 1. The loop in runEcgStream notices the flag after at most about one
        // second of sleep.
        if (getState() == 1) {
            stopRequested = true;
            setStateAndNotify(2);
        }
    }

    @Override
    public synchronized void connect() {
        if (isAddressValid()) {
            workerThread.sendMessage(1);
        }
    }

    @Override
    public void handleMessage2(Message msg) {
        // Clearing stopRequested and hasError at the start of every job means a stop set before a
        // job begins has no effect on it. Codes other than 1, 2 and 4 do nothing except briefly
        // set workState.
        workState = msg.what;
        try {
            stopRequested = false;
            hasError = false;
            switch (msg.what) {
                case 1:
                    doConnect();
                    break;
                case 2:
                    doDisconnect();
                    break;
                case 4:
                    runEcgStream();
                    break;
            }
        } finally {
            workState = 0;
        }
    }

    @Override
    protected void onConnectStateChanged(int connectState) {
        super.onConnectStateChanged(connectState);

        // params survives only in state 5; every other state drops it, including the state 6 that
        // handleParameters may set.
        if (connectState != 5) {
            params = null;
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();

        // Releases a doConnect blocked on the worker so the disconnect job posted next can run.
        synchronized (lock) {
            lock.notifyAll();
        }

        workerThread.sendMessage(2);
    }

    public void setTcpAddress(String tcpAddress) {
        this.tcpAddress = tcpAddress;
    }

    @Override
    public void release() {
        // Ends a running stream loop before the processor is closed and the worker quits.
        if (workState == 4) {
            onStreamIdle();
        }
        dataProcessor.close();

        Log.v(TAG, "WorkerThread.quit()");
        workerThread.quit();
    }

    @Override
    public boolean isAddressValid() {
        if (tcpAddress == null || "".equals(tcpAddress)) {
            Log.e(TAG, "mTcpAddress " + tcpAddress);
            return false;
        }

        return true;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    @Override
    public SignalDataProcessor getDataProcessor() {
        return dataProcessor;
    }

    /**
     * Runs on gRPC callback threads. After each status reply it sleeps 2 s on that thread and then
     * sends a keep-alive, so status arrives about every 2 s plus the round trip. Exceptions in
     * handling are caught so they never reach gRPC.
     */
    private final class StatusObserverImpl implements StreamObserver<MessageOneof> {
        private final NestedOneof keepAliveRequest = new NestedOneof();
        /**
         * Set by close or onError; once set, replies and further errors are ignored.
         */
        private boolean closed;

        public StatusObserverImpl() {
            keepAliveRequest.setNested(new NestedOneof.EmptyMessage());
        }

        @Override
        public void onNext(MessageOneof status) {
            try {
                if (!closed) {
                    handleStatusMessage(status);

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }
                    requestObserver.onNext(keepAliveRequest);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable t) {
            Log.e(TAG, "StatusObserverImpl onError " + t.getMessage());
            if (closed) {
                return;
            }

            // The second argument is 1 when the error hit during connecting (state 2) and 2
            // otherwise.
            if (getConnectState() == 2) {
                TcpCommunicator.this.sendMessage(Message.obtain(null, 5, 1, -1));
            } else {
                TcpCommunicator.this.sendMessage(Message.obtain(null, 5, 2, -1));
            }

            synchronized (lock) {
                lock.notifyAll();
            }

            doDisconnect();
            closed = true;
        }

        @Override
        public void onCompleted() {
            Log.v(TAG, "onCompleted");
            synchronized (lock) {
                lock.notifyAll();
            }

            doDisconnect();
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * Hands payloads to handleStreamMessage until closed. onCompleted, from the server or from
     * runEcgStream itself, closes it.
     */
    private final class StreamObserverImpl implements StreamObserver<Payload> {

        public boolean closed;

        @Override
        public void onNext(Payload message) {
            try {
                if (!closed) {
                    handleStreamMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Always wakes lock, but flags the error and stops the loop only while the stream is still
         * open, so an error after completion is not reported.
         */
        @Override
        public void onError(Throwable t) {
            synchronized (lock) {
                lock.notifyAll();
            }

            if (!closed) {
                Log.e(TAG, "StreamObserverImpl onError " + t.getMessage());
                hasError = true;
                stopRequested = true;
            }
        }

        @Override
        public void onCompleted() {
            synchronized (lock) {
                lock.notifyAll();
            }

            stopRequested = true;
            closed = true;
        }
    }
}
