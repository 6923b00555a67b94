/*
 * Study settings: start date, duration in seconds, alarm thresholds with their enable flags, a
 * schedule table, and guard and preliminary timings. Two methods compare invStartDate with the
 * current clock.
 */
package com.dalvevan.telecardian.client.models;

import java.util.Calendar;
import java.util.Date;

public class InvParams {
    public Date invStartDate;
    public int invDuration;
    public int noSignalThreshold;
    public int bradyThreshold;
    public int tachyThreshold;
    public int pauseMin;
    public int pauseMax;
    public int arrhythmiaThreshold;
    public boolean alarmsEnable;
    public boolean noSignalEnable;
    public boolean bradyEnable;
    public boolean tachyEnable;
    public boolean pauseEnable;
    public boolean scheduleEnable;
    public byte[] scheduleTable;
    public boolean arrhythmiaEnable;
    public int guardInterval;         // ECG guard interval start before exam, minutes
    public int preliminaryDuration;   // research start before exam, seconds

    public InvParams() {
        // The table starts as 24 zero bytes.
        scheduleTable = new byte[24];
    }

    /**
     * Subtracts invDuration seconds from now and checks that the start is later than that. With
     * invDuration 3600 and a start 10 minutes ago the result is true; with a start 2 hours ago it
     * is false. A start in the future also gives true. A null start gives false.
     */
    public boolean isRecorderOnStudy() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, -invDuration);
        return invStartDate != null && invStartDate.after(calendar.getTime());
    }

    /**
     * Same test with a fixed 30-second window: true only if invStartDate is less than 30 seconds
     * in the past, or is in the future.
     */
    public boolean isRecordingPrepare () {
        Calendar startNow = Calendar.getInstance();
        startNow.add(Calendar.SECOND, -30);
        return invStartDate != null && invStartDate.after(startNow.getTime());
    }
}
