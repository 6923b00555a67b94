/*
 * Settings object built from another DeviceSettings by copying its date and time, language, beep,
 * passive window, shutdown timer, screen-off time and battery type fields.
 */
package com.dalvevan.telecardian.client.controllers.service;

import com.dalvevan.telecardian.client.models.DeviceSettings;

public class DeviceServiceSettings extends DeviceSettings {

    /**
     * Each listed field is assigned directly from other, so any DeviceSettings field not listed
     * here keeps its default value.
     */
    public DeviceServiceSettings(DeviceSettings other) {
        this.currentDateTime = other.currentDateTime;
        this.languageCode = other.languageCode;

        this.beep = other.beep;
        this.beepPassive = other.beepPassive;
        this.passiveStartHour = other.passiveStartHour;
        this.passiveStartMin = other.passiveStartMin;
        this.passiveEndHour = other.passiveEndHour;
        this.passiveEndMin = other.passiveEndMin;
        this.shutdownTimer = other.shutdownTimer;
        this.shutdownTimerActive = other.shutdownTimerActive;
        this.screenOffTime = other.screenOffTime;
        this.batteryType = other.batteryType;
    }

}
