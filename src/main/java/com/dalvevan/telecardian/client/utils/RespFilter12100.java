/*
 * Reassigns every tuning field, offset included, to exactly the values the base RespFilter
 * constructor already sets, so an instance is configured the same as a plain RespFilter.
 */
package com.dalvevan.telecardian.client.utils;

public class RespFilter12100 extends RespFilter {

    public RespFilter12100() {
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
