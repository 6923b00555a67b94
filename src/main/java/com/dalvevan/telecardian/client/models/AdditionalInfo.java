/*
 * Contract for the metadata kept with one recorded exam, as getter and setter pairs: recorder
 * model, serial and firmware code, start and stop codes, priority, location, comment, conclusion,
 * specified duration and sender address.
 */
package com.dalvevan.telecardian.client.models;

public interface AdditionalInfo {

    /**
     * Priority levels rise from PRIORITY_NA at 0 to PRIORITY_EXTREME at 80. Gaps are left between
     * levels, so a larger number means a higher priority.
     */
    int PRIORITY_NA = 0;
    int PRIORITY_LOW = 20;
    int PRIORITY_NORMAL = 50;
    int PRIORITY_HIGH = 70;
    int PRIORITY_EXTREME = 80;

    long getRecordId();

    void setRecordId(long recordId);

    String getRecorderModel();

    void setRecorderModel(String model);

    String getRecorderSerialNo();

    void setRecorderSerialNo(String serialNo);

    long getRecorderFwVersionCode();

    void setRecorderFwVersionCode(long fwVersionCode);

    int getStartCode();

    void setStartCode(int code);

    int getStopStatus();

    void setStopStatus(int status);

    int getRecordPriority();

    void setRecordPriority(int priority);

    LocationInfo getLocation();

    void setLocation(LocationInfo location);

    String getComment();

    void setComment(String comment);

    String getConclusion();

    void setConclusion(String conclusion);

    int getSpecifiedDuration();

    void setSpecifiedDuration(int duration);

    String getSenderAddress();

    void setSenderAddress(String senderAddress);
}
