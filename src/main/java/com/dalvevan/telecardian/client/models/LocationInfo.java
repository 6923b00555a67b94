/*
 * Read-only view of a position fix: latitude, longitude and accuracy.
 */
package com.dalvevan.telecardian.client.models;

public interface LocationInfo {

    double getLatitude();

    double getLongitude();

    float getAccuracy();
}
