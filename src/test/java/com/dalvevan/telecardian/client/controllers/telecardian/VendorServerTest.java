/*
 * Runs the app's vendor-server jobs (registration, validity checks, record upload, printer status
 * and payment) against a VendorServerStandIn started fresh for every test and closed after it.
 * Each test starts work through an activity, a service intent or a static API call, then polls
 * with await, which also runs the main looper so posted callbacks are delivered. Results are read
 * back from dialogs, toasts, shared preferences and the archive's sent column. The server's acts
 * list and files map show which requests and uploads arrived. ShadowXmlParse is registered so the
 * server's XML answers can be parsed on the JVM.
 */
package com.dalvevan.telecardian.client.controllers.telecardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.NotificationButtonReceiver;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.service.UploadService;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.views.RecorderInfoActivity;
import com.dalvevan.telecardian.client.views.RecorderPayActivity;
import com.dalvevan.utils.ResultCallback;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import vendorserver.VendorServerStandIn;

/** The vendor-server jobs through the app's own classes against VendorServerStandIn, which refuses and answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class VendorServerTest {
    /**
     * One recorder identity used in every request and written into the archived records, so
     * uploads and validity lookups refer to the same device.
     */
    private static final String MODEL = "DC06000.40", SERIAL = "1234";
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = VendorServerStandIn.start();
    }

    @After
    public void tearDown() {
        server.close();
        // Cleared after every test, because payScreenPaysWithChosenCourse sets this JVM-wide
        // property and a leftover value would change spinner behaviour in later tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Polls the condition for up to 30 seconds and fails with "timed out" once the deadline
     * passes. Each round idles the main looper so callbacks posted from worker threads run, then
     * sleeps 20 ms to let those threads progress. Package-visible so other tests can reuse it.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private RecorderInfoActivity recorderInfo() {
        Intent intent = new Intent(app, RecorderInfoActivity.class).putExtra("MODEL", MODEL).putExtra("SERIAL_NUMBER", SERIAL);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its menu and views are ready when the test uses them.
        return Robolectric.buildActivity(RecorderInfoActivity.class, intent).setup().get();
    }

    /**
     * Returns null rather than failing when no dialog, or one of another type, is showing, so
     * await simply keeps polling.
     */
    private static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getMessage().toString() : null;
    }

    /** A record file as the recording path writes it, imported into the archive; returns its row id. */
    private long archivedRecord(String name, int priority) {
        File file = new File(app.getCacheDir(), name);
        PatientInfo info = new PatientInfo();
        info.name = "Ann";
        BseRecordFile out = new BseRecordFile(app, file.getPath(), 65280);
        out.setChannelCount(1);
        out.setSampleRate(250);
        out.setRecordTime(new Date(1700000000000L + priority));
        out.getAdditionalInfo().setRecordId(priority);
        out.setPatientInfo(info);
        out.getAdditionalInfo().setRecorderModel(MODEL);
        out.getAdditionalInfo().setRecorderSerialNo(SERIAL);
        out.getAdditionalInfo().setRecordPriority(priority);
        out.writeEcgSamples(Collections.singletonList(new int[2500]), 0, 2500);
        out.flush();
        out.close();
        return ArchiveImporter.importFile(app, Uri.fromFile(file).toString(), false);
    }

    /**
     * Reads the archive row's sent column; try-with-resources closes the cursor even when reading
     * throws.
     */
    private int sent(long recId) {
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId), new String[]{"sent"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private ServiceController<UploadService> upload(long... recIds) {
        Intent intent = new Intent(app, UploadService.class).putExtra("SEND_TYPE", 1).putExtra("UPLOAD_RECS", recIds);
        // create() runs onCreate only; startCommand then delivers the intent with flags 0 and
        // start id 1. The controller is returned so a test can send later commands to the same
        // service.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, intent).create();
        service.startCommand(0, 1);
        return service;
    }

    @Test
    public void registrationRefusedAndShown() {
        RecorderInfoActivity activity = recorderInfo();
        // Choosing the connect menu item starts registration; the refusal shows up as a dialog
        // whose message is compared on each poll.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_connect));
        await(() -> activity.getString(R.string.tele_e_failed).equals(dialogText()));
        assertTrue(server.acts.contains("u_reg_add"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("telecardian_enable", false));
    }

    /** Unpaid: the status and both bonus-month requests are refused, the stored status is "no date". */
    @Test
    public void recorderValidityStoredAsUnpaid() {
        AtomicReference<DeviceValidDate.DeviceValidStatus> status = new AtomicReference<>();
        DeviceValidDate.checkDeviceValidDateStatus(app, MODEL, SERIAL, status::set);
        await(() -> status.get() != null);
        assertEquals(0, status.get().validity);
        assertEquals(0, status.get().analysis);
        // All three requests are checked, so after the refused status query the check must also
        // send both bonus-month requests.
        assertTrue(server.acts.containsAll(java.util.Arrays.asList("q_reg_status", "u_reg_valid_date_bonus_month", "u_reg_valid_date_analysis_bonus_month")));
        // getValidDateMessage reads what checkDeviceValidDateStatus stored, so this is checked
        // only after the wait.
        assertEquals("—", DeviceValidDate.getValidDateMessage(app, MODEL, SERIAL));
    }

    /** An unpaid recorder's record stays unsent; an emergency record (priority 80) goes within the app's quota. */
    @Test
    public void uploadRefusedForUnpaidAndEmergencySent() {
        long plain = archivedRecord("plain.bse", 0);
        long emergency = archivedRecord("sos.bse", 80);
        // Both ids go in one service start, so the service decides per record; only the emergency
        // record reaches the server.
        upload(plain, emergency);
        await(() -> sent(emergency) == 1);
        assertEquals(0, sent(plain));
        assertEquals(1, server.files.size());
        // The key's prefix ties the single upload to the record written as sos.bse.
        assertTrue(server.files.keySet().iterator().next().startsWith("sos"));
    }

    @Test
    public void printerValidityRoundTrip() {
        AtomicReference<Object> guid = new AtomicReference<>(), status = new AtomicReference<>();
        // Both requests are sent before the wait, which covers only the status; the guid assertion
        // then assumes its answer, an empty string, has already arrived.
        TelecardianApi.fetchPrinterGuid("00:11:22:33:44:55", resultInto(guid));
        TelecardianApi.fetchPrinterStatus("00:11:22:33:44:55", resultInto(status));
        await(() -> status.get() != null);
        assertEquals("", guid.get());
        // The status code from the answer is stored per printer address, then read back as code 1
        // with its matching text resource.
        PrinterValid.saveValidityCode(app, "00:11:22:33:44:55", ((TelecardianApi.PrinterStatusResult) status.get()).status);
        assertEquals(1, PrinterValid.getValidityCode(app, "00:11:22:33:44:55"));
        assertEquals(app.getString(R.string.dlg_valid_status_1), PrinterValid.getValidityText(app, "00:11:22:33:44:55"));
    }

    /**
     * Wraps an AtomicReference in a ResultCallback bound to the application context, so
     * asynchronous answers can be inspected from the test thread.
     */
    private ResultCallback<Object> resultInto(AtomicReference<Object> into) {
        return new ResultCallback<Object>(app) {
            @Override
            public void onResult(Object result) {
                into.set(result);
            }
        };
    }

    /** The pay request (bonus month) is refused; the pay-request dialog's positive button opens the recorder pay screen. */
    @Test
    public void payRequestRefusedOpensPayScreen() {
        RecorderInfoActivity activity = recorderInfo();
        // No-op result callback: the test looks only at the dialog the check shows and the request
        // the server logged.
        DeviceValidDate.checkValidDate(activity, MODEL, SERIAL, false, true, res -> { });
        // The refused pay request surfaces as a NoticeDialogFragment, found by its tag once the
        // looper has run.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment") != null);
        assertTrue(server.acts.contains("u_reg_valid_date_bonus_month"));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started activities are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent payIntent;
        // Started activities are queued in order; earlier ones are skipped until the
        // RecorderPayActivity intent comes up.
        do payIntent = shadowOf(activity).getNextStartedActivity();
        while (!RecorderPayActivity.class.getName().equals(payIntent.getComponent().getClassName()));
        assertEquals(SERIAL, payIntent.getStringExtra("SERIAL_NO"));
    }

    /** The pay screen lists the services with prices; paying with the chosen course opens the pay page; the balance page leaves the recorder unpaid. */
    @Test
    public void payScreenPaysWithChosenCourse() {
        // as on a device, onItemSelected only on a changed selection (Robolectric's shadow fires it on every setSelection)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The serial goes under SERIAL_NO, the same extra the pay dialog's intent carried in
        // payRequestRefusedOpensPayScreen.
        Intent intent = new Intent(app, RecorderPayActivity.class).putExtra("MODEL", MODEL).putExtra("SERIAL_NO", SERIAL);
        RecorderPayActivity activity = Robolectric.buildActivity(RecorderPayActivity.class, intent).setup().get();
        Spinner courses = activity.findViewById(R.id.coursesSpinner);
        TextView total = activity.findViewById(R.id.totalText);
        // The first total appears only after the screen's lists have arrived, so it is awaited
        // before a course is chosen.
        await(() -> "10.00 USD".equals(total.getText().toString()));
        // With real selection semantics, onItemSelected fires here only because position 0 differs
        // from the current selection; the total is then recomputed in the other currency.
        courses.setSelection(0);
        await(() -> "415.00 UAH".equals(total.getText().toString()));
        activity.findViewById(R.id.payButton).performClick();
        // Runs the click's posted work so the payment page fragment is in fragment_container.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The posted form begins with the service, rGUID and currency fields; rGUID is empty here.
        assertTrue(page.requireArguments().getString("POST_DATA").startsWith("service=TC013-1&rGUID=&currency=1&"));
        assertTrue(server.acts.containsAll(java.util.Arrays.asList("q_reg_status", "q_services_code", "q_courses")));
        WebView web = page.requireView().findViewById(R.id.webview);
        // The page's WebViewClient is called directly, as if the WebView had navigated to the
        // balance page; the activity must then set RESULT_OK.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.recorder-service.example/personal/balance");
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("—", DeviceValidDate.getValidDateMessage(app, MODEL, SERIAL));
    }

    /** Server down: the upload waits for it; the notification's Cancel stops the service and ends the waiting task. */
    @Test
    public void notificationCancelStopsUploadWhileServerDown() throws Exception {
        // Taken down before the record is written, so the upload meets no server from its first
        // attempt.
        VendorServerStandIn.down();
        long emergency = archivedRecord("sos.bse", 80);
        ServiceController<UploadService> service = upload(emergency);
        Context em = app;
        // The upload's first write to the "em" preferences is taken as the point where it is
        // waiting; the extra idle runs whatever it posted to the main thread.
        await(() -> !em.getSharedPreferences("em", Context.MODE_PRIVATE).getAll().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // An empty intent to NotificationButtonReceiver makes it start UploadService with
        // CANCEL_UPLOAD, which is read back from the started-services queue.
        new NotificationButtonReceiver().onReceive(app, new Intent());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertTrue(cancel.getBooleanExtra("CANCEL_UPLOAD", false));
        // The cancel intent is delivered by calling onStartCommand on the running instance with
        // start id 2, as the system would for a second start.
        service.get().onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // the cancelled upload frees the app's serial request queue: a later request gets its (failed) answer
        AtomicReference<String> error = new AtomicReference<>();
        // A fresh request after the cancel: if the cancelled upload still held the queue,
        // onProgress would never report -1 and the wait would time out.
        TelecardianApi.fetchRecorderStatus(MODEL, SERIAL, new ResultCallback<Object>(app) {
            @Override
            public void onProgress(int status, int count, String message) {
                if (status == -1) error.set("down");
            }

            @Override
            public void onResult(Object result) {
            }
        });
        await(() -> error.get() != null);
        assertEquals(0, sent(emergency));
    }

    /** HTTP 403 on registration shows the connection error; malformed XML leaves the stored status. */
    @Test
    public void forbiddenAndMalformedAnswers() {
        // Every answer becomes HTTP 403 until the status is set back to 200 below.
        server.status = 403;
        RecorderInfoActivity activity = recorderInfo();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_connect));
        // A 403 shows the connection-error toast, not the refusal dialog seen in
        // registrationRefusedAndShown.
        await(() -> activity.getString(R.string.tcp_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("telecardian_enable", false));

        server.status = 200;
        // With a 200 status but broken XML, the validity check must still call back, with validity
        // 0.
        server.malformed = true;
        AtomicReference<DeviceValidDate.DeviceValidStatus> status = new AtomicReference<>();
        DeviceValidDate.checkDeviceValidDateStatus(app, MODEL, SERIAL, status::set);
        await(() -> status.get() != null);
        assertNotNull(status.get());
        assertEquals(0, status.get().validity);
    }
}
