/*
 * Chooses which channel-name array labels a recording, and turns a SignalDataProcessor's electrode
 * status records into one boolean per electrode for a chosen flag. Names come from the cable code;
 * when that code is 0, the recording and data encode modes decide instead. Which flags are
 * available depends on the processor's recording mode and gain, both read once per call. Both
 * methods keep no state and only read the shared name arrays and the processor.
 */
package com.dalvevan.telecardian.client.controllers;

import com.dalvevan.telecardian.client.models.Cable;

public abstract class  ElectrodeUtils {
    static {
        String[] names = SignalDataProcessor.channelNames14;
    }

    /**
     * Returns one of the shared name arrays held by SignalDataProcessor and never builds a new
     * one, so a caller that changes it changes it for everyone. Cable code 0 is decided by the two
     * modes alone; any other code is looked up through Cable.cableByCode.
     */
    public static String[] getElectrodeNames(int aCableCode, int aRecordingMode, int aDataEncodeMode) {
        // Example: cable 0 with recording mode 2 and encode mode 7 gives vectorNamesC. Cable 0
        // with mode 2 and encode mode 0 gives leadNames12. Cable 0 with any other recording mode
        // gives channelNames14, whatever the encode mode.
        if (aCableCode == 0) {
            if (aRecordingMode == 2) {
                if (aDataEncodeMode == 7) {
                    return SignalDataProcessor.vectorNamesC;
                } else {
                    return SignalDataProcessor.leadNames12;
                }
            }
            return SignalDataProcessor.channelNames14;
        }

        // The cable's mNameSet picks the array: values 2, 3, 4 and 5 map to the four sets below.
        // Any other value, including 0 and 1, falls through to channelNames14.
        int nameSet = Cable.cableByCode(aCableCode).mNameSet;
        if (nameSet == 2) {
            return SignalDataProcessor.leadNames12;
        } else if (nameSet == 3) {
            return SignalDataProcessor.leadNamesC12;
        } else if (nameSet == 4) {
            return SignalDataProcessor.vectorNamesC;
        } else if (nameSet == 5) {
            return SignalDataProcessor.vectorNamesX;
        }

        return SignalDataProcessor.channelNames14;
    }

    /**
     * Fills status[0..res) with the flag-selected test of each electrode, where res is the number
     * of entries copyElectrodesStatus copied from index start. Entries of status from res onward
     * keep their old values, and status must hold at least res elements. The loops rely on
     * copyElectrodesStatus having set the first res slots of the fresh array. Returns res.
     */
    public static int getElectrodeFlags(SignalDataProcessor processor, int start, int flag, boolean[] status, int count) {
        SignalDataProcessor.ElectrodesStatus[] internalStatus = new SignalDataProcessor.ElectrodesStatus[count];
        int mode = processor.getRecordingMode();
        // Despite its name, code holds the processor's gain; it only matters outside recording
        // mode 2.
        int code = processor.getGain();
        int res = processor.copyElectrodesStatus(start, internalStatus, count);

        // Recording mode 2 offers twelve flags, 0 to 11. Any other flag value matches no case, so
        // status is not touched at all.
        if(mode == 2) {
            switch (flag) {
                case 0:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isLeadFailure();
                    }
                    break;
                case 1:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isTransientFault();
                    }
                    break;
                case 2:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isCriticalOrNoise();
                    }
                    break;
                case 3:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isDisconnectedOrWorse();
                    }
                    break;
                case 4:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isUnusable();
                    }
                    break;
                case 5:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isBlocking();
                    }
                    break;
                case 6:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isVFault();
                    }
                    break;
                case 7:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isWFault();
                    }
                    break;
                case 8:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isXFault();
                    }
                    break;
                case 9:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isYFault();
                    }
                    break;
                case 10:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isZFault();
                    }
                    break;
                case 11:
                    for (int i = 0; i < res; i++) {
                        status[i] = internalStatus[i].isPaceOrWorse();
                    }
                    break;
            }
        } else {
            // Outside mode 2 only flags 0 to 2 exist, and flag 0 is the same noise test at every
            // gain. Gains 22 and 23 swap flags 1 and 2 for a different pair of tests. Any other
            // flag clears the first res entries to false.
            if (code == 22 || code == 23) {
                switch (flag) {
                    //отображение первичных флагов
                    case 0:
                        for (int i = 0; i < res; i++) {
                            status[i] = internalStatus[i].isNoiseOrWorse();
                        }
                        break;
                    case 1:
                        for (int i = 0; i < res; i++) {
                            status[i] = internalStatus[i].isVOrWorse();
                        }
                        break;
                    case 2:
                        for (int i = 0; i < res; i++) {
                            status[i] = internalStatus[i].isLooseOrWorse();
                        }
                        break;
                    default:
                        for (int i = 0; i < res; i++) {
                            status[i] = false;
                        }
                        break;
                }
            } else {
                switch (flag) {
                    //отображение первичных флагов
                    case 0:
                        for (int i = 0; i < res; i++) {
                            status[i] = internalStatus[i].isNoiseOrWorse();
                        }
                        break;
                    case 1:
                        for (int i = 0; i < res; i++) {
                            status[i] = internalStatus[i].isHighImpedance();
                        }
                        break;
                    case 2:
                        for (int i = 0; i < res; i++) {
                            status[i] = internalStatus[i].isNoFaultPlaceholder();
                        }
                        break;
                    default:
                        for (int i = 0; i < res; i++) {
                            status[i] = false;
                        }
                        break;
                }
            }
        }
        return res;
    }
}
