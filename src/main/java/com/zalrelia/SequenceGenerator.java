package com.zalrelia;

/**
 * Running sequence numbers (1 .. 0x7fffffff, then 1 again) with the time of the last step.
 * next() steps and returns the new value; get() does the same for int sequences.
 */
public class SequenceGenerator
{
    private long value;
    private long time;

    public SequenceGenerator()
    {
        this.time = System.currentTimeMillis();
    }

    /** The name only labels the generator; values start at 1 as with the no-arg constructor. */
    public SequenceGenerator(String name)
    {
        this();
    }

    /** Steps to the next value, stamps the time and returns the value. */
    public final synchronized long next()
    {
        if (++this.value > 0x7fffffffL)
            this.value = 1L;
        this.time = System.currentTimeMillis();
        return this.value;
    }

    public final int get() { return (int) next(); }
    public final long refresh() { return next(); }

    /** The last value handed out (or set). */
    public final synchronized long current()
    {
        return this.value;
    }

    public final int getSequence() { return (int) current(); }
    public final int nextSequence() { return getSequence(); }

    /** Time (ms) of the last step. */
    public final synchronized long getTime()
    {
        return this.time;
    }

    public final long timestamp() { return getTime(); }

    /** Sets the current value; the next step returns value + 1. */
    public final synchronized void set(long value)
    {
        this.value = value;
    }

    public final void setValue(long value) { set(value); }
}
