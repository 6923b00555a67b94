// Stand-in for scpinfo.ScpPatientSection of an outside SCP-ECG reader (not served by Maven Central): the
// patient fields of SCP-ECG section 1 as text, "" when absent. SCP-ECG has no address tags, so those are "".
package scpinfo;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import scp.ScpReader;

public class ScpPatientSection {
    private final ScpReader reader;

    public ScpPatientSection(ScpReader reader) {
        this.reader = reader;
    }

    static String text(ScpReader reader, int tag) {
        byte[] v = reader.getTag(tag);
        return v == null ? "" : new String(v, StandardCharsets.ISO_8859_1).replaceAll("(?s)\u0000.*", "");
    }

    /** A date tag (year 2 bytes, month, day) as yyyy/MM/dd, "" when absent. */
    static String date(ScpReader reader, int tag) {
        byte[] v = reader.getTag(tag);
        return v == null || v.length < 4 ? ""
                : String.format(Locale.ROOT, "%04d/%02d/%02d", (v[0] & 0xFF) | (v[1] & 0xFF) << 8, v[2], v[3]);
    }

    private String number(int tag) {
        byte[] v = reader.getTag(tag);
        return v == null || v.length < 2 ? "" : Integer.toString((v[0] & 0xFF) | (v[1] & 0xFF) << 8);
    }

    public String getLastName() { return text(reader, 0); }

    public String getFirstName() { return text(reader, 1); }

    public String getIdCode() { return text(reader, 2); }

    /** Tag 3, the second last name. */
    public String getMiddleName() { return text(reader, 3); }

    public String getBirthDate() { return date(reader, 5); }

    public String getHeight() { return number(6); }

    public String getWeight() { return number(7); }

    /** Tag 8: 1 male, 2 female. */
    public String getGender() {
        byte[] v = reader.getTag(8);
        return v == null || v.length == 0 ? "" : v[0] == 1 ? "M" : v[0] == 2 ? "F" : "";
    }

    /** Tag 13, diagnosis or referral indication. */
    public String getNote() { return text(reader, 13); }

    /** Tag 35, free-text medical history. */
    public String getExtra() { return text(reader, 35); }

    public String getStreet() { return ""; }

    public String getCity() { return ""; }

    public String getState() { return ""; }

    public String getCountry() { return ""; }

    public String getPostalCode() { return ""; }

    public String getAddressExtra() { return ""; }
}
