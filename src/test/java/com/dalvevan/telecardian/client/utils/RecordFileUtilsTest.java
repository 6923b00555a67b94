/*
 * Round-trips ECG records through RecordFileUtils.openRecordFile: a BSE file written by
 * BseRecordFile, an SCP-ECG file built byte by byte in scpRecord, truncated copies of both, and
 * sample records opened by resource name. Each test checks what the opened RecordFile reports
 * (samples, channel count, lead names, sample total, duration, time and patient data) against what
 * went in. scpRecord is public and static so other tests can build the same file.
 */
package com.dalvevan.telecardian.client.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs.FileCorruptedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordFileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The recording path's writer, then the app's opener: same samples, leads, patient and times. */
    @Test
    public void bseRecordWrittenThenOpened() {
        String path = new File(context.getCacheDir(), "written.bse").getPath();
        int[] ch0 = new int[2500], ch1 = new int[2500];
        for (int i = 0; i < ch0.length; i++) {
            // Every 250th sample, once a second at 250 Hz, is a 1000 peak over a small i % 7
            // pattern; channel 1 is the negative of channel 0, so swapped channels would fail.
            ch0[i] = i % 250 == 0 ? 1000 : i % 7;
            ch1[i] = -ch0[i];
        }
        Date time = new Date(1700000000000L);
        PatientInfo patient = new PatientInfo();
        patient.name = "Test Patient";
        BseRecordFile out = new BseRecordFile(context, path, 65280);
        out.setChannelCount(2);
        out.setSampleRate(250);
        out.setFlagT(true);
        out.setRecordTime(time);
        out.setPatientInfo(patient);
        // Written in two calls, 1000 samples at offset 0 and then the remaining 1500 at offset
        // 1000, so the read-back also checks that the second write continues the first.
        out.writeEcgSamples(Arrays.asList(ch0, ch1), 0, 1000);
        out.writeEcgSamples(Arrays.asList(Arrays.copyOfRange(ch0, 1000, 2500), Arrays.copyOfRange(ch1, 1000, 2500)), 1000, 1500);
        out.flush();
        out.close();

        RecordFile in = RecordFileUtils.openRecordFile(context, path);
        int[] read = new int[2500];
        // Copies channel 1 from sample 0; the returned count must be all 2500 samples.
        assertEquals(2500, in.copyEcgChannel(0, 1, read, 2500));
        assertArrayEquals(ch1, read);
        assertEquals(2, in.getChannelCount());
        assertEquals("Ch1", in.getLeadName(0));
        assertEquals(2500, in.getSampleTotal());
        // 2500 samples at 250 Hz are ten seconds, so the duration is in milliseconds.
        assertEquals(10000, in.getDuration());
        assertEquals(time, in.getTimestamp());
        assertEquals("Test Patient", in.getPatientInfo().name);
        in.close();
    }

    /** Eight stored leads (I, II, V1-V6) open as twelve, III to aVF derived from I and II. */
    @Test
    public void scpRecordOpened() throws IOException {
        File file = new File(context.getCacheDir(), "made.scp");
        Files.write(file.toPath(), scpRecord());
        RecordFile in = RecordFileUtils.openRecordFile(context, file.getPath());
        int[] lead = new int[100];
        assertEquals(12, in.getChannelCount());
        assertEquals("III", in.getLeadName(2));
        // III is II minus I, and stored leads hold 10 * k + i, so at sample 5 that is 15 - 5 = 10.
        assertEquals(100, in.copyEcgChannel(0, 2, lead, 100));
        assertEquals(10, lead[5]);
        // Channel 6 is V1, the third stored lead (k = 2), so sample 5 holds 10 * 2 + 5 = 25.
        assertEquals(100, in.copyEcgChannel(0, 6, lead, 100));
        assertEquals(25, lead[5]);
        // The 2000 microsecond sample interval in section 6 gives 500 Hz, and 100 samples at that
        // rate last 200 ms.
        assertEquals(500, in.getSampleRate());
        assertEquals(200, in.getDuration());
        assertEquals("Doe Ann", in.getPatientInfo().name);
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month,
        // matching the date and time tags written in section 1.
        assertEquals(new Date(2024 - 1900, 0, 2, 3, 4, 5), in.getTimestamp());
    }

    /** A file cut short does not open. */
    @Test
    public void truncatedFilesDoNotOpen() throws IOException {
        File scp = new File(context.getCacheDir(), "cut.scp");
        // Cut at 300 bytes, the file ends inside section 6's sample data.
        Files.write(scp.toPath(), Arrays.copyOf(scpRecord(), 300));
        assertThrows(IOException.class, () -> RecordFileUtils.openRecordFile(context, scp.getPath()));
        // Rerun to recreate written.bse, whose first 22 bytes become the truncated BSE file.
        bseRecordWrittenThenOpened();
        File bse = new File(context.getCacheDir(), "cut.bse");
        Files.write(bse.toPath(), Arrays.copyOf(Files.readAllBytes(new File(context.getCacheDir(), "written.bse").toPath()), 22));
        assertThrows(FileCorruptedException.class, () -> RecordFileUtils.openRecordFile(context, bse.getPath()));
    }

    /** The sample records ship as raw resources and open by their names. */
    @Test
    public void sampleRecordsOpenByName() {
        for (String name : new String[]{"sample_rec", "sample_rec_0", "sample_rec_1", "sample_rec_2", "sample_rec_3"}) {
            RecordFile in = RecordFileUtils.openRecordFile(context, name);
            assertEquals(10000, in.getDuration());
            in.close();
        }
    }

    /** SCP-ECG sections 0, 1, 3 and 6: lead k holds 10 * k + sample index. */
    public static byte[] scpRecord() {
        // Little-endian, as SCP-ECG stores its numbers; the 2000-byte buffer is more than the
        // record needs, and the array is cut at the final position.
        ByteBuffer b = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);
        // Section 6's length is its 16-byte header, 6 bytes of amplitude, interval and encoding
        // fields, 16 bytes of per-lead byte counts and 8 leads of 200 bytes each.
        int[] ids = {0, 1, 3, 6}, starts = {6, 62, 110, 200}, lengths = {56, 48, 90, 16 + 6 + 16 + 8 * 200};
        for (int s = 0; s < 4; s++) {
            // Each section header gets its id at start + 2 and its length at start + 4. Section
            // 0's pointer table, from offset 22, lists the id, the length and a 1-based start
            // index, hence starts[s] + 1.
            b.putShort(starts[s] + 2, (short) ids[s]).putInt(starts[s] + 4, lengths[s]);
            b.putShort(22 + s * 10, (short) ids[s]).putInt(24 + s * 10, lengths[s]).putInt(28 + s * 10, starts[s] + 1);
        }
        b.position(62 + 16);
        // Section 1 tags are a tag byte, a 2-byte length and the value: last name and first name,
        // then tag 25 for the date and tag 26 for the time, ended by tag 255 with length 0.
        b.put((byte) 0).putShort((short) 4).put("Doe\0".getBytes()).put((byte) 1).putShort((short) 4).put("Ann\0".getBytes());
        b.put((byte) 25).putShort((short) 4).putShort((short) 2024).put((byte) 1).put((byte) 2);
        b.put((byte) 26).putShort((short) 3).put((byte) 3).put((byte) 4).put((byte) 5).put((byte) 255).putShort((short) 0);
        b.position(110 + 16);
        // Section 3 declares 8 leads; each then gives starting sample 1, ending sample 100 and
        // lead code k + 1, for I, II and V1 to V6.
        b.put((byte) 8).put((byte) 4);
        for (int k = 0; k < 8; k++) b.putInt(1).putInt(100).put((byte) (k + 1));
        b.position(200 + 16);
        // The amplitude multiplier and the sample interval in microseconds come first, then two
        // zero bytes for encoding and compression, followed by each lead's 200 data bytes (100
        // shorts).
        b.putShort((short) 5000).putShort((short) 2000).put((byte) 0).put((byte) 0);
        for (int k = 0; k < 8; k++) b.putShort((short) 200);
        for (int k = 0; k < 8; k++) for (int i = 0; i < 100; i++) b.putShort((short) (10 * k + i));
        // The file's total length goes at offset 2, after the leading CRC field, once the position
        // marks the end.
        b.putInt(2, b.position());
        return Arrays.copyOf(b.array(), b.position());
    }
}
