package com.zalrelia;

/**
 * A length of time in milliseconds.
 */
public final class TimeSpan
{
    private final long millis;

    public TimeSpan(long millis)
    {
        this.millis = millis;
    }
}
