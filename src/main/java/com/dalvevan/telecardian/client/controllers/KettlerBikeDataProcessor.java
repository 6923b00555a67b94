/*
 * Collects one bike reading per second and a list of blood pressure entries, and serves them
 * through the bike methods of the signal processor interface. A recorder reads the readings
 * through getDuration and copyBikeData, and at stop reads getParameters and getBeats. addSample
 * fills gaps by repeating the latest reading, so list index equals the second.
 */
package com.dalvevan.telecardian.client.controllers;

import android.util.Log;

import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.models.bike.BloodPressureData;
import com.dalvevan.telecardian.client.models.kettler.KettlerData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KettlerBikeDataProcessor extends BaseDataProcessor {
    private final String TAG = KettlerBikeDataProcessor.class.getSimpleName();

    private KettlerData lastKettlerData;
    private BikeParameters bikeParameters;

    private List samples = new ArrayList();
    private List bloodPressureList = new ArrayList();

    public KettlerBikeDataProcessor() {
    }


    /**
     * Reports 1000 ms per stored reading, so a caller dividing by 1000 gets the number of whole
     * seconds.
     */
    @Override
    public int getDuration() {
        if (samples.size() > 0) {
            return samples.size() * 1000;
        } else {
            return 0;
        }
    }

    @Override
    public BikeParameters getParameters() {
        return bikeParameters;
    }

    @Override
    public int copyBikeData(int firstSample, BikeData[] bikeData, int count) {
        for (int i = 0; i < count; i++) {
            bikeData[i] = (BikeData) samples.get(i + firstSample);
        }
        return 0;
    }


    public void addBloodPressure(int i, int di, int m, int time) {
        bloodPressureList.add(new BloodPressureData(i, di, m, time));
    }

    @Override
    public BikeData getLastBikeData() {
        return lastKettlerData;
    }

    @Override
    public List getBikeSamples() {
        return samples;
    }

    /**
     * Returns the blood pressure entries, not heart beats, which is what a recorder writes as beat
     * positions.
     */
    @Override
    public List getBeats() {
        return bloodPressureList;
    }

    public void setParameters(BikeParameters bikeParameters) {
        this.bikeParameters = bikeParameters;
    }

    @Override
    public boolean hasBikeData() {
        return true;
    }

    @Override
    public int getSampleCount() {
        return getDuration();
    }

    /**
     * Pads the list up to size i with this reading; if i is not beyond the current size, only the
     * latest reading changes.
     */
    public void addSample(int i, KettlerData data) {
        lastKettlerData = data;
        while(samples.size() < i){
            samples.add(lastKettlerData);
        }
    }

    /**
     * Removes only the first entry whose time equals the given value.
     */
    public void removeBloodPressure(int bpUpdateIndex) {
        for (Iterator iterator = bloodPressureList.iterator(); iterator.hasNext(); ) {
            BloodPressureData next = (BloodPressureData) iterator.next();
            if (next.getTime() == bpUpdateIndex) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * setParameters must have been called first, since this writes into the stored parameters
     * object.
     */
    public void setInitPulse(int kettlerCurrentPulse) {
        bikeParameters.initPulse = kettlerCurrentPulse;
    }

    /**
     * Clears the readings and blood pressure entries but keeps the parameters.
     */
    @Override
    public void reset() {
        Log.e(TAG,"Reset");
        samples.clear();
        bloodPressureList.clear();
        lastKettlerData = null;
    }

}
