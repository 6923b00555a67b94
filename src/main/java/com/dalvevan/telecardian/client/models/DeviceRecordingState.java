/*
 * Snapshot of a device's recording state: whether it is recording, the start code, the start time
 * and the duration.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;
import java.util.Date;

public class DeviceRecordingState implements Serializable {

    static private final int START_CODE_HOLTER = 4;

    public boolean recording;
    public int startCode;
    public Date startTime;
    public int duration;

    /**
     * True only while recording and when the start code is 4, the Holter start code.
     */
    public boolean onHolterInv() {
        return recording && startCode == START_CODE_HOLTER;
    }
}
