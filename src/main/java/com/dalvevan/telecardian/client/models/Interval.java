/*
 * Holds two ints and derives the length from them.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;

/**
 * A span of a record from start to end, both in the caller's unit (milliseconds or samples).
 */
public class Interval implements Serializable {
    public int start;
    public int end;

    public Interval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int length() {
        // No order is enforced, so an end before the start gives a negative length, for example
        // (10, 4) gives -6.
        return end - start;
    }
}
