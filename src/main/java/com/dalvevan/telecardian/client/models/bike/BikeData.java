/*
 * A read-only view of one bike sample; units and encoding are set by the implementing classes.
 */
package com.dalvevan.telecardian.client.models.bike;

/**
 * One second of exercise bike data.
 */
public interface BikeData {
    int getStep();

    int getTime();

    int getPulse();

    int getPedalRpm();

    int getSpeed();

    int getDistance();

    int getDestPower();

    int getEnergy();

    int getRealPower();
}
