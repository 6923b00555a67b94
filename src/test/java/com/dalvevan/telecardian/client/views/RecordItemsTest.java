/*
 * Checks that the record preview's strip adapter, given a 300 s single-channel BSE record written
 * here, sizes its pages so a group of strips spans the whole record. The record is written with
 * BseRecordFile, flushed and closed, then reopened through RecordFileUtils before the adapter sees
 * it.
 */
package com.dalvevan.telecardian.client.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Date;

/** The preview's strip list. */
@RunWith(RobolectricTestRunner.class)
public class RecordItemsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 5 min record at the narrow list's coarsest speed fills one page of strips exactly. */
    @Test
    public void narrowCoarsestPageSpansRecord() {
        File file = new File(context.getCacheDir(), "long.bse");
        BseRecordFile out = new BseRecordFile(context, file.getPath(), 65280);
        out.setChannelCount(1);
        out.setSampleRate(250);
        out.setFlagT(true);
        out.setRecordTime(new Date(1700000000000L));
        // The samples are all zero; only how many there are matters here.
        int[] ch = new int[2500];
        // Thirty blocks of 2500 samples, each written at offset s*250 samples for s = 0, 10, …,
        // 290. That makes 75000 samples, or 300 s at 250 Hz.
        for (int s = 0; s < 300; s += 10) out.writeEcgSamples(Collections.singletonList(ch), s * 250, ch.length);
        // Flushing and closing before the reopen below ensures the reader finds every block on
        // disk.
        out.flush();
        out.close();
        RecordFile record = RecordFileUtils.openRecordFile(context, file.getPath());

        RecordItemRecyclerViewAdapter adapter = new RecordItemRecyclerViewAdapter();
        adapter.setViewMode(2);
        adapter.setDataProcessor(record);
        adapter.setSpeedIndex(2);
        // 300000 equals the record's 300 s times 1000, so the product of the two page counts must
        // span the record exactly.
        assertEquals(300000, adapter.getCountPerNPage(2) * adapter.getCountPerPage());
        record.close();
    }
}
