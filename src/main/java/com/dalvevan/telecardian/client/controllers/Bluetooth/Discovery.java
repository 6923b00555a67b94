/*
 * The scan lifecycle DeviceListActivity drives, implemented by BluetoothDiscovery in this code.
 */
package com.dalvevan.telecardian.client.controllers.Bluetooth;

/**
 * A device scan: receivers are registered once, scans are started and cancelled, stop releases all.
 */
public interface Discovery {
    void registerReceivers();

    void startDiscovery();

    void cancel();

    void stop();
}
