/*
 * Iterates the source afresh on every call, so results follow its current contents.
 * getStandardDeviation goes over it twice, once inside getMean.
 */
package com.dalvevan.utils;

/** Mean and standard deviation of the values a Source yields at the time of the call. */
public class Statistics {
    public interface Source extends Iterable<Integer> {
    }

    private final Source source;

    public Statistics(Source source) {
        this.source = source;
    }

    /** 0 when the source is empty. */
    public double getMean() {
        // Summed in a long so that many int values cannot overflow. For example, 2, 4 and 9 give
        // 15 / 3 = 5.0.
        long sum = 0;
        int n = 0;
        for (int v : source) {
            sum += v;
            n++;
        }
        return n == 0 ? 0 : (double) sum / n;
    }

    /** Population standard deviation; 0 when the source is empty. */
    public double getStandardDeviation() {
        double mean = getMean(), sum = 0;
        int n = 0;
        for (int v : source) {
            sum += (v - mean) * (v - mean);
            n++;
        }
        // Divides by n, not n - 1. For 2, 4 and 9 the squares 9, 1 and 16 give sqrt(26 / 3) ≈
        // 2.94.
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }
}
