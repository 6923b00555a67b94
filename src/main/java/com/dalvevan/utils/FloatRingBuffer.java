/*
 * Fixed-capacity circular store of floats that overwrites the oldest value once it is full.
 */
package com.dalvevan.utils;

public class FloatRingBuffer {

    private final float[] values;

    private final int capacity;
    private int head;
    private int tail;
    private int size;

    public FloatRingBuffer(int capacity) {
        this.values = new float[capacity];
        // head starts at -1 so the first add writes slot 0; after that head points to the newest
        // slot and tail to the oldest.
        this.head = -1;
        this.tail = 0;
        this.capacity = capacity;
        this.size = 0;
    }

    public int add(float value) {
        head++;
        if(head >= capacity) {
            head = 0;
        }
        values[head] = value;
        if(getSize() < capacity) {
            size++;
        }
        else {
            // When the buffer is full the new value has overwritten the oldest slot, so tail
            // advances one step and size stays at capacity.
            tail++;
            if(tail >= capacity) {
                tail = 0;
            }
        }
        return 0;
    }

    public void fill(float value) {
        while(!isFull()) {
                add(value);
        }
    }

    public boolean isFull() {
        return getSize() == capacity;
    }

    public int getSize() {
        return size;
    }
}
