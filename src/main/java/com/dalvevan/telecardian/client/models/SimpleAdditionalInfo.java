/*
 * An AdditionalInfo that stores nothing. Every getter returns a fixed 0 or empty string, and every
 * setter discards its argument, so nothing written can be read back. getLocation is the only
 * member with state: it creates one LocationInfo with all values at zero on first use and returns
 * that same object afterwards.
 */
package com.dalvevan.telecardian.client.models;

public class SimpleAdditionalInfo implements AdditionalInfo {

    /**
     * Created on the first getLocation call. It is never replaced, because setLocation ignores its
     * argument.
     */
    private LocationInfo mLocationInfo;

    @Override
    public long getRecordId() {
        // Always 0, whatever setRecordId was given.
        return 0;
    }

    @Override
    public void setRecordId(long recordId) {

    }

    @Override
    public String getRecorderModel() {
        return "";
    }

    @Override
    public void setRecorderModel(String model) {

    }

    @Override
    public String getRecorderSerialNo() {
        return "";
    }

    @Override
    public void setRecorderSerialNo(String serialNo) {

    }

    @Override
    public long getRecorderFwVersionCode() {
        return 0;
    }

    @Override
    public void setRecorderFwVersionCode(long fwVersionCode) {

    }

    @Override
    public int getStartCode() {
        return 0;
    }

    @Override
    public void setStartCode(int code) {

    }

    @Override
    public int getStopStatus() {
        return 0;
    }

    @Override
    public void setStopStatus(int status) {

    }

    @Override
    public int getRecordPriority() {
        // Always 0, which equals PRIORITY_NA.
        return 0;
    }

    @Override
    public void setRecordPriority(int priority) {

    }

    @Override
    public LocationInfo getLocation() {
        // Creating the object lazily means callers never get null here, and they get the same
        // instance on every call.
        if (mLocationInfo == null) {
            mLocationInfo = new LocationInfo() {
                @Override
                public double getLatitude() {
                    return 0;
                }

                @Override
                public double getLongitude() {
                    return 0;
                }

                @Override
                public float getAccuracy() {
                    return 0;
                }
            };
        }
        return mLocationInfo;
    }

    /**
     * The argument is ignored, so getLocation keeps returning the zero location.
     */
    @Override
    public void setLocation(LocationInfo location) {

    }

    @Override
    public String getComment() {
        return "";
    }

    @Override
    public void setComment(String comment) {

    }

    @Override
    public String getConclusion() {
        return "";
    }

    @Override
    public void setConclusion(String conclusion) {

    }

    @Override
    public int getSpecifiedDuration() {
        return 0;
    }

    @Override
    public void setSpecifiedDuration(int duration) {

    }

    @Override
    public String getSenderAddress() {
        // Always the empty string, never null, so callers need no null check.
        return "";
    }

    @Override
    public void setSenderAddress(String senderAddress) {

    }
}
