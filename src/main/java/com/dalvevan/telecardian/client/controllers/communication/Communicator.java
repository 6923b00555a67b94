package com.dalvevan.telecardian.client.controllers.communication;

import android.os.Handler;
import android.os.Message;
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

    protected boolean loggingEnabled;
    protected int logLevel;
    /**
     * Handlers are weak keys, so a handler no longer referenced elsewhere drops out without an
     * explicit remove.
     */
    private final WeakHashMap handlers;
    private int state;
    protected String deviceId;
    protected int channel;
    private String logTag;

    public Communicator() {
        handlers = new WeakHashMap();
        logTag = Communicator.class.getSimpleName();
    }

    /**
     * Called after the device ID or channel has been updated.
     */
    public synchronized void onUpdate() {
    }

    /**
     * Updates the device associated with this communication manager.
     */
    public synchronized void updateDevice(String deviceId) {
        this.deviceId = deviceId;
        // onUpdate runs while this object's lock is held, so overrides also execute synchronized.
        this.onUpdate();
    }

    /**
     * Updates the device and channel associated with this communication manager.
     */
    public synchronized void updateDeviceAndChannel(String deviceId, int channel) {
        this.deviceId = deviceId;
        this.channel = channel;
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
     * Returns the device ID
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the state
     */
    public int getState() {
        return state;
    }

    public int getCapacity() {
        return 0;
    }

    /**
     * Returns the channel
     */
    public int getChannel() {
        return channel;
    }

    // ------------------------ LOGGING METHODS ------------------------

    /**
     * Prints a message to the log console
     */
    protected void logMessage(int level, String message) {
        // Lower numbers are more severe, from 1 for error to 5 for verbose. A message prints only
        // when its level is at most logLevel, and unknown levels print as debug.
        if ((level <= logLevel) && loggingEnabled) {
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
    protected void logHex(int level, byte[] req, int offset, int count) {
        if ((level <= logLevel) && loggingEnabled) {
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
            logMessage(level, sb.toString());
        }
    }

    public void onReset() {
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Adds a message handler. Handlers are held weakly.
     */
    public void addHandler(Handler handler) {
        synchronized (this) {
            // Adding the same handler again keeps a single entry.
            this.handlers.put(handler, LOCK);
        }
    }

    /**
     * Broadcasts a message to the attached handlers.
     */
    protected void broadcast(Message msg) {
        Boolean hasHandlers = (this.handlers.size() > 0);
        if (hasHandlers) {
            // Iterating over a copy of the keys means entries added or collected during the loop
            // do not disturb the iteration.
            Iterator iter = new HashSet(this.handlers.keySet()).iterator();
            while (iter.hasNext()) {
                Handler recipient = (Handler) iter.next();
                // a Message can only be queued once, so each handler gets its own copy
                recipient.sendMessage(Message.obtain(msg));
            }
        }
    }
    
    public void setDeviceId(String deviceId) {
    	this.deviceId = deviceId;
    }
    
    public void setChannel(int channel) {
    	this.channel = channel;
    }
}
