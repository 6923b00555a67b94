/*
 * Client side of the device service: it binds to the service, registers a manager id and type, and
 * sends commands for that manager as Messenger messages. Each command is offered to a TaskQueue as
 * a task that sends only while bound with a service Messenger, and the queue is run when the
 * connection arrives. Every sent message carries this helper's manager id in arg1. Replies arrive
 * on a weakly held handler and reach handleMessage, which checks that Bluetooth is on before
 * echoing code 571 back. It then passes every reply to the owner's HelperCallback, and the owner
 * must forward onActivityResult for the Bluetooth prompt to complete.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.TaskQueue;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class DeviceServiceHelper implements Handler.Callback {
    private static final String TAG = "DeviceServiceHelper";

    protected Context context;
    protected int communicatorId;
    private int communicatorType;

    private Messenger serviceMessenger;
    private final Messenger replyMessenger;

    private final HelperCallback callback;

    private OnDeviceServiceConnectedListener connectedListener;

    /**
     * Holds send tasks; each task reports false while no service Messenger is available.
     */
    private final TaskQueue pendingCommands = new TaskQueue();
    /**
     * Holds requests that are waiting for Bluetooth; they run at once if Bluetooth is on, or after
     * the enable prompt returns.
     */
    private final TaskQueue pendingBluetoothCommands = new TaskQueue();

    /**
     * Taken from DeviceService's static instance on connect, so it is non-null only when the
     * service runs in this process.
     */
    protected DeviceServiceInterface service;
    /**
     * Null on devices without Bluetooth, in which case Bluetooth is treated as enabled.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // Flag indicating whether we have called bind on the service.
    private boolean bound;

    // Class for interacting with the main interface of the service.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The registration message is sent before the queued commands run, so the service has
            // a manager for this id before they arrive; the listener is told last.
            bound = true;
            DeviceServiceHelper.this.service = DeviceService.getInstance();
            serviceMessenger = new Messenger(service);
            Log.v("ServiceHandler", "Attached");

            try {

                Message msg = Message.obtain(null, 329);
                msg.arg1 = communicatorId;
                msg.arg2 = communicatorType;
                msg.replyTo = replyMessenger;

                serviceMessenger.send(msg);
            } catch (RemoteException rexp) {
            }

            pendingCommands.run();

            OnDeviceServiceConnectedListener listener = connectedListener;
            if (listener != null) {
                listener.onServiceReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bound stays true here, so unbindDeviceService still unbinds, while sendIfBound
            // refuses to send until a new connection supplies a Messenger.
            serviceMessenger = null;
            Log.i("ServiceHandler", "Disconnected.");
        }
    };

    public DeviceServiceHelper(Context context, int managerId, int communicatorType, HelperCallback callback) {
        this.context = context;
        this.communicatorId = managerId;
        this.communicatorType = communicatorType;
        this.callback = callback;
        this.replyMessenger = new Messenger(new BtReplyToWeakHandler(this));
    }

    public void bindDeviceService() {
        Log.d(TAG, "bindDeviceService");

        // Starting the service as well as binding it keeps it running after this helper unbinds,
        // until the service stops itself.
        this.context.startService(new Intent(this.context, DeviceService.class));
        // bound reflects whether the bind was accepted; onServiceConnected sets it again once the
        // connection is live.
        this.bound = this.context.bindService(new Intent(this.context, DeviceService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindDeviceService() {
        Log.d(TAG, "unbindDeviceService " + this.bound);

        // Sends an unregister for this reply Messenger before unbinding, so the service's
        // self-stop check can find no clients.
        if (this.bound) {
            if (this.serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 330);
                    msg.arg1 = this.communicatorId;
                    msg.replyTo = this.replyMessenger;
                    this.serviceMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }

            this.context.unbindService(this.serviceConnection);
            this.bound = false;
            Log.i("ServiceHandler", "Unbinding.");
        }
    }

    public void getCommunicatorManagerState() {
        Log.d(TAG, "getCommunicatorManagerStateService");
        sendMessage(Message.obtain(null, 540));
    }

    public void getFilesSyncState() {
        Log.d(TAG, "getFilesSyncStateService");
        sendMessage(Message.obtain(null, 337));
    }

    public void setState(int mode, String serverAddress, boolean serverStart) {
        Log.d(TAG, "setState");

        Message msg = Message.obtain(null, 541);
        Bundle data = new Bundle();
        data.putInt("COMMUNICATOR_MODE", mode);
        data.putString("REMOTE_STREAM_SERVER_ADDRESS", serverAddress);
        data.putBoolean("REMOTE_STREAM_SERVER", serverStart);
        msg.setData(data);

        sendMessage(msg);
    }

    public void setOnConnectedListener(OnDeviceServiceConnectedListener listener) {
        this.connectedListener = listener;
    }

    private void sendConnectMessage(Message msg) {
        Log.d(TAG, "connectAddressService");
        sendMessage(msg);
    }

    public void connectAddressService(String address) {
        Log.d(TAG, "connectAddressService");

        Message msg = Message.obtain(null, 551);

        // A null or blank address sends code 551 with no data Bundle at all.
        if (address != null && !address.trim().equals("")) {
            Bundle b = new Bundle();
            b.putString("DEVICE_ADDRESS", address);
            msg.setData(b);
        }

        sendConnectMessage(msg);
    }

    public void connectClient(Serializable clientInfo) {
        Message msg = Message.obtain(null, 556);
        Bundle data = new Bundle();
        data.putSerializable("CONNECT_CLIENT", clientInfo);
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * Uses the same extra key as connectClient; only the message code differs.
     */
    public void disconnectClient(Serializable clientInfo) {
        Message msg = Message.obtain(null, 557);
        Bundle data = new Bundle();
        data.putSerializable("CONNECT_CLIENT", clientInfo);
        msg.setData(data);
        sendMessage(msg);
    }

    public void unpairDevice() {
        Log.d(TAG, "unpairService");

        sendMessage(Message.obtain(null, 555));
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        sendMessage(Message.obtain(null, 554));
    }

    /**
     * Every command is wrapped as a queue task instead of being sent directly; onServiceConnected
     * runs the queue.
     */
    protected void sendMessage(Message msg) {
        pendingCommands.offer(() -> sendIfBound(msg));
    }

    /**
     * Overwrites arg1 with this helper's manager id, which DeviceService uses to pick the manager.
     * A RemoteException is only printed, and the message still counts as sent.
     */
    private boolean sendIfBound(Message msg) {
        if (bound && serviceMessenger != null) {
            try {
                msg.arg1 = communicatorId;
                serviceMessenger.send(msg);
            } catch (RemoteException rexp) {
                rexp.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public boolean isBound() {
        return bound;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 571) {

            // add bluetooth request to queue
            pendingBluetoothCommands.add(this::resumeBluetoothRequest);
            if (ensureBluetoothEnabled()) {
                pendingBluetoothCommands.run();
            }
        }
        return callback.handleMessage(msg);
    }
    private boolean resumeBluetoothRequest() {
        sendBluetoothCheck();
        return true;
    }

    private void sendBluetoothCheck() {
        sendMessage(Message.obtain(null, 571));
    }

    /**
     * Returns true when there is no adapter or the adapter is on. When it is off, asks the owner
     * to start the enable request with code 107 and returns false, even if the owner throws
     * IllegalStateException.
     */
    private boolean ensureBluetoothEnabled() {
        boolean bEnabled = true;
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // ask to turn BT on
                Intent i = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");

                try {
                    callback.startActivityForResult(i, 107);
                } catch (IllegalStateException ignored) {
                }

                bEnabled = false;
            }
        }
        return bEnabled;
    }


    /**
     * Runs the waiting Bluetooth requests whatever the result; any result other than -1 also shows
     * a toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 107) {
            pendingBluetoothCommands.run();
            if (resultCode != -1) {

                Log.d(TAG, "BT not enabled");
                Toast.makeText(this.context, R.string.bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Holds the helper weakly so pending replies do not keep it reachable. Unhandled messages, and
     * messages that arrive after the helper is collected, fall through to Handler's default
     * handling.
     */
    private static class BtReplyToWeakHandler extends Handler {
        private final WeakReference callbackRef;

        BtReplyToWeakHandler(Handler.Callback callback) {
            callbackRef = new WeakReference(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            Handler.Callback callback = (Handler.Callback) callbackRef.get();
            if (callback != null) {
                if (!callback.handleMessage(msg)) {
                    super.handleMessage(msg);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Implemented by the owner; it receives every reply from the service and launches the
     * Bluetooth enable request.
     */
    public interface HelperCallback {
        boolean handleMessage(Message msg);

        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Called after the registration message is sent and the queued commands have run.
     */
    public interface OnDeviceServiceConnectedListener {
        void onServiceReady();
    }
}
