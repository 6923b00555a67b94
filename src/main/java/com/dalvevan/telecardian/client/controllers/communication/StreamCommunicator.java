/*
 * Adds a set of stream clients and a stream state on top of Communicator. Connect state changes
 * and client registration become calls to the onConnected, onStreamStart and onStreamIdle hooks.
 * Registering a client either starts a connection or starts the stream, and removing the last
 * client idles a running stream. Connect state and stream state changes are broadcast through
 * sendMessage as messages 210 and 290. Most hooks and getters here are empty or return null, for
 * subclasses to override.
 */
package com.dalvevan.telecardian.client.controllers.communication;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.DeviceRecordingState;
import com.dalvevan.telecardian.client.models.DeviceSettings;
import com.dalvevan.telecardian.client.models.EcgConfiguration;
import com.dalvevan.telecardian.client.models.InvParams;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.PatientInfo;

import java.util.HashSet;
import java.util.Set;

public abstract class StreamCommunicator extends Communicator {

    /**
     * Registered clients. Being a set, it counts the same object once however often it registers.
     * While it is non-empty, a later connect state of 5 starts the stream.
     */
    private final Set streamClients = new HashSet();
    /**
     * Changed only by setStateAndNotify and read through getState.
     */
    private int state;
    private String tag = StreamCommunicator.class.getSimpleName();

    public StreamCommunicator() {
    }

    public void applyDeviceSettings(DeviceSettings deviceSettings) {
    }

    public void applyEcgConfiguration(EcgConfiguration ecgConfiguration) {
    }

    public void applyInvParams(InvParams invParams) {
    }

    public void applyParameters(Parameters parameters) {
    }

    public void applyPatientInfo(PatientInfo patientInfo) {
    }

    public void applyDataProcessor(SignalDataProcessor signalDataProcessor) {
    }

    /**
     * Returns null here, so registerStreamClient returns null unless a subclass overrides this.
     */
    public SignalDataProcessor getDataProcessor() {
        return null;
    }

    protected void onStreamStart() {
    }

    protected void onStreamIdle() {
    }

    public void onStreamStop() {
    }

    // Connect states: 0 - none, 5 - connected; stream state 1 - data stream
    @Override
    protected void onConnectStateChanged(int connectState) {
        // The superclass runs first and the 210 broadcast runs last, so listeners hear of the
        // change only after the hook below has run.
        super.onConnectStateChanged(connectState);
        Log.v(tag, "connectStateChange " + connectState);
        // The branches are tried in order and at most one runs. State 4 only calls onConnected,
        // even while streaming. Any other state except 5 idles a running stream; for example state
        // 0 with stream state 1 calls onStreamIdle. State 5 starts the stream only if at least one
        // client is registered.
        if (connectState == 4) {
            onConnected();
        } else if (connectState != 5 && getState() == 1) {
            onStreamIdle();
        } else if (connectState == 5 && streamClients.size() != 0) {
            onStreamStart();
        }
        // Message 210 carries the connect state as arg1 and -1 as arg2.
        sendMessage(Message.obtain(null, 210, connectState, -1));
    }

    protected void setStateAndNotify(int newState) {
        Log.i(tag, "stateChange " + newState);
        state = newState;
        // Listeners get message 290 with the new stream state as arg1. getState returns this
        // value.
        sendMessage(Message.obtain(null, 290, newState, -1));
    }

    public void onAction(int action, Bundle args) {
    }

    /**
     * With connect state 0 it calls connect, and the stream start is left to
     * onConnectStateChanged(5), which then sees this client in the set. Other unconnected states
     * only log. When already streaming, nothing changes. When connected but not streaming, the
     * stream starts and any data processor is reset.
     */
    public SignalDataProcessor registerStreamClient(Object client) {
        synchronized (this) {
            streamClients.add(client);
            Log.e(tag, "registerStreamClient " + streamClients.size() + " getConnectState " + getConnectState());

            if (getConnectState() != 5) {
                Log.i(tag, "getConnectState() != CONNECT_STATE_CONNECTED");
                if (getConnectState() == 0) {
                    Log.i(tag, "getConnectState() == CONNECT_STATE_NONE");
                    connect();
                } else {
                    Log.e(tag, "getConnectState() == " + getConnectState());
                }

            } else if (getState() == 1) {
                Log.e(tag, "getState() = STATE_DATA_STREAM");

            } else {
                onStreamStart();
                SignalDataProcessor dp = getDataProcessor();
                if (dp != null) {
                    dp.reset();
                }
            }
        }
        // Read after the lock is released; in this base class the value is null.
        return getDataProcessor();
    }

    /**
     * Removing an unknown client changes nothing. The stream idles only when the set becomes empty
     * while the stream state is 1, so remaining clients keep it running.
     */
    public synchronized void unregisterStreamClient(Object client) {
        streamClients.remove(client);
        Log.e(tag, "unregisterStreamClient " + streamClients.size());
        if (streamClients.size() == 0 && getState() == 1) {
            onStreamIdle();
        }
    }

    public void onParameterChanged(int property) {
    }

    public void onRecordingUpdate() {
    }

    public void onBatteryUpdate() {
    }

    public void onSettingsUpdate() {
    }

    public DeviceRecordingState getRecordingState() {
        return null;
    }

    public BatteryStatus getBatteryStatus() {
        return null;
    }

    public Parameters getParameters() {
        return null;
    }

    public void onConnectNone() {
    }

    @Override
    public synchronized void stop() {
        // onStreamIdle runs after the superclass stop, whatever the stream state or client count.
        super.stop();
        onStreamIdle();
    }

    public void wakeUp() {
    }

    public void deleteAllFiles() {
    }

    public void deleteReceivedFiles() {
    }

    public void resetBikeParameters() {
    }

    @Override
    public int getState() {
        return state;
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public int getStreamClientCount() {
        return streamClients.size();
    }
}
