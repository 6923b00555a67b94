/*
 * Exercises the live stream relay end to end under Robolectric. setUp builds a recorder from an
 * archived record file and hands it to the shadowed Bluetooth device. The main DeviceService
 * connects to it with streaming enabled, and a second RecorderCommunicatorManager on a PeerContext
 * reads the relayed stream over loopback. Both sides report through Messages whose Bundles are
 * searched by key with last and seen, and every wait goes through DeviceTestSupport.await. When a
 * relay is expected, the peer must start only after the main device has reported its connection;
 * serverGone starts the peer with no service at all.
 */
package com.dalvevan.telecardian.client.controllers.service;

import static org.junit.Assert.assertEquals;
import static com.dalvevan.telecardian.client.controllers.service.DeviceTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporterTest;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.Parameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import recorder.RecorderStandIn;

/**
 * The live stream relay over gRPC on loopback: a device connected to the recorder stand-in serves its stream
 * (stream_server_enable), a second device in communicator mode 3 reaches it at its stream_server_address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderJobsTest.StandInDevice.class)
public class StreamRelayTest {
    /** The second device: the same app with preferences of its own. */
    private static class PeerContext extends ContextWrapper {
        PeerContext(Context base) {
            super(base);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // Every preferences name opened through this context gets a "peer_" prefix, so the
            // peer's communicator settings written in startPeer live in files apart from the main
            // device's, though both run in the same application.
            return super.getSharedPreferences("peer_" + name, mode);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copies of every Message the peer sends to its clients, in arrival order; last and seen
     * search it.
     */
    private final List<Message> peerReceived = new ArrayList<>();
    private RecorderStandIn recorder;
    private ServiceController<DeviceService> service;
    private RecorderCommunicatorManager peer;

    @Before
    public void setUp() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        File record = new File(app.getCacheDir(), "relay.bse");
        ArchiveImporterTest.writeRecord(app, record, "Ann", 21);
        // RecorderStandIn takes the record's raw bytes, so the record is written to a file first
        // and read back whole.
        recorder = new RecorderStandIn(Files.readAllBytes(record.toPath()));
        recorder.speed = 5;
        // @Config registers RecorderJobsTest.StandInDevice as a shadow, and this static field
        // gives it the recorder built here before any test connects.
        RecorderJobsTest.StandInDevice.recorder = recorder;
    }

    @After
    public void tearDown() {
        recorder.gone = true;
        // peer and service stay null in tests that never create them, such as serverGone, which
        // starts no service, so both are checked before release.
        if (peer != null) peer.release();
        if (service != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stream_server_enable", false).commit();
            service.destroy();
        }
    }

    /**
     * Searches from the newest message back and returns the value under key from the first Bundle
     * that has it, so a later state overrides an earlier one. Messages without data are skipped,
     * and null means no message carried the key.
     */
    private Object last(List<Message> received, String key) {
        for (int i = received.size() - 1; i >= 0; i--) {
            Bundle b = received.get(i).peekData();
            if (b != null && b.containsKey(key)) return b.get(key);
        }
        return null;
    }

    /** The device in mode 3, pointed at this machine by its stream_server_address setting. */
    private void startPeer() {
        Context peerContext = new PeerContext(app);
        // communicator_mode goes to the peer's default preferences, while the address goes to the
        // per-manager file communicator_manager_0, whose index matches the manager id 0 passed to
        // the constructor below.
        PreferenceManager.getDefaultSharedPreferences(peerContext).edit().putInt("communicator_mode", 3).commit();
        peerContext.getSharedPreferences("communicator_manager_0", 0).edit()
                .putString("stream_server_address", "127.0.0.1").commit();
        // Only sendToClients matters to these tests: notification calls are ignored and getManager
        // answers null.
        peer = new RecorderCommunicatorManager(peerContext, new DeviceServiceListener() {
            @Override
            public void handleNotificationRequest(int what, int managerId, String title) {
            }

            @Override
            public void removeForegroundNotification(int notifyID) {
            }

            @Override
            public void sendToClients(Message msg, Messenger clientMessenger, int managerId) {
                // Message.obtain(msg) stores a copy, so the list does not hold the sender's
                // instance, which may be reused after delivery.
                peerReceived.add(Message.obtain(msg));
            }

            @Override
            public CommunicatorManagerInterface getManager(int managerId) {
                return null;
            }
        }, 0);
        peer.registerClient(this);
    }

    @Test
    public void relayCarriesSamplesAndStatus() throws InterruptedException {
        // Enabled before startDeviceService so the service sees the setting from its start;
        // tearDown switches it off again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stream_server_enable", true).commit();
        service = DeviceTestSupport.startDeviceService(app);
        List<Message> received = new ArrayList<>();
        RecorderServiceHelper helper = new RecorderServiceHelper(app, 0, DeviceTestSupport.collecting(received));
        helper.bindDeviceService();
        helper.connectAddressService("00:11:22:33:44:55");
        // Waits until the main device has reported connect state 5 and its parameters; only then
        // is a peer started that needs its stream.
        await(() -> Integer.valueOf(5).equals(last(received, "CONNECT_STATE")) && last(received, "PARAMETERS") != null);

        startPeer();
        // The processor is taken before any waiting, so the sample count and rate checked below
        // come from this one object.
        SignalDataProcessor processor = peer.getDataProcessor();
        await(() -> last(peerReceived, "PARAMETERS") != null && last(peerReceived, "BATTERY") != null);
        // Both values checked here travel from the recorder through the main service and the relay
        // to the peer's clients.
        assertEquals("00042", ((Parameters) last(peerReceived, "PARAMETERS")).recorderInfo.getSerialNoStr());
        assertEquals(80, ((BatteryStatus) last(peerReceived, "BATTERY")).percentage);
        // More than 2 * 250 samples means over two seconds of signal at the 250 Hz rate checked
        // next.
        await(() -> processor.getSampleTotal() > 2 * 250);
        assertEquals(250, processor.getSampleRate());
    }

    @Test
    public void serverGone() throws InterruptedException {
        startPeer();
        // With no service running nothing serves the stream, so the peer must have passed through
        // connect state 2 at some point, end at state 0, and never receive parameters.
        await(() -> peerReceived.size() > 0 && Integer.valueOf(0).equals(last(peerReceived, "CONNECT_STATE"))
                && last(peerReceived, "PARAMETERS") == null && seen(2));
    }

    /**
     * Unlike last, looks at every message, so it also finds a state that a later message replaced.
     */
    private boolean seen(int connectState) {
        for (Message m : peerReceived) {
            if (m.peekData() != null && Integer.valueOf(connectState).equals(m.peekData().get("CONNECT_STATE"))) return true;
        }
        return false;
    }
}
