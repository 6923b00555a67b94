package com.dalvevan.telecardian.client.controllers.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A queued command or data write operation, containing all necessary information
 */
public class QueueItem {

    public int type;
    public BluetoothGattCharacteristic characteristic;
    public byte[] data;
    public boolean subscribe;

    public QueueItem() {
        // A type of -1 marks an item whose type was never set.
        type = -1;
        characteristic = null;
    }
}
