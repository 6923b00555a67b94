// Stand-in for scp.ScpReader of an outside SCP-ECG reader (not served by Maven Central). Reads the sections
// ScpRecordFile uses: 0 (pointers), 1 (header tags, read by scpinfo.*), 3 (lead definitions) and 6 (rhythm
// data), for uncompressed lead data only: no Huffman section 2, no difference coding.
package scp;

import codec.DecodingStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor parses everything at once from the whole stream, wrapped in a buffer with the
 * stream's byte order: it maps each section of nonzero length to a zero-based offset, keeps
 * section 1 tag values by number until tag 255, takes each lead's sample count and code from
 * section 3, then the interval and per-lead 16-bit samples from section 6; the getters return its
 * arrays.
 */
public class ScpReader {
    private static final Map<Integer, String> LEAD_NAMES = new HashMap<>();

    static {
        String[] names = {"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"};
        for (int i = 0; i < names.length; i++) LEAD_NAMES.put(i + 1, names[i]);
        LEAD_NAMES.put(61, "III");
        LEAD_NAMES.put(62, "aVR");
        LEAD_NAMES.put(63, "aVL");
        LEAD_NAMES.put(64, "aVF");
    }

    private final ByteBuffer data;
    private final Map<Integer, Integer> sections = new HashMap<>();
    private final Map<Integer, byte[]> tags = new HashMap<>();
    private int[] leadCodes = new int[0];
    private long[] sampleCounts = new long[0];
    private String[] labels = new String[0];
    private int sampleInterval;
    private short[][] samples;

    /** With headersOnly the lead samples are not read. */
    public ScpReader(DecodingStream in, boolean headersOnly) throws IOException {
        data = ByteBuffer.wrap(in.readAll()).order(in.order());
        if (data.capacity() < 22 || data.capacity() < data.getInt(2))
            throw new EOFException("SCP record shorter than its length field");
        for (int p = 22; p + 10 <= 6 + data.getInt(10); p += 10) {
            if (data.getInt(p + 2) > 0) sections.put(data.getShort(p) & 0xFFFF, data.getInt(p + 6) - 1);
        }
        if (sections.containsKey(2)) throw new IOException("Huffman-coded SCP data is not supported");
        Integer s1 = sections.get(1);
        if (s1 != null) {
            int end = s1 + data.getInt(s1 + 4);
            for (int p = s1 + 16; p + 3 <= end && (data.get(p) & 0xFF) != 255; p += 3 + (data.getShort(p + 1) & 0xFFFF)) {
                byte[] value = new byte[data.getShort(p + 1) & 0xFFFF];
                data.position(p + 3);
                data.get(value);
                tags.put(data.get(p) & 0xFF, value);
            }
        }
        Integer s3 = sections.get(3);
        if (s3 == null) throw new IOException("SCP record without lead definitions");
        int count = data.get(s3 + 16) & 0xFF;
        leadCodes = new int[count];
        sampleCounts = new long[count];
        labels = new String[count];
        for (int i = 0; i < count; i++) {
            int p = s3 + 18 + i * 9;
            sampleCounts[i] = (data.getInt(p + 4) & 0xFFFFFFFFL) - (data.getInt(p) & 0xFFFFFFFFL) + 1;
            leadCodes[i] = data.get(p + 8) & 0xFF;
            labels[i] = LEAD_NAMES.containsKey(leadCodes[i]) ? LEAD_NAMES.get(leadCodes[i]) : "";
        }
        Integer s6 = sections.get(6);
        if (s6 == null) return;
        sampleInterval = data.getShort(s6 + 18) & 0xFFFF;
        if (data.get(s6 + 20) != 0) throw new IOException("difference-coded SCP data is not supported");
        if (headersOnly) return;
        samples = new short[count][];
        data.position(s6 + 22 + count * 2);
        for (int i = 0; i < count; i++) {
            samples[i] = new short[(data.getShort(s6 + 22 + i * 2) & 0xFFFF) / 2];
            data.asShortBuffer().get(samples[i]);
            data.position(data.position() + samples[i].length * 2);
        }
    }

    /** The value of a section 1 tag, null when the record lacks it. */
    public byte[] getTag(int tag) {
        return tags.get(tag);
    }

    public int getLeadCount() {
        return leadCodes.length;
    }

    public int[] getLeadCodes() {
        return leadCodes;
    }

    /** The standard name of each lead, empty for a lead code without one. */
    public String[] getLabels() {
        return labels;
    }

    public long[] getSampleCounts() {
        return sampleCounts;
    }

    /** Microseconds between samples. */
    public int getSampleInterval() {
        return sampleInterval;
    }

    public short[][] getSamples() {
        return samples;
    }
}
