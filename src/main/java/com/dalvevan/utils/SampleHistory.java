/*
 * Keeps the most recent samples in an IntRingBuffer and counts every sample ever added; add
 * returns the new sample's zero-based index in that count.
 */
package com.dalvevan.utils;

public abstract class SampleHistory {

    private final IntRingBuffer samples;
    private int latestIndex;

    public SampleHistory(int size) {
        samples = new IntRingBuffer(size);
        latestIndex = -1;
    }

    public int add(int i) {
        samples.add(i);
        latestIndex++;
        return latestIndex;
    }

    public int getDelayed(int offset) {
        return samples.get(latestIndex - offset);
    }

    public int getCount() {
        return latestIndex + 1;
    }
}
