/*
 * Builds the fixed 256-byte header and 256 bytes per channel as space-padded ASCII text, then
 * streams the samples one second at a time. For each second it copies each channel from the
 * record, clamps or resamples it into one block of rate little-endian shorts, zero-fills the rest,
 * and writes the block. convert and export only choose the output rate and sample count. Both end
 * in write, which returns false on any IOException.
 */
package edf;

import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.utils.LinearResampler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Writes a record's ECG channels as an EDF file: one signal per channel in mV, 16-bit samples in
 * one-second data records. A last, partial second is filled up with zeros.
 */
public final class EdfConverter {

    private EdfConverter() {
    }

    /**
     * Writes the whole record. sampleRate 0 keeps the record's own rate; another rate is reached by
     * linear resampling.
     */
    public static boolean convert(RecordFile record, String path, int sampleRate) {
        // getSampleTotal is used as the per-channel count, so every sample of the record is
        // written.
        return write(record, path, sampleRate, record.getSampleTotal());
    }

    /**
     * Writes at most maxDuration milliseconds from the start, at the record's own rate.
     */
    public static boolean export(RecordFile record, String path, int maxDuration) {
        // Computed in long so the product cannot overflow an int. For example, 30000 ms at 250 Hz
        // gives 7500 samples, then capped at the record's total.
        long maxSamples = (long) maxDuration * record.getSampleRate() / 1000;
        return write(record, path, 0, (int) Math.min(record.getSampleTotal(), maxSamples));
    }

    private static boolean write(RecordFile record, String path, int sampleRate, int sampleCount) {
        int srcRate = record.getSampleRate();
        // A rate of 0 or below falls back to the source rate, which also selects the plain copy
        // path below.
        int rate = sampleRate > 0 ? sampleRate : srcRate;
        int channels = record.getChannelCount();
        // Rounds up to whole one-second records: 2500 samples at 250 Hz give 10, and 2501 give 11,
        // with the last one almost all zeros.
        int seconds = (sampleCount + srcRate - 1) / srcRate;
        // The record holds counts per mV; the full 16-bit range is given in mV.
        float scale = record.getVoltageScale();
        // For example, a scale of 1000 gives -32.768 and 32.767, so the digital range maps
        // linearly onto the physical one.
        String physMin = String.format(Locale.ROOT, "%.3f", -32768 / scale);
        String physMax = String.format(Locale.ROOT, "%.3f", 32767 / scale);

        PatientInfo patient = record.getPatientInfo();
        SimpleDateFormat edfDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ROOT);
        StringBuilder header = new StringBuilder();
        field(header, "0", 8);
        // The parts are code, sex, birthdate and name, separated by single spaces. Spaces inside
        // values therefore become underscores, unknown parts are X, and any gender other than 1 is
        // written F.
        field(header, (patient.idCode.isEmpty() ? "X" : patient.idCode.replace(' ', '_')) + " "
                + (patient.gender == 1 ? "M" : "F") + " "
                + (patient.birthdate == null ? "X" : edfDate.format(patient.birthdate).toUpperCase(Locale.ROOT)) + " "
                + (patient.name.isEmpty() ? "X" : patient.name.replace(' ', '_')), 80);
        field(header, "Startdate " + edfDate.format(record.getTimestamp()).toUpperCase(Locale.ROOT), 80);
        field(header, new SimpleDateFormat("dd.MM.yy", Locale.ROOT).format(record.getTimestamp()), 8);
        field(header, new SimpleDateFormat("HH.mm.ss", Locale.ROOT).format(record.getTimestamp()), 8);
        // Header bytes are 256 fixed plus 256 per signal, for example 512 for one channel.
        field(header, Integer.toString(256 + 256 * channels), 8);
        field(header, "", 44);
        // The number of data records equals the seconds written, each lasting the 1 second given
        // in the next field.
        field(header, Integer.toString(seconds), 8);
        field(header, "1", 8);
        field(header, Integer.toString(channels), 4);
        // Each per-signal field is written once for every channel before the next field starts, in
        // EDF's fixed order. The widths per channel add up to 256.
        for (int ch = 0; ch < channels; ch++) field(header, record.getLeadName(ch), 16);
        for (int ch = 0; ch < channels; ch++) field(header, "", 80);
        for (int ch = 0; ch < channels; ch++) field(header, "mV", 8);
        for (int ch = 0; ch < channels; ch++) field(header, physMin, 8);
        for (int ch = 0; ch < channels; ch++) field(header, physMax, 8);
        for (int ch = 0; ch < channels; ch++) field(header, "-32768", 8);
        for (int ch = 0; ch < channels; ch++) field(header, "32767", 8);
        for (int ch = 0; ch < channels; ch++) field(header, "", 80);
        // Samples per data record is the output rate, because each record spans one second.
        for (int ch = 0; ch < channels; ch++) field(header, Integer.toString(rate), 8);
        for (int ch = 0; ch < channels; ch++) field(header, "", 32);

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            out.write(header.toString().getBytes("US-ASCII"));
            // One more sample than a second is read, so resampling can reach the second's end.
            int[] samples = new int[srcRate + 1];
            // Holds one channel's second of output at two bytes per sample. It is reused for every
            // channel and second, and every slot is rewritten before each write.
            byte[] block = new byte[rate * 2];
            // EDF stores samples as little-endian two's complement. shorts is a view over block,
            // so each put lands directly in the bytes that are written.
            ByteBuffer blockBuffer = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shorts = blockBuffer.asShortBuffer();
            for (int sec = 0; sec < seconds; sec++) {
                // Index of this second's first source sample.
                int first = sec * srcRate;
                for (int ch = 0; ch < channels; ch++) {
                    // Reads up to srcRate + 1 samples, and fewer in the last second. For example,
                    // 2501 samples at 250 Hz read only 1 sample for second 10.
                    int count = record.copyEcgChannel(first, ch, samples, Math.min(srcRate + 1, sampleCount - first));
                    int written;
                    if (rate == srcRate) {
                        // The extra sample is not used on this path. Values outside 16 bits are
                        // clamped to -32768..32767 rather than wrapped.
                        written = Math.min(count, rate);
                        for (int i = 0; i < written; i++) {
                            shorts.put(i, (short) Math.max(-32768, Math.min(32767, samples[i])));
                        }
                    } else {
                        // The resampler's return is taken as the number of output slots filled. An
                        // empty read fills none, leaving the whole block to the zero fill.
                        written = count > 0 ? LinearResampler.resample(samples, 0, count, srcRate, shorts, 0, rate) : 0;
                    }
                    // Zero padding keeps every block at exactly rate samples, the count the header
                    // declares.
                    for (int i = written; i < rate; i++) shorts.put(i, (short) 0);
                    // Within each second the blocks go out channel after channel, which is the
                    // data record layout EDF expects.
                    out.write(block);
                }
            }
        } catch (IOException e) {
            // The error is only printed, and the caller sees false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appends text cut or space-padded to width, as every EDF header field is.
     */
    private static void field(StringBuilder header, String text, int width) {
        // A null text becomes a field of spaces. A 20-character lead name in a 16-wide field keeps
        // its first 16 characters.
        String value = text == null ? "" : text;
        header.append(value.length() > width ? value.substring(0, width) : value);
        for (int i = value.length(); i < width; i++) header.append(' ');
    }
}
