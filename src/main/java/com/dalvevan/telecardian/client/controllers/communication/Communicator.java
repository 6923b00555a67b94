package com.dalvevan.telecardian.client.controllers.communication;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Base class for device communicators
 */
public class Communicator {
    /**
     * The same placeholder value is stored for every handler, because only the keys of the handler
     * map are used.
     */
    private static final Object LOCK = new Object();

    protected boolean verbose;
    protected int logLevel;
    /**
     * Handlers are weak keys, so a handler no longer referenced elsewhere drops out without an
     * explicit remove.
     */
    private final WeakHashMap handlers;
    private int state;
    protected String address;
    protected int transportMode;
    protected int deviceType;
    private int connectState;
    private String logTag;

    public Communicator() {
        handlers = new WeakHashMap();
        logTag = Communicator.class.getSimpleName();
    }

    /**
     * Called after the device address or transport mode has been updated.
     */
    public synchronized void onUpdate() {
    }

    /**
     * Updates the device associated with this communication manager.
     */
    public synchronized void updateDevice(String address) {
        this.address = address;
        // onUpdate runs while this object's lock is held, so overrides also execute synchronized.
        this.onUpdate();
    }

    /**
     * Updates the device and transport mode associated with this communication manager.
     */
    public synchronized void updateDeviceAndChannel(String address, int transportMode) {
        this.address = address;
        this.transportMode = transportMode;
        this.onUpdate();
    }

    /**
     * Sets the state
     */
    protected void setState(int state) {
        this.state = state;
    }

    public synchronized void onClose() {
    }

    /**
     * Returns the device address
     */
    public String getDeviceAddress() {
        return address;
    }

    /**
     * Returns the state
     */
    public int getState() {
        return state;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Connect states: 0 - none, 2 - connecting, 3 - lost, 4 - link up, 5 - connected
     */
    public int getConnectState() {
        return connectState;
    }

    protected void onConnectStateChanged(int connectState) {
        this.connectState = connectState;
    }

    public boolean isConnected() {
        return connectState == 5;
    }

    public boolean isAddressValid() {
        return !TextUtils.isEmpty(address);
    }

    public synchronized void connect() {
    }

    public void connect(String address) {
        setAddress(address);
        connect();
    }

    public void connect(String address, int transportMode) {
        setTransportMode(transportMode);
        connect(address);
    }

    public synchronized void stop() {
    }

    public void release() {
    }

    /**
     * Returns the transport mode
     */
    public int getTransportMode() {
        return transportMode;
    }

    // ------------------------ LOGGING METHODS ------------------------

    /**
     * Prints a message to the log console
     */
    protected void logAt(int level, String message) {
        // Lower numbers are more severe, from 1 for error to 5 for verbose. A message prints only
        // when its level is at most logLevel, and unknown levels print as debug.
        if ((level <= logLevel) && verbose) {
            switch (level) {
                case 1:
                    Log.e(logTag, message);
                    break;
                case 2:
                    Log.w(logTag, message);
                    break;
                case 3:
                    Log.i(logTag, message);
                    break;
                case 4:
                    Log.d(logTag, message);
                    break;
                case 5:
                    Log.v(logTag, message);
                    break;
                default:
                    Log.d(logTag, message);
                    break;
            }
        }
    }

    /**
     * Prints a hex dump to the log console
     */
    protected void logBytes(int level, byte[] req, int offset, int count) {
        if ((level <= logLevel) && verbose) {
            StringBuilder sb = new StringBuilder();
            // 16 bytes per row
            int size = 16;
            // Each row is labelled with its position relative to offset, not within req. For
            // example, 20 bytes give rows labelled 00 and 10. A count that is an exact multiple of
            // 16 ends with an empty row label.
            sb.append(String.format("\n%02X", 0));
            sb.append(":");
            int row = 0;
            int k = 0;
            // The caller must keep offset plus count within req.
            for (int b = offset; b < offset + count; b++) {
                sb.append(" ");
                sb.append(String.format("%02X", req[b]));
                k++;
                if (k == size) {
                    row++;
                    sb.append("\n");
                    sb.append(String.format("%02X", row * size));
                    sb.append(":");
                    k = 0;
                }
            }
            logAt(level, sb.toString());
        }
    }

    public void onReset() {
    }

    public boolean supportsReconnect() {
        return true;
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Adds a message handler. Handlers are held weakly.
     */
    public void setHandler(Handler handler) {
        synchronized (handlers) {
            // Adding the same handler again keeps a single entry.
            this.handlers.put(handler, LOCK);
        }
    }

    /**
     * Broadcasts a message to the attached handlers.
     */
    protected void sendMessage(Message msg) {
        HashSet recipients;
        synchronized (handlers) {
            recipients = new HashSet(this.handlers.keySet());
        }
        Boolean hasHandlers = (recipients.size() > 0);
        if (hasHandlers) {
            // Iterating over a copy of the keys means entries added or collected during the loop
            // do not disturb the iteration.
            Iterator iter = recipients.iterator();
            while (iter.hasNext()) {
                Handler recipient = (Handler) iter.next();
                // a Message can only be queued once, so each handler gets its own copy
                recipient.sendMessage(Message.obtain(msg));
            }
        }
    }
    
    public void setAddress(String address) {
    	this.address = address;
    }
    
    public void setTransportMode(int transportMode) {
    	this.transportMode = transportMode;
    }
}
