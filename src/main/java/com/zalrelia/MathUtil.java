/*
 * Parity test on the lowest bit; also right for negative values.
 */
package com.zalrelia;

/**
 * Small arithmetic helpers.
 */
public final class MathUtil
{
    public static boolean isOdd(int value)
    {
        return (value & 1) != 0;
    }
}
