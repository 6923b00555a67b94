/*
 * Common interface for anything that supplies recorded signal: ECG channels, beats, markers,
 * electrode status, battery and bike data. It also holds lead-name tables and small value types
 * shared by callers. Read methods take a start position and fill a caller-supplied buffer or list,
 * so callers can copy a growing stream piece by piece.
 */
package com.dalvevan.telecardian.client.controllers;

import android.os.Handler;

import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;

import java.util.Date;
import java.util.List;

public interface SignalDataProcessor {

    /**
     * Generic labels for up to 14 raw channels; the other tables name the leads of 12-lead or
     * vector layouts in two naming styles.
     */
    String[] channelNames14 = {
            "Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6", "Ch7", "Ch8", "Ch9",
            "Ch10", "Ch11", "Ch12", "Ch13", "Ch14"
    };

    String[] leadNames12 = {
            "I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"
    };

    String[] leadNamesC12 = {
            "I", "II", "III", "aVR", "aVL", "aVF", "C1", "C2", "C3", "C4", "C5", "C6"
    };

    String[] vectorNamesX = {
            "I", "II", "III", "aVR", "aVL", "aVF", "Vx"
    };

    String[] vectorNamesC = {
            "I", "II", "III", "aVR", "aVL", "aVF", "Cx"
    };

    /**
     * A beat position in the stream with its type; callers skip type 0 when storing beats.
     */
    final class Beat {
        public final int position;
        public final int beatType;

        public Beat(int position, int beatType) {
            this.position = position;
            this.beatType = beatType;
        }
    }

    class Acc {
        public int xAxis;
        public int yAxis;
        public int zAxis;
        public int xPeak;
        public int yPeak;
        public int zPeak;
    }

    class AlarmSettings {
        public boolean alarmEnabled;
        public boolean alarmOnLeadOff;
        public boolean alarmOnPause;
        public boolean alarmOnArrhythmia;
        public boolean alarmOnAsystole;

        public int lowPulseLimit;
        public int highPulseLimit;

        public int lowSpO2Limit;
        public int highSpO2Limit;

        public int lowRespLimit;
        public int highRespLimit;
    }

    /**
     * In this base class each basic check returns false, so every combined check is false unless a
     * subclass overrides the basic ones.
     */
    class ElectrodesStatus {

        public boolean hasLoosePatch() {
            return false;
        }

        public boolean hasLeadOff() {
            return false;
        }

        public boolean hasNoise() {
            return false;
        }

        public boolean hasVFault() {
            return false;
        }

        public boolean hasWFault() {
            return false;
        }

        public boolean hasXFault() {
            return false;
        }

        public boolean hasYFault() {
            return false;
        }

        public boolean hasZFault() {
            return false;
        }

        public boolean hasPaceFault() {
            return false;
        }

        /**
         * True if any of the nine basic fault checks is true.
         */
        public boolean hasAnyFault() {
            return hasLoosePatch() || hasLeadOff() || hasNoise()
                    || hasVFault()
                    || hasWFault() || hasXFault() || hasYFault() || hasZFault()
                    || hasPaceFault();
        }

        public boolean isLooseOrWorse() {
            return hasLeadOff() || hasLoosePatch();
        }

        public boolean isVOrWorse() {
            return hasVFault() || hasLoosePatch();
        }

        public boolean isNoiseOrWorse() {
            return hasNoise() || hasLoosePatch();
        }

        public boolean isHighImpedance() {
            return hasVFault() || hasLeadOff();
        }

        /**
         * isUnusable, isCriticalOrNoise, isBlocking and isDisconnectedOrWorse all test the same
         * three conditions: noise, lead off or loose patch.
         */
        public boolean isUnusable() {
            return hasNoise() || hasLeadOff() || hasLoosePatch();
        }

        public boolean isCriticalOrNoise() {
            return hasNoise() || hasLeadOff() || hasLoosePatch();
        }

        public boolean isLeadFailure() {
            return hasLeadOff() || hasLoosePatch();
        }

        public boolean isTransientFault() {
            return hasNoise() || hasLoosePatch();
        }

        public boolean isNoFaultPlaceholder() {
            return false;
        }

        public boolean isBlocking() {
            return hasNoise() || hasLeadOff() || hasLoosePatch();
        }

        /**
         * Each of these per-signal checks adds one specific fault to the three blocking
         * conditions.
         */
        public boolean isVFault() {
            return hasNoise() || hasLeadOff() || hasLoosePatch() || hasVFault();
        }

        public boolean isWFault() {
            return hasNoise() || hasLeadOff() || hasLoosePatch() || hasWFault();
        }

        public boolean isXFault() {
            return hasNoise() || hasLeadOff() || hasLoosePatch() || hasXFault();
        }

        public boolean isYFault() {
            return hasNoise() || hasLeadOff() || hasLoosePatch() || hasYFault();
        }

        public boolean isZFault() {
            return hasNoise() || hasLeadOff() || hasLoosePatch() || hasZFault();
        }

        public boolean isPaceOrWorse() {
            return hasNoise() || hasLeadOff() || hasLoosePatch() || hasPaceFault();
        }

        public boolean isDisconnectedOrWorse() {
            return hasNoise() || hasLeadOff() || hasLoosePatch();
        }
    }

    String getLeadName(int i);

    int getChannelCount();

    int getLeadCount();

    /**
     * Copies count samples of one channel starting at sample index first into buffer from index 0.
     */
    int copyEcgChannel(int first, int channel, int[] buffer, int count);

    int copyLeadValues(int first, int[] buffer, int count);

    int copyLeadOff(int first, int count, boolean[] buffer, int blockSize);

    float getVoltageScale();

    int getFirmwareVersion();

    Acc getAccelerometer();

    int getSampleTotal();

    int getSampleRate();

    void setMode(int mode);

    int getRecordingMode();

    boolean isRunning();

    boolean isFlagT();

    /**
     * Length of the stream in ms; callers divide it by 1000 to get seconds.
     */
    int getDuration();

    int getSampleCount();

    int getBeatCount();

    List getBeats();

    /**
     * The recorder calls these with an inclusive end and starts the next call one past it.
     */
    List readBeats(int firstSample, int lastSample, List buffer);

    List readPositions(int firstSample, int lastSample, List buffer);

    List readSamples(int firstSample, int lastSample, List buffer);

    ElectrodesStatus getElectrodesStatus();

    /**
     * The return value is how many entries were copied, and the recorder writes exactly that many.
     */
    int copyElectrodesStatus(int start, SignalDataProcessor.ElectrodesStatus[] buffer, int count);

    void setAlarmSettings(AlarmSettings alarmSettings);

    Date getTimestamp();

    void setHandler(Handler handler);

    void close();

    boolean isEcgConnected();

    void reset();

    int getGain();

    int getPulse();

    boolean isSignalValid();

    int getBatteryLevel();

    BatteryStatus getBatteryStatus();

    BikeData getLastBikeData();

    BikeParameters getParameters();

    List getBikeSamples();

    int copyBikeData(int first, BikeData[] buffer, int count);

    boolean hasBikeData();
}
