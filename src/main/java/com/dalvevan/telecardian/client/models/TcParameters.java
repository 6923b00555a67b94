/*
 * Parameters preset with a TcRecorderInfo, default device settings and an ECG configuration of 250
 * Hz and a 120-second preferred duration. The patient, study and bike parts stay null.
 */
package com.dalvevan.telecardian.client.models;

public class TcParameters extends Parameters {

    public TcParameters() {
        recorderInfo = new TcRecorderInfo();
        deviceSettings = new DeviceSettings();
        ecgConfiguration = new EcgConfiguration();
        ecgConfiguration.measFreq = 250;
        ecgConfiguration.prefRecordDuration = 120;
    }
}
