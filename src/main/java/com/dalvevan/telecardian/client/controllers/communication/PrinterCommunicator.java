/*
 * Sends raster images to a Bluetooth printer: printBitmap encodes a Bitmap with BitmapEncoder and
 * writes the bytes straight to the device manager. Connection-state and error messages from the
 * device manager arrive on the handler, are mapped to this layer's codes and are forwarded with
 * sendMessage. Incoming data is only logged, and no reply or timeout is awaited.
 */
package com.dalvevan.telecardian.client.controllers.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.BluetoothDeviceManager;
import com.dalvevan.telecardian.client.controllers.DeviceManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import printer.BitmapEncoder;

public class PrinterCommunicator extends Communicator implements DeviceManager.ReaderListener {
    private final static String TAG = "PrinterCommunicator";
    private final HandlerClass handler = new HandlerClass(this);
    private final SharedPreferences preferences;
    private final Context context;
    private final DeviceManager deviceManager;

    public PrinterCommunicator(Context context, SharedPreferences preferences) {
        verbose = true;
        this.deviceType = 3;

        this.context = context;
        this.preferences = preferences;

        // Always Bluetooth; unlike the bike, there is no simulated device here.
        deviceManager = new BluetoothDeviceManager();
        deviceManager.setHandler(handler);
        deviceManager.setReaderListener(this);

    }

    /**
     * Same state and error mapping as the bike communicator, with no timeout message. Always
     * returns true, so HandlerClass never makes its second super call.
     */
    private boolean handleCommMessage(Message msg) {
        switch (msg.what) {
            case 1:
                onConnectStateChanged(mapStateCode(msg.arg1));
                break;
            case 5:
                int code;
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    code = bundle.getInt("error_code");
                } else {
                    code = 0;
                }

                // Error codes 1 and 2 pass through; any other code, including a missing bundle,
                // becomes -1.
                switch (code) {
                    case 1:
                        code = 1;
                        break;
                    case 2:
                        code = 2;
                        break;
                    default:
                        code = -1;
                }
                sendMessage(Message.obtain(null, 5, code, -1));
                break;
        }
        return true;
    }

    /**
     * Device state 3 becomes 5 and 2 stays 2; every other value becomes 0.
     */
    private int mapStateCode(int state) {
        switch (state) {
            case 2:
                state = 2;
                break;
            case 3:
                state = 5;
                break;
            default:
                state = 0;
                break;
        }
        return state;
    }

    private void writeBytes(byte[] command) {
        writeRaw(command, 0, command.length);
    }

    private void writeRaw(byte[] arrayByte, int i, int arrayByteCapacity) {
        // Writes go out with no timeout and no wait for a reply.
        deviceManager.write(arrayByte, i, arrayByteCapacity);

        logBytes(5, arrayByte, i, arrayByteCapacity);
    }

    @Override
    public void onDataReceived(byte[] buffer, int length) {
        // Received bytes are counted in the log and then discarded.
        if (verbose) {
            logAt(4, String.format(Locale.US, "RxData %d", length));
        }
    }

    @Override
    public synchronized void connect() {
        if (!isAddressValid()) {
            return;
        }

        deviceManager.connect(address);

    }

    @Override
    protected void onConnectStateChanged(int state) {
        super.onConnectStateChanged(state);
        // Every state, including connected, is forwarded as 210, and nothing else is set up on
        // connect.
        sendMessage(Message.obtain(null, 210, state, -1));
    }

    @Override
    public synchronized void stop() {
        deviceManager.disconnect();
    }

    @Override
    public void release() {
        // Release only closes the link; there is no worker thread or buffer to free.
        stop();
    }

    @Override
    public boolean isAddressValid() {
        if (this.address == null || "".equals(this.address)) {
            Log.e(TAG, "address " + this.address);
            return false;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return deviceManager.isConnected();
    }

    /**
     * Weak reference, so queued messages do not keep the communicator alive.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference communicatorRef;

        HandlerClass(PrinterCommunicator communicator) {
            communicatorRef = new WeakReference<>(communicator);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PrinterCommunicator communicator = (PrinterCommunicator) this.communicatorRef.get();
            if (communicator != null && !communicator.handleCommMessage(msg)) {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Synchronized, so the bytes of two prints, or of a print and a connect or stop, cannot
     * interleave.
     */
    public synchronized void printBitmap(Bitmap bitmap) {
        writeBytes(BitmapEncoder.encode(bitmap, 384, 0));
    }
}
