/*
 * Fixed-capacity ring buffer: push writes to the slot after head and, once the buffer is full,
 * overwrites the oldest entry by moving tail forward. get(0) returns the newest item and get(1)
 * the one before it, counting back from head. With capacity 2, pushing a, b, c leaves c in slot 0
 * and b in slot 1, so get(0) is c and get(1) is b.
 */
package com.dalvevan.telecardian.client.utils;

public class ShiftRegister<E> {
    private final Object[] buffer;
    private final int capacity;
    private int head;
    private int tail;
    private int size;

    public ShiftRegister(int size) {
        this.buffer = new Object[size];
        this.head = -1;
        this.tail = 0;
        this.capacity = size;
        this.size = 0;
    }

    private static IndexOutOfBoundsException indexOutOfBounds(int index, int tail, int head) {
        return new IndexOutOfBoundsException("List index out of bounds (" + index + "), start " + tail + ", end " + head);
    }

    public synchronized int push(E e) {
        this.head++;
        if (this.head >= this.capacity) this.head = 0;
        this.buffer[this.head] = e;
        if (size() < this.capacity) {
            this.size++;
        } else {
            this.tail++;
            if (this.tail >= this.capacity) this.tail = 0;
        }
        return 0;
    }

    public void clear() {
        head = -1;
        tail = 0;
        size = 0;
    }

    public void fill(E e) {
        while (!isFull()) this.push(e);
    }

    public synchronized E get(int index) {
        int i1 = head - index;
        if (i1 < 0) i1 += capacity;
        if (!isIndexValid(index))
            throw indexOutOfBounds(i1, tail, head);
        //noinspection unchecked
        return (E) this.buffer[i1];
    }

    private boolean isIndexValid(int index) {
        boolean err = index >= this.capacity || index < 0;
        if (err) return false;
        int i1 = head - index;
        if (i1 < 0) i1 += capacity;

        // When the buffer is not full, an index is valid only if its slot lies between tail and
        // head. With one item pushed (head 0, tail 0), index 1 maps to slot 1 and is rejected.
        err = size >= this.capacity ? false : (i1 > head || i1 < tail);

        return !err;
    }

    public boolean hasIndex(int index) {
        return isIndexValid(index);
    }

    public boolean isFull() {
        return size() == capacity;
    }

    public int size() {
        return size;
    }
}
