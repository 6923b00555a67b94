package com.dalvevan.telecardian.client.controllers.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.LinkedList;

/**
 * A queue for BLE commands and writes
 */
public class BLEQueue {

    private LinkedList pending;
    private QueueItem current;

    public BLEQueue() {
        pending = new LinkedList();
        current = null;
    }

    /**
     * Enqueue a command for the given characteristic
     */
    public void enqueueCommand(BluetoothGattCharacteristic c, boolean subscribe) {
        // The write type is set on the characteristic object itself, so it also applies to later
        // writes made through that same characteristic.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        QueueItem item = new QueueItem();
        item.type = 2;
        item.characteristic = c;
        item.subscribe = subscribe;
        // Items come out in the order they were added, and adding the same characteristic twice
        // queues it twice.
        pending.addLast(item);
    }

    /**
     * Enqueue a characteristic write
     */
    public void enqueueWrite(BluetoothGattCharacteristic c, byte[] commandData) {
        QueueItem item = new QueueItem();
        item.type = 0;
        item.characteristic = c;
        item.data = commandData;
        pending.addLast(item);
    }

    /**
     * Clears the entire queue
     */
    public void clear() {
        pending.clear();
        current = null;
    }

    /**
     * Pops the first command out of the queue, or returns null when it is empty
     */
    public QueueItem takeNext() {
        QueueItem next = null;
        if (pending.size() != 0) {
            next = (QueueItem) pending.pollFirst();
        }
        // The current item is overwritten even when the queue is empty, so it becomes null once
        // the queue runs dry.
        current = next;
        return current;
    }
}
