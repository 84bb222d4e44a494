package com.zalrelia;

/**
 * Hex text of session ids and SMGP message ids (same digits as Hex).
 */
public final class Text
{
    public static String valueOf(int value)
    {
        return Hex.toHex(value);
    }

    public static String valueOf(byte[] bytes)
    {
        return Hex.toHex(bytes);
    }
}
