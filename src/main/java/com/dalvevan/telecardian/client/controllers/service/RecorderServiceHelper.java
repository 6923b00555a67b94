/*
 * Builds Android Message objects that carry recorder commands and settings, and hands each one to
 * the inherited sendMessage for delivery to the service. Most methods follow one pattern: obtain a
 * pooled Message with a fixed what code and no target handler, optionally attach a Bundle of keyed
 * values, then send. The three stream-client methods work differently. They look up this helper's
 * manager on the service by communicatorId and call it directly, so they only log when the service
 * or the manager is null. Several setters share code 333 and differ only in their bundle key.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.DeviceSettings;
import com.dalvevan.telecardian.client.models.EcgConfiguration;
import com.dalvevan.telecardian.client.models.InvParams;
import com.dalvevan.telecardian.client.models.PatientInfo;

import java.io.Serializable;

public class RecorderServiceHelper extends DeviceServiceHelper {
    public static String LOG_TAG = "RecorderServiceHelper";

    /**
     * Passes the fixed value 1 to the parent constructor along with the caller's communicator id
     * and callback.
     */
    public RecorderServiceHelper(Context context, int communicatorId, HelperCallback callback) {
        super(context, communicatorId, 1, callback);
    }

    /**
     * Returns null, after an error log, when the service is unset or has no manager for this
     * communicatorId.
     */
    public SignalDataProcessor getSignalDataProcessor() {
        StreamClientCommunicatorManager manager = null;
        if (service != null) {
            // The cast throws ClassCastException if the manager registered under this id does not
            // implement StreamClientCommunicatorManager.
            manager = (StreamClientCommunicatorManager) service.getManager(communicatorId);
        }
        if (manager != null) {
            return manager.getDataProcessor();
        } else {
            Log.e(LOG_TAG, "registerStreamClient manager == null");
        }
        return null;
    }

    public void unregisterStreamClient(Object client) {
        StreamClientCommunicatorManager manager = null;
        if (service != null) {
            manager = (StreamClientCommunicatorManager) service.getManager(communicatorId);
        }
        if (manager != null) {
            manager.unregisterClient(client);
        } else {
            Log.e(LOG_TAG, "unregisterStreamClient manager == null");
        }
    }

    /**
     * Forwards the client to the manager. When the service or manager is missing, the registration
     * is dropped with only a log, so callers get no error.
     */
    public void registerStreamClient(Object client) {
        StreamClientCommunicatorManager manager = null;
        if (service != null) {
            manager = (StreamClientCommunicatorManager) service.getManager(communicatorId);
        }
        if (manager != null) {
            manager.registerClient(client);
        } else {
            Log.e(LOG_TAG, "registerStreamClient manager == null");
        }
    }

    public void setPatientInfo(PatientInfo patient) {
        Log.d(LOG_TAG, "setPatientInfo");
        // Code 333 is shared with setDeviceSettings, setEcgConfiguration, setInvParams and
        // setParameters; only the bundle key tells these payloads apart.
        Message msg = Message.obtain(null, 333);
        Bundle bundle = new Bundle();
        // The patient is wrapped in PatientServiceInfo, and that wrapper is what goes into the
        // bundle as the Serializable value.
        bundle.putSerializable("PATIENT_INFO", new PatientServiceInfo(patient));
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void setDeviceSettings(DeviceSettings settings) {
        Log.d(LOG_TAG, "setDeviceSettings");
        Message msg = Message.obtain(null, 333);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DEVICE_SETTINGS", new DeviceServiceSettings(settings));
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void setEcgConfiguration(EcgConfiguration ecgConfiguration) {
        Log.d(LOG_TAG, "setEcgParams");
        Message msg = Message.obtain(null, 333);
        Bundle bundle = new Bundle();
        // Unlike the other setters, the configuration goes in unwrapped, so EcgConfiguration
        // itself must be Serializable.
        bundle.putSerializable("ECG_CONFIGURATION", ecgConfiguration);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void setInvParams(InvParams invParams) {
        Log.d(LOG_TAG, "setInvParams");
        Message msg = Message.obtain(null, 333);
        Bundle bundle = new Bundle();
        bundle.putSerializable("INV_PARAMS", new InvServiceParams(invParams));
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void setRecordingElControl(boolean enabled) {
        Log.d(LOG_TAG, "setRecordingElControl");
        Message msg = Message.obtain(null, 346);
        Bundle bundle = new Bundle();
        bundle.putBoolean("RECORD_ELECTRODE_CONTROL", enabled);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void requestBattery() {
        Log.d(LOG_TAG, "getCommunicatorManagerBattery");
        // Sends code 335 with no bundle; the method is void, so no battery value comes back from
        // this call.
        Message msg = Message.obtain(null, 335);
        sendMessage(msg);
    }

    public void setParameters(Serializable parameters) {
        Message msg = Message.obtain(null, 333);
        Bundle bundle = new Bundle();
        // Accepts any Serializable under the generic PARAMETERS key with code 333, and writes no
        // log line.
        bundle.putSerializable("PARAMETERS", parameters);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void setOperationMode(int operationMode) {
        Message msg = Message.obtain(null, 341);
        Bundle bundle = new Bundle();
        // The mode is sent as a plain int under OPERATION_MODE with code 341; no range check is
        // made here.
        bundle.putInt("OPERATION_MODE", operationMode);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void startHolterInv() {
        Log.d(LOG_TAG, "startHolterInv");
        Message msg = Message.obtain(null, 350);
        sendMessage(msg);
    }

    public void powerOff() {
        Log.d(LOG_TAG, "powerOffDevice");
        Message msg = Message.obtain(null, 352);
        sendMessage(msg);
    }

    public void sendCommand339() {
        Message msg = Message.obtain(null, 339);
        sendMessage(msg);
    }

    /**
     * Sends the same message as sendActionCode(8): code 345 with ACTION_CODE 8.
     */
    public void sendActionCode8() {
        Message msg = Message.obtain(null, 345);
        Bundle bundle = new Bundle();
        bundle.putInt("ACTION_CODE", 8);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void sendActionCode(int actionCode) {
        Message msg = Message.obtain(null, 345);
        Bundle bundle = new Bundle();
        bundle.putInt("ACTION_CODE", actionCode);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void setActionTime(int actionTime) {
        Message msg = Message.obtain(null, 345);
        Bundle bundle = new Bundle();
        // Action code 7 pairs the code with a TIME value, in the same code-345 message that
        // sendActionCode uses.
        bundle.putInt("ACTION_CODE", 7);
        bundle.putInt("TIME", actionTime);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void startBloodPressure(int time, int sys, int dias, int map) {
        Message msg = Message.obtain(null, 345);
        Bundle bundle = new Bundle();
        bundle.putInt("ACTION_CODE", 6);
        bundle.putInt("TIME", time);
        bundle.putInt("SYS", sys);
        bundle.putInt("DIAS", dias);
        // Action code 6 adds TIME, SYS and DIAS; the map argument is stored under the key MEAN,
        // not MAP.
        bundle.putInt("MEAN", map);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void startWaitFiles() {
        Log.d(LOG_TAG, "startWaitFiles");
        // Code 558 here and 559 in stopWaitFiles; neither message carries a bundle.
        Message msg = Message.obtain(null, 558);
        sendMessage(msg);
    }

    public void stopWaitFiles() {
        Log.d(LOG_TAG, "stopWaitFiles");
        Message msg = Message.obtain(null, 559);
        sendMessage(msg);
    }

    /**
     * Logs the same text as startHolterInv but sends code 351 instead of 350, so the log alone
     * does not tell the two apart.
     */
    public void startHolterInvAlt() {
        Log.d(LOG_TAG, "startHolterInv");
        Message msg = Message.obtain(null, 351);
        sendMessage(msg);
    }

    public void startRecordingForBike(int bikeId) {
        Log.d(LOG_TAG, "startRecordingService");
        Message msg = Message.obtain(null, 353);
        Bundle bundle = new Bundle();
        // a negative id means no bike is given
        if (bikeId >= 0) {
            bundle.putInt("BIKE_ID", bikeId);
        }
        // The bundle is attached even when empty, so a negative id sends code 353 with no BIKE_ID
        // key; zero counts as a given id.
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * The argument order puts preliminary before duration, unlike the assignments below. The many
     * positional ints and booleans are easy to swap at call sites.
     */
    public void startRecordingWithParams(int preliminary, int duration, int startCode, boolean exportToFaz, boolean uploadTc,
                                         boolean uploadEmail, String sendAddress, boolean uploadDrive, boolean uploadProcessing, int priority,
                                         PatientInfo patient, boolean electrodeControl) {
        Log.d(LOG_TAG, "startRecordingService");
        Message msg = Message.obtain(null, 343);
        Bundle bundle = new Bundle();
        // All recording options travel as one Serializable RecordServiceParam under RECORD_PARAM
        // rather than as separate bundle keys.
        RecordServiceParam recordParam = new RecordServiceParam();
        recordParam.duration = duration;
        recordParam.preliminary = preliminary;
        recordParam.startCode = startCode;
        recordParam.exportToFaz = exportToFaz;
        recordParam.uploadTc = uploadTc;
        recordParam.uploadEmail = uploadEmail;
        recordParam.sendAddress = sendAddress;
        recordParam.uploadDrive = uploadDrive;
        recordParam.uploadProcessing = uploadProcessing;
        recordParam.priority = priority;
        // The patient is wrapped in PatientServiceInfo, as in setPatientInfo.
        recordParam.patientInfo = new PatientServiceInfo(patient);
        recordParam.electrodeControl = electrodeControl;
        bundle.putSerializable("RECORD_PARAM", recordParam);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void stopRecordingService() {
        Log.d(LOG_TAG, "stopRecordingService");
        Message msg = Message.obtain(null, 344);
        sendMessage(msg);
    }

    public void syncFiles(Serializable patient) {
        Message msg = Message.obtain(null, 338);
        Bundle bundle = new Bundle();
        // Takes any Serializable, not only a PatientInfo, and puts it as-is under
        // FILES_SYNC_PATIENT_INFO with code 338, without the PatientServiceInfo wrapping that
        // setPatientInfo applies.
        bundle.putSerializable("FILES_SYNC_PATIENT_INFO", patient);
        msg.setData(bundle);
        sendMessage(msg);
    }
}
