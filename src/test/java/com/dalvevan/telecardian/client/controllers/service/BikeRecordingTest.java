package com.dalvevan.telecardian.client.controllers.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.bike.SteppedProtocolParamBuilder;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.telecardian.client.views.RecViewActivity;
import com.dalvevan.telecardian.client.views.bike.BikeViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import recorder.RecorderStandIn;

/** A bike test run from the viewer's bike drawer (BP entry and list, load up, recovery, end): ECG and simulated bike recorded together (353). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderJobsTest.StandInDevice.class)
public class BikeRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> received = new ArrayList<>();
    private final RecorderStandIn recorder = new RecorderStandIn();
    private ServiceController<DeviceService> service;

    @After
    public void tearDown() {
        recorder.gone = true;
        service.destroy();
    }

    /** Runs both clocks (the bike's stopwatch and the app's timeouts) in step with real time until done. */
    private static void run(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean got(int what) {
        for (Message m : received) if (m.what == what) return true;
        return false;
    }

    @Test
    public void bikeDrawerRecordsEcgWithBike() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RecorderJobsTest.StandInDevice.recorder = recorder;
        SteppedProtocolParamBuilder stepped = new SteppedProtocolParamBuilder();
        stepped.setStartPower(50);
        stepped.setEndPower(100);
        stepped.setSteps(3);
        stepped.setInterval(120);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bike_mock_device", true)
                .putInt("bike_protocol_kind", 3).putString("bike_protocol", stepped.toJson()).commit();
        service = DeviceTestSupport.startDeviceService(app);
        RecorderServiceHelper bike = new RecorderServiceHelper(app, 1, DeviceTestSupport.collecting(new ArrayList<>()));
        bike.bindDeviceService();
        bike.connectAddressService("bike");
        RecorderServiceHelper ecg = new RecorderServiceHelper(app, 0, DeviceTestSupport.collecting(received));
        ecg.bindDeviceService();
        ecg.connectAddressService("00:11:22:33:44:55");
        run(() -> got(10552) || received.stream().anyMatch(m -> m.peekData() != null && m.peekData().containsKey("PARAMETERS")));
        ContentValues patient = new ContentValues();
        patient.put("name", "Ann");
        ContentValues chosen = new ContentValues();
        chosen.put("patient_id", ContentUris.parseId(app.getContentResolver().insert(Archive.Patients.CONTENT_URI, patient)));
        app.getContentResolver().update(Archive.Defaults.CONTENT_URI, chosen, null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("operation_mode", 3).commit();

        RecViewActivity viewer = Robolectric.buildActivity(RecViewActivity.class, new Intent(app, RecViewActivity.class).putExtra("MODE", 1)).setup().get();
        BikeViewFragment drawer = (BikeViewFragment) viewer.getSupportFragmentManager().findFragmentByTag(BikeViewFragment.TAG);
        View view = drawer.getView();
        SignalDataProcessor bikeData = ((RecorderCommunicatorManager) DeviceService.getInstance().getManager(1)).getDataProcessor();
        run(() -> bikeData.getLastBikeData() != null);

        view.findViewById(R.id.start_button).performClick();
        view.findViewById(R.id.imageButton_step).performClick();
        run(() -> viewer.getSupportFragmentManager().findFragmentByTag("BikeAddBpDialog") != null);
        View bp = ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("BikeAddBpDialog")).getDialog().getWindow().getDecorView();
        ((EditText) bp.findViewById(R.id.sysfield)).setText("130");
        ((EditText) bp.findViewById(R.id.diasfield)).setText("85");
        bp.findViewById(R.id.buttonSubmit).performClick();
        run(() -> bikeData.getLastBikeData().getStep() == 1);
        view.findViewById(R.id.imageButton_load_up).performClick();
        run(() -> bikeData.getLastBikeData().getDestPower() == 60);
        view.findViewById(R.id.bp_list_button_bar).performClick();
        run(() -> viewer.getSupportFragmentManager().findFragmentByTag("bikeBpViewDialog") != null);

        view.findViewById(R.id.imageButton_step).performClick();
        run(() -> bikeData.getLastBikeData().getStep() < 0);
        // The file holds the ECG buffered since the viewer started it; under 9 s it is dropped as too short.
        SignalDataProcessor ecgData = ((RecorderCommunicatorManager) DeviceService.getInstance().getManager(0)).getDataProcessor();
        run(() -> ecgData.getSampleTotal() > 10 * 250);
        view.findViewById(R.id.imageButton_step).performClick();
        run(() -> received.stream().anyMatch(m -> m.peekData() != null && m.peekData().getLong("RECORDING_REC_ID", -1) >= 0));

        Cursor c = app.getContentResolver().query(Archive.Records.CONTENT_URI, new String[]{"file_name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(RecordFileUtils.openRecordFile(app, c.getString(0)).hasBikeData());
        c.close();
    }
}
