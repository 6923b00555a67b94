/*
 * Owns one printer communicator for a given communicator id and relays between it and service
 * clients. Client requests enter through processMessage. Communicator events arrive on
 * HandlerClass, which passes them to handleIncomingMessage. Every status update leaves through
 * sendToClient. The communicator is rebuilt when the communicator_mode preference changes. The
 * last connected address is kept in a per-id preference file, so new communicators and delayed
 * reconnects reuse it. Printing renders through a RecViewBluetoothPrinter, whose bitmaps are
 * rotated and sent to the printer, with printingState reported on start and stop.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.communication.Communicator;
import com.dalvevan.telecardian.client.controllers.communication.PrinterCommunicator;
import com.dalvevan.telecardian.client.models.EcgPrintParam;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.telecardian.client.views.RecViewBluetoothPrinter;
import com.dalvevan.utils.BooleanAction;
import com.dalvevan.utils.TaskQueue;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class PrinterCommunicatorManager implements CommunicatorManagerInterface, SharedPreferences.OnSharedPreferenceChangeListener, RecViewBluetoothPrinter.OnDrawBitmapListener {


    private static final String TAG = PrinterCommunicatorManager.class.getSimpleName();

    private final Context context;
    private final HandlerClass mHandler = new HandlerClass(this);
    /**
     * -1 differs from any mode the constructor passes, so the first setCommunicatorMode always
     * builds a communicator.
     */
    private int communicatorMode = -1;
    /**
     * Null until the first connect request, and set to an empty string by a forget.
     */
    private String connectedDeviceAddress;
    private PrinterCommunicator mPrinterCommunicator;
    /**
     * Cleared by messages 554 and 555 and by release, and set again only by a connect request;
     * while false, scheduleReconnect does nothing.
     */
    private boolean autoReconnect = true;
    /**
     * Identifiers of clients wanting automatic reconnects; as a set, a repeated registration
     * counts once, and an empty set disables reconnecting.
     */
    private final Set<Object> reconnectClients = new HashSet<>();
    /**
     * Holds the connect attempt offered by connectIfReady; clients run it later by sending 571.
     */
    private final TaskQueue deferredTask = new TaskQueue();
    /**
     * Per-id preference file that holds last_device_address.
     */
    private final SharedPreferences managerPrefs;
    private final SharedPreferences defaultPrefs;
    private final int communicatorId;
    private final DeviceServiceListener clientCallback;
    private RecViewBluetoothPrinter canvasView;
    /**
     * 1 while a live print runs and 0 otherwise; included in state replies.
     */
    private int printingState = 0;

    PrinterCommunicatorManager(Context context, DeviceServiceListener clientCallback, int communicatorId) {

        Log.i(TAG, "CommunicatorManager Created");
        this.context = context;
        managerPrefs = context.getSharedPreferences("communicator_manager_" + communicatorId, Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both files are watched, but only the communicator_mode key triggers anything.
        managerPrefs.registerOnSharedPreferenceChangeListener(this);
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);
        this.communicatorId = communicatorId;
        this.clientCallback = clientCallback;

        // Needs clientCallback and communicatorId set first, because it builds the communicator
        // and announces the mode to clients at once.
        applyCommunicatorMode();

        canvasView = new RecViewBluetoothPrinter(context);
        canvasView.setDrawListener(this);
    }

    private void addReconnectClient(Object id) {

        // Adding a client immediately checks whether a reconnect should be scheduled, so
        // registering while disconnected starts one.
        synchronized (this) {
            reconnectClients.add(id);
            Log.e(TAG, "startReconnect " + reconnectClients.size());
            scheduleReconnect();
        }
    }

    private void removeReconnectClient(Object id) {

        synchronized (this) {
            reconnectClients.remove(id);
            Log.e(TAG, "stopReconnect " + reconnectClients.size());
        }
    }

    // when mode is changed a shared pref is set
    // setCommunicatorMode is called by listener
    private void applyCommunicatorMode() {
        // Falls back to the app's resource default when the preference is absent.
        int mode = defaultPrefs.getInt("communicator_mode", context.getResources().getInteger(R.integer.communicator_mode_default));
        // now if mode is enforced by communicator id ensure mode setting to that fixed mode
        setCommunicatorMode(communicatorId == 2 ? 1 : mode);
    }

    /**
     * Static entry point so HandlerClass can reach the private handler logic through its weak
     * reference.
     */
    static boolean dispatchMessage(PrinterCommunicatorManager instance, Message msg)
    {
        return instance.handleIncomingMessage(msg);
    }

    private Message ensureDataBundle(Message msg) {
        if (msg == null) {
            // Callers pass null to start a fresh state notification (570).
            msg = Message.obtain(null, 570);
        }
        if (msg.getData() == null) {
            msg.setData(new Bundle());
        }
        return msg;
    }

    private Message withCommunicatorMode(Message msg) {
        msg = ensureDataBundle(msg);
        Bundle data = msg.getData();
        data.putInt("COMMUNICATOR_MODE", communicatorMode);

        return msg;
    }

    private Message withCommunicatorState(Message msg) {
        Communicator communicator = this.mPrinterCommunicator;
        // With no communicator (after release), the message comes back unchanged, possibly null,
        // and sendToClient then drops it.
        if (communicator == null) {
            return msg;
        }
        msg = ensureDataBundle(msg);
        Bundle data = msg.getData();
        data.putInt("COMMUNICATOR_STATE", communicator.getState());

        return msg;
    }

    private void connectIfReady() {
        // The connect attempt goes to the queue instead of running directly; the queue's answer
        // decides whether clients get the 571 notice.
        BooleanAction task = this::tryConnect;
        if (!deferredTask.offer(task)) {
            // the task is waiting; the client is notified
            sendToClient(Message.obtain(null, 571), null);
        }
    }


    private Message withConnectState(Message msg) {
        if (mPrinterCommunicator == null) {
            return msg;
        }
        msg = ensureDataBundle(msg);
        Bundle data = msg.getData();
        data.putInt("CONNECT_STATE", mPrinterCommunicator.getConnectState());
        // Reports the saved address rather than connectedDeviceAddress, so after a forget clients
        // see the cleared value.
        String lastDeviceAddress = managerPrefs.getString("last_device_address", "");
        data.putString("DEVICE_ADDRESS", lastDeviceAddress);
        Log.e(TAG, "connectedDeviceAddress " + lastDeviceAddress);
        return msg;
    }

    private boolean handleIncomingMessage(Message msg) {
        switch (msg.what) {
            // connection state change
            case 210:
                switch (msg.arg1) {
                    // connected
                    case 5:
                        // If a connection is reported before any connect request,
                        // connectedDeviceAddress is null and saveLastDeviceAddress ignores it.
                        if (!"".equals(connectedDeviceAddress)) {
                            saveLastDeviceAddress(connectedDeviceAddress);
                        }
                        Log.v(TAG, "STATE_CONNECTED");
                        break;

                    // not connected
                    case 0:
                        // A drop asks for a delayed reconnect, subject to the checks in
                        // scheduleReconnect.
                        scheduleReconnect();
                        break;

                    default:
                        Log.e(TAG, "Unrecognized message " + msg);
                }
                // Every connection change, recognized or not, is followed by the current connect
                // state and saved address.
                sendToClient(withConnectState(null), null);
                break;

            // communicator state change
            case 290:
                Log.w(TAG, "MESSAGE_COMMUNICATOR_STATE_CHANGE");
                sendToClient(withCommunicatorState(null), null);
                break;

            default:
                // Forwarded as a copy, since the handler recycles the original after dispatch.
                sendToClient(Message.obtain(msg), null);
                break;
        }
        return true;
    }

    private boolean tryConnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Communicators that support reconnect need an enabled Bluetooth adapter; without one, the
        // attempt returns false and starts nothing.
        if (mPrinterCommunicator.supportsReconnect() && (adapter == null || !adapter.isEnabled())) {
            return false;
        }

        mPrinterCommunicator.connect();
        return true;
    }

    private void delayedConnect(String address) {
        // Re-checked after the delay: the communicator may have been released or already connected
        // meanwhile, and then nothing happens.
        if (mPrinterCommunicator == null || mPrinterCommunicator.getConnectState() != 0) return;
        Log.e(TAG, "delayed mPrinterCommunicator.connect " + address);
        mPrinterCommunicator.connect(address);
    }

    private void notifyPrintingState() {
        Log.v(TAG, "printingStateChanged " +printingState);
        sendToClient(withPrintingState(null), null);
    }

    private Message withPrintingState(Message msg) {
        msg = ensureDataBundle(msg);
        Bundle data = msg.getData();
        data.putInt("PRINTING_STATE", printingState);

        return msg;
    }

    private void scheduleReconnect() {

        Communicator communicator = mPrinterCommunicator;
        if (communicator == null) {
            return;
        }

        Log.e(TAG, "reconnect getConnectState() " + communicator.getConnectState());
        // No reconnect while connected (state 5), with no registered clients, or after an explicit
        // disconnect.
        if (communicator.getConnectState() == 5 ||
                reconnectClients.size() == 0 ||
                !autoReconnect) return;

        // The target address is captured when the reconnect is scheduled, not when it runs.
        final String delayedConnectAddress = managerPrefs.getString("last_device_address", "");
        Log.e(TAG, "reconnect Streaming connect " + delayedConnectAddress);
        // new Handler() binds to the calling thread's Looper, so this must run on a looper thread;
        // the connect follows 3000 ms later.
        new Handler().postDelayed(() -> delayedConnect(delayedConnectAddress), 3000);
    }

    private static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Builds a new filtered bitmap; for 90° the output's width and height are the source's
        // swapped.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        Log.e(TAG, "drawBitmap");

        // Each rendered page is turned a quarter turn before it goes to the printer.
        bitmap = rotateBitmap(bitmap, 90f);
        mPrinterCommunicator.printBitmap(bitmap);
    }

    private void saveLastDeviceAddress(String address) {
        Log.e(TAG, "saveBtAddress " + address);
        // Null is ignored, while the empty string sent by a forget is stored as given.
        if (address != null) {
            SharedPreferences.Editor spe = managerPrefs.edit();
            spe.putString("last_device_address", address);
            spe.apply();
        }
    }

    private void sendToClient(Message msg, Messenger client) {
        if (msg != null) {
            // Every outgoing message is tagged with this manager's communicatorId; the client
            // argument is passed through as given.
            clientCallback.sendToClients(msg, client, communicatorId);
        } else {
            Log.e(TAG, "sendClient msg is null");
        }
    }

    private void setCommunicatorMode(int mode) {

        // Repeating the current mode does nothing, so rewriting the same preference does not
        // rebuild the connection.
        if (communicatorMode == mode) return;
        communicatorMode = mode;

        if (mPrinterCommunicator != null) {
            // The old communicator is stopped and released before it is replaced.
            mPrinterCommunicator.stop();
            mPrinterCommunicator.release();
        }

        if (communicatorMode == 1) {
            final String lastDeviceAddress = managerPrefs.getString("last_device_address", "");
            mPrinterCommunicator =  new PrinterCommunicator(context, defaultPrefs);
            mPrinterCommunicator.setAddress(lastDeviceAddress);
        } else {
            final String lastDeviceAddress = managerPrefs.getString("last_device_address", "");
            mPrinterCommunicator = new PrinterCommunicator(context, defaultPrefs);
            mPrinterCommunicator.setAddress(lastDeviceAddress);
        }

        // Routes communicator events to HandlerClass and so to handleIncomingMessage.
        mPrinterCommunicator.setHandler(mHandler);

        sendToClient(withCommunicatorMode(null), null);
    }

    private void handleConnectRequest(Message msg) {
        // A connect request re-enables automatic reconnects turned off by 554 or 555.
        autoReconnect = true;
        Bundle data = msg.getData();
        // A missing or empty address in the request falls back to the saved one.
        String destinationAddress = data.getString("DEVICE_ADDRESS");
        if (destinationAddress != null && !"".equals(destinationAddress)) {
            connectedDeviceAddress = destinationAddress;
        } else {
            connectedDeviceAddress = managerPrefs.getString("last_device_address", "");
        }
        if (!"".equals(connectedDeviceAddress)) {
            Log.v(TAG, "mConnectedDeviceAddress = " + connectedDeviceAddress);
        }
        // Only sets the target; the caller starts the connect through connectIfReady.
        mPrinterCommunicator.setAddress(connectedDeviceAddress);
    }

    private void setStreamDataProcessor(int dataCommunicatorId) {
        // Finds the recorder manager by id through the service callback; the canvas then draws
        // that recorder's live data.
        RecorderCommunicatorManager recorderCommunicatorManager = (RecorderCommunicatorManager) clientCallback.getManager(dataCommunicatorId);
        if (recorderCommunicatorManager != null) {
            Log.i(TAG, "setEcgDataProcessor");

            canvasView.setDataProcessor(recorderCommunicatorManager.getDataProcessor());
        }
        else {
            Log.e(TAG, "setStreamDataCommunicatorId recorderCommunicatorManager null");
        }
    }

    private void startPrint(EcgPrintParam printParams) {
        Log.i(TAG, "startPrint");
        // A live print uses whichever data processor was set last, so 1101 should come before
        // 1102; patient details come from the app defaults.
        PatientInfo patientInfo = AppUtils.getDefaultPatientInfo(context);
        canvasView.setFullRecord(true);
        canvasView.setPatientInfo(patientInfo);
        canvasView.configure(printParams);
        canvasView.startView();
        // The state rises only after the view has started, and onViewStopped sets it back to 0.
        printingState = 1;
        notifyPrintingState();
    }

    private void printRecordFile(String fileName, EcgPrintParam printParams) {
        try {
            // The record file serves as the data processor and brings its own patient info and ECG
            // parameters; any failure is printed, and no print starts.
            RecordFile recordFile = RecordFileUtils.openRecordFile(context, fileName);
            canvasView.setFullRecord(false);
            canvasView.setDataProcessor(recordFile);
            canvasView.setPatientInfo(recordFile.getPatientInfo());
            canvasView.setEcgParameters(recordFile.getEcgParameters());
            canvasView.configure(printParams);
            canvasView.startView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {

            // request state
            case 540:
                // One reply carries the mode, connect, printing and communicator state, addressed
                // to the requester.
                Message response = Message.obtain(null, 570);

                withCommunicatorMode(response);
                withConnectState(response);
                withPrintingState(response);
                withCommunicatorState(response);
                sendToClient(response, msg.replyTo);
                break;

            // set mode
            case 541:
                Bundle data = msg.getData();
                if (data.containsKey("COMMUNICATOR_MODE")) {
                    int mode = data.getInt("COMMUNICATOR_MODE");
                    defaultPrefs.edit().putInt("communicator_mode",  mode).apply();
                }
                break;

            case 555: // Disconnect and forget the device
                // Reconnects are disabled before stopping, so the disconnect that follows cannot
                // trigger one; the saved address is then cleared.
                autoReconnect = false;
                mPrinterCommunicator.stop();
                connectedDeviceAddress = "";
                saveLastDeviceAddress("");
                sendToClient(withConnectState(null), null);
                break;

            case 551: // Connect device
                handleConnectRequest(msg);
                // Without a valid address, the request is only logged.
                if (!mPrinterCommunicator.isAddressValid()) {
                    Log.i(TAG, "RegCommunicator !readyToConnect");
                } else {
                    connectIfReady();
                }
                break;

            case 554: // Disconnect without reconnecting
                // Unlike 555, this keeps the saved address, so a later connect request can reuse
                // it.
                autoReconnect = false;
                mPrinterCommunicator.stop();
                break;

            // adds client to set of reconnect clients
            case 556:
                Bundle bundle = msg.getData();
                // The identifier is whatever Serializable the sender put under CONNECT_CLIENT, and
                // equal objects collapse in the set.
                addReconnectClient(bundle.getSerializable("CONNECT_CLIENT"));
                break;
            // removes client from set of reconnect clients
            case 557:
                bundle = msg.getData();
                removeReconnectClient(bundle.getSerializable("CONNECT_CLIENT"));
                break;

            // execute waiting task
            case 571:
                deferredTask.run();
                break;

            // set stream data communicator
            case 1101:
                bundle = msg.getData();
                int dataCommunicatorId = bundle.getInt("STREAM_DATA_COMMUNICATOR_ID");
                setStreamDataProcessor(dataCommunicatorId);
                break;

            // start print
            case 1102:
                bundle = msg.getData();
                EcgPrintParam printParams = (EcgPrintParam) bundle.getSerializable("ECG_PRINT_PARAM");
                startPrint(printParams);
                break;

            // start print of a record file
            case 1103:
                bundle = msg.getData();
                printParams = (EcgPrintParam) bundle.getSerializable("ECG_PRINT_PARAM");
                String fileName = bundle.getString("RECORD_FILE_NAME");
                printRecordFile(fileName, printParams);
                break;

            default:
                break;
        }
    }

    @Override
    public void onViewStopped() {
        Log.e(TAG, "endPrint");
        // Called by the view when drawing ends.
        printingState = 0;
        notifyPrintingState();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("communicator_mode".equals(key)) {
            applyCommunicatorMode();
        }
    }

    @Override
    public void release() {
        Log.i(TAG, "quit");

        // Blocks further reconnect scheduling; nulling the communicator makes a pending delayed
        // connect and the state helpers skip it.
        autoReconnect = false;

        if (mPrinterCommunicator != null) {
            mPrinterCommunicator.release();
            mPrinterCommunicator = null;
        }
    }

    private static class HandlerClass extends Handler {

        /**
         * Weak, so queued messages do not keep the manager alive; once it is collected, messages
         * are dropped.
         */
        private final WeakReference mWeakReference;

        HandlerClass(PrinterCommunicatorManager ppmp) {
            mWeakReference = new WeakReference<>(ppmp);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PrinterCommunicatorManager ppmp = (PrinterCommunicatorManager) mWeakReference.get();
            if (ppmp == null)
                return;
            if (!PrinterCommunicatorManager.dispatchMessage(ppmp, msg)) {
                super.handleMessage(msg);
            }
        }
    }
}
