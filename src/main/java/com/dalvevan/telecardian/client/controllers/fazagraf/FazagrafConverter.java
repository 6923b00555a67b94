/*
 * Writes an ECG record as a Fazagraf ".faz" stream. The stream is a CRLF-separated text header
 * encoded in Cp1251, followed by one ECG channel resampled to 512 Hz and stored as little-endian
 * 16-bit samples. export reads the patient data, timestamp, voltage scale and samples from the
 * RecordFile and builds the header from them. It then streams the signal one second at a time
 * through LinearResampler.
 */
package com.dalvevan.telecardian.client.controllers.fazagraf;

import android.util.Log;

import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.utils.LinearResampler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FazagrafConverter {

    // .faz file format
    public static boolean export(RecordFile file, OutputStream outStream) {
        // Returns false only when writing to the stream throws IOException. outStream stays with
        // the caller and is not closed here.
        int originFrequency = file.getSampleRate();
        int originRecData = file.getSampleTotal();

        int targetFrequency = 512;

        // This is the expected sample count after resampling, and it goes into the header as the
        // record size. For example, 7500 samples at 250 Hz give 7500 * 512 / 250 = 15360.
        int fazRecordLength = originRecData * targetFrequency / originFrequency;

        // The name is split on whitespace into family name, name and second name. Missing words
        // become empty strings, and words past the third are dropped.
        String[] fioParts = file.getPatientInfo().name.split("\\s+");
        String fazPatientFamilyName = fioParts.length > 0 ? fioParts[0] : "";
        String fazPatientName = fioParts.length > 1 ? fioParts[1] : "";
        String fazPatientSecondName = fioParts.length > 2 ? fioParts[2] : "";

        String fazPatientCodNumDoc = "NULL";
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        String fazPatientBirthday = sdf.format(file.getPatientInfo().birthdate);
        // Gender 0 is written as "1", and any other value is written as "0".
        String fazPatientGender = (file.getPatientInfo().gender == 0) ? "1" : "0";
        String fazPatientWeight = Integer.toString(file.getPatientInfo().weight);
        String fazPatientRemark = "0";
        String fazPatientType = "3";
        String fazPatientPCPMetod = "0";
        String fazPatientComplain = file.getAdditionalInfo().getComment();
        String fazRecordDate = (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT)).format(file.getTimestamp());
        String fazRecordTimeInterval = String.format(Locale.ROOT, "%.12f", 0.001953125);  // 1 / 512
        String fazRecordDatatype = "smallint";
        String fazRecordKanalCof = String.format(Locale.ROOT, "%.12f", 1.0F / file.getVoltageScale());  // 1 ед. - x мВ
        String fazRecordThreshold = "0.000000000";
        String fazUserData = "-----";
        String fazRecordSize = Integer.toString(fazRecordLength);

        String faz_m = "Fazagraf File v1" + "\r\n" +
                "NULL" + "\r\n" +
                fazPatientFamilyName + "\r\n" +
                fazPatientName + "\r\n" +
                fazPatientSecondName + "\r\n" +
                fazPatientCodNumDoc + "\r\n" +
                fazPatientGender + "\r\n" +
                fazPatientBirthday + "\r\n" +
                fazPatientWeight + "\r\n" +
                fazPatientRemark + "\r\n" +
                fazPatientType + "\r\n" +
                fazPatientPCPMetod + "\r\n" +
                fazPatientComplain + "\r\n" +
                fazRecordDate + "\r\n" +
                fazRecordTimeInterval + "\r\n" +
                fazRecordDatatype + "\r\n" +
                fazRecordKanalCof + "\r\n" +
                fazRecordThreshold + "\r\n" +
                fazUserData + "\r\n" +
                fazRecordSize + "\r\n";

        try {
            byte[] buffer = faz_m.getBytes("Cp1251");
            outStream.write(buffer);

            // Holds one second of source samples plus one. Each window therefore also contains the
            // first sample of the next second, while ecgPos advances by exactly originFrequency.
            int[] sbuf0 = new int[originFrequency + 1];

            // 1024 bytes hold 512 shorts, which is one second of output at targetFrequency. The
            // ShortBuffer view writes little-endian values straight into outBuf.
            byte[] outBuf = new byte[1024];
            ByteBuffer obb = ByteBuffer.wrap(outBuf);
            obb.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = obb.asShortBuffer();

            int ecgPos = 0, fazLen = 0;
            while (ecgPos < file.getSampleTotal()) {

                // The count returned by copyEcgChannel is passed as the available input. The
                // resampler's result is taken as the number of shorts it wrote, so resampled * 2
                // bytes are written each pass.
                int resampled = LinearResampler.resample(sbuf0, 0, file.copyEcgChannel(ecgPos, 0, sbuf0, originFrequency + 1),
                        originFrequency, shortBuffer, 0, targetFrequency);
                ecgPos += originFrequency;
                fazLen += resampled;

                outStream.write(outBuf, 0, resampled * 2);
            }

            // A mismatch with the size in the header is only logged, and export still returns
            // true.
            if (fazLen != fazRecordLength) {
                Log.e("Faz Converter", "length != fazSize");
            }


        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


}
