/*
 * Serializable subclass of InvParams, filled by copying each timing, schedule, guard-interval and
 * alarm switch and threshold field from a source InvParams. An instance of the plain model can
 * then be carried wherever a Serializable object is needed.
 */
package com.dalvevan.telecardian.client.controllers.service;

import com.dalvevan.telecardian.client.models.InvParams;

import java.io.Serializable;

public class InvServiceParams extends InvParams implements Serializable {

    /**
     * A null source throws NullPointerException on the first field read.
     */
    public InvServiceParams(InvParams p) {
        invStartDate = p.invStartDate;
        invDuration = p.invDuration;
        preliminaryDuration = p.preliminaryDuration;

        scheduleEnable = p.scheduleEnable;
        scheduleTable = p.scheduleTable;
        guardInterval = p.guardInterval;

        alarmsEnable = p.alarmsEnable;
        tachyEnable = p.tachyEnable;
        tachyThreshold = p.tachyThreshold;
        bradyEnable = p.bradyEnable;
        bradyThreshold = p.bradyThreshold;
        arrhythmiaEnable = p.arrhythmiaEnable;
        arrhythmiaThreshold = p.arrhythmiaThreshold;
        pauseEnable = p.pauseEnable;
        pauseMin = p.pauseMin;
        pauseMax = p.pauseMax;
        noSignalEnable = p.noSignalEnable;
        noSignalThreshold = p.noSignalThreshold;
    }
}
