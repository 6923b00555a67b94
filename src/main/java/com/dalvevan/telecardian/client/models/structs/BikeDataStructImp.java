/*
 * Exposes a decoded BikeDataStruct through the BikeData interface, so callers can treat it like
 * KettlerData; each getter returns the matching field as last read.
 */
package com.dalvevan.telecardian.client.models.structs;

import com.dalvevan.telecardian.client.models.bike.BikeData;

public class BikeDataStructImp extends BikeDataStruct implements BikeData {
    @Override
    public int getDestPower() {
        return mDestPower;
    }

    @Override
    public int getDistance() {
        return mDistance;
    }

    @Override
    public int getEnergy() {
        return mEnergy;
    }

    @Override
    public int getPedalRpm() {
        return mPedalRpm;
    }

    @Override
    public int getPulse() {
        return mPulse;
    }

    @Override
    public int getRealPower() {
        return mRealPower;
    }

    @Override
    public int getSpeed() {
        return mSpeed;
    }

    @Override
    public int getStep() {
        return mStep;
    }

    /**
     * Returns mTime as decoded, with none of the minutes:seconds conversion that KettlerData
     * applies to text input.
     */
    @Override
    public int getTime() {
        return mTime;
    }


}
