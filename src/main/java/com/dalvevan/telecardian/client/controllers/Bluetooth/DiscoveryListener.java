/*
 * Callbacks a scan invokes: one per reported device, identified by path, and one when the scan
 * ends.
 */
package com.dalvevan.telecardian.client.controllers.Bluetooth;

/**
 * Receives the devices a Discovery reports and the end of each scan.
 */
public interface DiscoveryListener {
    void onDeviceFound(String name, String path, boolean selected, int bondState);

    void onDiscoveryFinished();
}
