/*
 * Drives the recorder screens from MainActivity against a RecorderStandIn served through
 * RecorderJobsTest.StandInDevice. Most tests first shape the recorder through its mode, its
 * records by type, or the file bytes passed to its constructor. They then connect with
 * connectFromMainScreen, which walks the discovery list and waits until the pairing is saved. Next
 * they open a screen from the main screen, hand its result back to MainActivity with
 * receiveResult, and wait with await until the change reaches the recorder's records or the main
 * screen. setUp binds the service and grants permissions; tearDown marks the recorder gone and
 * calls onDestroy on the service.
 */
package com.dalvevan.telecardian.client.views;

import static com.dalvevan.telecardian.client.views.ScreenTestSupport.idle;
import static com.dalvevan.telecardian.client.views.ScreenTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporterTest;
import com.dalvevan.telecardian.client.controllers.service.DeviceService;
import com.dalvevan.telecardian.client.controllers.service.RecorderJobsTest;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.structs.TcComStructs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import recorder.RecorderStandIn;

/** The recorder screens from the main screen, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderJobsTest.StandInDevice.class)
public class RecorderScreensTest {
    /**
     * One address serves both as the discovered device and as the key of the paired_recorders
     * preference.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceService service;
    /**
     * Not final: the file tests replace it with a recorder built from file bytes before they
     * connect.
     */
    private RecorderStandIn recorder = new RecorderStandIn();

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindDeviceService();
        app.getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).edit()
                .putBoolean("licenseAgreementAccepted", true).putBoolean("sos_icon_added", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        recorder.gone = true;
        service.onDestroy();
    }

    private static void opens(Class<? extends Activity> screen, Intent intent) {
        // A screen counts as opened when it is not already finishing right after setup.
        assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
    }

    /** Runs the main looper (its clock stands still) until condition holds, 20 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After the 2000 rounds of 10 ms sleep, fails with "timed out" if the condition still does
        // not hold.
        if (!condition.getAsBoolean()) fail("timed out");
    }

    /** Picks the stand-in in the recorder list as found by discovery; done once the main screen saved it. */
    private MainActivity connectFromMainScreen() throws InterruptedException {
        // The recorder is handed to StandInDevice here, so a recorder replaced before this call is
        // the one that connects.
        RecorderJobsTest.StandInDevice.recorder = recorder;
        recorder.speed = 20;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The action button starts RecorderListActivity, and that intent is kept so the list's
        // result can be fed back to main.
        main.findViewById(R.id.action_button).performClick();
        Intent pick = nextStarted(main, RecorderListActivity.class);
        RecorderListActivity list = Robolectric.buildActivity(RecorderListActivity.class, pick).setup().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("STANDIN");
        // Broadcasting ACTION_FOUND with the named device acts as a discovery result, which the
        // open list then shows.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        RecyclerView found = list.findViewById(R.id.recycler_view);
        found.measure(0, 0);
        // Measures and lays out the RecyclerView at 480×800 so it creates view holders; without a
        // layout, findViewHolderForAdapterPosition returns null.
        found.layout(0, 0, 480, 800);
        // The found device sits at adapter position 1 of the list.
        found.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Hands the list's result code and intent to the main screen, which then connects and
        // saves the pairing.
        shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The connect counts as done once the saved entry for ADDRESS ends in " [00042]".
        await(() -> app.getSharedPreferences("com.dalvevan.telecardian.client.paired_recorders", Context.MODE_PRIVATE)
                .getString(ADDRESS, "").endsWith(" [00042]"));
        return main;
    }

    /** As connectFromMainScreen, for a model-60040 recorder (named DC12010). */
    private MainActivity connectDc12010() throws InterruptedException {
        // Reads the record of type 165, renames it DC12010, and writes it back before connecting.
        TcComStructs.RecInfoRec info = recorder.record(165, new TcComStructs.RecInfoRec());
        info.mName = "DC12010";
        recorder.put(165, info);
        return connectFromMainScreen();
    }

    @Test
    public void recorderScreensOpenFromTheMainScreen() {
        // Needs no connect: each click only has to start a screen that opens without finishing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.action_button).performClick();
        opens(RecorderListActivity.class, nextStarted(main, RecorderListActivity.class));
        main.findViewById(R.id.info_block).performClick();
        opens(RecorderModeActivity.class, nextStarted(main, RecorderModeActivity.class));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_operation_mode));
        opens(OperationModeSelectionActivity.class, nextStarted(main, OperationModeSelectionActivity.class));
    }

    @Test
    public void recorderPickedAndConnected() throws InterruptedException {
        connectFromMainScreen();
    }

    /** A model-60040 recorder named DC12010 reports study, Holter and bike: the drawer's Operation mode screen offers each. */
    @Test
    public void operationModesOfferedFromTheDrawer() throws InterruptedException {
        MainActivity main = connectDc12010();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_operation_mode));
        OperationModeSelectionActivity modes = Robolectric.buildActivity(OperationModeSelectionActivity.class,
                nextStarted(main, OperationModeSelectionActivity.class)).setup().get();
        ListView rows = modes.findViewById(R.id.listView);
        // Clicks rows 1 to 3; row 0 is not clicked, so the array's first value is never read.
        for (int row = 1; row <= 3; row++) {
            rows.performItemClick(null, row, row);
            // The row indexes the expected array: row 1 gives MODE 3, row 2 gives 4, and row 3
            // gives 5.
            assertEquals(new int[]{1, 3, 4, 5}[row], shadowOf(modes).getResultIntent().getIntExtra("MODE", 0));
        }
    }

    /** The recorder details of a model-60040 recorder (DC12010) list its memory as the main screen hands it on. */
    @Test
    public void recorderInfoListsMemory() throws InterruptedException {
        MainActivity main = connectDc12010();
        main.findViewById(R.id.info_block).performClick();
        RecorderInfoActivity details = Robolectric.buildActivity(RecorderInfoActivity.class,
                nextStarted(main, RecorderInfoActivity.class)).setup().get();
        ListAdapter rows = ((ListView) details.findViewById(R.id.listMain)).getAdapter();
        Object memory = null;
        // Stops before the last row, so that row is never matched; the memory value comes from the
        // row labelled memory_type_volume.
        for (int row = 0; row < rows.getCount() - 1; row++) {
            Map<?, ?> item = (Map<?, ?>) rows.getItem(row);
            if (app.getString(R.string.memory_type_volume).equals(item.get("ITEM_NAME"))) memory = item.get("ITEM_DESCRIPTION");
        }
        assertEquals("128 MB", memory);
    }

    /** Event monitor (mode 4): the exam screen refuses 9 s, then its duration goes to the recorder's ECG record. */
    @Test
    public void examParamsWrittenToRecorder() throws InterruptedException {
        recorder.mode(4);
        MainActivity main = connectFromMainScreen();
        // The exam block can be clicked once inv_fragment_container is shown on the main screen.
        await(() -> main.findViewById(R.id.inv_fragment_container) != null
                && main.findViewById(R.id.inv_fragment_container).isShown());
        main.findViewById(R.id.action_block).performClick();
        Intent intent = nextStarted(main, ExamParamActivity.class);
        ExamParamActivity exam = Robolectric.buildActivity(ExamParamActivity.class, intent).setup().get();
        ((Spinner) exam.findViewById(R.id.time_unit_spinner)).setSelection(2); // seconds
        EditText duration = exam.findViewById(R.id.record_duration_text);
        duration.setText("9");
        // A duration of 9 s is refused: back does not finish the screen, and the field shows an
        // error.
        exam.onBackPressed();
        assertFalse(exam.isFinishing());
        assertNotNull(duration.getError());
        duration.setText("45");
        // With 45 accepted, back sets the result, which is then passed to main to write into the
        // recorder.
        exam.onBackPressed();
        shadowOf(main).receiveResult(intent, shadowOf(exam).getResultCode(), shadowOf(exam).getResultIntent());
        // Written once the ECG record's duration reads 45.
        await(() -> ecgRecordDuration() == 45);
    }

    /** Study (mode 4) with no default doctor: the panel's study block opens the settings, e-mail empty, and OK writes the study. */
    @Test
    public void studyParamsWrittenToRecorderWithoutDefaultDoctor() throws InterruptedException {
        recorder.mode(4);
        MainActivity main = connectDc12010();
        await(() -> main.findViewById(R.id.gridLayout) != null && main.findViewById(R.id.gridLayout).isShown());
        main.findViewById(R.id.gridLayout).performClick();
        Intent intent = nextStarted(main, InvActivity.class);
        InvActivity study = Robolectric.buildActivity(InvActivity.class, intent).setup().get();
        // The form is the first child of the first child of the content view; its children
        // alternate between a label and a field, with the button last.
        ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) study.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // With no default doctor, the e-mail field starts empty.
        assertEquals("", field(form, "UPLOAD_EMAIL_ADDRESS").getText().toString());
        field(form, "STUDY_DURATION").setText("3600");
        ((Button) form.getChildAt(form.getChildCount() - 1)).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(study).getResultCode(), shadowOf(study).getResultIntent());
        // The study is written once record 196 holds a duration of 3600.
        await(() -> recorder.record(196, new TcComStructs.InvParamRec()).mInvDuration == 3600);
    }

    /** The study screen's edit field under the label key. */
    private static EditText field(ViewGroup form, String key) {
        // Starts at 1 so that the label at i - 1 always exists, and returns the child that follows
        // a label whose text equals key.
        for (int i = 1; i < form.getChildCount(); i++) {
            View label = form.getChildAt(i - 1);
            if (label instanceof TextView && key.contentEquals(((TextView) label).getText())) return (EditText) form.getChildAt(i);
        }
        // Fails and names the key when no label matches.
        throw new AssertionError(key);
    }

    private int ecgRecordDuration() {
        // Reads record 193, filling a fresh EcgParamsRec, and returns its record duration.
        return recorder.record(193, new TcComStructs.EcgParamsRec()).mRecordDuration;
    }

    /** Holter (mode 5): the study screen's length goes to the recorder's Holter record and the study starts. */
    @Test
    public void holterParamsWrittenToRecorder() throws InterruptedException {
        TcComStructs.PatientInfoRec patient = new TcComStructs.PatientInfoRec();
        // Puts a patient record, type 195, with birthdate at epoch 0 into the recorder before
        // connecting.
        patient.mBirthdate = new Date(0);
        patient.mName = "Holter Patient";
        recorder.put(195, patient);
        recorder.mode(5);
        MainActivity main = connectFromMainScreen();
        await(() -> main.findViewById(R.id.configureContainer) != null && main.findViewById(R.id.configureContainer).isShown());
        main.findViewById(R.id.configureContainer).performClick();
        Intent intent = nextStarted(main, HolterParamActivity.class);
        HolterParamActivity holter = Robolectric.buildActivity(HolterParamActivity.class, intent).setup().get();
        ((EditText) holter.findViewById(R.id.record_length)).setText("48");
        holter.findViewById(R.id.save_button).performClick();
        // Save asks for confirmation; the positive button and an idle let the screen set its
        // result before it is passed back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(intent, shadowOf(holter).getResultCode(), shadowOf(holter).getResultIntent());
        // 48 hours is stored in the Holter record as 48 * 3600 = 172800.
        await(() -> recorder.record(202, new TcComStructs.HolterParamsRec()).mInvDuration == 48 * 3600);
        TextView status = main.findViewById(R.id.studyStatus);
        // The study has started once the status shows text other than no_study.
        await(() -> status.getText().length() > 0 && !main.getString(R.string.no_study).contentEquals(status.getText()));
    }

    /** Event monitor (mode 4) on the 7AS cable code 3: the main screen names the 9-channel 7AS cable. */
    @Test
    public void sevenAsCableCodeShownAs7AS() throws InterruptedException {
        TcComStructs.EcgParamsRec ecg = recorder.record(193, new TcComStructs.EcgParamsRec());
        // Code 3 goes into both the ECG record and the Holter record, so both report the same
        // cable.
        ecg.mCableType = 3;
        recorder.put(193, ecg);
        TcComStructs.HolterParamsRec holter = recorder.record(202, new TcComStructs.HolterParamsRec());
        holter.mCableType = 3;
        recorder.put(202, holter);
        recorder.mode(4);
        MainActivity main = connectFromMainScreen();
        // Waits for the name to start with "7" before checking the full label, since the name may
        // show other text first.
        await(() -> main.findViewById(R.id.ecg_cable_name) != null
                && ((TextView) main.findViewById(R.id.ecg_cable_name)).getText().toString().startsWith("7"));
        assertEquals("7AS (9Ch)", ((TextView) main.findViewById(R.id.ecg_cable_name)).getText().toString());
    }

    /** An empty file beside one without a patient: the sync screen lists both rows. */
    @Test
    public void emptyFileListedOnSyncScreen() throws Exception {
        File unnamed = new File(app.getCacheDir(), "unnamed.bse");
        // Writes a record file with a null patient; its bytes are given to the recorder second,
        // after an empty byte array.
        ArchiveImporterTest.writeRecord(app, unnamed, null, 22);
        recorder = new RecorderStandIn(new byte[0], Files.readAllBytes(unnamed.toPath()));
        connectFromMainScreen();
        FilesSyncActivity sync = Robolectric.buildActivity(FilesSyncActivity.class).setup().get();
        // The patient dialog appears once the recorder's files have been read.
        await(() -> sync.getSupportFragmentManager().findFragmentByTag("SyncPatientSelectDialog") != null);
        ListView files = sync.findViewById(android.R.id.list);
        files.measure(0, 0);
        // Laid out at 480×800 so that the ListView creates its row views; before that,
        // getChildCount is 0.
        files.layout(0, 0, 480, 800);
        // Both the empty file and the file without a patient appear as rows.
        assertEquals(2, files.getChildCount());
    }

    /** A file without a patient: the sync screen asks for one and the file lands in the archive under it. */
    @Test
    public void filesSyncedUnderChosenPatient() throws Exception {
        File unnamed = new File(app.getCacheDir(), "unnamed.bse");
        ArchiveImporterTest.writeRecord(app, unnamed, null, 22);
        // The recorder holds only the file without a patient.
        recorder = new RecorderStandIn(Files.readAllBytes(unnamed.toPath()));
        ContentValues patient = new ContentValues();
        patient.put("name", "Sync Patient");
        app.getContentResolver().insert(Archive.Patients.CONTENT_URI, patient);
        connectFromMainScreen();
        FilesSyncActivity sync = Robolectric.buildActivity(FilesSyncActivity.class).setup().get();
        await(() -> sync.getSupportFragmentManager().findFragmentByTag("SyncPatientSelectDialog") != null);
        SyncPatientSelectDialog dialog = (SyncPatientSelectDialog) sync.getSupportFragmentManager()
                .findFragmentByTag("SyncPatientSelectDialog");
        ListView patients = dialog.getDialog().findViewById(android.R.id.list);
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_patient_name)).setText("Sync");
        await(() -> patients.getAdapter().getCount() == 1);
        patients.performItemClick(null, 0, patients.getAdapter().getItemId(0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> records("Sync Patient") == 1);
    }

    private int records(String name) {
        // Counts the Invs rows whose name matches exactly, then closes the cursor.
        Cursor c = app.getContentResolver().query(Archive.Invs.CONTENT_URI, new String[]{"name"},
                "name = ?", new String[]{name}, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
