/*
 * Holds one HeartRateCalc and an initially empty raw ArrayList, both created with each instance.
 */
package com.dalvevan.telecardian.client.utils;

import java.util.ArrayList;

public class HeartBeatDetectorList {

    private final HeartRateCalc calculator = new HeartRateCalc();
    private final ArrayList detectors = new ArrayList<>();

}
