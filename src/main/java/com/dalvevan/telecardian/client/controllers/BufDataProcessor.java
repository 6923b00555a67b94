/*
 * Serves a recording held in memory through the SignalDataProcessor interface. Sample rate,
 * voltage scale and channel mode are set directly. Sample total and duration follow from the
 * length of channel 0, and copyEcgChannel copies clamped ranges out of the stored arrays. Lead
 * names come from ElectrodeUtils and are computed once.
 */
package com.dalvevan.telecardian.client.controllers;

import android.os.Handler;

import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.ArraysKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.ranges.RangesKt;

/**
 * Holds whole channels in memory, one int array per channel, filled by callers through
 * getChannelData(). Most live-device queries return 0, false or null.
 */
public final class BufDataProcessor implements SignalDataProcessor {

    /**
     * Computed on the first getLeadName call from the gain, mode and channel count at that moment;
     * later changes to channels or mode leave the names unchanged.
     */
    private final Lazy leadCaptionsLazy = LazyKt.lazy(new LeadCaptions());
    /**
     * Returned as-is by getChannelData, where callers add one array per channel; getSampleTotal
     * reports only the first array's length.
     */
    private ArrayList<int[]> channels = new ArrayList<>();

    private int sampleRate = 250;
    private float gain=1000f;
    private int offset;

    private String[] getLeadCaptions() {
        Object value = leadCaptionsLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-leadCaptions>(...)");
        return (String[]) value;
    }

    @Override
    public String getLeadName(int index) {
        return getLeadCaptions()[index];
    }

    @Override
    public int getLeadCount() {
        return 0;
    }

    @Override
    public void setAlarmSettings(SignalDataProcessor.AlarmSettings alarmSettings) {

    }

    /**
     * Returns the value set by setChannelMode.
     */
    @Override
    public int getRecordingMode() {
        return offset;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getDuration() {
        // Converts samples to milliseconds: 2,500 samples at 250 per second give 2500 * 1000 / 250
        // = 10,000. The product is an int, so it overflows past 2,147,483 samples, and a sample
        // rate of 0 throws ArithmeticException.
        return getSampleTotal() * 1000 / sampleRate;
    }

    @Override
    public boolean isSignalValid() {
        return false;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public boolean isFlagT() {
        return true;
    }

    @Override
    public int getSampleTotal() {
        if (!channels.isEmpty()) {
            return channels.get(0).length;
        }
        return 0;
    }

    @Override
    public int getSampleCount() {
        return 0;
    }

    @Override
    public int getBeatCount() {
        return 0;
    }

    @Override
    public int getFirmwareVersion() {
        return 0;
    }

    @Override
    public boolean isEcgConnected() {
        return false;
    }

    @Override
    public SignalDataProcessor.Acc getAccelerometer() {
        return null;
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return null;
    }

    @Override
    public SignalDataProcessor.ElectrodesStatus getElectrodesStatus() {
        return null;
    }

    @Override
    public int getPulse() {
        return 0;
    }

    @Override
    public boolean hasBikeData() {
        return false;
    }

    @Override
    public BikeParameters getParameters() {
        return null;
    }

    @Override
    public List getBikeSamples() {
        return null;
    }

    @Override
    public void setMode(int reason) {
    }

    @Override
    public float getVoltageScale() {
        return gain;
    }

    @Override
    public int getGain() {
        // The lead captions are built with this 0; the float passed to setGain comes back from
        // getVoltageScale instead.
        return 0;
    }

    public final void setGain(float gain) {
        this.gain=gain;
    }

    public final void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public List getBeats() {
        return null;
    }

    @Override
    public List readBeats(int startPosition, int timeRange, List list) {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public void close() {
    }

    @Override
    public void setHandler(Handler handler) {

    }

    @Override
    public int copyEcgChannel(int startPosition, int channel, int[] buffer, int count) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");

        if (channels.size() <= channel) {
            return 0;
        }

        int[] samples = channels.get(channel);
        int offset = RangesKt.coerceAtMost(startPosition, samples.length);
        int size = RangesKt.coerceAtMost(count, samples.length - offset);

        Intrinsics.checkNotNullExpressionValue(samples, "readEcgChannelBuf$lambda$0");
        ArraysKt.copyInto(samples, buffer, 0, offset, offset + size);
        return size;
    }

    @Override
    public int copyBikeData(int startPosition, BikeData[] data, int count) {
        return 0;
    }

    @Override
    public int copyLeadValues(int paramIdx, int[] data, int count) {
        return 0;
    }

    @Override
    public int copyElectrodesStatus(int start, SignalDataProcessor.ElectrodesStatus[] data, int count) {
        return 0;
    }

    @Override
    public int copyLeadOff(int paramIdx, int start, boolean[] data, int count) {
        return 0;
    }

    /**
     * Stored in the field named offset and returned by getRecordingMode; set it before the first
     * getLeadName, since the captions read it once.
     */
    public final void setChannelMode(int offset) {
        this.offset = offset;
    }

    @Override
    public Date getTimestamp() {
        return null;
    }

    @Override
    public BikeData getLastBikeData() {
        return null;
    }

    public final ArrayList getChannelData() {
        return channels;
    }

    @Override
    public List readPositions(int startTime, int timeRange, List list) {
        return null;
    }

    @Override
    public List readSamples(int startTime, int timeRange, List list) {
        return null;
    }

    final class LeadCaptions extends Lambda implements Function0 {
        @Override
        public final String[] invoke() {
            return ElectrodeUtils.getElectrodeNames(getGain(), getRecordingMode(), getChannelCount());
        }

        LeadCaptions() {
            super(0);
        }
    }
}
