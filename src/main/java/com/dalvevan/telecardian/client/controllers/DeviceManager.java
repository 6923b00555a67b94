/*
 * Transport contract for a device link. Implementations connect, write and disconnect, report
 * incoming bytes through ReaderListener and post status to a Handler. onReaderNotify does nothing
 * unless overridden.
 */
package com.dalvevan.telecardian.client.controllers;

import android.os.Bundle;
import android.os.Handler;

public interface DeviceManager {
    boolean connect(String address);

    void disconnect();

    void abort();

    void write(byte[] data, int offset, int count);

    void setReaderListener(ReaderListener readerListener);

    void setHandler(Handler handler);

    boolean isConnected();

    interface ReaderListener {
        void onDataReceived(byte[] data, int count);

        default void onReaderNotify(int notifyType, Bundle notifyData) {
        }
    }
}
