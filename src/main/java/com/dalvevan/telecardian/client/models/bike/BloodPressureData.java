/*
 * An immutable reading of systolic, diastolic and mean pressure, stamped with its time.
 */
package com.dalvevan.telecardian.client.models.bike;

/**
 * A blood pressure reading taken during a bike test; time is in seconds from the test start.
 */
public class BloodPressureData {
    private final int time;
    private final int sysBp;
    private final int diaBp;
    private final int meanBp;

    /**
     * Values are stored as given, with no check that systolic exceeds diastolic or that time is
     * non-negative.
     */
    public BloodPressureData(int time, int sysBp, int diaBp, int meanBp) {
        this.time = time;
        this.sysBp = sysBp;
        this.diaBp = diaBp;
        this.meanBp = meanBp;
    }

    public int getTime() {
        return time;
    }

    public int getSysBp() {
        return sysBp;
    }

    public int getDiaBp() {
        return diaBp;
    }
}
