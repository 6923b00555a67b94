/*
 * Drives a bike exercise test end to end under Robolectric, with a RecorderStandIn served through
 * RecorderJobsTest.StandInDevice, a DeviceService started in setUp, and RecorderServiceHelper
 * clients: index 0 is the ECG and index 1 is the bike. setUp gives the recorder its DC12010 name
 * and hands it to StandInDevice before the service starts and the ECG helper binds. Tests wait
 * with run, which advances the main looper's clock and real time together. They read the service's
 * replies from the received list through inMode and recordId. The first test runs from mode
 * selection through a stepped protocol, a blood pressure entry and a load change to a stored
 * record. The other two check a bike that drops while the protocol builder is open, and a recorder
 * that reports mode 3 on its own.
 */
package com.dalvevan.telecardian.client.controllers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.bike.SteppedProtocolParamBuilder;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BloodPressureData;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.structs.TcComStructs;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.telecardian.client.views.MainActivity;
import com.dalvevan.telecardian.client.views.OperationModeSelectionActivity;
import com.dalvevan.telecardian.client.views.RecViewActivity;
import com.dalvevan.telecardian.client.views.bike.BikeOperationParamFragment;
import com.dalvevan.telecardian.client.views.bike.BikeProtocolBuilderActivity;
import com.dalvevan.telecardian.client.views.bike.BikeViewFragment;
import com.dalvevan.utils.BinaryRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import recorder.RecorderStandIn;

/**
 * A bike test run with the ECG (353): a DC12010 recorder (it offers bike mode 3) put in bike mode from the main
 * screen's Operation mode result, or reporting mode 3 itself; the app sets its cable 4AS (6Ch) for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderJobsTest.StandInDevice.class)
public class BikeRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the messages collected for the ECG helper, in arrival order, for the whole test;
     * inMode scans it from the newest entry and recordId scans all of it.
     */
    private final List<Message> received = new ArrayList<>();
    /**
     * The recorder whose typed records the tests edit through change and mode; setUp hands it to
     * StandInDevice, and tearDown marks it gone.
     */
    private final RecorderStandIn recorder = new RecorderStandIn();
    /**
     * Kept so that tearDown can destroy the service this test started.
     */
    private ServiceController<DeviceService> service;
    private MainActivity main;
    private RecorderServiceHelper ecg;

    @Before
    public void setUp() {
        // Renames the recorder in its record of type 165 before it is handed to StandInDevice and
        // before any connect.
        change(165, new TcComStructs.RecInfoRec(), info -> info.mName = "DC12010");
        RecorderJobsTest.StandInDevice.recorder = recorder;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // commit writes synchronously, so MainActivity, built a few lines below, already sees both
        // flags.
        app.getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).edit()
                .putBoolean("licenseAgreementAccepted", true).putBoolean("sos_icon_added", true).commit();
        service = DeviceTestSupport.startDeviceService(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the ECG client at index 0; every message it gets lands in received.
        ecg = new RecorderServiceHelper(app, 0, DeviceTestSupport.collecting(received));
        ecg.bindDeviceService();
    }

    @After
    public void tearDown() {
        recorder.gone = true;
        service.destroy();
    }

    /** Changes a record the recorder holds, as if the app had written it. */
    private <T extends BinaryRecord> void change(int type, T rec, Consumer<T> change) {
        // The edit is made on the object that record returns, but put stores rec; the two match
        // when record fills rec in place and returns it.
        change.accept(recorder.record(type, rec));
        recorder.put(type, rec);
    }

    /** Runs both clocks (the bike's stopwatch and the app's timeouts) in step with real time until done. */
    private static void run(BooleanSupplier done) throws InterruptedException {
        // Makes at most 600 rounds of 100 ms, which is about 60 s on both clocks, and stops early
        // once done holds.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // idleFor moves the paused main looper's clock forward 100 ms and runs the tasks that
            // fall due; the sleep lets threads that run on real time move forward as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Fails the test if done is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Adds a patient and makes it the default, as the bike panel's protocol builder and recording need one. */
    private void choosePatient() {
        ContentValues patient = new ContentValues();
        patient.put("name", "Ann");
        ContentValues chosen = new ContentValues();
        // ContentUris.parseId takes the new row id from the URI that insert returns, and that id
        // becomes the default patient_id.
        chosen.put("patient_id", ContentUris.parseId(app.getContentResolver().insert(Archive.Patients.CONTENT_URI, patient)));
        // The update has no selection, so it applies to the Defaults row or rows as a whole.
        app.getContentResolver().update(Archive.Defaults.CONTENT_URI, chosen, null, null);
    }

    /** Whether the recorder's latest parameters are those of the given mode and cable. */
    private boolean inMode(int mode, int cable) {
        // Walks back from the newest message, so only the latest PARAMETERS bundle decides; an
        // older match cannot satisfy a later wait. It returns false when no message carries
        // PARAMETERS.
        for (int i = received.size() - 1; i >= 0; i--) {
            // Messages may have no data bundle at all, so peekData is checked for null before
            // containsKey.
            if (received.get(i).peekData() != null && received.get(i).peekData().containsKey("PARAMETERS")) {
                Parameters p = (Parameters) received.get(i).peekData().getSerializable("PARAMETERS");
                return p.ecgConfiguration.operationMode == mode && p.ecgConfiguration.cableCode == cable;
            }
        }
        return false;
    }

    /** The archive id of the record the app reports as stored, or -1. */
    private long recordId() {
        // Maps each message to its RECORDING_REC_ID, or -1 when it has no data or no id, and takes
        // the maximum; any stored id of 0 or more wins, and an empty list gives -1 through orElse.
        return received.stream().mapToLong(m -> m.peekData() == null ? -1 : m.peekData().getLong("RECORDING_REC_ID", -1)).max().orElse(-1);
    }

    @Test
    public void bikeRunFromOperationModeScreenRecordsEcgWithBike() throws Exception {
        // Builds a stepped load protocol with start power 50, end power 100, 3 steps and interval
        // 120, saved below as JSON under bike_protocol with kind 3.
        SteppedProtocolParamBuilder stepped = new SteppedProtocolParamBuilder();
        stepped.setStartPower(50);
        stepped.setEndPower(100);
        stepped.setSteps(3);
        stepped.setInterval(120);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bike_mock_device", true)
                .putInt("bike_protocol_kind", 3).putString("bike_protocol", stepped.toJson()).commit();
        // The bike client at index 1; its messages go to a list that nothing reads.
        RecorderServiceHelper bike = new RecorderServiceHelper(app, 1, DeviceTestSupport.collecting(new ArrayList<>()));
        bike.bindDeviceService();
        bike.connectAddressService("bike");
        ecg.connectAddressService("00:11:22:33:44:55");
        // The ECG connect has finished once its latest parameters show mode 1 with cable 13; the
        // mode is switched only after that.
        run(() -> inMode(1, 13));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_operation_mode));
        Intent pick;
        // Drains the activities that were started until it finds the mode picker; the other
        // screens the main activity started along the way are skipped.
        do pick = shadowOf(main).getNextStartedActivity();
        while (!OperationModeSelectionActivity.class.getName().equals(pick.getComponent().getClassName()));
        // Answers the picker as if the user had chosen mode 3, the bike mode.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("MODE", 3));
        // After the switch, the latest parameters must show mode 3 together with cable code 9.
        run(() -> inMode(3, 9));
        choosePatient();

        // Opens the viewer with MODE 1 in its intent; BikeViewFragment is then looked up by its
        // tag.
        RecViewActivity viewer = Robolectric.buildActivity(RecViewActivity.class, new Intent(app, RecViewActivity.class).putExtra("MODE", 1)).setup().get();
        BikeViewFragment drawer = (BikeViewFragment) viewer.getSupportFragmentManager().findFragmentByTag(BikeViewFragment.TAG);
        View view = drawer.getView();
        // Gets the processor of the bike connection, manager 1; its first sample has to arrive
        // before start is pressed.
        SignalDataProcessor bikeData = ((RecorderCommunicatorManager) DeviceService.getInstance().getManager(1)).getDataProcessor();
        run(() -> bikeData.getLastBikeData() != null);

        // Start begins the run, and the step button then opens the blood pressure dialog that the
        // next wait looks for.
        view.findViewById(R.id.start_button).performClick();
        view.findViewById(R.id.imageButton_step).performClick();
        run(() -> viewer.getSupportFragmentManager().findFragmentByTag("BikeAddBpDialog") != null);
        // Reaches the dialog's fields through its window decor view, because they are not in the
        // viewer's own layout.
        View bp = ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("BikeAddBpDialog")).getDialog().getWindow().getDecorView();
        ((EditText) bp.findViewById(R.id.sysfield)).setText("130");
        ((EditText) bp.findViewById(R.id.diasfield)).setText("85");
        // Submits 130/85; the stored record's first beat has to give back these same values.
        bp.findViewById(R.id.buttonSubmit).performClick();
        // The run is on step 1 once the submit has been handled.
        run(() -> bikeData.getLastBikeData().getStep() == 1);
        view.findViewById(R.id.imageButton_load_up).performClick();
        List<BikeData> seconds = bikeData.getBikeSamples();
        // seconds is read again on every round, so this wait relies on the processor appending to
        // the same list object that getBikeSamples returned.
        run(() -> !seconds.isEmpty() && seconds.get(seconds.size() - 1).getDestPower() == 60);
        // Opens the list of blood pressure entries; the wait checks that its dialog appears.
        view.findViewById(R.id.bp_list_button_bar).performClick();
        run(() -> viewer.getSupportFragmentManager().findFragmentByTag("bikeBpViewDialog") != null);

        view.findViewById(R.id.imageButton_step).performClick();
        // A step number below zero after the next press marks the end of the bike run.
        run(() -> bikeData.getLastBikeData().getStep() < 0);
        // The file holds the ECG buffered since the viewer started it; under 9 s it is dropped as too short.
        SignalDataProcessor ecgData = ((RecorderCommunicatorManager) DeviceService.getInstance().getManager(0)).getDataProcessor();
        // Waits for more than 10 * 250 ECG samples, which leaves a margin over the 9 * 250 that
        // the file must hold later on.
        run(() -> ecgData.getSampleTotal() > 10 * 250);
        view.findViewById(R.id.imageButton_step).performClick();
        // recordId turns 0 or above once the app reports the stored record's archive id.
        run(() -> recordId() >= 0);

        // Looks up the file name of the archive row, then opens that file to check what was
        // written.
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recordId()), new String[]{"file_name"}, null, null, null);
        assertTrue(c.moveToFirst());
        RecordFile record = RecordFileUtils.openRecordFile(app, c.getString(0));
        c.close();
        // The record must have six channels, as cable code 9 gives.
        assertEquals(6, record.getChannelCount());
        assertTrue(record.getSampleTotal() >= 9 * 250);
        assertTrue(record.hasBikeData());
        // Null entries in the bike samples are skipped; the record must hold the 60 W destination
        // power set by load up.
        assertTrue(((List<BikeData>) record.getBikeSamples()).stream().anyMatch(s -> s != null && s.getDestPower() == 60));
        // The first beat entry is the blood pressure that was submitted during step 1.
        BloodPressureData pressure = (BloodPressureData) record.getBeats().get(0);
        assertEquals(130, pressure.getSysBp());
        assertEquals(85, pressure.getDiaBp());
        record.close();
    }

    /** The bike drops while the main screen's load protocol builder is open; the builder's OK then changes nothing. */
    @Test
    public void builderOkAfterBikeDropped() throws Exception {
        // Sets operation_mode to 3 before MainActivity is built, so this main screen opens in bike
        // mode with its panel.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bike_mock_device", true).putInt("operation_mode", 3).commit();
        choosePatient();
        MainActivity bikeMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecorderServiceHelper bike = new RecorderServiceHelper(app, 1, DeviceTestSupport.collecting(new ArrayList<>()));
        bike.bindDeviceService();
        bike.connectAddressService("bike");
        // The panel sits in the child fragment manager of the main activity's first fragment,
        // under BikeOperationParamFragment.TAG.
        BikeOperationParamFragment panel = (BikeOperationParamFragment) bikeMain.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag(BikeOperationParamFragment.TAG);
        // A one-element array, so the lambda below can keep the intent it finds.
        Intent[] builder = new Intent[1];
        run(() -> {
            // Clicks again on every round, so a click made before the panel can act is repeated;
            // each round drains every started intent and keeps the builder's.
            panel.getView().findViewById(R.id.bike_parameters_group).performClick();
            for (Intent started; (started = shadowOf(bikeMain).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(BikeProtocolBuilderActivity.class.getName())) builder[0] = started;
            }
            return builder[0] != null;
        });
        bike.disconnect();
        // A connect state of 0 means the panel has seen the bike drop; only then is the builder's
        // result delivered.
        run(() -> panel.getConnectState() == 0);
        // Delivers an OK result carrying the protocol "{}" to a panel with no bike; the test
        // passes when nothing throws.
        shadowOf(bikeMain).receiveResult(builder[0], Activity.RESULT_OK, new Intent().putExtra("PROTOCOL_STRING", "{}"));
    }

    /**
     * The recorder reports mode 3 at connect (set up for the bike before: its ECG and Holter records name 4AS): the
     * main screen takes bike mode, and the six-channel ECG of that cable streams.
     */
    @Test
    public void recorderReportingBikeModeStreamsItsCable() throws Exception {
        // The recorder reports mode 3 from the start, and the app has not chosen that mode.
        recorder.mode(3);
        // Cable code 9 goes into both the ECG record (type 193) and the Holter record (type 202)
        // before the connect.
        change(193, new TcComStructs.EcgParamsRec(), ecgParams -> ecgParams.mCableType = 9);
        change(202, new TcComStructs.HolterParamsRec(), holter -> holter.mCableType = 9);
        recorder.speed = 20;
        ecg.connectAddressService("00:11:22:33:44:55");
        // Both the parameters message and the stored recorder_bike_mode preference must show that
        // bike mode was taken.
        run(() -> inMode(3, 9) && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("recorder_bike_mode", false));
        // Registers as a stream client before reading the processor, so samples start to flow into
        // it.
        ecg.registerStreamClient(this);
        SignalDataProcessor ecgData = ecg.getSignalDataProcessor();
        // Waits for 6 channels and more than 2 * 250 samples.
        run(() -> ecgData.getChannelCount() == 6 && ecgData.getSampleTotal() > 2 * 250);
    }
}
