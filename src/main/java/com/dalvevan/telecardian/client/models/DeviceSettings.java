/*
 * A serializable holder with public mutable fields and no checks. The passive period is given as a
 * start and an end, each an hour and minute pair.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Recorder configuration: clock, language, beeps and the passive (night) period, shutdown and
 * screen timers, and the battery type.
 */
public class DeviceSettings implements Serializable {
    public Date currentDateTime;
    public String languageCode;
    public int beep;
    public boolean beepPassive;
    public int passiveStartHour;
    public int passiveStartMin;
    public int passiveEndHour;
    public int passiveEndMin;
    public int shutdownTimer;
    public int shutdownTimerActive;
    public int screenOffTime;
    public int batteryType;
}
