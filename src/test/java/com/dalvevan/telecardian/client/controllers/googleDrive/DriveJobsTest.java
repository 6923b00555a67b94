package com.dalvevan.telecardian.client.controllers.googleDrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.view.ActionMode;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.App;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.DriveREST.DriveSyncService;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.fcm.FireMessagingService;
import com.dalvevan.telecardian.client.controllers.service.UploadService;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.views.ArchiveActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import driveserver.DriveStandIn;
import fcmserver.FcmGroupStandIn;
import vendorserver.VendorServerStandIn;

/** Drive export, the archive's backup sync and push messages against DriveStandIn, with a signed-in account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSignIn.class, ShadowCredential.class, com.dalvevan.telecardian.client.views.ShadowPdfDocument.class}, instrumentedPackages = {
        "com.google.android.gms.auth.api.signin", "com.google.api.client.googleapis.extensions.android.gms.auth"})
public class DriveJobsTest {
    // The signed-in account for silent sign-in, and the account the sync adapter is started for.
    private static final Account ACCOUNT = new Account("ann@example.com", "com.google");
    private final Application app = RuntimeEnvironment.getApplication();
    private DriveStandIn drive;

    @Before
    public void setUp() throws Exception {
        drive = DriveStandIn.start();
        ShadowSignIn.account = GoogleSignInAccount.fromAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        ShadowSignIn.account = null;
        drive.close();
    }

    // Polls for up to 60 s. Each pass idles the main looper, so callbacks the app posted run on
    // this test thread, and sleeps 20 ms, so background threads make progress. An interrupt
    // becomes an AssertionError.
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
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

    /** A record in the archive folder as the recording path writes and imports it; its recorder counts as paid (stored status, vendor server down). */
    public static long archived(Application app, String name, int recNo) throws Exception {
        // With the vendor server down the app has to rely on the recorder status saved next.
        VendorServerStandIn.down();
        DeviceValidDate.saveRecorderStatusResult(app, "DC06000.40", "77",
                new TelecardianApi.RecorderStatusResult("", true, new Date(System.currentTimeMillis() + 30L * 86400000), null, 0, 0));
        // All five formats are switched on. apply writes to disk later, but the in-memory
        // preferences change at once, which is what the app reads.
        for (String format : new String[]{"bse", "pdf", "hl7aecg", "faz", "edf"})
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("send_format_" + format, true).apply();
        // The file goes into the archive folder itself, where the recording path writes.
        File file = new File(AppUtils.getArchiveUri(app).getPath(), name);
        PatientInfo info = new PatientInfo();
        info.name = "Ann";
        // The model and serial set below match the status saved above, so this recorder counts as
        // paid.
        BseRecordFile out = new BseRecordFile(app, file.getPath(), 65280);
        out.setChannelCount(1);
        out.setSampleRate(250);
        // The record time is offset by recNo milliseconds, so records made in one test differ in
        // time as well as in id.
        out.setRecordTime(new Date(1700000000000L + recNo));
        out.setPatientInfo(info);
        out.getAdditionalInfo().setRecordId(recNo);
        out.getAdditionalInfo().setRecorderModel("DC06000.40");
        out.getAdditionalInfo().setRecorderSerialNo("77");
        // 2500 zero samples on one channel at 250 Hz give a 10 s record.
        out.writeEcgSamples(Collections.singletonList(new int[2500]), 0, 2500);
        out.flush();
        out.close();
        // Imports the file into the archive and returns its records row id, which the tests use
        // with row.
        return ArchiveImporter.importFile(app, Uri.fromFile(file).toString(), false);
    }

    // Columns come back in the order sent, modified, drive_id, file_name; the cursor is left on
    // its first row and the caller closes it.
    public static Cursor row(Application app, long id) {
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Archive.Records.CONTENT_URI, id),
                new String[]{"sent", "modified", "drive_id", "file_name"}, null, null, null);
        c.moveToFirst();
        return c;
    }

    private int sent(long id) {
        try (Cursor c = row(app, id)) {
            return c.getInt(0);
        }
    }

    // SEND_TYPE 2 exports to Drive. Passing an existing controller sends the new intent to that
    // same service instance instead of creating another one.
    private ServiceController<UploadService> export(ServiceController<UploadService> service, long id) {
        Intent intent = new Intent(app, UploadService.class).putExtra("SEND_TYPE", 2).putExtra("UPLOAD_RECS", new long[]{id});
        if (service == null) service = Robolectric.buildService(UploadService.class, intent).create();
        return service.withIntent(intent).startCommand(0, 1);
    }

    /** Drive unreachable at first: the folder lookup fails, a later export on the same service sends both records with every chosen format into the DiaCard folder; once the folder is gone (404) nothing is marked. */
    @Test
    public void recordsExportedToDriveFolder() throws Exception {
        String root = System.getProperty("drive.root");
        // Port 1 on loopback refuses connections, so the first export cannot reach Drive and its
        // folder lookup fails.
        System.setProperty("drive.root", "http://127.0.0.1:1/");
        long id = archived(app, "export.bse", 1);
        ServiceController<UploadService> service = export(null, id);
        await(() -> ShadowLog.getLogsForTag("DriveSyncRest").stream().anyMatch(l -> l.msg.equals("Cannot create Folder")));
        System.setProperty("drive.root", root);
        long id2 = archived(app, "export1.bse", 5);
        export(service, id2);
        // The first record, whose upload failed, goes out with the second; both must carry bit 2,
        // the Drive-sent mark.
        await(() -> (sent(id) & sent(id2) & 2) != 0);
        String folder = drive.find("DiaCard");
        assertNotNull(folder);
        int inFolder = 0;
        for (com.google.api.services.drive.model.File f : drive.files.values())
            if (f.getParents() != null && f.getParents().contains(folder)) inFolder++;
        // Two records × five formats = 10 files under the DiaCard folder.
        assertEquals(10, inFolder);

        // The app still holds the removed folder's id, so the next upload gets 404, which is
        // reported in a notification.
        drive.remove(folder);
        long other = archived(app, "export2.bse", 2);
        export(service, other);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(shadowOf(n).getContentText()).contains("404")));
        assertEquals(0, sent(other) & 2);
    }

    /** Two records selected in the archive list, then its Drive action: both reach the stand-in and are marked sent. */
    @Test
    @Config(qualifiers = "h800dp") // room for both rows
    public void selectedRecordsExportedFromArchive() throws Exception {
        // Record numbers 6 and 7 keep these records apart from the ones other tests create.
        long first = archived(app, "selected1.bse", 6), second = archived(app, "selected2.bse", 7);
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        RecyclerView rows = archive.findViewById(R.id.recycler_invs);
        // The list fills asynchronously, so the test waits for both rows before touching them.
        await(() -> rows.getChildCount() == 2);
        // The long click starts selection mode on the first row; the plain click then adds the
        // second row to it.
        rows.getChildAt(0).performLongClick();
        rows.getChildAt(1).performClick();
        // The action mode is held in a private field of ArchiveActivity, so it is read by
        // reflection to run its Drive item.
        ActionMode mode = ReflectionHelpers.getField(archive, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_payload_drive, 0);
        await(() -> (sent(first) & sent(second) & 2) != 0);
    }

    // Runs one sync as the sync manager would: it binds DriveSyncService, gets its ISyncAdapter
    // and waits until onFinished hands back a result.
    private void sync() throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(DriveSyncService.class).create().get().onBind(new Intent()));
        // Receives the SyncResult from the callback; await polls it from this thread.
        AtomicReference<SyncResult> done = new AtomicReference<>();
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the sync manager calls from the system
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.set(result);
            }
        }, Archive.AUTHORITY, ACCOUNT, new Bundle());
        // Reset right after the call, so later binder calls in the test do not also run as the
        // system.
        ShadowBinder.reset();
        await(() -> done.get() != null);
    }

    /** The first sync uploads a new record into DiaCardBackup; after the copy changes on Drive the next sync brings it back. */
    @Test
    public void backupSyncUploadsNewAndDownloadsChanged() throws Exception {
        long id = archived(app, "backup.bse", 3);
        File local = new File(AppUtils.getArchiveUri(app).getPath(), "backup.bse");
        sync();
        String driveId;
        try (Cursor c = row(app, id)) {
            // Column 2 is drive_id; the first sync must have stored the id of the uploaded file.
            driveId = c.getString(2);
        }
        assertNotNull(driveId);
        assertEquals(drive.find("DiaCardBackup"), drive.files.get(driveId).getParents().get(0));
        assertArrayEquals(Files.readAllBytes(local.toPath()), drive.content.get(driveId));

        byte[] changed = Files.readAllBytes(local.toPath());
        // Flipping the lowest bit of the last byte gives content that differs from the local file
        // in one byte.
        changed[changed.length - 1] ^= 1;
        // The changed copy replaces the file under the same Drive id, so the next sync sees a
        // newer copy of the same record.
        drive.put(driveId, "backup.bse", null, changed);
        sync();
        assertArrayEquals(changed, Files.readAllBytes(local.toPath()));
        try (Cursor c = row(app, id)) {
            // After the download, the row's modified column holds Drive's modification time of
            // that copy.
            assertEquals(drive.files.get(driveId).getModifiedTime().getValue(), c.getLong(1));
        }
    }

    /** Delivers a data message to the service as the messaging host does. */
    private void push(String... data) {
        // The message id is made unique from nanoTime, so each call is a distinct message; the
        // extras come in as data pairs like the arguments of insert in the provider test.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("google.message_id", "m" + System.nanoTime());
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        // handleIntent is called directly on a freshly created service, in place of a broadcast
        // from the messaging host.
        Robolectric.buildService(FireMessagingService.class).create().get().handleIntent(message);
    }

    private void conclusion(String recNo) {
        // The file name follows the pattern rec<recNo>.bse, and the content is the JSON
        // conclusion.
        push("msg_type", "1", "record_no", recNo, "msg_no", "1", "msg_file_name", "rec" + recNo + ".bse", "msg_content", "{\"conclusion\":\"Sinus rhythm\"}");
    }

    /** msg_type 1: a message for an unknown record only replies through Drive; for a known one the conclusion goes into the record and a notification opens it; msg_type 2 marks it received. */
    @Test
    public void pushMessageWritesConclusion() throws Exception {
        conclusion("99");
        // For record 99 there is no archive row; the only effect is the reply file in Drive, and
        // no notification is posted.
        await(() -> drive.find("rec99.smsg1") != null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // recNo 4 becomes the record id in the file, so the "4" of the next message matches it.
        long id = archived(app, "push.bse", 4);
        conclusion("4");
        await(() -> drive.find("rec4.smsg1") != null);
        // The reply for a known record carries msg_type 3.
        assertTrue(new String(drive.content.get(drive.find("rec4.smsg1"))).contains("\"msg_type\":\"3\""));
        try (Cursor c = row(app, id)) {
            // Column 3 is the file name; the conclusion is read back from the BSE file itself, not
            // from the database.
            BseRecordFile file = new BseRecordFile(app, c.getString(3), 1);
            assertEquals("Sinus rhythm", file.getAdditionalInfo().getConclusion());
            file.close();
        }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        push("msg_type", "2", "record_nos", "4");
        // msg_type 2 must set both bits of 0x600 in the record's sent column.
        assertEquals(0x600, sent(id) & 0x600);
    }

    /** A new token is registered into the device group named by this device's client id (none yet: created, then added). */
    @Test
    public void pushTokenRegisteredInDeviceGroup() throws Exception {
        try (FcmGroupStandIn fcm = FcmGroupStandIn.start()) {
            Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok1");
            Robolectric.buildService(FireMessagingService.class).create().get().handleIntent(token);
            // The notification key preference is written once the group exchange finishes, so
            // waiting on it covers both the create and the add.
            await(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("firebase_notification_key", null) != null);
            // The group named by this device's unique id holds exactly the one new token.
            assertEquals(Collections.singleton("tok1"), fcm.groups.get(App.getUniqueId(app)));
        }
    }
}
