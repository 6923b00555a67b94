/*
 * Serializable set of recording options passed as one object: start code, priority, durations,
 * upload and export flags, electrode control and patient details.
 */
package com.dalvevan.telecardian.client.controllers.service;

import java.io.Serializable;

public class RecordServiceParam implements Serializable {
    public int startCode;
    public int priority;
    public boolean exportToFaz;
    public int preliminary;
    boolean uploadTc;
    public boolean uploadProcessing;
    public String sendAddress;
    public boolean uploadEmail;
    public boolean electrodeControl;
    public int duration;
    public PatientServiceInfo patientInfo;
    public boolean uploadDrive;
}
