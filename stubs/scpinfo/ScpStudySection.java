// Stand-in for scpinfo.ScpStudySection of an outside SCP-ECG reader (not served by Maven Central): the
// acquisition fields of SCP-ECG section 1 as text.
package scpinfo;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import scp.ScpReader;

public class ScpStudySection {
    private final ScpReader reader;

    public ScpStudySection(ScpReader reader) {
        this.reader = reader;
    }

    public String getDoctor() { return ScpPatientSection.text(reader, 20); }

    public String getInstitution() { return ScpPatientSection.text(reader, 16); }

    public String getDepartment() { return ScpPatientSection.text(reader, 18); }

    /** Tag 30, free text. */
    public String getComment() { return ScpPatientSection.text(reader, 30); }

    public String getDate() { return ScpPatientSection.date(reader, 25); }

    /** Tag 26 (hour, minute, second) as HH:mm:ss. */
    public String getTime() {
        byte[] v = reader.getTag(26);
        return v == null || v.length < 3 ? "" : String.format(Locale.ROOT, "%02d:%02d:%02d", v[0], v[1], v[2]);
    }

    /** "1" when the filter bit map (tag 29) has the baseline filter bit (3). */
    public String getPulseAdc() { return filterBit(8); }

    /** "1" when the filter bit map (tag 29) has a mains notch filter bit (0 or 1). */
    public String getPulseEcg() { return filterBit(3); }

    private String filterBit(int mask) {
        byte[] v = reader.getTag(29);
        return v != null && v.length > 0 && (v[0] & mask) != 0 ? "1" : "0";
    }

    /** The model description in tag 14, the acquiring device. */
    public String getRecorderModel() {
        byte[] v = reader.getTag(14);
        return v == null || v.length < 14 ? "" : new String(v, 8, 6, StandardCharsets.ISO_8859_1).replaceAll("(?s)\u0000.*", "");
    }

    /** The serial number in tag 14: the string after the analysing program revision. */
    public String getRecorderSerialNo() {
        byte[] v = reader.getTag(14);
        if (v == null || v.length < 36) return "";
        int start = 36 + (v[35] & 0xFF);
        return start >= v.length ? "" : new String(v, start, v.length - start, StandardCharsets.ISO_8859_1).replaceAll("(?s)\u0000.*", "");
    }
}
