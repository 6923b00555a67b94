/*
 * Runs a gRPC server on a fixed port with two bidirectional calls: one answers status requests
 * with the connected recorder's identity and battery readings, the other streams ECG blocks from a
 * SignalDataProcessor. A signal call registers with the StreamCommunicator to get a processor. It
 * sends one motion message describing the session, then one event message per block of samples,
 * with beats, battery and electrode flags. setCommunicator must run before start, because both
 * observers use the communicator on their first request.
 */
package com.dalvevan.telecardian.client.controllers.net;

import android.util.Log;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.communication.StreamCommunicator;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.RecorderInfo;

import app.telemetry.BoolMessage;
import app.telemetry.ConfigEnvelope;
import app.telemetry.DeviceInfo2;
import app.telemetry.EventRecord;
import app.telemetry.GroupData;
import app.telemetry.MessageOneof;
import app.telemetry.MotionSample;
import app.telemetry.NestedOneof;
import app.telemetry.Payload;
import app.telemetry.SampleConfig;
import app.telemetry.SignalStreamGrpc;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TcpSignalStreamServer {
    private static final String TAG = "TcpSignalStreamServer";

    private final int port = 9263;

    private Server server;
    private StreamCommunicator communicator;
    private SignalDataProcessor processor;
    /**
     * Shared by all streaming loops, which check it before each block; start clears it and stop
     * sets it.
     */
    private boolean stopped;

    public TcpSignalStreamServer() {
    }

    public void setCommunicator(StreamCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Fixed-capacity int list: add returns false instead of growing when full, clear only resets
     * the count so the storage is reused, and toArray copies just the filled prefix.
     */
    private static class TrimIntArray {
        private final int[] values;
        private int size;

        public boolean add(int value) {
            if (size == values.length) {
                return false;
            } else {
                values[size++] = value;
                return true;
            }
        }

        public void clear() {
            size = 0;
        }

        public int[] toArray() {
            final int[] result = new int[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }

        private TrimIntArray(int capacity) {
            values = new int[capacity];
        }
    }

    public void start() throws IOException {
        stopped = false;
        // grpc 1.21.1 finds no server provider on Android (ServerBuilder.forPort), so netty is named
        server = NettyServerBuilder.forPort(port)
                .addService(new SignalStreamServiceImpl())
                .build()
                .start();

        Log.i(TAG, "Server started, listening on " + port);

        // Each start call registers another hook; at JVM exit the hook calls stop, so streaming
        // loops end and the server shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.err.println("*** shutting down gRPC server since JVM is shutting down");
                TcpSignalStreamServer.this.stop();
                System.err.println("*** server shut down");
            }
        });
    }

    /**
     * stopped is set before shutdown so that a streamSamples loop still holding a gRPC thread
     * exits at its next check; server is null if start never ran.
     */
    public void stop() {
        Log.e(TAG, "stop");
        stopped = true;
        if (server != null) server.shutdown();
    }

    /**
     * Every call gets its own observer, so the registered processor and the read position are
     * never shared between clients.
     */
    private class SignalStreamServiceImpl extends SignalStreamGrpc.SignalStreamImplBase {
        public SignalStreamServiceImpl() {
        }

        @Override
        public StreamObserver requestStatusInfo(StreamObserver responseObserver) {
            return new StatusObserverImpl(responseObserver);
        }

        @Override
        public StreamObserver requestSignalStream(StreamObserver responseObserver) {
            return new StreamObserverImpl(responseObserver);
        }
    }

    private ConfigEnvelope createEnvelope() {
        ConfigEnvelope envelope = new ConfigEnvelope();
        try {
            final DeviceInfo2 info = new DeviceInfo2();
            final SampleConfig config = new SampleConfig();

            // Connection state is always filled; device identity and battery fields are filled
            // only when recorder parameters are present, otherwise config keeps its defaults.
            info.type = communicator.getConnectState();
            final RecorderInfo recorderInfo = communicator.getParameters() != null ? communicator.getParameters().recorderInfo : null;
            if (recorderInfo != null) {
                info.name = recorderInfo.getModelIdStr();
                info.label = recorderInfo.getSerialNoStr();
                info.code = recorderInfo.getManufacturer();
                info.tag = recorderInfo.getSoftwareInfoStr();
                info.description = recorderInfo.getSoftwareEcgInfoStr();

                final BatteryStatus batteryStatus = communicator.getBatteryStatus();
                config.enabled = batteryStatus.charging;
                config.level = batteryStatus.percentage();
                config.scale = batteryStatus.voltage;
            }

            envelope.info = info;
            envelope.config = config;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Log.e(TAG, ex.getMessage());
            }
        }

        return envelope;
    }

    /**
     * One per signal call; eventRecord, payload and flagBuffer are allocated once and refilled for
     * every message sent.
     */
    private class StreamObserverImpl implements StreamObserver<BoolMessage> {

        private final StreamObserver responseObserver;

        private final EventRecord eventRecord = new EventRecord();
        private final Payload payload = new Payload();
        private final TrimIntArray flagBuffer = new TrimIntArray(20);

        /**
         * startTime and lastMotion identify the session for isSameSession; blockSize is set to the
         * sample rate, so each block covers one second, and nextPosition is the absolute index of
         * the next block.
         */
        private long startTime;
        private int blockSize;
        private int nextPosition;
        private MotionSample lastMotion;
        private SignalDataProcessor processor;

        public StreamObserverImpl(StreamObserver responseObserver) {
            this.responseObserver = responseObserver;
        }

        /**
         * The session continues only while the last sent motion matches the processor's voltage
         * scale, sample rate, channel count and timestamp; any change, or no motion yet, makes
         * onNext call initSession.
         */
        private boolean isSameSession() {
            final MotionSample motion = lastMotion;
            final SignalDataProcessor p = processor;
            return motion != null
                    && motion.weight == p.getVoltageScale()
                    && motion.count == p.getSampleRate()
                    && motion.offset == p.getChannelCount()
                    && startTime == p.getTimestamp().getTime();
        }

        /**
         * Each active fault adds its own code in this fixed order, so lead-off plus noise sends
         * [0x100, 0x200]; at most nine codes fit the 20-slot buffer, so add never refuses.
         */
        private void updateFlags() {
            flagBuffer.clear();

            if (processor.getElectrodesStatus().hasLoosePatch()) flagBuffer.add(0x1);
            if (processor.getElectrodesStatus().hasLeadOff()) flagBuffer.add(0x100);
            if (processor.getElectrodesStatus().hasNoise()) flagBuffer.add(0x200);
            if (processor.getElectrodesStatus().hasVFault()) flagBuffer.add(0x400);
            if (processor.getElectrodesStatus().hasWFault()) flagBuffer.add(0x800);
            if (processor.getElectrodesStatus().hasXFault()) flagBuffer.add(0x1000);
            if (processor.getElectrodesStatus().hasYFault()) flagBuffer.add(0x2000);
            if (processor.getElectrodesStatus().hasZFault()) flagBuffer.add(0x4000);
            if (processor.getElectrodesStatus().hasPaceFault()) flagBuffer.add(0x8000);

            eventRecord.codes = flagBuffer.toArray();
        }

        /**
         * Runs on the calling gRPC thread and returns once fewer than blockSize new samples remain
         * or stopped is set, so incomplete blocks are never sent and later data goes out only on
         * the client's next request.
         */
        private void streamSamples() {
            final List<SignalDataProcessor.Beat> beats = new ArrayList<>();

            while (!stopped) {
                int sampleRate = processor.getSampleRate();

                // Skip ahead when more than 30 seconds behind
                if (processor.getSampleTotal() - nextPosition > sampleRate * 30) {
                    // Resumes one block before the newest sample: at 500 Hz with 20000 samples and
                    // nextPosition 2000, the lag of 18000 exceeds 15000, so sending resumes at
                    // 19500.
                    nextPosition = processor.getSampleTotal() - blockSize;
                }

                int pos = nextPosition;
                if (processor.getSampleTotal() - pos < blockSize) break;

                eventRecord.header.kind = pos;
                eventRecord.header.size = blockSize;
                payload.setEvent(eventRecord);
                nextPosition += blockSize;
                int k = 0;
                // Processor channel k fills item k, whose buffer initSession sized to blockSize.
                for (GroupData.GroupItem channel : eventRecord.header.items) {
                    processor.copyEcgChannel(pos, k++, channel.values, blockSize);
                }
                eventRecord.flags = processor.getBeatCount();
                // Block bounds become milliseconds in long arithmetic so large positions don't
                // overflow; at 500 Hz the block at sample 1500 asks for beats from 3000 to 4000
                // ms.
                processor.readBeats((int) ((long) pos * 1000 / sampleRate), (int) ((long) (pos + blockSize) * 1000 / sampleRate), beats);
                // The filled beats buffer, not the return value, becomes the points, each pairing
                // the beat type with its position.
                EventRecord.EventPoint[] points = new EventRecord.EventPoint[beats.size()];
                for (int i = 0; i < beats.size(); i++) {
                    final SignalDataProcessor.Beat beat = beats.get(i);
                    points[i] = new EventRecord.EventPoint();
                    points[i].start = beat.beatType;
                    points[i].end = beat.position;
                }
                eventRecord.points = points;
                BatteryStatus batteryStatus = processor.getBatteryStatus();
                // Without a battery status, the settings from an earlier block stay in the record.
                if (batteryStatus != null) {
                    final SampleConfig settings = new SampleConfig();
                    settings.level = batteryStatus.percentage();
                    settings.scale = batteryStatus.voltage;
                    settings.enabled = batteryStatus.charging;
                    eventRecord.settings = settings;
                }
                updateFlags();

                responseObserver.onNext(payload);

            }
        }

        /**
         * Starts a session at the live edge: returns false without sending when the processor
         * timestamp is 0; otherwise sends one motion message with rate, channel count, scale and
         * the current sample total, then stores what isSameSession compares and allocates one
         * blockSize buffer per channel.
         */
        private boolean initSession() {
            Log.d(TAG, "onNextInfo");
            long t = processor.getTimestamp().getTime();
            if (t == 0) return false;
            blockSize = processor.getSampleRate();
            nextPosition = processor.getSampleTotal();

            final MotionSample motion = new MotionSample();
            motion.count = processor.getSampleRate();
            motion.offset = processor.getChannelCount();
            motion.weight = processor.getVoltageScale();
            motion.timestamp = t + (motion.limit / motion.count);
            motion.limit = nextPosition;

            payload.setMotion(motion);
            responseObserver.onNext(payload);

            startTime = t;
            lastMotion = motion;

            eventRecord.header = new GroupData();
            eventRecord.header.items = new GroupData.GroupItem[motion.offset];
            for (int i = 0; i < motion.offset; i++) {
                GroupData.GroupItem item = new GroupData.GroupItem();
                item.values = new int[blockSize];
                eventRecord.header.items[i] = item;
            }
            return true;
        }

        /**
         * A request with flag true unregisters this client and stops; any other request, null
         * included, registers if needed, restarts the session when the recording changed, then
         * streams the complete blocks available.
         */
        @Override
        public void onNext(BoolMessage requestInfo) {
            if (requestInfo != null && requestInfo.flag) {
                communicator.unregisterStreamClient(StreamObserverImpl.this);
                processor = null;
                return;
            }

            if (processor == null)
                processor = communicator.registerStreamClient(StreamObserverImpl.this);

            if (!isSameSession()) {
                // Without a recording timestamp nothing is streamed, and the client has to ask
                // again.
                if (!initSession()) return;
            }

            streamSamples();
        }

        @Override
        public void onError(Throwable throwable) {
            Log.e(TAG, "StreamObserverImpl onError " + throwable.getMessage());
            communicator.unregisterStreamClient(StreamObserverImpl.this);
            processor = null;
        }

        @Override
        public void onCompleted() {
            Log.v(TAG, "onCompleted");
            communicator.unregisterStreamClient(StreamObserverImpl.this);
            processor = null;
            responseObserver.onCompleted();
        }
    }

    /**
     * Only oneof case 1 produces a reply; other cases are ignored. The response object is reused
     * and refilled for each reply.
     */
    private class StatusObserverImpl implements StreamObserver<NestedOneof> {
        private final StreamObserver responseObserver;
        private final MessageOneof response = new MessageOneof();

        public StatusObserverImpl(StreamObserver responseObserver) {
            this.responseObserver = responseObserver;
        }

        @Override
        public void onNext(NestedOneof value) {
            switch (value.getCaseNumber()) {
                case 1:
                    sendStatus();
                    break;
            }
        }

        private boolean sendStatus() {
            final ConfigEnvelope e = createEnvelope();
            response.setMessage(e);
            responseObserver.onNext(response);
            return true;
        }

        @Override
        public void onError(Throwable t) {
            Log.e(TAG, "StatusObserverImpl onError " + t.getMessage());
        }

        @Override
        public void onCompleted() {
            Log.v(TAG, "onCompleted");
            responseObserver.onCompleted();
        }
    }
}
