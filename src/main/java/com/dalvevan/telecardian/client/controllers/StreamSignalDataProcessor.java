/*
 * Collects streamed multichannel samples, beat events and electrode status and answers
 * SignalDataProcessor queries from them. appendSamples writes chunks into rawTable, whose
 * per-channel circular buffers are mapped to sample positions by blocks, and copyEcgChannel reads
 * them back. addBeat turns sample counts into RR intervals, filters them and feeds accepted beats
 * to beatHistory and the alarm detector, whose states getBeatCount packs into bits;
 * updateElectrodes keeps a per-sample status history and notifies the handler. setChannelCount
 * must be called with a new count before samples arrive, since it creates the buffers, and it
 * clears all state through reset.
 */
package com.dalvevan.telecardian.client.controllers;

import android.os.Handler;
import android.util.Log;

import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.utils.AlarmDetector;
import com.dalvevan.telecardian.client.utils.BeatThreeSigmaFilter;
import com.dalvevan.telecardian.client.utils.CircularBuffer;
import com.dalvevan.telecardian.client.utils.ShiftRegister;
import com.dalvevan.utils.CircularRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class StreamSignalDataProcessor implements SignalDataProcessor {

    private static final String TAG = StreamSignalDataProcessor.class.getSimpleName();

    /**
     * Static, so its mask is shared by every processor; applyElectrodeMask overwrites it whenever
     * any instance changes lead mode.
     */
    private static final ElectrodesStatusImp DEFAULT_ELECTRODES_STATUS = new ElectrodesStatusImp();

    /**
     * rawTable holds the recorded channels; channelTable and summaryTable are fixed to one channel
     * in the constructor.
     */
    private final StreamSignalTable rawTable;
    private final StreamSignalTable channelTable;
    private final StreamSignalTable summaryTable;
    protected int channelCount;

    private final ShiftRegister beatHistory = new ShiftRegister(600);
    private final ShiftRegister timeHistory = new ShiftRegister(600);
    private final CircularRegister electrodesHistory = new CircularRegister(60);
    private String[] labels;
    protected int sampleRate;
    protected int pulseCount;
    protected int sampleOffset;
    /**
     * Starts at 1 and setMeasurementFrequency keeps it nonzero, so getDuration and addBeat never
     * divide by zero.
     */
    protected int measurementFrequency = 1;
    private int leadMode;
    private float voltageScale;
    private Date startDateTime = new Date(0);
    private int lastSampleCount;
    /**
     * Samples counted since the last beat with a nonzero rate; addBeat compares it with three
     * seconds of samples.
     */
    private int elapsedSinceBeat;
    private ElectrodesStatusImp electrodesStatus = new ElectrodesStatusImp();
    private Handler handler;
    private int electrodeMask = 0xFFFF;
    private final BeatThreeSigmaFilter beatFilter = new BeatThreeSigmaFilter();
    private String statusText = "";
    private String detailText = "";
    private BatteryStatus batteryStatus;
    private int resolution;
    /**
     * Sample position that electrodesHistory index 0 stands for; set by the first updateElectrodes
     * on an empty history.
     */
    private int baseIndex;

    /**
     * capacity is the length of each channel's circular buffer. rawTable gets no buffers here;
     * they are made when setChannelCount receives a count other than the current one, which starts
     * at 0.
     */
    public StreamSignalDataProcessor(int capacity) {
        this.rawTable = new StreamSignalTable(capacity);
        this.channelTable = new StreamSignalTable(capacity);
        this.channelTable.setChannelCount(1);
        this.summaryTable = new StreamSignalTable(capacity);
        this.summaryTable.setChannelCount(1);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Bits follow ElectrodesStatusImp: 1 loose patch, 0x100 lead off, 0x200 noise, 0x400 V through
     * 0x4000 Z, 0x8000 pace. So 0x301 keeps loose patch, lead off and noise, 0x701 adds V, 0x6701
     * adds Y and Z too, 0xFF01 adds V through pace, and any lead mode not listed enables every
     * bit.
     */
    private void applyElectrodeMask() {
        switch (leadMode) {
            case 1:
            case 2:
            case 20:
            case 21:
            case 22:
            case 23:
                electrodeMask = 0x701;
                break;
            case 3:
            case 4:
                electrodeMask = 0x6701;
                break;
            case 5:
            case 6:
                electrodeMask = 0xFF01;
                break;
            case 9:
            case 10:
                electrodeMask = 0x301;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                electrodeMask = 0x301;
                break;
            default:
                electrodeMask = 0xFFFF;
                break;
        }
        electrodesStatus.setMask(electrodeMask);
        DEFAULT_ELECTRODES_STATUS.setMask(electrodeMask);
    }

    @Override
    public String getLeadName(int i) {
        // Names are built once from gain, recording mode and channel count and then cached; later
        // changes to those do not rebuild them.
        if (labels == null) {
            labels = ElectrodeUtils.getElectrodeNames(getGain(), getRecordingMode(), getChannelCount());
        }
        return labels[i];
    }

    @Override
    public int getLeadCount() {
        // Returns heartRate as last set by addBeat, 0 after reset.
        return heartRate;
    }

    @Override
    public int getRecordingMode() {
        return sampleOffset;
    }

    @Override
    public void setAlarmSettings(AlarmSettings alarmSettings) {
        alarmDetector.setAlarmSettings(alarmSettings);
    }

    @Override
    public int getSampleRate() {
        return measurementFrequency;
    }

    @Override
    public int getDuration() {
        // Milliseconds; the long product avoids int overflow. Example: 5000 samples at 250 Hz give
        // 20000.
        return (int) ((long) getSampleTotal() * 1000 / measurementFrequency);
    }

    @Override
    public boolean isSignalValid() {
        return true;
    }

    @Override
    public int getBatteryLevel() {
        return sampleRate;
    }

    @Override
    public boolean isFlagT() {
        return true;
    }

    @Override
    public int getSampleTotal() {
        // getEndTime is inclusive, so this is the sample count, 0 for an empty table.
        return rawTable.getEndTime() + 1;
    }

    @Override
    public BikeParameters getParameters() {
        return null;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    @Override
    public ElectrodesStatus getElectrodesStatus() {
        return electrodesStatus;
    }

    /**
     * A fault is reported only when its bit is set in both status and mask, so the lead mode's
     * mask hides bits it does not use.
     */
    private static final class ElectrodesStatusImp extends ElectrodesStatus {

        private int mask;
        private int status;

        public ElectrodesStatusImp() {
        }

        public ElectrodesStatusImp(int mask) {
            this.mask = mask;
        }

        public ElectrodesStatusImp(int mask, int status) {
            this.status = status;
            this.mask = mask;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public boolean hasAnyFault() {
            return (status & mask) > 0;
        }

        @Override
        public boolean hasLeadOff() {
            return (status & 0x100 & mask) > 0;
        }

        @Override
        public boolean hasNoise() {
            return (status & 0x200 & mask) > 0;
        }

        @Override
        public boolean hasLoosePatch() {
            return (status & 1 & mask) > 0;
        }

        @Override
        public boolean hasVFault() {
            return (status & 0x400 & mask) > 0;
        }

        @Override
        public boolean hasWFault() {
            return (status & 0x800 & mask) > 0;
        }

        @Override
        public boolean hasXFault() {
            return (status & 0x1000 & mask) > 0;
        }

        @Override
        public boolean hasYFault() {
            return (status & 0x2000 & mask) > 0;
        }

        @Override
        public boolean hasZFault() {
            return (status & 0x4000 & mask) > 0;
        }

        @Override
        public boolean hasPaceFault() {
            return (status & 0x8000 & mask) > 0;
        }

        public void setMask(int mask) {
            this.mask = mask;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    @Override
    public int getPulse() {
        return resolution;
    }

    @Override
    public int getGain() {
        return leadMode;
    }

    public void setMeasurementFrequency(int measurementFrequency) {
        if (measurementFrequency != 0) {
            this.measurementFrequency = measurementFrequency;
        } else {
            this.measurementFrequency = 1;
            Log.e(TAG, "measFreq = 0");
        }
    }

    @Override
    public int copyBikeData(int firstIndex, BikeData[] bikeHistory, int length) {
        return 0;
    }

    /**
     * Pushes fromSample into timeHistory, where readPositions returns it when it falls in range.
     */
    public void trimTimeHistory(int fromSample) {
        timeHistory.push(fromSample);
    }

    @Override
    public int copyElectrodesStatus(int firstSample, ElectrodesStatus[] status, int length) {
        // History index is firstSample - baseIndex + i, and copying stops at the first index at or
        // past the history count. Example: baseIndex 1000, firstSample 1005 starts at index 5.
        // Where the register holds no item for an index, a new status with the current mask and
        // status 0 is used, so no fault shows.
        int i = 0;
        for (; i < length; i++) {
            int index = firstSample - baseIndex + i;
            if (index >= electrodesHistory.getCount()) {
                break;
            }
            if (electrodesHistory.hasIndex(index)) {
                status[i] = (ElectrodesStatus) electrodesHistory.getItem(index);
            } else {
                status[i] = new ElectrodesStatusImp(electrodeMask);
            }
        }
        return i;
    }

    @Override
    public BikeData getLastBikeData() {
        return null;
    }

    public void setChannelCount(int channelCount) {
        // Rebuilds rawTable's buffers and clears all state through reset; a call with the same
        // count does nothing.
        if (channelCount == this.channelCount) return;
        this.channelCount = channelCount;
        this.rawTable.setChannelCount(channelCount);
        reset();
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
        alarmDetector.setHandler(handler);
    }

    public void setLeadMode(int leadMode) {
        this.leadMode = leadMode;
        applyElectrodeMask();
    }

    @Override
    public boolean hasBikeData() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getFirmwareVersion() {
        return pulseCount;
    }

    @Override
    public List getBeats() {
        return null;
    }

    @Override
    public List getBikeSamples() {
        return null;
    }

    @Override
    public Acc getAccelerometer() {
        return null;
    }

    @Override
    public float getVoltageScale() {
        return voltageScale;
    }

    public void setGain(float gain) {
        this.voltageScale = gain;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    @Override
    public int copyLeadValues(int firstSample, int[] leadBuffer, int length) {
        return channelTable.read(leadBuffer, 0, firstSample, length);
    }

    @Override
    public List readPositions(int startPosition, int endPosition, List positions) {

        // The given list is cleared and reused, or a new one made. Scans from the highest register
        // index down and keeps positions from startPosition to endPosition, both ends included.
        if (positions != null) {
            positions.clear();
        } else {
            positions = new ArrayList();
        }

        synchronized (timeHistory) {
            for (int i = timeHistory.size() - 1; i >= 0; i--) {
                Integer time = (Integer) timeHistory.get(i);
                if (time >= startPosition && time <= endPosition) {
                    positions.add(time);
                }
            }
        }
        return positions;
    }

    @Override
    public List readBeats(int startPosition, int endPosition, List beats) {
        if (beats != null) {
            beats.clear();
        } else {
            beats = new ArrayList();
        }

        synchronized (beatHistory) {
            for (int i = beatHistory.size() - 1; i >= 0; i--) {
                Beat beat = (Beat) beatHistory.get(i);
                int position = beat.position;
                if (position >= startPosition && position <= endPosition) {
                    beats.add(beat);
                }
            }
        }
        return beats;
    }

    @Override
    public List readSamples(int startPosition, int endPosition, List samples) {
        // Besides beats inside the range, adds the beat visited just before the first match and
        // the first non-matching beat after the run, one beat of context on each side. Example:
        // indices 3..0 at positions 400, 300, 200, 100 with range 150..320 yield 400, 300, 200,
        // 100.
        if (samples != null) {
            samples.clear();
        } else {
            samples = new ArrayList();
        }

        Beat prevBeat = null;
        boolean afterStart = false;
        boolean afterFinished = false;

        synchronized (beatHistory) {
            for (int i = beatHistory.size() - 1; i >= 0; i--) {
                Beat beat = (Beat) beatHistory.get(i);
                int position = beat.position;
                if (position >= startPosition && position <= endPosition) {
                    if (!afterStart) {
                        afterStart = true;
                        if (prevBeat != null) {
                            samples.add(prevBeat);
                        }
                    }
                    samples.add(beat);
                } else {
                    if (afterStart && !afterFinished) {
                        samples.add(beat);
                        afterFinished = true;
                    }
                }
                prevBeat = beat;
            }
        }
        return samples;
    }

    /**
     * RR is sampleCount converted to milliseconds: 200 samples at 250 Hz give 800 ms. The filter
     * returns the beat time and rate; a nonzero rate is stored, sent to the alarm detector,
     * becomes heartRate and restarts the silence count.
     */
    public void addBeat(int time, int sampleCount) {
        if (measurementFrequency == 0) {
            return;
        }

        int rr = (int) ((long) sampleCount * 1000 / measurementFrequency);

        BeatThreeSigmaFilter.BeatRr beatRr = beatFilter.filterBeat(rr, time);

        Beat beat = new Beat(beatRr.time, beatRr.heartRate);

        int rate = beatRr.heartRate;
        if (rate != 0) {

            synchronized (beatHistory) {
                beatHistory.push(beat);
            }

            alarmDetector.addBeat(beat);
            heartRate = rate;

            elapsedSinceBeat = 0;

        } else {
            // With rate 0, elapsedSinceBeat grows by the change in sampleCount since the previous
            // zero-rate call, and lastSampleCount moves only here. Past three seconds of samples
            // (750 at 250 Hz) the zero-rate beat is stored and heartRate set to 0; as the count is
            // not reset, each later zero-rate call does the same until a beat with a rate arrives.
            int samplesRaw = sampleCount - lastSampleCount;
            lastSampleCount = sampleCount;
            elapsedSinceBeat += samplesRaw;

            int time3Sec = measurementFrequency * 3;
            if (elapsedSinceBeat > time3Sec) {
                synchronized (beatHistory) {
                    beatHistory.push(beat);
                }

                alarmDetector.addBeat(beat);
                heartRate = rate;
            }
        }
    }

    @Override
    public boolean isEcgConnected() {
        return false;
    }

    @Override
    public int copyLeadOff(int firstSample, int firstIndex, boolean[] lightOff, int length) {
        return ElectrodeUtils.getElectrodeFlags(this, firstSample, firstIndex, lightOff, length);
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * The first chunk after reset stamps the start time with the current clock. signal holds one
     * int array per channel, each at least length long, and the channel buffers must already
     * exist.
     */
    public void appendSamples(List signal, int startPosition, int length) {

        if (startDateTime.getTime() == 0) {
            startDateTime = Calendar.getInstance().getTime();
            Log.v(TAG, "mStartDateTime " + startDateTime);
        }
        rawTable.setSignal(signal, startPosition, length);
    }

    public void onSamplesEnd(int[] iSamples, int position, int length) {

    }

    /**
     * The first call on an empty history sets baseIndex; then entries carrying the new status are
     * appended until the history reaches startSample. Example: baseIndex 1000, 5 entries,
     * startSample 1008 adds 4 for indices 5..8; a position already covered adds none.
     */
    public void updateElectrodes(int electrodes, int startSample) {
        if (electrodesHistory.getCount() == 0) {
            baseIndex = startSample;
        }
        while (electrodesHistory.getCount() <= startSample - baseIndex) {
            electrodesHistory.add(new ElectrodesStatusImp(electrodeMask, electrodes));
        }
        // Only a change of the live status notifies the handler, with what 2, and any of the
        // loose-patch, lead-off or noise bits (0x301) restarts the alarm detector.
        if (electrodesStatus.getStatus() != electrodes) {
            electrodesStatus.setStatus(electrodes);
            Log.d(TAG, "sendEmptyMessage(EcgDataProcessor.WHAT_ELECTRODES)");
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }

            if ((electrodes & 0x301) > 0) {
                alarmDetector.reset();
            }
        }
    }

    public void onSamples(int[] iSamples, int position, int length) {

    }

    /**
     * Clears the tables, beat history and filter, live and recorded electrode status, start time,
     * alarms and heart rate; timeHistory, the beat timing counters and the cached lead names stay
     * as they are.
     */
    @Override
    public void reset() {
        Log.v(TAG, "reset");
        clearAlarms();

        rawTable.clearBuffers();
        channelTable.clearBuffers();
        summaryTable.clearBuffers();
        beatHistory.clear();
        beatFilter.clear();
        electrodesStatus.setStatus(0);
        // Epoch 0 marks that no samples have come yet, so the next appendSamples restamps the
        // start time.
        startDateTime = new Date(0);

        baseIndex = 0;
        electrodesHistory.clear();

        heartRate = 0;
    }

    @Override
    public void close() {

    }

    @Override
    public Date getTimestamp() {
        return startDateTime;
    }

    /**
     * All field initializers run before the constructor body, so this one is ready although it is
     * declared after the methods that use it.
     */
    private final AlarmDetector alarmDetector = new AlarmDetector();
    private int heartRate;

    public void clearAlarms() {
        alarmDetector.reset();
    }

    /**
     * Packs alarm states into bits: 1 interval, 2 pause, 4 high rate, 8 low rate, 0x10 irregular.
     */
    @Override
    public int getBeatCount() {
        int result = alarmDetector.isIntervalAlarm() ? 1 : 0;
        if (alarmDetector.isPauseAlarm()) {
            result |= 2;
        }
        if (alarmDetector.isIrregularAlarm()) {
            result |= 0x10;
        }
        if (alarmDetector.isHighRateAlarm()) {
            result |= 4;
        }
        if (alarmDetector.isLowRateAlarm()) {
            result |= 8;
        }
        return result;
    }

    @Override
    public int getSampleCount() {
        return 0;
    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public int copyEcgChannel(int firstSample, int i, int[] ints, int length) {
        return rawTable.read(ints, i, firstSample, length);
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setPulseCount(int count) {
        this.pulseCount = count;
    }

    /**
     * Blocks here carry no sample arrays: each channel's samples go into one CircularBuffer of
     * fixed capacity, and each block's timestamp is the buffer write position where its first
     * sample landed. A read seeks to that position plus the offset into the block, so sample
     * positions map to buffer slots through the block list.
     */
    private static class StreamSignalTable extends SignalTable {

        private final List channelBuffers = new ArrayList();

        private final int capacity;

        public StreamSignalTable(int capacity) {
            this.capacity = capacity;
        }

        @Override
        protected SignalBlock createBlock() {
            return new StreamSignalBlock();
        }

        static List getChannelBuffers(StreamSignalTable instance) {
            return instance.channelBuffers;
        }

        /**
         * Replaces every channel buffer with a new empty one of the table's capacity.
         */
        @Override
        public void setChannelCount(int channelCount) {
            super.setChannelCount(channelCount);
            channelBuffers.clear();
            for (int i = 0; i < channelCount; i++) {
                this.channelBuffers.add(new CircularBuffer(capacity));
            }
        }

        static void setSignal(StreamSignalTable instance, List channels, int time, int length) {
            instance.setSignal(channels, time, length);
        }

        private void setSignal(List channels, int time, int length) {

            // A new block starts only when the table is empty or the chunk does not follow the
            // current end; a following chunk just extends the last block. Example: end 999, a
            // 50-sample chunk at 1000 extends the block to 1049; a chunk at 1200 starts a new
            // block and appendBlock fills 1000..1199.
            if (blocks.size() == 0 || getEndTime() + 1 != time) {

                // A chunk starting before the current end is dropped whole; one starting exactly
                // at the end sample passes, and appendBlock trims the previous block to end before
                // it.
                if (getEndTime() > time) {
                    Log.e(getTag(), "finishTimeCount() > timeCount");
                    return;
                }

                final StreamSignalBlock signalBlock = (StreamSignalBlock) createBlock();

                signalBlock.start = time;
                // Channel 0's write position is used for all channels, which are created, reset
                // and written together.
                signalBlock.timestamp = ((CircularBuffer) channelBuffers.get(0)).getWritePos();

                appendBlock(signalBlock);
            }

            for (int i = 0; i < channels.size(); i++) {
                CircularBuffer circularBuffer = (CircularBuffer) channelBuffers.get(i);
                circularBuffer.write((int[]) channels.get(i), 0, length);
            }

            // end is exclusive, so the last block now ends at time + length - 1.
            setLastBlockEnd(time + length);

        }

        public void clearBuffers() {
            blocks.clear();
            for (Iterator iterator = channelBuffers.iterator(); iterator.hasNext(); ) {
                CircularBuffer buffer = (CircularBuffer) iterator.next();
                buffer.reset();
            }
        }

        /**
         * copyTo never calls onBlockLoad or checks loaded; fillers, marked by a negative
         * timestamp, read as the constant 32766.
         */
        public class StreamSignalBlock extends SignalBlock {

            public StreamSignalBlock() {
                super();
            }

            @Override
            public int copyTo(int channel, int globalStart, int length, int[] buffer, int bufferStart) {

                if (timestamp < 0) {
                    //empty block
                    Arrays.fill(buffer, bufferStart, bufferStart + length, 32766);
                    return length;
                }

                StreamSignalTable table = StreamSignalTable.this;
                CircularBuffer circularBuffer = (CircularBuffer) table.getChannelBuffers(table).get(channel);

                // Example: timestamp 300, start 1000, globalStart 1010 seeks to buffer position
                // 310.
                circularBuffer.setReadPos((int) timestamp + globalStart - start);
                return circularBuffer.read(buffer, length);
            }
        }
    }
}
