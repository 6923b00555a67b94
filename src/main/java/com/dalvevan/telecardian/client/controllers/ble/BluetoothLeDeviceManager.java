/*
 * Keeps one Bluetooth LE connection to the device whose address was passed to connect(), and moves
 * data in both directions through GATT characteristics. A connection proceeds in stages:
 * connectRunnable opens the GATT link, the connected callback requests an MTU, the MTU callback
 * starts service discovery, and discovery picks the write characteristic and queues notification
 * enables before publishing state 3. Each stage is posted to mainHandler and first clears that
 * handler's queue, so only one pending step or timeout exists at a time. GATT operations go
 * through writeQueue one at a time, gated by commandReady. State changes and errors reach the
 * caller as messages on the handler given to setHandler.
 */
package com.dalvevan.telecardian.client.controllers.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.DeviceManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class BluetoothLeDeviceManager implements DeviceManager {
    private final static String LOG_TAG = "BluetoothLeDeviceManager";
    private final Context context;
    // 0: none, 2: connecting, 3: ready
    private int connectionState = 0;
    private BluetoothAdapter bluetoothAdapter = null;
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * True when no GATT read, write or descriptor write is in flight; processWriteQueue clears it
     * before issuing one, and the matching callback sets it again.
     */
    private boolean commandReady;
    /**
     * Last raw newState from onConnectionStateChange, separate from the published connectionState;
     * disconnectRunnable checks it to choose between a graceful disconnect and an immediate close.
     */
    private int gattConnectionState;
    /**
     * Holds pending write, read and notification commands; it is cleared on every new connect
     * attempt and on abort().
     */
    private BLEQueue writeQueue = new BLEQueue();
    /**
     * Largest chunk write() sends per GATT write; it stays 20 until a successful MTU exchange sets
     * it to the negotiated MTU minus 3.
     */
    private int mtuPayloadSize = 20;
    /**
     * Non-null while a scan started here may be running; every place that stops the scan also sets
     * this back to null.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    private DeviceManager.ReaderListener readerListener;
    /**
     * Receives state messages (what 1) and error messages (what 5); it must be set before
     * connect() because every failure path posts to it.
     */
    private Handler eventHandler;
    /**
     * Main-looper handler that runs the connect, disconnect, MTU, discovery and timeout steps;
     * removeCallbacksAndMessages(null) on it drops every pending step at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A missing adapter is only logged here; connect() later returns false when bluetoothAdapter
     * is null.
     */
    public BluetoothLeDeviceManager(final Context context) {
        commandReady = true;
        this.context = context;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Runs each time the link changes; clearing mainHandler first cancels the pending 35 s
        // connect timeout or 3 s disconnect timeout.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.removeCallbacksAndMessages(null);
            gattConnectionState = newState;
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (bluetoothAdapter.isEnabled() && bluetoothLeScanner != null) {
                            bluetoothLeScanner.stopScan(scanCallback);
                            bluetoothLeScanner = null;
                        }
                    }
                    // Sets the gatt object's private mAutoConnect field to true after the link is
                    // up.
                    setAutoConnectReflective(bluetoothGatt, true);

                    // The MTU request runs 100 ms later on the main looper rather than inside this
                    // callback.
                    mainHandler.postDelayed(mtuRequestRunnable, 100);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    // Status 133 takes a retry path: disconnect, start a low-latency scan so a
                    // matching advertisement can reconnect early, and otherwise retry
                    // connectRunnable after 10 s.
                    if (status == 133) {
                        mainHandler.post(disconnectRunnable);
                        // we keep trying to connect
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (bluetoothAdapter.isEnabled()) {
                                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                                bluetoothLeScanner.startScan(null, new ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                        .build(), scanCallback);
                            }
                        }
                        mainHandler.postDelayed(connectRunnable, 10000);
                    } else {
                        closeGatt();
                        publishConnectionState(0);

                        // disconnect() sets deviceAddress to null, so an intended disconnect ends
                        // here while an unexpected drop reconnects at once.
                        if (!TextUtils.isEmpty(deviceAddress)) {
                            mainHandler.post(connectRunnable);
                        }
                    }
                    break;
            }
        }

        // Clears pending steps, then finishes the connection only when discovery succeeded with at
        // least one service; an empty list retries discovery after 1 s, and a failure runs the
        // timeout handling at once.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.removeCallbacksAndMessages(null);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt.getServices().size() == 0) {
                    mainHandler.postDelayed(discoverServicesRunnable, 1000);
                } else {
                    enableServiceCharacteristics(gatt.getServices());
                    // State 3 is published as soon as notification enables are queued, before
                    // their descriptor writes complete.
                    publishConnectionState(3);
                }
            } else {
                Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
                mainHandler.post(timeoutRunnable);
            }
        }

        // The read, write and descriptor-write callbacks all mark the queue ready and send the
        // next command, which keeps exactly one GATT operation outstanding.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            commandReady = true;
            processWriteQueue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            commandReady = true;
            processWriteQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications from subscribed characteristics are passed straight to readerListener.
            deliverReceivedData(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            commandReady = true;
            processWriteQueue();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // With MTU 131 granted, the payload becomes 131 - 3 = 128 bytes; a failed exchange
            // falls back to 20, and discovery starts 100 ms later either way.
            mainHandler.removeCallbacksAndMessages(null);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuPayloadSize = mtu - 3;
            } else {
                mtuPayloadSize = 20;
                Log.e(LOG_TAG, "mMaxBuffSize = 20");
            }

            mainHandler.postDelayed(discoverServicesRunnable, 100);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);

            Log.d(LOG_TAG, "onPhyUpdate txPhy = " + txPhy + " rxPhy = " + rxPhy + ", status = " + status);
        }

    };

    /**
     * Requests MTU 131 on Lollipop and later, which leads to onMtuChanged and then to discovery;
     * older versions skip the exchange, keep 20-byte chunks and start discovery directly.
     */
    private final Runnable mtuRequestRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothGatt != null) {
                    bluetoothGatt.requestMtu(131);
                }
            } else {
                Log.e(LOG_TAG, "mMaxBuffSize = 20");
                mtuPayloadSize = 20;

                if (bluetoothGatt != null) {
                    boolean status = bluetoothGatt.discoverServices();
                    Log.e(LOG_TAG, "Attempting to start service discovery: " + status);
                }
            }
        }
    };

    /**
     * Posted after the MTU step and for retries when discovery returned no services.
     */
    private final Runnable discoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothGatt != null) {
                bluetoothGatt.discoverServices();
            }
        }
    };

    /**
     * Scans are started only after a failed or timed-out connection; the first result whose
     * address equals deviceAddress stops the scan and posts connectRunnable.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i(LOG_TAG, (String.format("LeScanCallback %s %s true", result.getDevice().getName(), result.getDevice().getAddress())));
            if (result.getDevice().getAddress().equals(deviceAddress)) {
                mainHandler.post(connectRunnable);
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                    bluetoothLeScanner = null;
                }
            }
        }
    };

    /**
     * Opens a new GATT connection to deviceAddress and arms a 35 s timeout; it runs for the first
     * attempt and for every retry.
     */
    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any earlier timeout or retry, since this attempt schedules its own.
            mainHandler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (bluetoothAdapter.isEnabled()) {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(scanCallback);
                        bluetoothLeScanner = null;
                    }
                }
            }

            // Calls cancelDiscovery repeatedly, sleeping 500 ms between checks, until the adapter
            // reports it is no longer discovering.
            while (true) {
                bluetoothAdapter.cancelDiscovery();
                if (!bluetoothAdapter.isDiscovering()) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
            }

            // A new attempt starts with an empty queue and no command in flight, so nothing from
            // an earlier link is sent.
            commandReady = true;
            writeQueue.clear();
            if (TextUtils.isEmpty(deviceAddress)) {
                Log.e(LOG_TAG, "BluetoothDeviceAddress empty.  Unable to connect.");
                notifyConnectFailed();
                return;
            }
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            if (device == null) {
                Log.e(LOG_TAG, "Device not found.  Unable to connect.");
                notifyConnectFailed();
                return;
            }

            // Resetting the raw state makes disconnectRunnable close the gatt instead of waiting
            // for a disconnect while this attempt is pending.
            gattConnectionState = BluetoothGatt.STATE_DISCONNECTED;
            publishConnectionState(2);

            // With a gatt object still open, no second connection is made; only the timeout is
            // armed, and onTimeout then closes the gatt and starts a scan.
            if (bluetoothGatt != null) {
                Log.e(LOG_TAG, "mConnectRunnable mBluetoothGatt != null");
                mainHandler.postDelayed(timeoutRunnable, 35000);
                return;
            }

            // Previous connection closed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From M on the LE transport is requested explicitly; autoConnect is false here
                // and is set through reflection once connected.
                bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(context, false, gattCallback);
            }
            mainHandler.postDelayed(timeoutRunnable, 35000);
        }
    };

    /**
     * Shuts the link down: without a live connection it closes the gatt and publishes state 0 at
     * once; otherwise it asks for a disconnect and relies on onConnectionStateChange, with a 3 s
     * timeout as backup.
     */
    private final Runnable disconnectRunnable = new Runnable() {

        @Override
        public void run() {
            Log.e(LOG_TAG, "mDisconnectRunnable");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter.isEnabled()) {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(scanCallback);
                        bluetoothLeScanner = null;
                    }
                }
            }
            if (gattConnectionState != BluetoothGatt.STATE_CONNECTED	// if we are not connected just kill everything
                    || bluetoothGatt == null) {
                closeGatt();
                publishConnectionState(0);
            } else {
                bluetoothGatt.disconnect();
                mainHandler.postDelayed(timeoutRunnable, 3000);

                // If the adapter was turned off, no disconnect callback is expected, so the gatt
                // is closed and error code 2 is sent right away.
                if (!bluetoothAdapter.isEnabled()) {
                    // we couldnt disconnect. just kill everything and notify user
                    closeGatt();
                    Log.e(LOG_TAG, "Disconnect Error BluetoothAdapter not Enabled");
                    publishConnectionState(0);
                    notifyDisconnectFailed();
                }
            }
        }
    };

    /**
     * Reflection errors are only printed, so the connection continues when the field cannot be
     * set.
     */
    private void setAutoConnectReflective(BluetoothGatt gatt, boolean autoConnect) {
        try {
            Field mAutoConnect = gatt.getClass().getDeclaredField("mAutoConnect");
            mAutoConnect.setAccessible(true);
            mAutoConnect.setBoolean(gatt, autoConnect);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private Runnable timeoutRunnable = () -> onTimeout();

    /**
     * Clears every pending step, then acts on the published state: a timeout while connecting (2)
     * closes the gatt, publishes 0 and starts a scan so a later advertisement reconnects; in state
     * 3 it only closes and publishes 0; in state 0 it does nothing.
     */
    private void onTimeout() {
        Log.e(LOG_TAG, "TimeOutRunnable " + connectionState);
        mainHandler.removeCallbacksAndMessages(null);
        switch (connectionState) {
            case 2: // connecting
                closeGatt();
                publishConnectionState(0);

                // we keep trying to connect
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                        bluetoothLeScanner.startScan(null, new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build(), scanCallback);
                    }
                }
                break;

            case 3: // ready
                closeGatt();
                publishConnectionState(0);
                break;
        }
    }

    /**
     * Passes the characteristic's current value and its length to readerListener.
     */
    private void deliverReceivedData(final BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        readerListener.onDataReceived(data, data.length);
    }

    /**
     * Disconnects and closes the gatt, then drops the reference so connectRunnable will open a
     * fresh one; calling it with no gatt does nothing.
     */
    public void closeGatt() {
        Log.e(LOG_TAG, "Close " + bluetoothGatt);
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns true when a connection attempt was posted or a disconnect of the same device was
     * started; false when Bluetooth is off, the Android 12 scan or connect permission is missing,
     * LE is unsupported, the address is null or an existing gatt is still open for it.
     */
    @Override
    public boolean connect(String deviceAddress) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.e(LOG_TAG, "Connect Error BluetoothAdapter not Enabled");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }

        // An earlier connection or attempt is first torn down; disconnect() also clears
        // deviceAddress, which the new address below replaces.
        if (connectionState != 0) {
            Log.e(LOG_TAG, "connect error ConnectionState != STATE_NONE");
            disconnect();
        }

        while (true) {
            bluetoothAdapter.cancelDiscovery();
            if (!bluetoothAdapter.isDiscovering()) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
            }
        }

        commandReady = true;
        writeQueue.clear();

        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(LOG_TAG, "!hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)");
            notifyConnectFailed();
            return false;
        }

        if (bluetoothAdapter == null || deviceAddress == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            notifyConnectFailed();
            return false;
        }

        // Asking again for the device that still has an open gatt disconnects it if a connection
        // exists and otherwise reports a connect failure without posting a new attempt.
        if (deviceAddress.equals(this.deviceAddress)
                && bluetoothGatt != null) {

            if (connectionState != 0) {
                Log.e(LOG_TAG, "connect() ConnectionState != STATE_NONE");
                disconnect();
                return true;
            }

            Log.e(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");
            notifyConnectFailed();
            return false;
        }

        // The address is stored before posting, because connectRunnable, scan matching and
        // reconnection all read this field.
        this.deviceAddress = deviceAddress;
        mainHandler.post(connectRunnable);

        return true;
    }

    /**
     * Drops queued commands and allows a new one at once; a GATT operation already issued still
     * completes through its callback.
     */
    @Override
    public void abort() {
        commandReady = true;
        writeQueue.clear();
    }

    @Override
    public void setReaderListener(final DeviceManager.ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    @Override
    public void setHandler(Handler handler) {
        this.eventHandler = handler;
    }

    /**
     * Sends message 5 with error_code 1, then publishes state 0.
     */
    private void notifyConnectFailed() {
        Message msg = eventHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putInt("error_code", 1);
        msg.setData(bundle);
        eventHandler.sendMessage(msg);
        publishConnectionState(0);
    }

    /**
     * Same as notifyConnectFailed but with error_code 2, used when Bluetooth was turned off during
     * a disconnect.
     */
    private void notifyDisconnectFailed() {
        Message msg = eventHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putInt("error_code", 2);
        msg.setData(bundle);
        eventHandler.sendMessage(msg);
        publishConnectionState(0);
    }

    /**
     * Issues the next queued command unless one is already in flight; the GATT callbacks call this
     * again, so queued commands go out one per completed operation.
     */
    private synchronized void processWriteQueue() {
        if (!commandReady) {
            return;
        }
        commandReady = false;
        final QueueItem currentCommand = writeQueue.takeNext();
        // An empty queue leaves the gate open so the next enqueue sends at once.
        if (currentCommand == null) {
            commandReady = true;
            return;
        }

        boolean status = false;

        // Type 0 writes data, type 1 reads, type 2 sets local notification and then writes the
        // client configuration descriptor so the device starts or stops sending.
        switch (currentCommand.type) {
            case 0: // write
                currentCommand.characteristic.setValue(currentCommand.data);
                status = bluetoothGatt.writeCharacteristic(currentCommand.characteristic);
                break;

            case 1: // read
                status = bluetoothGatt.readCharacteristic(currentCommand.characteristic);
                break;

            case 2: // enable or disable notification
                // first call setCharacteristicNotification
                bluetoothGatt.setCharacteristicNotification(currentCommand.characteristic, currentCommand.subscribe);
                // then update characteristic type 0x2902 descriptor
                final BluetoothGattDescriptor clientConfig
                        = currentCommand.characteristic.getDescriptor(BluetoothLeConstants.CLIENT_CONFIG_DESCRIPTOR_UUID);
                // When that descriptor is missing, status stays false and the failure path below
                // runs.
                if (clientConfig != null) {
                    clientConfig.setValue(currentCommand.subscribe ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    status = bluetoothGatt.writeDescriptor(clientConfig);
                }
                break;
        }

        // A command the stack refused ends the connection: the gate reopens, the gatt is closed
        // and state 0 is published.
        if (!status) {
            Log.e(LOG_TAG, "!status");
            commandReady = true;
            closeGatt();
            publishConnectionState(0);
        }
    }

    /**
     * The chunk is queued only if the characteristic has the write property; the queue is
     * processed either way.
     */
    private void enqueueWrite(BluetoothGattCharacteristic characteristic, byte[] data) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            writeQueue.enqueueWrite(characteristic, data);
        }
        processWriteQueue();
    }

    /**
     * Queues a notification command only for characteristics that support notify, then tries to
     * send.
     */
    private void enqueueNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            writeQueue.enqueueCommand(characteristic, enabled);
        }
        processWriteQueue();
    }

    /**
     * Stores the state and sends it as message 1 with the state in arg1; disconnect() also calls
     * it with the unchanged state to repeat the current value.
     */
    private synchronized void publishConnectionState(int newState) {
        connectionState = newState;
        eventHandler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /**
     * Scans services in order and handles only the first one matching the Telecardian, ISSC or
     * UART UUIDs; other services are ignored.
     */
    private void enableServiceCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null || gattServices.size() <= 0) return;
        for (final BluetoothGattService gattService : gattServices) {
            final UUID serviceUuuid = gattService.getUuid();

            // iterate over known services

            if (BluetoothLeConstants.TELECARDIAN_SERVICE_UUID.equals(serviceUuuid)
                    || BluetoothLeConstants.ISSC_SERVICE_UUID.equals(serviceUuuid)
                    || BluetoothLeConstants.UART_SERVICE_UUID.equals(serviceUuuid)) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();

                // iterate over device characteristics
                for (int ic = 0; ic < gattCharacteristics.size(); ic++) {
                    // Within that service, the characteristics for incoming data get notification
                    // enabled and the other matching one becomes writeCharacteristic, with default
                    // write type so each write waits for a response.
                    final UUID characteristicUuid = (gattCharacteristics.get(ic)).getUuid();
                    Log.e("console", "gatt Characteristic: " + characteristicUuid);

                    if (BluetoothLeConstants.TELECARDIAN_WRITE_CHAR_UUID.equals(characteristicUuid)
                            || BluetoothLeConstants.ISSC_CHAR_1E4D_UUID.equals(characteristicUuid)
                            || BluetoothLeConstants.UART_TX_CHAR_UUID.equals(characteristicUuid)) {
                        // enable notification
                        enqueueNotification(gattCharacteristics.get(ic), true);

                    } else if (BluetoothLeConstants.TELECARDIAN_CHAR_UUID.equals(characteristicUuid)
                            || BluetoothLeConstants.ISSC_CHAR_8841_UUID.equals(characteristicUuid)
                            || BluetoothLeConstants.UART_RX_CHAR_UUID.equals(characteristicUuid)) {
                        // use for write operations
                        writeCharacteristic = gattCharacteristics.get(ic);
                        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                }
                // finish processing after first matching service
                return;
            }
        }
    }

    /**
     * True only in state 3, after services were found and characteristics set up.
     */
    @Override
    public boolean isConnected() {
        return connectionState == 3;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    @Override
    public void disconnect() {
        Log.e(LOG_TAG, "disconnect");

        // Clearing the address stops the reconnect in onConnectionStateChange and keeps scan
        // results from matching.
        deviceAddress = null;

        // Without a gatt there is no link to close; a running scan is stopped and the current
        // state is republished.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.e(LOG_TAG, "mBluetoothGatt not initialized " + connectionState);
            if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
                bluetoothLeScanner.stopScan(scanCallback);
                bluetoothLeScanner = null;
            }
            publishConnectionState(connectionState);
            if (connectionState != 0) {
                Log.e(LOG_TAG, "mConnectionState != STATE_NONE");
            }
            return;
        }

        // Pending retries and timeouts are dropped so none restarts the connection during
        // shutdown.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(disconnectRunnable);
    }

    /**
     * Does nothing unless state is 3 with an open gatt; otherwise splits data[offset, offset +
     * length) into chunks of at most mtuPayloadSize bytes and queues each for writeCharacteristic.
     */
    @Override
    public void write(byte[] data, int offset, int length) {
        try {
            if (bluetoothGatt == null || connectionState != 3) {
                Log.e(LOG_TAG, "mBluetoothGatt == null || mConnectionState != STATE_CONNECTED " + connectionState);
                return;
            }

            final BluetoothGattCharacteristic characteristic = writeCharacteristic;
            byte[] buff;
            int remainingBytes;

            // split the data into chunks that are no longer than mtuPayloadSize
            for (int i = offset; i < offset + length; i += mtuPayloadSize) {
                // For offset 0, length 300 and a 128-byte payload, i takes 0, 128 and 256, leaving
                // 300, 172 and 44 bytes, so chunks of 128, 128 and 44 are queued.
                remainingBytes = (length + offset) - i;
                if (remainingBytes < mtuPayloadSize) {
                    buff = new byte[remainingBytes];
                } else {
                    buff = new byte[mtuPayloadSize];
                }

                // Each chunk gets its own array, because the queued item keeps it until the write
                // is issued.
                System.arraycopy(data, i, buff, 0, buff.length);

                enqueueWrite(characteristic, buff);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
