/*
 * Describes a connected recorder by wrapping the info record it reports and deriving its
 * capabilities from that record's model number and name. setInfoRec is the entry point: it stores
 * the record, packs the firmware version into a long, then rebuilds the supported sample rates,
 * cables, filter mask and modes. The constructor fills the same tables from a fresh default record
 * but skips the filter mask, so that mask stays 0 until setInfoRec runs. Other capability getters
 * switch on the model number on every call, while flash capacity and the new-file flags come only
 * from their setters.
 */
package com.dalvevan.telecardian.client.models;

import com.dalvevan.telecardian.client.models.structs.TcComStructs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TcRecorderInfo extends RecorderInfo {

    /**
     * Model numbers matched against the record's mModel field; MODEL_ID_STR_12010 is compared with
     * the record's name instead, so some 12010 checks go by name and others by number.
     */
    private static final int MODEL_ID_06000 = 6000;
    private static final int MODEL_ID_12010 = 12010;
    public static final String MODEL_ID_STR_12010 = "DC12010";
    private static final int MODEL_ID_060021 = 60021;
    private static final int MODEL_ID_060033 = 60033;
    private static final int MODEL_ID_060035 = 60035;
    private static final int MODEL_ID_060034 = 60034;
    public static final int MODEL_ID_060040 = 60040;
    private static final int MODEL_ID_060022 = 60022;
    public static final int MODEL_ID_060060 = 60060;
    public static final int MODEL_ID_060070 = 60070;

    /**
     * Both lists are final and are cleared and refilled in place, so a list obtained from a getter
     * is the same instance and reflects the latest setInfoRec.
     */
    private final ArrayList<Integer> mSupportedMeasFreqs = new ArrayList<>();
    private final ArrayList<Cable> mSupportedCables = new ArrayList<>();

    private TcComStructs.RecInfoRec mRecorderInfoRec;
    /**
     * Both defaults hold Cable.mCode values rather than Cable objects and are assigned in the same
     * branch that fills mSupportedCables.
     */
    private int mDefCable;
    private int mDefStudyCable;
    /**
     * Filter bit mask, left at 0 until setInfoRec calls updateSupportedFilters.
     */
    private int mSupportFilters;
    private final Set<Integer> mSupportedModes = new HashSet<>();
    /**
     * Firmware version packed by setInfoRec; 0 until a record is set.
     */
    private long mRecorderFwVersionCode = 0;
    private boolean mHasNewInvFiles;
    private boolean mHasNewHolterFiles;
    /**
     * Only returned by getFlashCapacity for model 060060.
     */
    private long mFlashCapacity = 0;

    public TcRecorderInfo() {
        mRecorderInfoRec = new TcComStructs.RecInfoRec();
        // The record must exist before these calls, since each update reads the model number or
        // name from it.
        updateSupportedMeasFreqs();
        updateSupportedCables();
        updateSupportedModes();
    }

    private void updateSupportedCables() {
        mSupportedCables.clear();
        // Each branch sets the cable list and both default codes together; any model not listed,
        // including 12010, falls to the default branch with ten cables and 10A as both defaults.
        switch (getModeId()) {
            case MODEL_ID_06000:
            case MODEL_ID_060021:
            case MODEL_ID_060022:
            case MODEL_ID_060040:
                mSupportedCables.add(Cable.CABLE_2F);
                mSupportedCables.add(Cable.CABLE_3AB);
                mSupportedCables.add(Cable.CABLE_3IB);
                mSupportedCables.add(Cable.CABLE_4AS);
                mSupportedCables.add(Cable.CABLE_4IS);
                mDefCable = Cable.CABLE_2F.mCode;
                mDefStudyCable = Cable.CABLE_4AS.mCode;
                break;
            case MODEL_ID_060070:
                mSupportedCables.add(Cable.CABLE_3AB);
                mSupportedCables.add(Cable.CABLE_3IB);
                mSupportedCables.add(Cable.CABLE_4AS);
                mSupportedCables.add(Cable.CABLE_4IS);
                mSupportedCables.add(Cable.CABLE_5AB);
                mSupportedCables.add(Cable.CABLE_5IB);
                mSupportedCables.add(Cable.CABLE_5AB3);
                mSupportedCables.add(Cable.CABLE_5IB3);
                mSupportedCables.add(Cable.CABLE_5AS);
                mSupportedCables.add(Cable.CABLE_5IS);
                mDefCable = Cable.CABLE_3AB.mCode;
                mDefStudyCable = Cable.CABLE_3AB.mCode;
                break;
            case MODEL_ID_060035:
                mSupportedCables.add(Cable.CABLE_3AS);
                mSupportedCables.add(Cable.CABLE_3IS);
                mDefCable = Cable.CABLE_3IS.mCode;
                mDefStudyCable = Cable.CABLE_3IS.mCode;
                break;
            case MODEL_ID_060033:
            case MODEL_ID_060034:
                mSupportedCables.add(Cable.CABLE_2AB);
                mSupportedCables.add(Cable.CABLE_2IB);
                mDefCable = Cable.CABLE_2IB.mCode;
                mDefStudyCable = Cable.CABLE_2IB.mCode;
                break;
            case MODEL_ID_060060:
                mSupportedCables.add(Cable.CABLE_2F);
                mSupportedCables.add(Cable.CABLE_2H);
                mSupportedCables.add(Cable.CABLE_2V);
                mDefCable = Cable.CABLE_2F.mCode;
                mDefStudyCable = Cable.CABLE_2H.mCode;
                break;
            default:
                mSupportedCables.add(Cable.CABLE_3AB);
                mSupportedCables.add(Cable.CABLE_3IB);
                mSupportedCables.add(Cable.CABLE_4AS);
                mSupportedCables.add(Cable.CABLE_4IS);
                mSupportedCables.add(Cable.CABLE_5AS);
                mSupportedCables.add(Cable.CABLE_5IS);
                mSupportedCables.add(Cable.CABLE_7AS);
                mSupportedCables.add(Cable.CABLE_7IS);
                mSupportedCables.add(Cable.CABLE_10A);
                mSupportedCables.add(Cable.CABLE_10I);
                mDefCable = Cable.CABLE_10A.mCode;
                mDefStudyCable = Cable.CABLE_10A.mCode;
                break;
        }
    }

    // Bit mask of the filters supported by the recorder model
    private void updateSupportedFilters() {
        mSupportFilters = 0;
        // Unlisted models get 455; as masks, 4095 sets bits 0 to 11, 2047 bits 0 to 10 and 1023
        // bits 0 to 9.
        switch (getModeId()) {
            case MODEL_ID_060070:
                mSupportFilters = 4095;
                break;
            case MODEL_ID_06000:
            case MODEL_ID_060060:
            case MODEL_ID_060040:
                mSupportFilters = 2047;
                break;
            case MODEL_ID_060022:
                mSupportFilters = 2047;
                break;
            case MODEL_ID_060021:
                mSupportFilters = 1991;
                break;
            case MODEL_ID_12010:
                mSupportFilters = 1023;
                break;
            case MODEL_ID_060033:
            case MODEL_ID_060034:
            case MODEL_ID_060035:
                mSupportFilters = 1023;
                break;
            default:
                mSupportFilters = 455;
                break;
        }
    }

    private void updateSupportedMeasFreqs() {
        mSupportedMeasFreqs.clear();
        // The name test runs first, so a record named DC12010 gets only 250 and 500 whatever its
        // number; calling equals on the constant also copes with a null name without throwing.
        if (MODEL_ID_STR_12010.equals(getModelIdStr())) {
            mSupportedMeasFreqs.add(250);
            mSupportedMeasFreqs.add(500);
        } else if (getModeId() == MODEL_ID_060070) {
            mSupportedMeasFreqs.add(250);
            mSupportedMeasFreqs.add(500);
        } else {
            mSupportedMeasFreqs.add(250);
            mSupportedMeasFreqs.add(500);
            mSupportedMeasFreqs.add(1000);
        }
    }

    private void updateSupportedModes() {
        mSupportedModes.clear();
        // Mode 1 is granted to every model; the set drops the duplicate when 12010 is matched by
        // both number and name.
        mSupportedModes.add(1);
        switch (getModeId()) {
            case MODEL_ID_060040:
            case MODEL_ID_060060:
            case MODEL_ID_060070:
                mSupportedModes.add(4);
                mSupportedModes.add(5);
                break;
            case MODEL_ID_060022:
            case MODEL_ID_060033:
            case MODEL_ID_060034:
            case MODEL_ID_060035:
            case MODEL_ID_060021:
                mSupportedModes.add(4);
                break;
            case MODEL_ID_12010:
                mSupportedModes.add(3);
                break;
        }
        // Catches records whose name is DC12010 even if their number is not 12010.
        if (MODEL_ID_STR_12010.equals(getModelIdStr())) {
            mSupportedModes.add(3);
        }
    }

    @Override
    public boolean getCompressEcgSupport() {
        // Same model list as getSupportedStudyLoop.
        switch (mRecorderInfoRec.mModel) {
            case MODEL_ID_060040:
            case MODEL_ID_060060:
            case MODEL_ID_060070:
            case MODEL_ID_060022:
            case MODEL_ID_060034:
            case MODEL_ID_060035:
                return true;
            default:
                return false;

        }
    }

    @Override
    public int getDefCable() {
        return mDefCable;
    }

    @Override
    public int getDefStudyCable() {
        return mDefStudyCable;
    }

    @Override
    public long getFlashCapacity() {
        // 1 << 27 is 134217728 and 1 << 28 is 268435456, computed as int and widened to long;
        // 060060 returns whatever setFlashCapacity stored, or 0 if never set.
        switch (getModeId()) {
            case MODEL_ID_060040:
                return 1 << 27;
            case MODEL_ID_060060:
                return mFlashCapacity;
            case MODEL_ID_060070:
                return 1 << 28;
            default:
                return 0;
        }
    }

    @Override
    public long getFwVersionCode() {
        return mRecorderFwVersionCode;
    }

    public TcComStructs.RecInfoRec getInfoRec() {
        return mRecorderInfoRec;
    }

    @Override
    public int getLeadTypeSupport() {
        return 2;
    }

    @Override
    public int getManufacturer() {
        // Only code 2 passes through as 2; code 1 and any unknown code both map to 1.
        switch (mRecorderInfoRec.mManufacturer) {
            case 1: return 1;
            case 2: return 2;
            default: return 1;
        }
    }

    @Override
    public int getModeId() {
        return mRecorderInfoRec.mModel;
    }

    @Override
    public String getModelIdStr() {
        return mRecorderInfoRec.mName;
    }

    @Override
    public boolean getPowerOffDeviceSupport() {
        switch (mRecorderInfoRec.mModel) {
            case MODEL_ID_060040:
            case MODEL_ID_060060:
            case MODEL_ID_060070:
            case MODEL_ID_060035:
            case MODEL_ID_060034:
            case MODEL_ID_060033:
            case MODEL_ID_060022:
            case MODEL_ID_060021:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String getSerialNoStr() {
        // Zero-pads to at least five digits, so serial 42 gives "00042"; longer serials print in
        // full.
        return String.format(Locale.ROOT,"%05d", mRecorderInfoRec.mSerial);
    }

    @Override
    public String getSoftwareEcgInfoStr() {
        // A zero module version yields an empty string; otherwise the two bytes of the low 16 bits
        // print as major.minor, so 0x0203 gives "2.3".
        if (mRecorderInfoRec.mFwEcgModuleVersion == 0) {
            return "";
        }
        int fwEcgModuleVersionHi = (mRecorderInfoRec.mFwEcgModuleVersion & 0xFF00) >> 8;
        int fwEcgModuleVersionLo = mRecorderInfoRec.mFwEcgModuleVersion & 0xFF;
        return String.format(Locale.US, "%d.%d", fwEcgModuleVersionHi, fwEcgModuleVersionLo);
    }

    @Override
    public String getSoftwareInfoStr() {
        // Same byte split as the ECG module version but without the zero check, so a zero version
        // prints "0.0".
        int fwVersionHi = (mRecorderInfoRec.mFwVersion & 0xFF00) >> 8;
        int fwVersionLo = mRecorderInfoRec.mFwVersion & 0xFF;
        return String.format(Locale.US, "%d.%d", fwVersionHi, fwVersionLo);
    }

    @Override
    public boolean getSupportSaveParams() {
        // True for the models that updateSupportedModes grants mode 4 or 5, so it depends on the
        // modes having been rebuilt for the current record.
        return getSupportedModes().contains(4) || getSupportedModes().contains(5);
    }

    @Override
    public ArrayList<Cable> getSupportedCables() {
        return mSupportedCables;
    }

    @Override
    public int getSupportedFilters() {
        return mSupportFilters;
    }

    @Override
    public ArrayList<Integer> getSupportedMeasFreq() {
        return mSupportedMeasFreqs;
    }

    @Override
    public Set<Integer> getSupportedModes() {
        return mSupportedModes;
    }

    @Override
    public boolean getSupportedStudyLoop() {
        switch (mRecorderInfoRec.mModel) {
            case MODEL_ID_060040:
            case MODEL_ID_060060:
            case MODEL_ID_060070:
            case MODEL_ID_060022:
            case MODEL_ID_060034:
            case MODEL_ID_060035:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean getStreamServerSupport() {
        return true;
    }

    @Override
    public boolean hasNewHolterFiles() {
        return mHasNewHolterFiles;
    }

    @Override
    public boolean hasNewInvFiles() {
        return mHasNewInvFiles;
    }

    @Override
    public boolean isCanChangeElectrodeEnable() {
        return true;
    }

    @Override
    public boolean isCanEcgWhenCharging() {
        // Checks the number only, so a record named DC12010 with a different number returns false
        // here.
        return getModeId() == MODEL_ID_12010;
    }

    /**
     * The stored value only surfaces through getFlashCapacity when the model is 060060.
     */
    public void setFlashCapacity(long flashCapacity) {
        mFlashCapacity = flashCapacity;
    }

    public void setInfoRec(TcComStructs.RecInfoRec recInfoRec) {
        // The record must be non-null, since its fields are read immediately; the reference is
        // kept, so getters that read it directly see later changes to its fields, but the rebuilt
        // lists do not.
        mRecorderInfoRec = recInfoRec;

        // Major firmware version goes to bits 48..55, minor to bits 32..39
        int fwVersionHi = (mRecorderInfoRec.mFwVersion & 0xFF00) >> 8;
        int fwVersionLo = mRecorderInfoRec.mFwVersion & 0xFF;
        // The casts must come before the shifts, because an int shifted by 48 only shifts by 48
        // mod 32 = 16; for 0x0105 the code is (1 << 48) | (5 << 32) = 0x0001000500000000, so a
        // higher major always gives a larger code.
        mRecorderFwVersionCode = ((long) fwVersionHi << 48) | ((long) fwVersionLo << 32);

        // All four tables are rebuilt from the new record; this is the only place the filter mask
        // is computed.
        updateSupportedMeasFreqs();
        updateSupportedCables();
        updateSupportedFilters();
        updateSupportedModes();
    }

    public void setNewHolterFiles(boolean hasNewHolterFiles) {
        mHasNewHolterFiles = hasNewHolterFiles;
    }

    public void setNewInvFiles(boolean hasNewInvFiles) {
        mHasNewInvFiles = hasNewInvFiles;
    }

    public boolean variableFlashCapacity() {
        // True only for 060060, the same model whose flash capacity comes from setFlashCapacity.
        switch (mRecorderInfoRec.mModel) {
            case MODEL_ID_060060:
                return true;
            default:
                return false;
        }
    }

}
