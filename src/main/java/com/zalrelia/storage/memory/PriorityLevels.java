package com.zalrelia.storage.memory;

import com.zalrelia.storage.buffer.ObjectBuffer;

/**
 * Sixteen FIFO levels of objects in memory (0 lowest) under one capacity (-1, the default, for
 * none); poll serves the highest level first. add always takes the object, as ObjectBuffer.put.
 */
public final class PriorityLevels
{
    private final ObjectBuffer[] levels = new ObjectBuffer[16];
    private int capacity = -1;

    public PriorityLevels() {
        for (int i = 0; i < 16; i++) {
            levels[i] = new ObjectBuffer();
        }
    }

    public synchronized int size() {
        int size = 0;
        for (int i = 0; i < 16; i++) {
            size += levels[i].size();
        }
        return size;
    }

    public synchronized int countAtLevel(final int level) {
        return levels[level].size();
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public synchronized void setCapacity(final int capacity) {
        this.capacity = (capacity < 0) ? -1 : capacity;
    }

    public synchronized boolean isFull() {
        return capacity >= 0 && size() >= capacity;
    }

    public synchronized boolean isEmpty() {
        return size() <= 0;
    }

    public synchronized void add(final int level, final Object object) {
        levels[level].put(object);
    }

    /**
     * @return the oldest object of the highest level that holds one, or null when empty
     */
    public synchronized Object poll() {
        for (int i = 15; i >= 0; i--) {
            if (!levels[i].isEmpty()) {
                return levels[i].take();
            }
        }
        return null;
    }
}
