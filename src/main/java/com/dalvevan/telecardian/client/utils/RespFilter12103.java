/*
 * Adds a fourth zero-filled two-slot history and replaces the base gains, cutoffs, limits,
 * windows, maxValue and lengths with its own values. offset is not assigned, so it keeps the base
 * value of 40; delay and the four frequencies match the base.
 */
package com.dalvevan.telecardian.client.utils;

public class RespFilter12103 extends RespFilter {
    private final ShiftRegister extraHistory = new ShiftRegister(2);

    public RespFilter12103() {
        super();
        extraHistory.fill(0.0f);

        freqHz1 = 191.0f;
        freqHz2 = 282.0f;
        freqHz3 = 420.0f;
        freqHz4 = 1100.0f;

        gain1 = 12.0f;
        cutoff1 = 700.0f;
        cutoff2 = 1000.0f;

        gain2 = 20.0f;
        cutoff3 = 600.0f;
        cutoff4 = 1000.0f;

        limit1 = 985.0f;
        gain3 = 5.0f;
        limit2 = 992.0f;
        window1 = 15.0f;
        limit3 = 994.0f;
        window2 = 10.0f;

        limit4 = 985.0f;
        gain4 = 5.0f;
        limit5 = 992.0f;
        window3 = 15.0f;
        limit6 = 994.0f;
        window4 = 10.0f;

        maxValue = 1000.0f;
        delay = 132.0f;
        length1 = 40.0f;
        length2 = 2520.0f;
    }
}
