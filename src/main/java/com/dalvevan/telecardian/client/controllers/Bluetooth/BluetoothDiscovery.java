/*
 * Runs a Bluetooth scan and turns the adapter's found and finished broadcasts into
 * DiscoveryListener calls. Callers register the receiver once, start scans as needed, and call
 * stop to cancel any scan and unregister. Each found device passes through the optional class
 * filter before it is reported. The registered flag lets stop run more than once.
 */
package com.dalvevan.telecardian.client.controllers.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

/**
 * Bluetooth discovery through the default BluetoothAdapter. Each device the scan finds is
 * reported; a class filter, when given, keeps only devices whose device class or
 * major class is in it.
 */
public class BluetoothDiscovery extends BroadcastReceiver implements Discovery {
    private final Context context;
    private final DiscoveryListener listener;
    private final Set<Integer> classFilter;
    /**
     * This is null on hardware without Bluetooth, and then startDiscovery and cancel do nothing.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so stop
     * unregisters only while this flag is set.
     */
    private boolean registered;

    public BluetoothDiscovery(Context context, DiscoveryListener listener) {
        this(context, listener, null);
    }

    public BluetoothDiscovery(Context context, DiscoveryListener listener, Set<Integer> classFilter) {
        this.context = context;
        this.listener = listener;
        this.classFilter = classFilter;
    }

    @Override
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(this, filter);
        registered = true;
    }

    @Override
    public void startDiscovery() {
        if (adapter == null) {
            return;
        }
        // A running scan is cancelled first so each call starts a fresh scan.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    @Override
    public void cancel() {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    @Override
    public void stop() {
        // The scan is cancelled before unregistering, so no scan keeps running once nothing
        // listens for its results.
        cancel();
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            // The device extra may be missing; report treats null as nothing found.
            report(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            listener.onDiscoveryFinished();
        }
    }

    private void report(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        BluetoothClass btClass = device.getBluetoothClass();
        // With a filter, a device that reports no class is dropped. Otherwise it passes if either
        // its full device class or its major class is in the set. For example, a set holding only
        // one major class value keeps every device of that major class.
        if (classFilter != null && (btClass == null || !(classFilter.contains(btClass.getDeviceClass())
                || classFilter.contains(btClass.getMajorDeviceClass())))) {
            return;
        }
        // The hardware address is passed as the path argument, and selected is always false from
        // this source.
        listener.onDeviceFound(device.getName(), device.getAddress(), false, device.getBondState());
    }
}
