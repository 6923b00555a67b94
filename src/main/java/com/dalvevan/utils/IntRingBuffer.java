/*
 * Fixed-capacity circular store of ints, read back by offset from the newest value: offset 0 is
 * the latest value and, once full, capacity - 1 is the oldest.
 */
package com.dalvevan.utils;

public class IntRingBuffer {

    private final int[] data;

    private final int capacity;
    private int head;
    private int tail;
    private int size;

    public IntRingBuffer(int capacity) {
        data = new int[capacity];
        this.head = -1;
        this.tail = 0;
        this.capacity = capacity;
        this.size = 0;
    }

    public int add(int value) {
        head++;
        if(head >= capacity) {
            head = 0;
        }
        data[head] = value;
        if(getSize() < capacity) {
            size++;
        }
        else {
            tail++;
            if(tail >= capacity) {
                tail = 0;
            }
        }
        return 0;
    }

    /**
     * Example with capacity 4 after adding 1 to 6: head is 1 and data is [5,6,3,4]. Offset 0 reads
     * data[1] = 6, and offset 3 gives index -2 + 4 = 2, which reads 3.
     */
    public int get(int offset) {
        int index = head - offset;
        if(index < 0) {
            index += capacity;
        }
        if(!isValid(offset)) {
            throw new IndexOutOfBoundsException("List index out of bounds (" + index + "), start " + tail + ", end " + head);
        }
        return data[index];
    }

    public boolean isValid(int offset) {
        if(offset >= capacity || offset < 0) return false;
        int index = head - offset;
        if(index < 0) {
            index += capacity;
        }
        // Once the buffer has filled, every offset below capacity holds a value. Before that tail
        // stays at 0, so only indices from 0 up to head are stored.
        if(size >= capacity) {
            return true;
        }
        if(index > head || index < tail) {
            return false;
        }
        return true;
    }

    public int getSize() {
        return size;
    }
}
