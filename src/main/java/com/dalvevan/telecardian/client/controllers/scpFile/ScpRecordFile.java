package com.dalvevan.telecardian.client.controllers.scpFile;

import android.os.Handler;
import android.util.SparseIntArray;

import com.dalvevan.telecardian.client.controllers.ElectrodeUtils;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.AdditionalInfo;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.SimpleAdditionalInfo;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.utils.ByteSourceStream;
import com.dalvevan.utils.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import codec.DecodingStream;

import scp.ScpReader;

import scpinfo.ScpPatientSection;
import scpinfo.ScpStudySection;

public class ScpRecordFile implements RecordFile {

    /**
     * Maps SCP lead codes to channel slots in the order I, II, III, aVR, aVL, aVF, V1 to V6 (slots
     * 0 to 11); leads with codes not listed get no slot and are never served by copyEcgChannel.
     */
    private final static SparseIntArray leadCodeMap;

    private PatientInfo patientInfo = new PatientInfo();
    private Date recordTime = new Date();
    private String recorderModel;
    private String recorderSerialNo;
    private String comment;
    /**
     * Reads the outer fields at call time rather than copying them, so later changes to conclusion
     * and the other fields show through; the record id is the record time in milliseconds, or 0
     * when there is none.
     */
    private AdditionalInfo additionalInfo = new ScpSimpleAdditionalInfo() {
        @Override
        public String getComment() {
            return ScpRecordFile.this.comment;
        }

        @Override
        public long getRecordId() {
            return ScpRecordFile.this.recordTime != null ? ScpRecordFile.this.recordTime.getTime() : 0;
        }

        @Override
        public String getRecorderModel() {
            return ScpRecordFile.this.recorderModel;
        }

        @Override
        public String getRecorderSerialNo() {
            return ScpRecordFile.this.recorderSerialNo;
        }

        @Override
        public String getConclusion() {
            return ScpRecordFile.this.conclusion;
        }

        @Override
        public void setConclusion(String conclusion) {
            ScpRecordFile.this.conclusion = conclusion;
        }
    };

    static {
        leadCodeMap = new SparseIntArray();

        leadCodeMap.put(1, 0); // I
        leadCodeMap.put(2, 1); // II
        leadCodeMap.put(3, 6); // V1
        leadCodeMap.put(4, 7); // V2
        leadCodeMap.put(5, 8); // V3
        leadCodeMap.put(6, 9); // V4
        leadCodeMap.put(7, 10); // V5
        leadCodeMap.put(8, 11); // V6

        leadCodeMap.put(61, 2); // III
        leadCodeMap.put(62, 3); // aVR
        leadCodeMap.put(63, 4); // aVL
        leadCodeMap.put(64, 5); // aVF
    }


    private ScpReader ecgReader;
    /**
     * Slot to reader lead position, filled by the constructor from leadCodeMap.
     */
    private SparseIntArray leadIndex = new SparseIntArray();
    /**
     * Built on the first getLeadName call and then cached.
     */
    private String[] leadNames;
    private String conclusion = "";
    private String fileName;
    private int pulse;
    private boolean derived2, derived3, derived4, derived5;

    public ScpRecordFile(String fileName, int resolution) {
        this.fileName = fileName;
        try {
            // Any failure here or while parsing the sections below reaches the catch and is
            // rethrown unchanged.
            ecgReader = new ScpReader(new DecodingStream(new ByteSourceStream(new RandomAccessFile(new File(AppUtils.toUri(fileName).getPath()), "r")), false), false);

            ScpPatientSection patientRecord = new ScpPatientSection(ecgReader);
            ScpStudySection studyRecord = new ScpStudySection(ecgReader);

            patientInfo.name =
                    joinNonEmpty(" ", patientRecord.getLastName(), patientRecord.getFirstName(), patientRecord.getMiddleName());
            patientInfo.height = FileUtils.parseInt(patientRecord.getHeight(), 0);
            patientInfo.weight = FileUtils.parseInt(patientRecord.getWeight(), 0);
            // Only the first character counts: F or f gives 1 and anything else gives 0; an absent
            // or empty gender leaves the default.
            if (patientRecord.getGender() != null && patientRecord.getGender().length() > 0)
                patientInfo.gender = Character.toString(patientRecord.getGender().charAt(0)).compareToIgnoreCase("F") == 0 ? 1 : 0;
            patientInfo.idCode = patientRecord.getIdCode();
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT);
            try {
                // An unparseable birth date is logged and birthdate keeps its default.
                patientInfo.birthdate = df.parse(patientRecord.getBirthDate());

            } catch (ParseException e) {
                e.printStackTrace();
            }
            patientInfo.address = joinNonEmpty(", ",
                    patientRecord.getStreet(), patientRecord.getCity(), patientRecord.getState(), patientRecord.getCountry(),
                    patientRecord.getPostalCode(), patientRecord.getAddressExtra());
            patientInfo.note = patientRecord.getNote();
            patientInfo.extra = patientRecord.getExtra();

            patientInfo.doctor = studyRecord.getDoctor();
            patientInfo.organization = joinNonEmpty(", ", studyRecord.getInstitution(), studyRecord.getDepartment());

            // Values other than exactly "1" leave their bit clear; both flags set give 9.
            pulse = 0;
            if (studyRecord.getPulseAdc().equals("1")) pulse |= 8;
            if (studyRecord.getPulseEcg().equals("1")) pulse |= 1;

            df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT);
            try {
                // Date and time are joined with a space to fit the pattern; on a parse failure
                // recordTime keeps the Date created with the object.
                recordTime = df.parse(studyRecord.getDate() + " " + studyRecord.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }

            recorderModel = studyRecord.getRecorderModel();
            recorderSerialNo = studyRecord.getRecorderSerialNo();
            comment = studyRecord.getComment();

            // Derived channels are considered only with more than two leads and a non-empty first
            // label, the same label test that makes getRecordingMode return 2; the loop below
            // clears each flag whose lead is present.
            if (ecgReader.getLeadCount() > 2 && !ecgReader.getLabels()[0].isEmpty()) {
                // may be derived channels
                derived2 = derived3 = derived4 = derived5 = true;
            }

            // collect electrodes
            leadIndex.clear();
            for (int i = 0; i < ecgReader.getLeadCount(); i++) {
                // -1 marks lead codes without a slot, and such leads are skipped; a later lead
                // with the same slot replaces an earlier one.
                int slot = leadCodeMap.get(ecgReader.getLeadCodes()[i], -1);
                if (slot >= 0)
                    leadIndex.put(slot, i);

                if (ecgReader.getLeadCodes()[i] == 61)
                    derived2 = false;
                if (ecgReader.getLeadCodes()[i] == 62)
                    derived3 = false;
                if (ecgReader.getLeadCodes()[i] == 63)
                    derived4 = false;
                if (ecgReader.getLeadCodes()[i] == 64)
                    derived5 = false;
            }
        } catch (Throwable t) {
            // The throw keyword satisfies the compiler; sneakyThrow itself never returns.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchecked, keeping its original type
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * SparseIntArray.get returns 0 for a missing key, so a slot with no lead, such as a derived
     * channel, resolves to the reader's first lead.
     */
    private int leadIndexOf(int code) {
        return leadIndex.get(code);
    }

    /**
     * Trims each part, drops null and blank ones, and puts sep only between kept parts: sep ", "
     * with "A ", null, "" and "B" gives "A, B", and all-empty input gives "".
     */
    private String joinNonEmpty(String sep, String... args) {
        StringBuilder ret = new StringBuilder();
        for (String s : args) {
            if (s == null) continue;
            s = s.trim();
            if (s.equals("")) continue;
            if (ret.length() != 0) ret.append(sep);
            ret.append(s);
        }
        return ret.toString();
    }

    @Override
    public AdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Beats, bike data, battery and signal-state queries return fixed null, zero or false values
     * for this file.
     */
    @Override
    public List getBeats() {
        return null;
    }

    @Override
    public int getBeatCount() {
        return 0;
    }

    @Override
    public BikeData getLastBikeData() {
        return null;
    }

    @Override
    public List getBikeSamples() {
        return null;
    }

    @Override
    public BikeParameters getParameters() {
        return null;
    }

    @Override
    public void setBikeParameters(BikeParameters params) {

    }

    @Override
    public boolean hasBikeData() {
        return false;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return null;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public boolean isEcgConnected() {
        return false;
    }

    @Override
    public boolean isSignalValid() {
        return false;
    }

    @Override
    public float getVoltageScale() {
        return 1000f;
    }

    @Override
    public Date getTimestamp() {
        return recordTime;
    }

    @Override
    public int copyElectrodesStatus(int sample, SignalDataProcessor.ElectrodesStatus[] buffer, int startIndex) {
        return 0;
    }

    @Override
    public int copyLeadOff(int sample, int count, boolean[] buffer, int startIndex) {
        return ElectrodeUtils.getElectrodeFlags(this, sample, count, buffer, startIndex);
    }

    @Override
    public int copyBikeData(int sample, BikeData[] buffer, int startIndex) {
        return 0;
    }

    @Override
    public int copyLeadValues(int sample, int[] buffer, int startIndex) {
        return 0;
    }

    @Override
    public int getSampleCount() {
        return 0;
    }

    @Override
    public int getSampleTotal() {
        // Uses the first lead's count as the length of the whole record.
        return (int) ecgReader.getSampleCounts()[0];
    }

    @Override
    public int getSampleRate() {
        // Treats the interval as microseconds: an interval of 2000 gives 500 samples per second;
        // integer division truncates, and an interval of 0 throws ArithmeticException.
        return 1000000 / ecgReader.getSampleInterval();
    }

    @Override
    public void setSampleRate(int sampleRate) {

    }

    @Override
    public void setGain(float gain) {

    }

    @Override
    public SignalDataProcessor.Acc getAccelerometer() {
        return new SignalDataProcessor.Acc();
    }

    @Override
    public SignalDataProcessor.ElectrodesStatus getElectrodesStatus() {
        return null;
    }

    @Override
    public int getPulse() {
        return pulse;
    }

    @Override
    public void setPulse(int pulse) {

    }

    /**
     * Reader leads plus one per derived limb lead: a file with I, II and V1 to V6 and a non-empty
     * first label reports 8 + 4 = 12.
     */
    @Override
    public int getChannelCount() {
        int ret = ecgReader.getLeadCount();
        if (derived2) ret += 1;
        if (derived3) ret += 1;
        if (derived4) ret += 1;
        if (derived5) ret += 1;

        return ret;
    }


    @Override
    public void setBikeIncluded(boolean value) {

    }

    @Override
    public void setEcgIncluded(boolean value) {

    }

    @Override
    public void setChannelCount(int channelCount) {

    }

    @Override
    public void setPatientCode(int electrodeCount) {

    }

    @Override
    public int getLeadCount() {
        return 0;
    }

    @Override
    public String getLeadName(int index) {
        // Gain is always 0 here, and names are fixed at first use, so they follow the channel
        // count at that moment.
        if (leadNames == null)
            leadNames = ElectrodeUtils.getElectrodeNames(getGain(), getRecordingMode(), getChannelCount());
        return leadNames[index];
    }

    @Override
    public int getGain() {
        return 0;
    }

    @Override
    public int getRecordingMode() {
        // Returns 1 when the first lead label is empty, otherwise 2.
        return ecgReader.getLabels()[0].isEmpty() ? 1 : 2;
    }

    @Override
    public int getFirmwareVersion() {
        return 0;
    }

    @Override
    public void setHandler(Handler handler) {

    }

    @Override
    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    @Override
    public void setPatientInfo(PatientInfo patientInfo) {

    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public void setMode2(int mode) {

    }

    @Override
    public void setRecordType(int type) {

    }

    @Override
    public void setFlagO(boolean value) {

    }

    @Override
    public void setFlagT(boolean value) {

    }

    @Override
    public void setEcgParameters(EcgParameters params) {

    }

    @Override
    public EcgParameters getEcgParameters() {
        return null;
    }

    @Override
    public void setRecordTime(Date recordTime) {

    }

    @Override
    public int copyEcgChannel(int sample, int channel, int[] buffer, int length) {
        int leadIndex = leadIndexOf(channel);
        // For a derived slot leadIndex is the reader's first lead, so this check and the end bound
        // below use that lead's length.
        if (sample > (int) ecgReader.getSampleCounts()[leadIndex])
            return 0;

        short[][] samples = ecgReader.getSamples();

        if (samples == null) return 0;

        int i = 0;
        int i2 = Math.min(sample + length, (int) ecgReader.getSampleCounts()[leadIndex]);

        if (channel == 2 && derived2) {
            // III = II - I
            int index1 = leadIndexOf(0);
            int index2 = leadIndexOf(1);

            if (samples[index1] == null || samples[index2] == null)
                return 0;

            while (sample < i2) {
                // Results are narrowed to short to match the reader's raw sample type.
                buffer[i++] = (short) (samples[index2][sample] - samples[index1][sample]);
                sample++;
            }
        } else if (channel == 3 && derived3) {
            // aVR = -(I + II) / 2
            int index1 = leadIndexOf(0);
            int index2 = leadIndexOf(1);

            if (samples[index1] == null || samples[index2] == null)
                return 0;

            while (sample < i2) {
                buffer[i++] = (short) (-(samples[index1][sample] + samples[index2][sample]) / 2);
                sample++;
            }

        } else if (channel == 4 && derived4) {
            // aVL = (2 * I - II) / 2
            int index1 = leadIndexOf(0);
            int index2 = leadIndexOf(1);

            if (samples[index1] == null || samples[index2] == null)
                return 0;

            while (sample < i2) {
                buffer[i++] = (short) ((2 * samples[index1][sample] - samples[index2][sample]) / 2);
                sample++;
            }
        } else if (channel == 5 && derived5) {
            // aVF = (2 * II - I) / 2
            int index1 = leadIndexOf(0);
            int index2 = leadIndexOf(1);

            if (samples[index1] == null || samples[index2] == null)
                return 0;

            while (sample < i2) {
                buffer[i++] = (short) ((2 * samples[index2][sample] - samples[index1][sample]) / 2);
                sample++;
            }
        } else {
            if (samples[leadIndex] == null)
                return 0;

            while (sample < i2) {
                buffer[i++] = samples[leadIndex][sample];
                sample++;
            }
        }

        return i;
    }

    @Override
    public void addBeat(SignalDataProcessor.Beat point) {

    }

    @Override
    public void addMarker(int sample) {

    }

    @Override
    public List readBeats(int startSample, int endSample, List buffer) {
        return null;
    }

    @Override
    public List readSamples(int startSample, int count, List buffer) {
        return null;
    }

    @Override
    public List readPositions(int startSample, int count, List buffer) {
        return null;
    }

    @Override
    public void writeBeatPositions(List poss, int startSample) {

    }

    @Override
    public void writeEcgSamples(List samples, int startIndex, int offset) {

    }

    @Override
    public void writeVoltages(int[] voltages, int startIndex, int sampleCount) {

    }

    @Override
    public void writeElectrodes(SignalDataProcessor.ElectrodesStatus[] settings, int startIndex, int offset) {

    }

    @Override
    public void writeBikeData(BikeData[] samples, int startIndex, int offset) {

    }

    @Override
    public long getDataLength() {
        return 0;
    }

    @Override
    public int getDuration() {
        // Milliseconds from the first lead's length: 5000 samples at 500 Hz give 10000.
        return (int) (ecgReader.getSampleCounts()[0] * 1000 / getSampleRate());
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isFlagT() {
        return true;
    }

    @Override
    public void setAlarmSettings(SignalDataProcessor.AlarmSettings settings) {

    }

    @Override
    public void flush() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void close() {

    }

    /**
     * Empty subclass used as the base of the anonymous additionalInfo class.
     */
    private class ScpSimpleAdditionalInfo extends SimpleAdditionalInfo {
    }

}
