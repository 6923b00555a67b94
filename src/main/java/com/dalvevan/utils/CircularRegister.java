/*
 * A fixed-size ring buffer that several threads can share, since every method synchronizes on the
 * instance.
 */
package com.dalvevan.utils;

/**
 * Keeps the last capacity items, addressed by absolute position: the n-th item ever added has
 * index n, and getCount() counts every add.
 */
public class CircularRegister {
    private final Object[] items;
    private int count;

    public CircularRegister(int capacity) {
        items = new Object[capacity];
    }

    public synchronized void add(Object item) {
        // The slot is the absolute index modulo capacity, so the newest item overwrites the
        // oldest. With capacity 3, the fifth add (index 4) goes into slot 1.
        items[count % items.length] = item;
        count++;
    }

    public synchronized int getCount() {
        return count;
    }

    /** Whether the item at index is still held. */
    public synchronized boolean hasIndex(int index) {
        // The held indexes are the last capacity ones below count: capacity 3 and count 5 hold 2,
        // 3 and 4.
        return index < count && index >= 0 && index >= count - items.length;
    }

    public synchronized Object getItem(int index) {
        if (!hasIndex(index))
            throw new IndexOutOfBoundsException("index " + index + ", count " + count);
        return items[index % items.length];
    }

    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
        // Resetting count makes indexing start again at 0.
        count = 0;
    }
}
