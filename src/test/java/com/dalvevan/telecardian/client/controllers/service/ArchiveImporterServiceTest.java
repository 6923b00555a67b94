/*
 * Feeds the archive importer service a folder of two records, checks that enqueueWork scheduled
 * the job, and then runs the work on the test thread. The records are written with
 * ArchiveImporterTest.writeRecord into the cache directory, and the import result is read from the
 * patients table through the content provider.
 */
package com.dalvevan.telecardian.client.controllers.service;

import static org.junit.Assert.assertEquals;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dalvevan.telecardian.client.controllers.db.ArchiveImporterTest;
import com.dalvevan.telecardian.client.models.db.Archive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The scheduled job is only checked here; the same work intent is then passed to onHandleWork of a
 * service Robolectric sets up, so the import runs synchronously.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveImporterServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A folder queued as the archive screen queues it; the job imports every record in it. */
    @Test
    public void folderImported() {
        File folder = new File(context.getCacheDir(), "folder");
        folder.mkdirs();
        ArchiveImporterTest.writeRecord(context, new File(folder, "1.bse"), "Ann", 21);
        ArchiveImporterTest.writeRecord(context, new File(folder, "2.bse"), "Bob", 22);
        // The work carries the folder as a file URI string under "URI", as the archive screen
        // queues it.
        Intent work = new Intent().putExtra("URI", Uri.fromFile(folder).toString());
        ArchiveImporterService.enqueueWork(context, work);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The job id 1000 pending in the scheduler must name ArchiveImporterService.
        assertEquals(ArchiveImporterService.class.getName(), scheduler.getPendingJob(1000).getService().getClassName());

        Robolectric.setupService(ArchiveImporterService.class).onHandleWork(work);
        // Sorted by name, the rows are Ann then Bob, so the last row is Bob, with the one record
        // imported from 2.bse.
        Cursor c = context.getContentResolver().query(Archive.Patients.CONTENT_URI, new String[]{"name", "record_count"}, null, null, "name");
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("Bob", c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }
}
