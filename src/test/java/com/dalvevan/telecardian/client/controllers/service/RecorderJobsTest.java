/*
 * Runs recorder jobs end to end. A BluetoothDevice shadow attaches every new socket to a
 * RecorderStandIn preloaded with two record files. setUp starts DeviceService and binds a
 * RecorderServiceHelper whose callback collects messages. Tests connect, then check connect state,
 * parameters, battery, streaming, recording, file sync and failure handling through the collected
 * bundles, the helper's signal processor and the archive provider. Two ways of waiting are used:
 * await runs only tasks already due, while advanceUntil moves the main looper's clock so delayed
 * retries and reply timeouts fire.
 */
package com.dalvevan.telecardian.client.controllers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalvevan.telecardian.client.controllers.service.DeviceTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.Spinner;

import androidx.lifecycle.ViewModelProvider;


import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporterTest;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.EcgConfiguration;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.RecView;
import com.dalvevan.telecardian.client.views.RecViewActivity;
import com.dalvevan.telecardian.client.views.RecViewActivityTest;
import com.dalvevan.telecardian.client.views.RecViewViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import recorder.RecorderStandIn;

/** The recorder jobs through DeviceService and RecorderServiceHelper, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderJobsTest.StandInDevice.class)
public class RecorderJobsTest {
    /** Hands the serial socket the app opens to the stand-in; a new socket each time, as a device gives. */
    @Implements(BluetoothDevice.class)
    public static class StandInDevice extends ShadowBluetoothDevice {
        /**
         * Public static because Robolectric instantiates the shadow; setUp assigns the test's
         * recorder before the service starts.
         */
        public static RecorderStandIn recorder;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Each call makes a fresh socket and always attaches it, so a reconnect gets its own
            // streams. Failure cases are set through flags on RecorderStandIn instead.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            recorder.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> received = new ArrayList<>();
    private RecorderStandIn recorder;
    private ServiceController<DeviceService> service;
    private RecorderServiceHelper helper;

    @Before
    public void setUp() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // One record is written with a patient name and one with a null name. Their bytes become
        // the files RecorderStandIn holds, and the sync test later expects both in the archive.
        File named = new File(app.getCacheDir(), "named.bse");
        File unnamed = new File(app.getCacheDir(), "unnamed.bse");
        ArchiveImporterTest.writeRecord(app, named, "Ann", 21);
        ArchiveImporterTest.writeRecord(app, unnamed, null, 22);
        recorder = new RecorderStandIn(Files.readAllBytes(named.toPath()), Files.readAllBytes(unnamed.toPath()));
        recorder.speed = 20;
        StandInDevice.recorder = recorder;
        service = DeviceTestSupport.startDeviceService(app);
        helper = new RecorderServiceHelper(app, 0, DeviceTestSupport.collecting(received));
        helper.bindDeviceService();
    }

    @After
    public void tearDown() {
        // Marked gone before the service is destroyed, matching the printer test's order.
        recorder.gone = true;
        service.destroy();
    }

    /** The latest value a client got under key (in a 570 state message), or null. */
    private Object last(String key) {
        // Scans from the newest message, so the latest value wins. For example, after
        // CONNECT_STATE 4 and then 0, last returns 0.
        for (int i = received.size() - 1; i >= 0; i--) {
            Bundle b = received.get(i).peekData();
            if (b != null && b.containsKey(key)) return b.get(key);
        }
        return null;
    }

    private boolean seen(String key, Object value) {
        // Matches with equals on the boxed value, so the type must agree: passing Integer 4
        // matches an int bundle entry of 4, while a Long would not. value must not be null.
        for (Message m : received) if (m.peekData() != null && value.equals(m.peekData().get(key))) return true;
        return false;
    }

    /** Lets the fake clock run (the app's 2 s reply timeouts live on it) until condition holds. */
    private void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 steps of 100 ms give up to 30 s of looper clock.
        advanceUntil(condition, 100, 300);
    }

    /** Each step runs the fake clock stepMillis ahead and sleeps 10 ms. */
    private void advanceUntil(BooleanSupplier condition, long stepMillis, int steps) throws InterruptedException {
        // The condition is tested before each step, so the clock does not move once it already
        // holds. The final assert fails the test if it never held.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            // idleFor moves the looper clock and runs whatever comes due, so posted delays such as
            // the reply timeouts fire without real waiting. The sleep lets the service's threads
            // progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean got(int what, int arg1) {
        for (Message m : received) if (m.what == what && m.arg1 == arg1) return true;
        return false;
    }

    private Parameters connect() throws InterruptedException {
        helper.connectAddressService("00:11:22:33:44:55");
        // Waits for both the connected state and a parameters bundle. The newest Parameters object
        // is returned, and ecgSettingReadBack then watches the service change it.
        await(() -> Integer.valueOf(5).equals(last("CONNECT_STATE")) && last("PARAMETERS") != null);
        return (Parameters) last("PARAMETERS");
    }

    @Test
    public void connectReadsRecorderInfo() throws InterruptedException {
        Parameters parameters = connect();
        assertEquals("STANDIN", parameters.recorderInfo.getModelIdStr());
        assertEquals("00042", parameters.recorderInfo.getSerialNoStr());
        // Battery is requested separately after the connect. The wait ends when the reply shows 80
        // percent.
        helper.requestBattery();
        await(() -> last("BATTERY") != null && ((BatteryStatus) last("BATTERY")).percentage == 80);
    }

    /**
     * Mode switch and new ECG settings go out back to back, so the service's worker runs them in order; the
     * settings are a copy, since the mode switch re-reads the recorder's ECG record into the shared one.
     */
    @Test
    public void ecgSettingReadBack() throws Exception {
        Parameters parameters = connect();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serialization round trip makes a deep copy, so setting deviceRecordDuration on it
        // leaves parameters.ecgConfiguration untouched until the recorder's record is read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(parameters.ecgConfiguration);
        }
        EcgConfiguration ecg = (EcgConfiguration) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        ecg.deviceRecordDuration = 30;
        helper.setOperationMode(4);
        helper.setEcgConfiguration(ecg);
        // Polled on the shared object the service updates; both values changing shows that both
        // commands ran.
        await(() -> parameters.ecgConfiguration.operationMode == 4 && parameters.ecgConfiguration.deviceRecordDuration == 30);
        helper.disconnect();
        await(() -> Integer.valueOf(0).equals(last("CONNECT_STATE")));
        // Without clearing, last("PARAMETERS") would return the object from the first connect.
        received.clear();
        helper.connectAddressService("00:11:22:33:44:55");
        // A connect that comes before the communicator is ready is retried 100 ms later: the clock runs at real pace.
        advanceUntil(() -> Integer.valueOf(5).equals(last("CONNECT_STATE")) && last("PARAMETERS") != null, 10, 1500);
        Parameters read = (Parameters) last("PARAMETERS");
        // These values come from a fresh read on the new connect, so they show the recorder itself
        // stored the settings.
        assertEquals(4, read.ecgConfiguration.operationMode);
        assertEquals(30, read.ecgConfiguration.deviceRecordDuration);
    }

    @Test
    public void streamReachesProcessor() throws InterruptedException {
        connect();
        helper.registerStreamClient(this);
        SignalDataProcessor processor = helper.getSignalDataProcessor();
        // Waits for more than 500 samples to reach the processor, then for a pulse above 0, which
        // needs beats found in the stream.
        await(() -> processor.getSampleTotal() > 2 * 250);
        await(() -> processor.getPulse() > 0);
    }

    /** The viewer's live mode shows the recorder's stream: its view runs on the service's processor and draws its trace. */
    @Test
    @Config(qualifiers = "h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveViewShowsStream() throws InterruptedException {
        recorder.speed = 1;
        connect();
        ActivityController<RecViewActivity> viewer = Robolectric.buildActivity(RecViewActivity.class,
                new Intent(app, RecViewActivity.class).putExtra("MODE", 1)).setup();
        RecView view = viewer.get().findViewById(R.id.rec_view);
        // Compared by identity: the view has to use the helper's own processor instance, not a
        // copy.
        await(() -> view.getEcgDataProcessor() != null && view.getEcgDataProcessor() == helper.getSignalDataProcessor());
        int time = view.getTime();
        // The view's time has to move more than 1000 past its value when it attached, showing the
        // stream keeps feeding it.
        await(() -> view.getTime() > time + 1000);
        await(() -> RecViewActivityTest.showsTrace(view));
        // The activity is taken through its end of life before tearDown destroys the service.
        viewer.pause().stop().destroy();
    }

    /** Record button pressed twice in the live view: the record lands in the archive and opens with its after-record actions. */
    @Test
    @Config(qualifiers = "h800dp")
    public void liveViewRecordsFromScreen() throws InterruptedException {
        ContentValues values = new ContentValues();
        values.put("name", "Live Ann");
        // Inserted straight into the provider before the screen opens, so the patient spinner's
        // cursor includes it.
        app.getContentResolver().insert(Archive.Patients.CONTENT_URI, values);
        connect();
        ActivityController<RecViewActivity> viewer = Robolectric.buildActivity(RecViewActivity.class,
                new Intent(app, RecViewActivity.class).putExtra("MODE", 1)).setup();
        Spinner patients = viewer.get().findViewById(R.id.patients);
        await(() -> patients.getCount() > 2);
        int ann = 0;
        while (!"Live Ann".equals(((Cursor) patients.getItemAtPosition(ann)).getString(1))) ann++;
        patients.setSelection(ann);
        // Waits for the view model's ready flag before using the select action and the record
        // button.
        await(() -> new ViewModelProvider(viewer.get()).get(RecViewViewModel.class).getReady());
        shadowOf(viewer.get()).clickMenuItem(R.id.action_select);
        RecView view = viewer.get().findViewById(R.id.rec_view);
        await(() -> view.getEcgDataProcessor() == helper.getSignalDataProcessor());
        viewer.get().findViewById(R.id.record_fab).performClick();
        // Uses advanceUntil rather than await, so timed steps of the recording start get their
        // clock time.
        advanceUntil(() -> seen("RECORDING_STATE", 10721));
        int samples = view.getEcgDataProcessor().getSampleTotal();
        // Lets more than 2500 further samples arrive before the second press stops the recording.
        await(() -> view.getEcgDataProcessor().getSampleTotal() > samples + 10 * 250);
        viewer.get().findViewById(R.id.record_fab).performClick();
        // RECORDING_REC_ID arrives once the recording has ended; advancing the clock lets the stop
        // complete.
        advanceUntil(() -> last("RECORDING_REC_ID") != null);
        Intent after;
        // Started intents are skipped until the one carrying ACTIONS_AFTER_RECORD.
        do after = shadowOf(viewer.get()).getNextStartedActivity();
        while (!after.hasExtra("ACTIONS_AFTER_RECORD"));
        assertTrue(after.getBooleanExtra("ACTIONS_AFTER_RECORD", false));
        assertEquals(1, records("Live Ann"));
        RecViewActivity opened = Robolectric.buildActivity(RecViewActivity.class, after).setup().get();
        await(() -> opened.getMRecorder() != null);
        assertEquals("Live Ann", opened.getMRecorder().getPatientInfo().name);
        // A visible bottom sheet is how the opened viewer shows the after-record actions.
        assertEquals(android.view.View.VISIBLE, opened.findViewById(R.id.bottom_sheet).getVisibility());
        viewer.pause().stop().destroy();
    }

    @Test
    public void recordingImported() throws InterruptedException {
        connect();
        PatientInfo patient = new PatientInfo();
        patient.name = "Rec Patient";
        // Starts the recording directly through the helper with the given patient, without the
        // screen.
        helper.startRecordingWithParams(0, 10000, 1, false, false, false, "", false, false, 0, patient, false);
        SignalDataProcessor processor = helper.getSignalDataProcessor();
        // A null processor makes the condition false instead of throwing.
        await(() -> processor != null && processor.getSampleTotal() > 12 * 250);
        advanceUntil(() -> last("RECORDING_REC_ID") != null);
        // A non-negative id means the recording was saved as an archive row.
        assertTrue((Long) last("RECORDING_REC_ID") >= 0);
        await(() -> records("Rec Patient") == 1); // the file recorder's worker imports it as it quits
    }

    @Test
    public void filesSyncedIntoArchive() throws InterruptedException {
        connect();
        await(() -> got(338, 0));
        PatientInfo patient = new PatientInfo();
        patient.name = "Sync Patient";
        // The named record keeps its own patient name and the unnamed one takes the given
        // patient's, so each name ends up with exactly one row.
        helper.syncFiles(new PatientServiceInfo(patient));
        await(() -> records("Ann") == 1 && records("Sync Patient") == 1);
    }

    /**
     * Counts archive rows whose name matches exactly; the cursor is closed before returning.
     */
    private int records(String name) {
        Cursor c = app.getContentResolver().query(Archive.Invs.CONTENT_URI, new String[]{"name"},
                "name = ?", new String[]{name}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void syncScheduleStartsSyncer() {
        // 15 is passed in minutes: the alarm repeats every 15 × 60000 = 900000 ms, and the same 15
        // reaches the service as INTERVAL.
        FileSyncerService.startSyncAlarm(app, 15);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(15 * 60000L, alarm.getIntervalMs());
        // Clears earlier started services, so getNextStartedService returns the one the alarm
        // started.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileSyncerService.class.getName(), started.getComponent().getClassName());
        assertEquals(15, started.getIntExtra("INTERVAL", 0));
        FileSyncerService.stopSyncAlarm(app);
        // After stopSyncAlarm no alarm is left scheduled.
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void deviceGoneMidStream() throws InterruptedException {
        connect();
        helper.registerStreamClient(this);
        SignalDataProcessor processor = helper.getSignalDataProcessor();
        await(() -> processor.getSampleTotal() > 250);
        // The link drops only after samples are flowing. The expected result is message 5 with
        // arg1 2 and then CONNECT_STATE 0.
        recorder.gone = true;
        await(() -> got(5, 2) && Integer.valueOf(0).equals(last("CONNECT_STATE")));
    }

    @Test
    public void badCrcDropsTheLink() throws InterruptedException {
        recorder.badCrc = true;
        helper.connectAddressService("00:11:22:33:44:55");
        // seen finds the earlier state 4 even after last has moved to 0, so the test shows the
        // connect reached state 4 before the bad CRC dropped it.
        await(() -> seen("CONNECT_STATE", 4) && Integer.valueOf(0).equals(last("CONNECT_STATE")));
        assertEquals(null, last("PARAMETERS"));
    }

    @Test
    public void silentRecorderTimesOut() throws InterruptedException {
        recorder.silent = true;
        helper.connectAddressService("00:11:22:33:44:55");
        // State 4 is reached while the looper runs only due tasks. The drop to 0 waits on the
        // reply timeout, which fires only once advanceUntil moves the clock.
        await(() -> seen("CONNECT_STATE", 4));
        advanceUntil(() -> Integer.valueOf(0).equals(last("CONNECT_STATE")));
        assertEquals(null, last("PARAMETERS"));
    }
}
