/*
 * Writes small BSE records with writeRecord, imports them with ArchiveImporter.importFile, and
 * reads the archive back through the Patients, Invs and Records content URIs using query. The
 * tests cover a single import, repeated and truncated imports, and the sample records.
 */
package com.dalvevan.telecardian.client.controllers.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** Record files into the archive through ArchiveImporter, rows read back through the provider's URIs. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveImporterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every query in these tests goes through this resolver of the test application.
     */
    private final ContentResolver resolver = context.getContentResolver();

    /** A 10 s, one-channel record written the way the recording path writes it. */
    public static Uri writeRecord(Context context, File file, String patient, long recordId) {
        PatientInfo info = new PatientInfo();
        info.name = patient;
        info.doctor = "Dr Lee";
        BseRecordFile out = new BseRecordFile(context, file.getPath(), 65280);
        // One channel at 250 Hz, so the 2500 samples below make exactly 10 s, the duration
        // recordImportedAndReadBack expects.
        out.setChannelCount(1);
        out.setSampleRate(250);
        out.setFlagT(true);
        out.setRecordTime(new Date(1700000000000L));
        out.setPatientInfo(info);
        // The record id shows up as the Invs row's rec_no, which the first test checks as 11.
        out.getAdditionalInfo().setRecordId(recordId);
        // One channel of 2500 zero samples, starting at sample 0.
        out.writeEcgSamples(Collections.singletonList(new int[2500]), 0, 2500);
        // flush comes before close so that buffered samples reach the file.
        out.flush();
        out.close();
        // A file URI. Its string form is what importFile receives and what the Invs row keeps as
        // file_name.
        return Uri.fromFile(file);
    }

    /**
     * Moves to the first row so callers can read columns by projection index. Callers close the
     * cursor.
     */
    private Cursor query(Uri uri, String... projection) {
        Cursor c = resolver.query(uri, projection, null, null, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void recordImportedAndReadBack() {
        Uri uri = writeRecord(context, new File(context.getCacheDir(), "a.bse"), "Ann", 11);
        ArchiveImporter.importFile(context, uri.toString(), false);

        // Expects one patient row named Ann with one record.
        Cursor c = query(Archive.Patients.CONTENT_URI, "name", "record_count");
        assertEquals(1, c.getCount());
        assertEquals("Ann", c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
        c = query(Archive.Invs.CONTENT_URI, "file_name", "name", "duration", "rec_no");
        assertEquals(1, c.getCount());
        // file_name keeps the URI string exactly as passed in, not a plain path.
        assertEquals(uri.toString(), c.getString(0));
        assertEquals("Ann", c.getString(1));
        // 2500 samples / 250 Hz = 10 s.
        assertEquals(10, c.getInt(2));
        assertEquals(11, c.getLong(3));
        c.close();
    }

    /** A second import of the same record adds no rows; a truncated file is not imported. */
    @Test
    public void duplicateAndTruncatedImports() throws Exception {
        File file = new File(context.getCacheDir(), "b.bse");
        Uri uri = writeRecord(context, file, "Bob", 12);
        ArchiveImporter.importFile(context, uri.toString(), false);
        // This second import of the same file must leave the counts unchanged.
        ArchiveImporter.importFile(context, uri.toString(), false);
        File cut = new File(context.getCacheDir(), "cut.bse");
        // Keeps only the first 22 bytes of the valid file, for which importFile must return -1.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), 22));
        assertEquals(-1, ArchiveImporter.importFile(context, cut.getPath(), false));

        // Still one patient with one record and a single Records row, so neither the repeat nor
        // the cut file added anything.
        Cursor c = query(Archive.Patients.CONTENT_URI, "record_count");
        assertEquals(1, c.getCount());
        assertEquals(1, c.getInt(0));
        c.close();
        c = query(Archive.Records.CONTENT_URI, "_id");
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void sampleRecordsImportedOnFirstRun() {
        // The sample set must produce five Invs rows.
        RecordFileUtils.importSampleRecords(context);
        Cursor c = query(Archive.Invs.CONTENT_URI, "file_name");
        assertEquals(5, c.getCount());
        c.close();
    }
}
