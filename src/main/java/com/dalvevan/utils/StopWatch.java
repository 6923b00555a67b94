/*
 * Keeps accumulated milliseconds plus a start time on the monotonic elapsedRealtime clock. Every
 * method synchronizes on the watch.
 */
package com.dalvevan.utils;

import android.os.SystemClock;

/** Measures elapsed milliseconds; runs from start() until reset(). */
public class StopWatch {
    private long elapsed;
    /**
     * A value of -1 means stopped.
     */
    private long startedAt = -1;

    public StopWatch(long elapsedMs) {
        this.elapsed = elapsedMs;
    }

    public synchronized void start() {
        // A second start while running keeps the first start time.
        if (startedAt < 0)
            startedAt = SystemClock.elapsedRealtime();
    }

    /** Back to 0 and stopped. */
    public synchronized void reset() {
        elapsed = 0;
        startedAt = -1;
    }

    public synchronized long getElapsedTime() {
        // For example, a watch built with 5000 and started 2000 ms ago gives 7000.
        return startedAt < 0 ? elapsed : elapsed + SystemClock.elapsedRealtime() - startedAt;
    }
}
