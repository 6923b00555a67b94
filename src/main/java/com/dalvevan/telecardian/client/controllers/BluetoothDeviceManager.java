/*
 * Manages one Bluetooth RFCOMM link. connect resolves an address and starts a ConnectThread. That
 * thread opens an insecure socket, waits until no other attempt is connecting, retries, and hands
 * the socket to onConnected. onConnected starts a ConnectedThread, which feeds received bytes to
 * the ReaderListener and carries write. Progress goes to the Handler as message 1 with the new
 * state in arg1. Errors go as message 5 with an error_code of 1 for a failed connect or 2 for a
 * lost connection. Thread fields and state are guarded by the manager's monitor, and the separate
 * lock object lets one ConnectThread connect at a time.
 */
package com.dalvevan.telecardian.client.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothDeviceManager implements DeviceManager {
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Monitor for connectionLocked. A ConnectThread waits on it while another attempt holds the
     * flag, and closeSocket and the end of each attempt call notifyAll on it.
     */
    private final Object lock = new Object();
    private ReaderListener readerListener;
    private Handler handler;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Read without locking by isConnected and the AcceptThread loop, hence volatile. It is 0 after
     * failure, loss or disconnect, 2 while a ConnectThread is connecting, and 3 once onConnected
     * has started a ConnectedThread.
     */
    private volatile int state;
    /**
     * True while some ConnectThread is inside its connect tries; read and written only while
     * holding lock, and shared by all ConnectThreads of this manager.
     */
    private boolean connectionLocked;

    public BluetoothDeviceManager() {
        Log.e("BluetoothDeviceManager", "BluetoothDeviceManager created");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
    }

    /**
     * Tears down every other worker so only the new ConnectedThread owns a socket, then moves to
     * state 3. The state changes only after the reader has started, so a write that sees state 3
     * finds connectedThread set.
     */
    private synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d("BluetoothDeviceManager", "connected, Socket");


        // Cancel any pending connect thread
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // Cancel the accept thread
        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();
        this.setState3(3);
    }

    private void notifyConnectFailed() {
        Message msg = this.handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putInt("error_code", 1);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
        this.setState3(0);
    }

    /**
     * Same as notifyConnectFailed but with error_code 2. ConnectedThread sends it only when a read
     * fails and neither cancel nor close3 ran first.
     */
    private void notifyConnectionLost() {
        Message msg = this.handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putInt("error_code", 2);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
        this.setState3(0);
    }

    /**
     * Logs the old and new value, stores the state and posts message 1 with the state as arg1.
     * handler is used without a check, so setHandler must be called before connect or disconnect.
     */
    private synchronized void setState3(int state) {
        Log.d("BluetoothDeviceManager", "setState() " + this.state + " -> " + state);
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    @Override
    public synchronized boolean connect(String address) {
        Log.d("BluetoothDeviceManager", "connect to address: " + address);
        BluetoothDevice device;
        try {
            device = bluetoothAdapter.getRemoteDevice(address);
        }
        catch (IllegalArgumentException e) {
            Log.e("BluetoothDeviceManager", "not a valid address: " + address);
            e.printStackTrace();
            return false;
        }
        connectToDevice(device);
        return true;
    }

    @Override
    public void setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isConnected() {
        return state == 3;
    }

    @Override
    public synchronized void disconnect() {
        Log.e("BluetoothDeviceManager", "disconnect");
        if (this.connectThread != null) {
            this.connectThread.closeSocket();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.close3();
            this.connectedThread = null;
        }

        this.setState3(0);
    }

    /**
     * Stops any pending attempt and current connection before starting a new ConnectThread. The
     * ConnectThread constructor sleeps 500 ms on the calling thread while this method holds the
     * manager's monitor.
     */
    public synchronized void connectToDevice(BluetoothDevice device) {
        Log.d("BluetoothDeviceManager", "connect to device: " + device);

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        this.connectThread = new ConnectThread(device);
        this.connectThread.start();

    }

    @Override
    public void abort() {
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        ConnectedThread thread;
        synchronized (this) {
            if (this.state != 3) {
                Log.e("BluetoothDeviceManager", "mState != STATE_CONNECTED");
                return;
            }

            thread = this.connectedThread;
        }

        if (thread != null) {
            thread.write2(data, offset, length);
        }
    }

    /**
     * Server-side loop that accepts sockets until the state becomes 3. A socket arriving in state
     * 2 goes to onConnected, and one arriving in state 0 or 3 is closed; the state is tested under
     * the manager's monitor. Any accept failure ends the loop, including one caused by cancel
     * closing the server socket.
     */
    private class AcceptThread extends Thread {
        BluetoothDeviceManager manager;
        private BluetoothServerSocket serverSocket;

        public void cancel() {
            Log.d("BluetoothDeviceManager", "Socket cancel " + this);
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e("BluetoothDeviceManager", "Socket close() of server failed", e);
            }

        }

        public void run() {
            Log.d("BluetoothDeviceManager", "Socket BEGIN mAcceptThread" + this);
            this.setName("AcceptThread");

            while (manager.state != 3) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    Log.e("BluetoothDeviceManager", "Socket accept() failed", e);
                    break;
                }

                if (socket != null) {
                    synchronized (manager) {
                        int i = manager.state;
                        if (i != 0) {
                            if (i == 2) {
                                manager.onConnected(socket, socket.getRemoteDevice());
                                continue;
                            }
                            if (i != 3) continue;
                        }
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e("BluetoothDeviceManager", "Could not close unwanted socket", e);
                        }
                    }
                }
            }

            Log.i("BluetoothDeviceManager", "END mAcceptThread, socket");
        }
    }

    private class ConnectedThread extends Thread {
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final BluetoothSocket socket;
        private volatile boolean cancelled;

        /**
         * If getting a stream throws, that field stays null and the failure is only logged.
         */
        public ConnectedThread(BluetoothSocket socket) {
            Log.d("BluetoothDeviceManager", "create ConnectedThread");
            this.socket = socket;
            InputStream inStream = null;
            OutputStream outStream = null;

            try {
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BluetoothDeviceManager", "temp sockets not created", e);
            }

            this.inputStream = inStream;
            this.outputStream = outStream;
        }

        public void cancel() {
            this.cancelled = true;
            this.close3();
        }

        /**
         * Sets cancelled before closing, so the read that fails as a result is not reported as a
         * lost connection. Each close is tried separately, so a failure on one still lets the
         * others run.
         */
        public void close3() {
            this.cancelled = true;

            try {
                this.inputStream.close();
            } catch (IOException e) {
                Log.e("BluetoothDeviceManager", "close() of connect socket failed", e);
            }

            OutputStream outputStream = this.outputStream;
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        public void write2(byte[] b, int offset, int length) {
            try {
                this.outputStream.write(b, offset, length);
            } catch (IOException e) {
                Log.e("BluetoothDeviceManager", "Exception during write", e);
            }

        }

        public void run() {
            Log.i("BluetoothDeviceManager", "BEGIN mConnectedThread");
            // The same buffer is passed to every onDataReceived call, so a listener must copy what it
            // keeps before returning. Only the first count bytes are new.
            byte[] buffer = new byte[1024];

            while (true) {
                try {
                    int count = this.inputStream.read(buffer);
                    if (count <= 0 || BluetoothDeviceManager.this.readerListener == null) {
                        continue;
                    }

                    BluetoothDeviceManager.this.readerListener.onDataReceived(buffer, count);
                } catch (IOException e) {
                    Log.e("BluetoothDeviceManager", "disconnected", e);
                    if (!this.cancelled) {
                        BluetoothDeviceManager.this.notifyConnectionLost();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Client-side attempt for one device: the socket is created in the constructor and connected
     * in run. cancelled suppresses the failure message when connectToDevice or onConnected stopped
     * the attempt.
     */
    private class ConnectThread extends Thread {

        private final BluetoothDevice device;
        private final BluetoothSocket socket;
        private volatile boolean cancelled;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket socket = null;
            this.device = device;

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BluetoothSocket tmp;

            try {
                Log.e("BluetoothDeviceManager", "createRfcommSocketToServiceRecord1 " + device);
                tmp = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                Log.e("BluetoothDeviceManager", "createRfcommSocketToServiceRecord2 " + device);
            } catch (IOException e) {
                Log.e("BluetoothDeviceManager", "Socket create() failed", e);
                // socket is still null here, so a creation failure leaves this.socket null and run
                // returns at once, with no state change or message.
                tmp = socket;
            }

            this.socket = tmp;
        }

        public void cancel() {
            this.cancelled = true;
            this.closeSocket();
        }

        /**
         * Wakes any thread waiting on lock so it re-checks connectionLocked, then closes the
         * socket, which makes a connect blocked in run throw.
         */
        public void closeSocket() {
            synchronized (lock) {
                lock.notifyAll();
            }
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (Exception e) {
                Log.e("BluetoothDeviceManager", "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i("BluetoothDeviceManager", "BEGIN mConnectThread Socket");
            this.setName("ConnectThread");
            boolean connected = false;

            if (this.socket == null) {
                Log.e("BluetoothDeviceManager", "mmSocket == null");
                return;
            }

            setState3(2);

            // wait can return on notifyAll while another attempt still holds the flag, so the flag
            // is re-checked in a loop.
            synchronized (lock) {
                while (connectionLocked) {
                    Log.e("BluetoothDeviceManager", "locked! " + this.device);
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A cancel that arrived while waiting skips connecting and goes to the failure path,
            // which closes the socket and sends no message.
            if (!this.cancelled) {
                int attempt = 0;

                synchronized (lock) {
                    connectionLocked = true;
                    Log.e("BluetoothDeviceManager", "mLock = true " + this.device);
                }
                try {
                    attempts:
                    for (; attempt < 2; ++attempt) {
                        while (true) {
                            bluetoothAdapter.cancelDiscovery();
                            if (!bluetoothAdapter.isDiscovering()) {
                                try {
                                    this.socket.connect();
                                    connected = true;
                                    break attempts;
                                } catch (Exception e) {
                                    Log.e("BluetoothDeviceManager", "unable to connect socket during connection failure", e);
                                    break;
                                }
                            }

                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                            }

                            Log.d("BluetoothDeviceManager", "DISCOVERY !!!");
                        }
                    }
                } finally {
                    // Done in finally, so an exception still clears the flag and wakes the other
                    // waiting ConnectThreads.
                    synchronized (lock) {
                        Log.e("BluetoothDeviceManager", "mLock = false " + this.device);
                        connectionLocked = false;
                        lock.notifyAll();
                    }

                }
            }

            if (!connected) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    Log.e("BluetoothDeviceManager", "unable to close() socket during connection failure", e);
                }

                if (!this.cancelled) {
                    BluetoothDeviceManager.this.notifyConnectFailed();
                }

                return;
            }

            synchronized (BluetoothDeviceManager.this) {
                // Cleared before onConnected, which would otherwise cancel this thread and close
                // the socket that just connected.
                BluetoothDeviceManager.this.connectThread = null;
            }

            BluetoothDeviceManager.this.onConnected(this.socket, this.device);
        }
    }
}
