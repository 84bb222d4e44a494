/*
 * Holds objects in memory in two ObjectBuffer stages. put appends to the input buffer, process
 * moves at most one object per call into the output buffer while it has room, and take polls only
 * the output buffer. An object that was put is therefore not visible to take until process has
 * moved it. Each put and each non-null take marks flux on the input or output counter, and every
 * public operation synchronizes on the queue.
 */
package com.zalrelia.queue;

import com.zalrelia.Logger;
import com.zalrelia.storage.buffer.ObjectBuffer;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * <p>Title: DoubleListQueue</p>
 * <p>Description: 双链表内存队列实现</p>
 */
public final class DoubleListQueue extends AbstractQueue {
    private ObjectBuffer inputCache;//输入缓存
    private ObjectBuffer outputCache;//输出缓存

    public DoubleListQueue() {
        super("queue.list.double");
        setClassName("DoubleListQueue");
        inputCache = new ObjectBuffer();
        outputCache = new ObjectBuffer();
    }

    public final void finalize() {
        super.finalize();
        inputCache = null;
        outputCache = null;
    }

    public final synchronized int size() {
        return inputCache.size() + outputCache.size();
    }

    public final synchronized int capacity() {
        // A negative capacity in either buffer makes the combined capacity -1; otherwise it is the
        // sum of both.
        if (inputCache.getCapacity() < 0 || outputCache.getCapacity() < 0) {
            return -1;
        } else {
            return inputCache.getCapacity() + outputCache.getCapacity();
        }
    }

    /**
     * Each buffer gets the full size, so setCapacity(256) reports a capacity of 512.
     */
    public final synchronized void setCapacity(int size) {
        inputCache.setCapacity(size);
        outputCache.setCapacity(size);
    }

    protected final synchronized boolean process() {
        try {
            //输入缓存非空且输出缓存未满时，移入一个对象
            if (!inputCache.isEmpty() && !outputCache.isFull()) {
                // Only one object moves per call, so moving n waiting objects takes n calls of
                // process, and moving stops while the output buffer is full.
                outputCache.add(inputCache.poll());
            }
            // Base processing runs after the move; any exception is logged and gives false.
            return super.process();
        } catch (Exception e) {
            Logger.logException(e, 36033195065475072L);
            Logger.log(new StringBuffer().append("QueueCache(").append(getName()).append(").process : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log(new StringBuffer().append("QueueCache(").append(getName()).append(").process : ").append("unexpected exit !").toString(), 36033195065475072L);
            return false;
        }
    }

    public final synchronized long cachedSize() {
        // Puts minus non-null takes as the counters record them; for example, 10 puts and 4 takes
        // give 6, counting objects still in either buffer.
        return input.getCount() - output.getCount();
    }

    public final synchronized boolean isEmpty() {
        return !inputCache.isFull();
    }

    /**
     * Reports takeable objects: true only when the output buffer holds one.
     */
    public final synchronized boolean hasFullSlot() {
        return !outputCache.isEmpty();
    }

    public final synchronized void put(Object obj) {
        input.markFlux();
        inputCache.add(obj);
    }

    public final synchronized Object take() {
        Object obj;
        // Flux is marked only when an object actually came out, so empty takes do not lower
        // cachedSize.
        if ((obj = outputCache.poll()) != null) {
            output.markFlux();
        }
        return obj;
    }

    public final synchronized void printStatus(String prompt, PrintWriter pw) {
        String text;
        for (text = prompt; text.length() < 10; text = new StringBuffer().append(text).append(' ').toString()) ;
        pw.print(text);
        String name = getClass().getName();
        String className = name.substring(name.lastIndexOf('.') + 1);
        if (className.endsWith("Queue")) {
            className = className.substring(0, className.length() - "Queue".length());
        }
        for (; className.length() < 20; className = new StringBuffer().append(className).append(' ').toString()) ;
        pw.print(className);

        for (text = new StringBuffer().append('S').append(Integer.toString(size())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);
        for (text = new StringBuffer().append('C').append(Integer.toString(capacity())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);
        // CUI and CUO show the input and output buffer sizes separately; the S column is their
        // sum.
        for (text = new StringBuffer().append("CUI").append(Integer.toString(inputCache.size())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);
        for (text = new StringBuffer().append("CUO").append(Integer.toString(outputCache.size())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);

        // The mean of the input and output counts; for example, 10 and 6 give 8.
        text = Long.toString((input.getCount() + output.getCount()) >> 1);
        for (; text.length() < 9; text = new StringBuffer().append(text).append(' ').toString()) ;
        pw.print(text);

        pw.println();
        super.printStatus(prompt, pw);
    }

    public final synchronized void fillProperties(Properties properties) {
        super.fillProperties(properties);
        properties.put("used input cache", Integer.toString(inputCache.size()));
        properties.put("used output cache", Integer.toString(outputCache.size()));
        properties.put("cached size", Long.toString(cachedSize()));
    }
}
