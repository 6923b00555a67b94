/*
 * Implements SignalDataProcessor with neutral results: nearly every getter returns 0, false or
 * null, and the setters, close and reset do nothing. Two methods do real work. copyLeadOff hands
 * this instance to ElectrodeUtils.getElectrodeFlags. getLeadName builds the lead label array once
 * from getGain, getRecordingMode and getChannelCount and then serves labels from it.
 */
package com.dalvevan.telecardian.client.controllers;

import android.os.Handler;

import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;

import java.util.Date;
import java.util.List;

public class BaseDataProcessor implements SignalDataProcessor {
    /**
     * Built on the first getLeadName call and kept for the object's life; reset and close leave it
     * unchanged.
     */
    private String[] labels;

    @Override
    public int getLeadCount() {
        return 0;
    }

    @Override
    public int getRecordingMode() {
        return 0;
    }

    @Override
    public void setAlarmSettings(AlarmSettings alarmSettings) {

    }

    @Override
    public int getSampleRate() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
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
        return false;
    }

    @Override
    public int getSampleTotal() {
        return 0;
    }

    @Override
    public BikeParameters getParameters() {
        // Object-typed getters here return null, not empty objects or lists, so callers of these
        // defaults must handle null.
        return null;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return null;
    }

    @Override
    public ElectrodesStatus getElectrodesStatus() {
        return null;
    }

    @Override
    public int getPulse() {
        return 0;
    }

    @Override
    public int getGain() {
        return 0;
    }

    @Override
    public int copyBikeData(int from, BikeData[] buffer, int size) {
        return 0;
    }

    @Override
    public int copyElectrodesStatus(int from, ElectrodesStatus[] buffer, int size) {
        return 0;
    }

    @Override
    public BikeData getLastBikeData() {
        return null;
    }

    @Override
    public void setHandler(Handler handler) {

    }

    @Override
    public List getBikeSamples() {
        return null;
    }

    @Override
    public float getVoltageScale() {
        return 0;
    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public List readPositions(int from, int limit, List res) {
        return null;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean hasBikeData() {
        return false;
    }

    @Override
    public int copyEcgChannel(int i, int start, int[] buff, int size) {
        return 0;
    }

    @Override
    public Acc getAccelerometer() {
        return null;
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public int copyLeadValues(int start, int[] buff, int size) {
        return 0;
    }

    @Override
    public List readBeats(int from, int limit, List res) {
        return null;
    }

    @Override
    public boolean isEcgConnected() {
        return false;
    }

    @Override
    public int copyLeadOff(int channel, int start, boolean[] leadsOff, int size) {
        // Passes this, so ElectrodeUtils works with the same instance, including any overrides a
        // subclass makes.
        return ElectrodeUtils.getElectrodeFlags(this, channel, start, leadsOff, size);
    }

    @Override
    public List getBeats() {
        return null;
    }

    @Override
    public int getFirmwareVersion() {
        return 0;
    }

    @Override
    public Date getTimestamp() {
        return null;
    }

    @Override
    public List readSamples(int from, int limit, List res) {
        return null;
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
    public String getLeadName(int channel) {
        if (labels == null) {
            // Without overrides, gain, recording mode and channel count are all 0 when the labels
            // are built.
            labels = ElectrodeUtils.getElectrodeNames(getGain(), getRecordingMode(), getChannelCount());
        }
        // The channel must be a valid index into the built array; anything else throws
        // ArrayIndexOutOfBoundsException.
        return labels[channel];
    }

    @Override
    public void close() {

    }

    @Override
    public void reset() {

    }
}
