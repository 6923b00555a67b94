/*
 * The base description of a recorder, made of overridable getters that return the absent value. A
 * subclass overrides the getters its device reports. Some getters derive from others instead of
 * storing anything: the flash text from getFlashCapacity, the default rate from
 * getSupportedMeasFreq, and study and Holter support from getSupportedModes. Overriding the source
 * getter is therefore enough for the derived ones to follow.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A connected recorder: its identity and what it supports. A capability a subclass does not
 * report is absent: false, 0, an empty text or an empty list. Operation mode 4 is a study and
 * mode 5 a Holter investigation.
 */
public class RecorderInfo implements Serializable {

    public String getModelIdStr() {
        return "";
    }

    public String getSerialNoStr() {
        return "";
    }

    public int getManufacturer() {
        return 0;
    }

    public int getModeId() {
        return 0;
    }

    public String getSoftwareInfoStr() {
        return "";
    }

    public String getSoftwareEcgInfoStr() {
        return "";
    }

    public String getSoftwareBpInfoStr() {
        return "";
    }

    public String getSoftwareSpO2InfoStr() {
        return "";
    }

    public String getSoftwareDicInfoStr() {
        return "";
    }

    public String getIndicationInfoStr() {
        return "";
    }

    public String getInterfaceInfoStr() {
        return "";
    }

    /**
     * The flash capacity in whole megabytes, e.g. 134217728 bytes gives "128 MB".
     */
    public String getFlashInfoStr() {
        // Shifting right by 20 divides by 1048576 and drops the remainder, so 100000000 bytes
        // gives "95 MB". A capacity of 0 or below gives an empty text.
        return getFlashCapacity() > 0 ? (getFlashCapacity() >> 20) + " MB" : "";
    }

    public long getFlashCapacity() {
        return 0;
    }

    public long getFwVersionCode() {
        return 0;
    }

    public int getLeadTypeSupport() {
        return 0;
    }

    public ArrayList<Integer> getSupportedMeasFreq() {
        // The base class builds a new empty list on every call, so a caller that changes the list
        // changes nothing stored.
        return new ArrayList<>();
    }

    /**
     * The first supported rate, or 0 when none is known.
     */
    public int getDefMeasFreq() {
        // getSupportedMeasFreq is called twice, so an override should return the same list both
        // times for the check and the read to agree.
        return getSupportedMeasFreq().isEmpty() ? 0 : getSupportedMeasFreq().get(0);
    }

    public ArrayList<Cable> getSupportedCables() {
        return new ArrayList<>();
    }

    public int getDefCable() {
        return 0;
    }

    public int getDefStudyCable() {
        return 0;
    }

    public int getSupportedFilters() {
        return 0;
    }

    public Set<Integer> getSupportedModes() {
        // This is empty in the base class, so getSupportedStudy and getSupportedHolter are false
        // unless this getter is overridden.
        return new HashSet<>();
    }

    public boolean getSupportedStudy() {
        return getSupportedModes().contains(4);
    }

    public boolean getSupportedHolter() {
        return getSupportedModes().contains(5);
    }

    public boolean getSupportedStudyLoop() {
        return false;
    }

    public boolean getSupportSaveParams() {
        return false;
    }

    public boolean getCompressEcgSupport() {
        return false;
    }

    public boolean getPowerOffDeviceSupport() {
        return false;
    }

    public boolean getStreamServerSupport() {
        return false;
    }

    public boolean getBpFunctionStatus() {
        return false;
    }

    public boolean getRespFunctionStatus() {
        return false;
    }

    public boolean getSpO2FunctionStatus() {
        return false;
    }

    public boolean hasNewHolterFiles() {
        return false;
    }

    public boolean hasNewInvFiles() {
        return false;
    }

    public boolean isCanChangeElectrodeEnable() {
        return false;
    }

    public boolean isCanEcgWhenCharging() {
        return false;
    }
}
