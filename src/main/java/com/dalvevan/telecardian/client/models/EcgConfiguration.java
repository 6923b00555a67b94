/*
 * Holds ECG acquisition settings, with separate stored fields for the filter code and the exam
 * duration. The accessors route each read or write to the field that fits the current mode. Holter
 * mode uses holterFilterCode and holterDuration. The 2F finger cable uses filterCodeFinger. Event
 * monitor mode uses deviceRecordDuration. Every other case falls back to filterCodeCable and
 * prefRecordDuration. Getters and setters branch the same way on operationMode and cableCode, so
 * change those two before storing a value. Otherwise the value lands in a field that later reads
 * will not use.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;

public class EcgConfiguration implements Serializable {
    static public final int NONE_OPERATION_MODE = 0;
    static public final int CARDIOGRAPH_OPERATION_MODE = 1;
    static public final int EVENT_MONITOR_OPERATION_MODE = 4;
    static private final int HOLTER_OPERATION_MODE = 5;

    public boolean respStatus;         // Resp mon in use
    public boolean spo2Status;         // SpO2 mon in use
    public boolean pmStatus;           // Pulse mon in use
    public boolean bpEnable;           // BP in use
    public int measFreq;               // 250, 500 etc Hz
    public boolean compressEcg;
    public int cableCode;
    public int filterCodeCable;        // 0 = 50Hz, 1 = 50+35Hz, 2 = 35Hz, 3 = out.filter
    public int filterCodeFinger;       // 0 = 5 Hz, 1 = 15 Hz
    public int holterFilterCode;       // 0 = 50 Hz, 1 = 50 Hz, 2 = 35 Hz, 3 = 0.05 Hz, 4 = 80 Hz, 5 = 120 Hz, 6 = Out.F.
    public int operationMode;          // Cardiograph, Holter
    public int prefRecordDuration;     // default record (examination duration), seconds
    public int holterDuration;         // Holter duration
    public int deviceRecordDuration;   // for Event Monitor
    public int preliminaryDuration;    // duration of preliminary recording, sec
    public boolean preliminaryChecked;
    public boolean autoSendTc;
    public boolean autoSendEmail;
    public boolean autoSendDrive;
    public boolean autoSendCardiolyse;
    public boolean recordOnAlarm;

    public int getFilterCode() {
        // Holter mode is checked before the cable, so a 2F cable in Holter mode still returns
        // holterFilterCode.
        if (operationMode == HOLTER_OPERATION_MODE) {
            return holterFilterCode;
        } else if (cableCode == Cable.CABLE_CODE_2F) {
            return filterCodeFinger;
        }
        return filterCodeCable;
    }

    /**
     * Example: with operationMode 1 (cardiograph) and prefRecordDuration 120, this returns 120.
     * Only modes 5 and 4 pick other fields.
     */
    public int recordDuration() {
        if (operationMode == HOLTER_OPERATION_MODE) {
            return holterDuration;
        } else if (operationMode == EVENT_MONITOR_OPERATION_MODE) {
            return deviceRecordDuration;
        } else {
            return prefRecordDuration;
        }
    }

    /**
     * Uses the same branches as recordDuration, so a value written here is the one read back while
     * the mode stays the same.
     */
    public void setExamDuration(int duration) {
        if (operationMode == HOLTER_OPERATION_MODE) {
            holterDuration = duration;
        } else if (operationMode == EVENT_MONITOR_OPERATION_MODE) {
            deviceRecordDuration = duration;
        } else {
            prefRecordDuration = duration;
        }
    }

    public void setFilterCode(int filterCode) {
        if (operationMode == HOLTER_OPERATION_MODE) {
            holterFilterCode = filterCode;
        } else if (cableCode == Cable.CABLE_CODE_2F) {
            filterCodeFinger = filterCode;
        } else {
            // The 0x0400 bit is cleared only on the cable path. For example, 0x0402 is stored as
            // 2, while the Holter and finger codes keep the value as given.
            filterCodeCable = filterCode & ~0x0400;
        }
    }
}
