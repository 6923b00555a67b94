/*
 * Defines the writable record file: header setters, then appending samples, beats, markers,
 * voltages, electrode status and bike data, and finally flush. It extends the signal processor
 * interface, so a saved file can also be read back like a stream, for example for export.
 */
package com.dalvevan.telecardian.client.controllers;

import com.dalvevan.telecardian.client.models.AdditionalInfo;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;

import java.util.Date;
import java.util.List;

public interface RecordFile extends SignalDataProcessor {
    /**
     * The recorder passes beat and marker positions already shifted to be relative to the file's
     * start.
     */
    void addBeat(SignalDataProcessor.Beat b);

    void writeEcgSamples(List ecg, int startSample, int count);

    void writeBeatPositions(List beats, int startSample);

    void setPatientInfo(PatientInfo patientInfo);

    long getDataLength();

    /**
     * sec and secCount count whole seconds; electrodes and bike data use the same unit.
     */
    void writeVoltages(int[] voltages, int sec, int secCount);

    void writeElectrodes(SignalDataProcessor.ElectrodesStatus[] electrodes, int sec, int secCount);

    void setRecordType(int recordType);

    void setFlagO(boolean o);

    void setFlagT(boolean flagT);

    void setGain(float gain);

    void setSampleRate(int sampleRate);

    void addMarker(int markerPosition);

    void setChannelCount(int channelCount);

    void setRecordTime(Date d);

    void setBikeIncluded(boolean hasBike);

    void setBikeParameters(BikeParameters parameters);

    void setPulse(int pulse);

    void flush();

    /**
     * Writes secondCount entries from the start of the buffer, placed at second i of the file.
     */
    void writeBikeData(BikeData[] BikeSamples, int i, int secondCount);

    void setPatientCode(int gain);

    void setEcgIncluded(boolean hasBike);

    EcgParameters getEcgParameters();

    AdditionalInfo getAdditionalInfo();

    void setEcgParameters(EcgParameters ecgParameters);

    void setMode2(int mode2);

    PatientInfo getPatientInfo();

    String getFileName();
}
