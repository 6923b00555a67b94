/*
 * Holds three two-slot history registers, zero-filled at construction, and a set of float tuning
 * values that the constructor assigns; no method here reads them. Subclass constructors run after
 * this one and reassign the values, so theirs take effect.
 */
package com.dalvevan.telecardian.client.utils;

public class RespFilter {
    private final ShiftRegister inHistory = new ShiftRegister(2);
    private final ShiftRegister midHistory = new ShiftRegister(2);
    private final ShiftRegister outHistory = new ShiftRegister(2);

    /**
     * Package-private, so subclasses and other classes in this package can set them directly.
     */
    float freqHz1;
    float gain1;
    float cutoff1;
    float cutoff2;
    float freqHz2;
    float gain2;
    float cutoff3;
    float cutoff4;
    float freqHz3;
    float limit1;
    float gain3;
    float limit2;
    float window1;
    float limit3;
    float window2;
    float freqHz4;
    float limit4;
    float gain4;
    float limit5;
    float window3;
    float limit6;
    float window4;
    float maxValue;
    float delay;
    float offset;
    float length1;
    float length2;

    public RespFilter() {
        super();
        // fill pushes until the register is full, so each history starts with two zero entries
        // rather than empty.
        inHistory.fill(0.0f);
        midHistory.fill(0.0f);
        outHistory.fill(0.0f);

        freqHz1 = 191.0f;
        freqHz2 = 282.0f;
        freqHz3 = 420.0f;
        freqHz4 = 1100.0f;

        gain1 = 3.0f;
        cutoff1 = 60.0f;
        cutoff2 = 100.0f;

        gain2 = 3.0f;
        cutoff3 = 60.0f;
        cutoff4 = 100.0f;

        limit1 = 982.0f;
        gain3 = 4.0f;
        limit2 = 988.0f;
        window1 = 20.0f;
        limit3 = 992.0f;
        window2 = 15.0f;

        limit4 = 982.0f;
        gain4 = 4.0f;
        limit5 = 988.0f;
        window3 = 20.0f;
        limit6 = 992.0f;
        window4 = 15.0f;

        maxValue = 30000.0f;
        delay = 132.0f;
        offset = 40.0f;
        length1 = 600.0f;
        length2 = 600.0f;
    }
}
