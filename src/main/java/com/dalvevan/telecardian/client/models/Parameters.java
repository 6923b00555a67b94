/*
 * Bundles the patient, recorder, device, ECG, study and bike settings into one serializable
 * object. All fields start null unless a subclass fills them.
 */
package com.dalvevan.telecardian.client.models;

import com.dalvevan.telecardian.client.models.bike.BikeParameters;

import java.io.Serializable;

public class Parameters implements Serializable {
    public PatientInfo patientInfo;
    public RecorderInfo recorderInfo;
    public DeviceSettings deviceSettings;
    public EcgConfiguration ecgConfiguration;
    public InvParams invParams;
    public BikeParameters bikeParameters;
}
