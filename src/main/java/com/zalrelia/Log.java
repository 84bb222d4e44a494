package com.zalrelia;

/**
 * Old name of the log used by a few gateways; writes through Logger.
 */
public final class Log
{
    public static void write(String text, long mask)
    {
        Logger.log(text, mask);
    }
}
