package com.dalvevan.telecardian.client.controllers.service;

import java.io.Serializable;

/**
 * Serializable so it can travel in a Bundle; patientInfo uses the serializable PatientServiceInfo
 * for the same reason.
 */
public class RecordServiceParam implements Serializable {
    public int position;
    public int width;
    public boolean recording;
    public int bufferSize;
    boolean paused;
    public boolean visible;
    public String fileName;
    public boolean reversed;
    public boolean enabled;
    public int frequency;
    public PatientServiceInfo patientInfo;
    public boolean trimmed;
}
