/*
 * Checks the archive content provider only through the application's ContentResolver, so each test
 * goes through URI matching, the provider's joins and its schema upgrade. The tests share nothing
 * but the resolver: every row they read is inserted in the same test, and the upgrade test writes
 * its own database before the first query opens it. The insert helper turns alternating
 * column/value arguments into ContentValues, and the queries then check counts, joined columns and
 * MIME types.
 */
package com.dalvevan.telecardian.client.controllers.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvevan.telecardian.client.models.db.Archive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The archive provider as the manifest registers it, reached only through its URIs. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveProviderTest {
    /**
     * Set anew before every test, because Robolectric gives each test a fresh application and
     * database.
     */
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Takes column, value, column, value; every value is stored as its String.valueOf text, so
     * insert(uri, "doctor_id", 5L) puts "5". The result is the id parsed from the last segment of
     * the URI the provider returns. An odd number of arguments fails on pairs[i + 1].
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    @Test
    public void archiveRowsReadBackThroughTheUris() {
        // Ann gets the doctor and one investigation with a live record a.bse and a deleted one
        // b.bse; Bob has no doctor and no investigation.
        long doctorId = insert(Archive.Doctors.CONTENT_URI, "doctor_name", "Dr Lee");
        long annId = insert(Archive.Patients.CONTENT_URI, "name", "Ann", "doctor_id", doctorId);
        insert(Archive.Patients.CONTENT_URI, "name", "Bob");
        long invId = insert(Archive.Invs.CONTENT_URI, "patient_id", annId, "doctor_id", doctorId);
        insert(Archive.Records.CONTENT_URI, "inv_id", invId, "file_name", "a.bse");
        insert(Archive.Records.CONTENT_URI, "inv_id", invId, "file_name", "b.bse", "deleted", 1);

        // the first doctor becomes the default one
        Cursor c = resolver.query(Archive.Defaults.CONTENT_DOCTOR_URI, new String[]{"_id", "doctor_name"}, null, null, null);
        c.moveToFirst();
        assertEquals(doctorId, c.getLong(0));
        c.close();

        // The "limit" query parameter caps the rows; the assertions expect Ann, the first patient
        // inserted, to come first.
        Uri firstPatient = Archive.Patients.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
        c = resolver.query(firstPatient, new String[]{"name", "record_count"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Ann", c.getString(0));
        // record_count is 1, not 2, so the deleted record b.bse is not counted.
        assertEquals(1, c.getInt(1));
        c.close();

        // one row per live record, with its patient's and doctor's columns
        c = resolver.query(Archive.Invs.CONTENT_URI, null, null, null, null);
        // The investigation list holds one row for the single live record: b.bse is hidden and
        // Bob, who has no investigation, is absent.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("a.bse", c.getString(c.getColumnIndex("file_name")));
        assertEquals("Ann", c.getString(c.getColumnIndex("name")));
        c.close();
        // By id the same investigation yields two rows, so this path also returns the deleted
        // record.
        c = resolver.query(ContentUris.withAppendedId(Archive.Invs.CONTENT_ID_URI_BASE, invId),
                new String[]{"file_name"}, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void analysisRowsAndTypes() {
        // The record has no inv_id; the analysis tables refer to it only by record_id.
        long recordId = insert(Archive.Records.CONTENT_URI, "file_name", "a.bse");
        insert(Archive.Cardiolyse.CONTENT_URI, "record_id", recordId, "cardiolyse_id", "p1");
        insert(Archive.EcgParameters.CONTENT_URI, "record_id", recordId, "hr", 72, "detector_code", 1);
        // The selection and its argument go through to the ecg_parameters table, so only this
        // record's row comes back.
        Cursor c = resolver.query(Archive.EcgParameters.CONTENT_URI, new String[]{"hr"}, "record_id=?",
                new String[]{String.valueOf(recordId)}, null);
        c.moveToFirst();
        assertEquals(72, c.getInt(0));
        c.close();
        // getType must answer each table's declared CONTENT_TYPE constant.
        assertEquals(Archive.Cardiolyse.CONTENT_TYPE, resolver.getType(Archive.Cardiolyse.CONTENT_URI));
        assertEquals(Archive.EcgParameters.CONTENT_TYPE, resolver.getType(Archive.EcgParameters.CONTENT_URI));
    }

    @Test
    public void upgradeFromVersion19AddsJsonAndDropsDuplicateParameters() {
        // The file is the one the provider opens. It is written and closed before any query, so
        // the provider's first open finds version 19 and runs its upgrade.
        File file = context.getDatabasePath("Archive.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE cardiolyse (_id INTEGER PRIMARY KEY, record_id INTEGER, result_json TEXT)");
        db.execSQL("CREATE TABLE ecg_parameters (_id INTEGER PRIMARY KEY, record_id INTEGER,"
                + " detector_code INTEGER, created INTEGER)");
        // Two rows repeat record 7 with detector 1 and one is for record 8; the upgrade must leave
        // one row per record and detector, which makes two.
        db.execSQL("INSERT INTO ecg_parameters (record_id, detector_code, created) VALUES (7, 1, 1), (7, 1, 2), (8, 1, 3)");
        db.setVersion(19);
        db.close();

        // Naming the json column makes the query fail unless the upgrade added it to
        // ecg_parameters.
        Cursor c = resolver.query(Archive.EcgParameters.CONTENT_URI, new String[]{"record_id", "json"}, null, null, "record_id");
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void unknownUriIsRefused() {
        // A path under the provider's authority that matches none of its URIs.
        Uri unknown = Uri.parse("content://" + Archive.AUTHORITY + "/nothing");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        // The Defaults URI refuses inserts; its row is changed through update instead.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Archive.Defaults.CONTENT_URI, new ContentValues()));
    }
}
