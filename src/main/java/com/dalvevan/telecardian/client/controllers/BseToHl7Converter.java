/*
 * Writes a RecordFile out as an HL7 aECG file. Patient, sample rate, voltage scale, recorder
 * model, start time, channel count and beats are copied to an Hl7aEcgRecordFile. Samples are then
 * added in one-second blocks, and write produces the output, after which convert returns true.
 */
package com.dalvevan.telecardian.client.controllers;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class BseToHl7Converter {
    public static boolean convert(RecordFile recordFile, FileOutputStream fileOutputStream) {
        Hl7aEcgRecordFile recordFileWriter = new Hl7aEcgRecordFile(fileOutputStream);

        recordFileWriter.setPatient(recordFile.getPatientInfo());
        recordFileWriter.setSampleRate(recordFile.getSampleRate());
        recordFileWriter.setGain(recordFile.getVoltageScale());
        recordFileWriter.setModelName(recordFile.getAdditionalInfo().getRecorderModel());
        recordFileWriter.setStartTime(recordFile.getTimestamp());
        recordFileWriter.setChannelCount(recordFile.getChannelCount());
        recordFileWriter.setBeats(recordFile.readBeats(0, recordFile.getDuration(), null));

        int[] channelBuf;
        int sampleCount = recordFile.getSampleTotal();
        int channelCount = recordFile.getChannelCount();
        int samplesPerSecond = recordFile.getSampleRate();

        // At most 120,000 samples per channel are exported; at 250 samples per second that is 480
        // blocks of 250.
        sampleCount = Math.min(sampleCount, 120_000);

        for (int i = 0; i < sampleCount; i += samplesPerSecond) {
            ArrayList<int[]> channels = new ArrayList<>();
            int count=0;
            for (int j = 0; j < channelCount; j++) {
                channelBuf = new int[samplesPerSecond];
                channels.add(channelBuf);
                // count keeps only the last channel's result and is passed as the block length for
                // every channel.
                count = recordFile.copyEcgChannel(i, j, channelBuf, samplesPerSecond);
            }
            recordFileWriter.addSamples(channels, i, count);
        }

        recordFileWriter.write();
        return true;
    }

}
