/*
 * Checks the print report's content under Robolectric in two ways. One checks how print attributes
 * are applied to a `PrintContent`. The other writes small one-channel 250 Hz records to the cache,
 * opens them through `RecordFileUtils`, and lays out the first A4 page for an interval.
 * `oneChannelRecord` fixes the channel count, sample rate and record time, so headings and tables
 * depend only on the samples and bike data each test writes. `firstA4Page` builds the report,
 * applies A4 at 300 dpi with no margins, and gets page 0 from the adapter for inspection.
 */
package com.dalvevan.telecardian.client.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.structs.BikeDataStructImp;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The print report's page metrics and tables. */
@RunWith(RobolectricTestRunner.class)
public class PrintContentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A Letter page with margins fits the printable limits: the same attributes again are no change. */
    @Test
    public void sameAttributesNoRelayout() {
        // An empty `PrintContent` is enough here: only the attribute handling is under test.
        PrintContent pc = new PrintContent(context);
        PrintAttributes letter = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("id", "label", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(250, 250, 250, 250)).build();
        // The first application changes the page metrics and reports true. Applying equal
        // attributes again must report false, so no new layout is asked for.
        assertTrue(PrintCustomContent.applyPrintAttributes(pc, letter));
        assertFalse(PrintCustomContent.applyPrintAttributes(pc, letter));
    }

    /** A bike test's title page: rest and recovery labels stand in the step column, power beside them. */
    @Test
    public void bikeTableColumns() {
        File file = new File(context.getCacheDir(), "bike.bse");
        BseRecordFile out = oneChannelRecord(file);
        out.setBikeIncluded(true);
        BikeData[] bike = new BikeData[9];
        for (int i = 0; i < bike.length; i++) {
            BikeDataStructImp b = new BikeDataStructImp();
            // Entries 0 to 2 are step 0, entries 3 to 5 are step 1 with target power 50, and
            // entries 6 to 8 are step -1. The table is expected to collapse these runs into one
            // row per step.
            b.mStep = i < 3 ? 0 : i < 6 ? 1 : -1;
            b.mDestPower = b.mStep == 1 ? 50 : 0;
            bike[i] = b;
        }
        // This is 9 seconds of zero samples at 250 Hz, which gives the record an ECG body to go
        // with the bike data.
        int[] ch = new int[9 * 250];
        out.writeEcgSamples(Collections.singletonList(ch), 0, ch.length);
        out.writeBikeData(bike, 0, bike.length);
        out.flush();
        out.close();

        RecordFile record = RecordFileUtils.openRecordFile(context, file.getPath());
        // The title page carries the bike table, so `titlePage` is true here and false in the
        // heading test.
        TableLayout table = firstA4Page(record, new Interval(0, 7000), true).findViewById(R.id.bikeTable);
        String[][] cells = new String[table.getChildCount()][];
        for (int i = 0; i < cells.length; i++)
            cells[i] = new String[]{((TextView) table.getChildAt(i).findViewById(R.id.col_step)).getText().toString(),
                    ((TextView) table.getChildAt(i).findViewById(R.id.col_power)).getText().toString()};
        // Expected rows: step 0 shows the rest label with power 0, step 1 shows "1" and 50, and
        // step -1 shows the recovery label with an empty power cell.
        assertEquals(Arrays.deepToString(new String[][]{{context.getString(R.string.table_rest), "0"}, {"1", "50"},
                {context.getString(R.string.table_recovery), ""}}), Arrays.deepToString(cells));
        record.close();
    }

    /** A 250 Hz record's page for samples 500 to 2000: the heading gives the start 2 s in and a 6 s period. */
    @Test
    public void ecgPageHeadingInSeconds() {
        File file = new File(context.getCacheDir(), "plain.bse");
        BseRecordFile out = oneChannelRecord(file);
        // This is 10 s of samples, so the 500 to 2000 interval lies fully inside the record.
        int[] ch = new int[10 * 250];
        out.writeEcgSamples(Collections.singletonList(ch), 0, ch.length);
        out.flush();
        out.close();

        RecordFile record = RecordFileUtils.openRecordFile(context, file.getPath());
        TextView heading = firstA4Page(record, new Interval(500, 2000), false).findViewById(R.id.shortDescription);
        // The start is 500 / 250 = 2 s after the record time, which is 2000 ms added. The time is
        // formatted without a locale's digits so the string compares exactly.
        String start = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(1700000000000L + 2000));
        // The period is (2000 - 500) / 250 = 6 s, so the whole-second "6" fills the time-period
        // pattern in parentheses after the start.
        assertEquals(start + " (" + context.getString(R.string.pattern_time_period, "6") + ")", heading.getText().toString());
        record.close();
    }

    /** A one-channel 250 Hz record being written to file, recorded at a fixed time. */
    private BseRecordFile oneChannelRecord(File file) {
        // The writer is returned still open. Callers write samples and must flush and close it
        // before `RecordFileUtils` can read the file.
        BseRecordFile out = new BseRecordFile(context, file.getPath(), 65280);
        out.setChannelCount(1);
        out.setSampleRate(250);
        out.setRecordTime(new Date(1700000000000L));
        return out;
    }

    /** The first printed page of the record's interval, laid out on A4 with no margins. */
    private View firstA4Page(RecordFile record, Interval interval, boolean titlePage) {
        // The arguments 10f and 25f are the same values the viewer tests use for their reports.
        PrintContent pc = AppUtils.buildPrintContent(context, record, 0,
                new ArrayList<>(Collections.singletonList(interval)), 10f, 25f, titlePage, false);
        // The attributes are applied before the adapter is asked for a page, so the page is laid
        // out for A4 at 300 dpi with no margins.
        PrintCustomContent.applyPrintAttributes(pc, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("id", "label", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        return pc.getAdapter().getView(0, new FrameLayout(context), 1, -1);
    }
}
