package com.dalvevan.telecardian.client.controllers;

import android.os.Handler;

public interface DeviceManager {
    boolean connect2(String address);

    void disconnect();

    void abort();

    void write(byte[] data, int offset, int count);

    void setReaderListener(ReaderListener readerListener);

    void setHandler(Handler handler);

    boolean isAvailable();

    /**
     * In BluetoothDeviceManager only the first count bytes of data are valid, and the array is
     * reused between calls.
     */
    interface ReaderListener {
        void onData(byte[] data, int count);
    }
}
