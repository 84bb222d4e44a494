package com.zalrelia;

/**
 * Clock conversions.
 */
public final class Clock
{
    /** Milliseconds since the epoch to whole seconds since the epoch. */
    public static long toSeconds(long millis)
    {
        return millis / 1000L;
    }
}
