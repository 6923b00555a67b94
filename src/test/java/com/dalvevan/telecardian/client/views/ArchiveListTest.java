/*
 * Robolectric screen tests of the archive list, ArchiveActivity. Each test seeds the archive
 * content provider or the archive folder, drives the screen through clicks, menu items and
 * dialogs, and then waits with loaded for the list's background loader before counting rows.
 * Intents that other screens start are resolved against the manifest, with the type their provider
 * reports, to prove which activity answers them.
 */
package com.dalvevan.telecardian.client.views;

import static com.dalvevan.telecardian.client.views.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporterTest;
import com.dalvevan.telecardian.client.controllers.service.ArchiveImporterService;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtilsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The exam list reached from a patient's row, filtered by the patient's name, then by what is typed. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveListTest {
    private Context context;

    @Before
    public void setUp() {
        ScreenTestSupport.bindDeviceService();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts one row from alternating column-name and value arguments and stores every value as
     * its String.valueOf text. It returns the new row id parsed from the Uri the provider gives
     * back. An odd number of arguments throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return ContentUris.parseId(context.getContentResolver().insert(uri, values));
    }

    /**
     * Inserts rows in dependency order: a patient, then an exam (inv) holding that patient's id,
     * then a record holding the exam's id. Each call therefore adds exactly one exam for a new
     * patient.
     */
    private void exam(String patient, String file) {
        long patientId = insert(Archive.Patients.CONTENT_URI, "name", patient);
        long invId = insert(Archive.Invs.CONTENT_URI, "patient_id", patientId);
        insert(Archive.Records.CONTENT_URI, "inv_id", invId, "file_name", file);
    }

    @Test
    public void examsFilteredByPatient() {
        exam("Ann Lee", "a.bse");
        exam("Bob Ray", "b.bse");
        exam("Joanna Ray", "c.bse");

        PatientsListActivity patients = Robolectric.buildActivity(PatientsListActivity.class).setup().get();
        idle();
        ListView list = patients.findViewById(android.R.id.list);
        // Row order is not assumed. The loop walks the visible children until the name matches, so
        // every seeded patient must be laid out.
        int bob = 0;
        while (!"Bob Ray".contentEquals(((TextView) list.getChildAt(bob).findViewById(R.id.patient_name)).getText()))
            bob++;
        list.getChildAt(bob).findViewById(R.id.nested_list_item).performClick();
        Intent view = shadowOf(patients).getNextStartedActivity();
        // The started intent carries a content Uri but no type. The copy gets the type the
        // provider reports, so resolveActivity can match manifest filters that name a MIME type,
        // as starting the activity would.
        Intent typed = new Intent(view).setDataAndType(view.getData(), view.resolveType(context));
        assertEquals(ArchiveActivity.class.getName(), context.getPackageManager().resolveActivity(typed, 0).activityInfo.name);

        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, view).setup().get();
        idle();
        RecyclerView exams = archive.findViewById(R.id.recycler_invs);
        // Opened from the patient's row, the list starts filtered to that patient, so 1 of the 3
        // exams shows. Typing "ray" matches two patients' names and gives 2, and the clear button
        // removes the filter, giving all 3.
        assertEquals(1, loaded(exams, 1));
        ((TextView) archive.findViewById(R.id.edit_name)).setText("ray");
        assertEquals(2, loaded(exams, 2));
        archive.findViewById(R.id.button_clear).performClick();
        assertEquals(3, loaded(exams, 3));
    }

    /** Records (.bse and .scp) in the archive folder are imported by the screen's Import item; one is then selected and deleted. */
    @Test
    @Config(shadows = ShadowJobWork.class, qualifiers = "h800dp")
    public void folderImportedThenRecordDeleted() throws IOException {
        // Three record files go into the archive folder: two .bse files for two patients and one
        // .scp file. A full import therefore yields three exams.
        File folder = new File(AppUtils.getArchiveUri(context).getPath());
        File ann = new File(folder, "1.bse");
        ArchiveImporterTest.writeRecord(context, ann, "Ann", 31);
        ArchiveImporterTest.writeRecord(context, new File(folder, "2.bse"), "Bob", 32);
        Files.write(new File(folder, "3.scp").toPath(), RecordFileUtilsTest.scpRecord());

        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        // The Import item's work intent is left in ShadowJobWork.last. Calling onHandleWork by
        // reflection then runs the import on the test thread.
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.menu_archive_import));
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(ArchiveImporterService.class), "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, ShadowJobWork.last));
        RecyclerView exams = archive.findViewById(R.id.recycler_invs);
        assertEquals(3, loaded(exams, 3));

        // RecyclerView creates child views only during layout, so getChildAt would return null
        // without measure and layout.
        exams.measure(0, 0);
        exams.layout(0, 0, 480, 800); // lays out the delivered rows
        int row = 0;
        while (!"Ann".contentEquals(((TextView) exams.getChildAt(row).findViewById(R.id.nameTextView)).getText()))
            row++;
        // A long click starts the selection action mode. The private actionMode field is read by
        // reflection to reach its menu.
        exams.getChildAt(row).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(archive, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_payload_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, one exam is gone from the list and its file is gone from the
        // folder, while the other .bse file stays.
        assertEquals(2, loaded(exams, 2));
        assertFalse(ann.exists());
        assertTrue(new File(folder, "2.bse").exists());
    }

    /** No default doctor: the e-mail action's prompt opens the editor of a new doctor, and the doctor typed there is saved. */
    @Test
    public void emailPromptAddsDoctor() {
        exam("Ann Lee", "a.bse");
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        RecyclerView exams = archive.findViewById(R.id.recycler_invs);
        assertEquals(1, loaded(exams, 1));
        exams.getChildAt(0).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(archive, "actionMode");
        // The e-mail item's prompt is a platform AlertDialog, unlike the androidx confirmation in
        // the delete test, hence the different cast below.
        mode.getMenu().performIdentifierAction(R.id.menu_payload_email, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The prompt's positive button starts an ACTION_INSERT, which must resolve, with its type,
        // to the doctor editor.
        Intent insert = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        Intent typed = new Intent(insert).setDataAndType(insert.getData(), insert.resolveType(context));
        assertEquals(DoctorInfoEditActivity.class.getName(), context.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        DoctorInfoEditActivity editor = Robolectric.buildActivity(DoctorInfoEditActivity.class, typed).setup().get();
        ((TextView) editor.findViewById(R.id.organizationEditText)).setText("Clinic");
        ((TextView) editor.findViewById(R.id.doctorNameEditText)).setText("Dr Lee");
        ((TextView) editor.findViewById(R.id.emailEditText)).setText("lee@example.com");
        editor.findViewById(R.id.button_save).performClick();
        // The saved doctor is found by the name typed in the editor, and its email column must
        // hold the typed address.
        Cursor c = context.getContentResolver().query(Archive.Doctors.CONTENT_URI, new String[]{"email"}, "doctor_name = ?", new String[]{"Dr Lee"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("lee@example.com", c.getString(0));
        c.close();
    }

    /** The drawer's Archive item has one answer, the archive list; a record file's VIEW still opens the viewer. */
    @Test
    public void drawerArchiveIntentHasOneAnswer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_archive));
        // The do-while skips any activities the drawer item started before its VIEW intent.
        Intent view;
        do view = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(view.getAction()));
        Intent typed = new Intent(view).setDataAndType(view.getData(), view.resolveType(context));
        List<ResolveInfo> answers = context.getPackageManager().queryIntentActivities(typed, 0);
        // Exactly one activity answers, so no chooser would appear.
        assertEquals(1, answers.size());
        assertEquals(ArchiveActivity.class.getName(), answers.get(0).activityInfo.name);
        // A file Uri typed application/octet-stream must still resolve to the record viewer, not
        // to the archive list.
        Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("r.bse")), "application/octet-stream");
        assertEquals(RecViewActivity.class.getName(), context.getPackageManager().resolveActivity(file, 0).activityInfo.name);
    }

    /** The list's loader queries on a background thread: wait (up to 5 s) for it to deliver the expected rows. */
    private static int loaded(RecyclerView list, int expected) {
        // Runs at most 50 passes of 100 ms, about 5 s, and stops as soon as the adapter holds the
        // expected count. Each pass idles the main looper first, so delivered results reach the
        // adapter.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() != expected; i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The actual count is returned even on timeout, so the caller's assertEquals reports what
        // arrived.
        return list.getAdapter().getItemCount();
    }
}
