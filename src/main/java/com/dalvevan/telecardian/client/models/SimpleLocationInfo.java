/*
 * Mutable LocationInfo holding latitude, longitude and accuracy. It can be filled from raw values,
 * from an Android Location, or by copying another LocationInfo.
 */
package com.dalvevan.telecardian.client.models;

import android.location.Location;

public class SimpleLocationInfo implements LocationInfo {
    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;

    /**
     * Leaves all three values at 0.
     */
    public SimpleLocationInfo() {
    }

    public SimpleLocationInfo(double latitude, double longitude, float accuracy) {
        mAccuracy = accuracy;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public SimpleLocationInfo(Location location) {
        // A null Location leaves the values at 0 instead of throwing.
        if (location != null) {
            mAccuracy = location.getAccuracy();
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float accuracy) {
        mAccuracy = accuracy;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Copies all three values from another LocationInfo. Unlike the Location constructor, it does
     * not check for null, so a null argument throws NullPointerException.
     */
    public void setLocationInfo(LocationInfo locationInfo) {
        mLatitude = locationInfo.getLatitude();
        mLongitude = locationInfo.getLongitude();
        mAccuracy = locationInfo.getAccuracy();
    }
}
