/*
 * Holds one reading of exercise-bike values (pulse, pedal rpm, speed, distance, target and
 * measured power, energy, elapsed time, step) behind the BikeData getters. It is filled either
 * from nine ints passed directly or by parsing one tab-separated text line. Only pulse, step and
 * time can be changed after construction.
 */
package com.dalvevan.telecardian.client.models.kettler;

import com.dalvevan.telecardian.client.models.bike.BikeData;

public class KettlerData implements BikeData {
    private int pulse;
    private int pedalRpm;
    private int speed;
    private int distance;
    private int destPower;
    private int energy;
    private int realPower;
    private int step;
    private int time;

    /**
     * The parameter order (step first, time before realPower) differs from the field order, so
     * callers must pass arguments by this signature and not by the field list.
     */
    public KettlerData(
        int step,
        int pulse,
        int pedalRpm,
        int speed,
        int distance,
        int destPower,
        int energy,
        int time,
        int realPower) {
        this.pulse = pulse;
        this.pedalRpm = pedalRpm;
        this.speed = speed;
        this.distance = distance;
        this.destPower = destPower;
        this.energy = energy;
        this.time = time;
        this.realPower = realPower;
        this.step = step;
    }

    @Override
    public int getDestPower() {
        return destPower;
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public int getEnergy() {
        return energy;
    }

    @Override
    public int getPedalRpm() {
        return pedalRpm;
    }

    @Override
    public int getPulse() {
        return pulse;
    }

    @Override
    public int getRealPower() {
        return realPower;
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public int getStep() {
        return step;
    }

    @Override
    public int getTime() {
        return time;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Expects at least eight tab-separated fields in this order: pulse, rpm, speed, distance,
     * target power, energy, time as minutes:seconds, and measured power. Step is not in the line
     * and stays 0. A short line throws ArrayIndexOutOfBoundsException and a non-numeric field
     * throws NumberFormatException.
     */
    public KettlerData(String data) {
        String[] splitData = data.split("\\t");
        pulse = Integer.parseInt(splitData[0]);
        pedalRpm = Integer.parseInt(splitData[1]);
        speed = Integer.parseInt(splitData[2]);
        distance = Integer.parseInt(splitData[3]);
        destPower = Integer.parseInt(splitData[4]);
        energy = Integer.parseInt(splitData[5]);
        String timeStr = splitData[6];
        realPower = Integer.parseInt(splitData[7]);

        // time field is "minutes:seconds", stored as total seconds
        String[] splitTime = timeStr.split(":");
        // For example "12:34" gives 12 * 60 + 34 = 754.
        time = Integer.parseInt(splitTime[0]) * 60 + Integer.parseInt(splitTime[1]);

    }

}
