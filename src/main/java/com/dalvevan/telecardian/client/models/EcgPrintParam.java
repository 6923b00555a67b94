/*
 * Print settings for an ECG record: header time and recorder, sweep speed and sensitivity, title
 * and parameter flags, comment, conclusion, start code, cable type, view mode and selected
 * intervals.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class EcgPrintParam implements Serializable {
    static public final int VIEW_MODE_1 = 0;
    static public final int VIEW_MODE_3 = 1;

    public Date recordTime;
    public String recorder;
    public float sweepSpeed = 50;          // default 50 mm/s
    public float sensitivity = 10;         // default 10 mm/mV
    public int filterStatus;               // frequency filter code
    public boolean printTitle;
    public boolean printTitleAtBeginning;
    public boolean printEcgParameters;
    public String recordComment;
    public String conclusion;
    public int recordStartCode;
    public int recordCableType;
    public int viewMode;
    public ArrayList<Interval> selectedIntervals;

    /**
     * recordTime is set to the moment of construction. selectedIntervals starts as null, and the
     * string fields do too.
     */
    public EcgPrintParam() {
        recordTime = new Date(); // default of current time & date
    }
}
