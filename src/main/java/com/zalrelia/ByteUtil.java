package com.zalrelia;

/**
 * Byte-level conversions.
 */
public class ByteUtil
{
    /** The four bytes of value, big-endian (an IPv4 address int gives its address bytes). */
    public static byte[] toBytes(int value)
    {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
