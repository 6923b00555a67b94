/*
 * Holds a FloatRingBuffer created with size argument 2 and fills it with 0f as soon as the
 * detector is constructed.
 */
package com.dalvevan.telecardian.client.utils;

import com.dalvevan.utils.FloatRingBuffer;

public class HeartBeatDetector {
    private final FloatRingBuffer filter = new FloatRingBuffer(2);

    public HeartBeatDetector() {
        filter.fill(0f);
    }
}
