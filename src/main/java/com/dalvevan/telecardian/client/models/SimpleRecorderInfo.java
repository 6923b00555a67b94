/*
 * RecorderInfo backed by public fields for the name, serial and firmware strings, plus lists of
 * supported sampling frequencies and cables. The getters return these fields directly.
 */
package com.dalvevan.telecardian.client.models;

import java.util.ArrayList;

public class SimpleRecorderInfo extends RecorderInfo {

    /**
     * Both lists are final, and their getters return these same objects, so callers fill them by
     * adding to the returned lists.
     */
    private final ArrayList<Integer> mSupportedMeasFreqs = new ArrayList<>();
    private final ArrayList<Cable> mSupportedCables = new ArrayList<>();
    public int mManufacturer;
    public String mName = "";
    public String mSerial = "";
    public String mFwVersion = "";
    public String mFwEcgModuleVersion = "";

    @Override
    public int getManufacturer() {
        // Only two results are possible: a stored 2 stays 2, and any other value, including the
        // default 0, reports 1.
        return mManufacturer != 2 ? 1 : 2;
    }

    @Override
    public String getModelIdStr() {
        return mName;
    }

    @Override
    public String getSerialNoStr() {
        return mSerial;
    }

    @Override
    public String getSoftwareInfoStr() {
        return mFwVersion;
    }

    @Override
    public String getSoftwareEcgInfoStr() {
        return mFwEcgModuleVersion;
    }

    @Override
    public int getLeadTypeSupport() {
        // Always reports 2, whatever cables are listed.
        return 2;
    }

    @Override
    public ArrayList<Integer> getSupportedMeasFreq() {
        return mSupportedMeasFreqs;
    }

    @Override
    public ArrayList<Cable> getSupportedCables() {
        return mSupportedCables;
    }
}
