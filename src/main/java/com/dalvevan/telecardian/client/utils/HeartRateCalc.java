/*
 * Holds a ShiftRegister, created with the argument 5, as its history field.
 */
package com.dalvevan.telecardian.client.utils;

public class HeartRateCalc {
    private final ShiftRegister history = new ShiftRegister<>(5);
}
