package com.zalrelia.storage.buffer;

/**
 * FIFO of objects in a ring array. The capacity (-1, the default, for none) only decides isFull
 * and available: put always takes the object, so callers may keep an object past full.
 */
public final class ObjectBuffer
{
    private Object[] items = new Object[16];
    private int head;
    private int size;
    private int capacity = -1;
    private int totalCount;

    public synchronized int size() {
        return size;
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public synchronized void setCapacity(final int capacity) {
        this.capacity = (capacity < 0) ? -1 : capacity;
    }

    /**
     * Room left before full, or -1 without a capacity.
     */
    public synchronized int available() {
        return (capacity < 0) ? -1 : Math.max(0, capacity - size);
    }

    public synchronized boolean isFull() {
        return capacity >= 0 && size >= capacity;
    }

    public synchronized boolean isEmpty() {
        return size <= 0;
    }

    /**
     * Objects put since creation.
     */
    public synchronized int getTotalCount() {
        return totalCount;
    }

    public synchronized void put(final Object object) {
        if (size == items.length) {
            resize(items.length * 2);
        }
        items[(head + size) % items.length] = object;
        size++;
        totalCount++;
    }

    /**
     * @return the oldest object, or null when empty
     */
    public synchronized Object take() {
        if (size <= 0) {
            return null;
        }
        final Object object = items[head];
        items[head] = null;
        head = (head + 1) % items.length;
        size--;
        return object;
    }

    /**
     * Gives back array room: the array is cut to ratio times the objects held (at least 16).
     * A ratio of 0 or less leaves it as it is.
     */
    public synchronized void trim(final int ratio) {
        final int length = Math.max(16, size * ratio);
        if (ratio > 0 && length < items.length) {
            resize(length);
        }
    }

    private void resize(final int length) {
        final Object[] array = new Object[length];
        for (int i = 0; i < size; i++) {
            array[i] = items[(head + i) % items.length];
        }
        items = array;
        head = 0;
    }

    // names the queue classes use for put and take
    public void push(final Object object) { put(object); }
    public void add(final Object object) { put(object); }
    public Object pop() { return take(); }
    public Object poll() { return take(); }
}
