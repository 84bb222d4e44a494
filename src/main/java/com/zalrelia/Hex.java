package com.zalrelia;

/**
 * Hex text of numbers and byte arrays (uppercase, zero-padded to the width of the type) and the
 * parsers that read it back.
 */
public class Hex
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** The low count*4 bits of value as count hex digits. */
    private static String digits(long value, int count)
    {
        char[] text = new char[count];
        for (int i = count - 1; i >= 0; i--)
        {
            text[i] = DIGITS[(int) value & 0xF];
            value >>>= 4;
        }
        return new String(text);
    }

    public static String toHex(byte value)
    {
        return digits(value, 2);
    }

    public static String toHex(short value)
    {
        return digits(value, 4);
    }

    public static String toHex(int value)
    {
        return digits(value, 8);
    }

    public static String toHex(long value)
    {
        return digits(value, 16);
    }

    /** Two digits per byte; a null array gives "". */
    public static String toHex(byte[] bytes)
    {
        return bytes == null ? "" : toHex(bytes, bytes.length);
    }

    /** The first length bytes (at most all of them), two digits per byte. */
    public static String toHex(byte[] bytes, int length)
    {
        if (bytes == null)
            return "";
        length = Math.min(length, bytes.length);
        StringBuilder text = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++)
            text.append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]);
        return text.toString();
    }

    // Other names callers use for toHex.
    public static String format(byte value) { return toHex(value); }
    public static String format(int value) { return toHex(value); }
    public static String format(long value) { return toHex(value); }
    public static String format(byte[] value) { return toHex(value); }
    public static String encode(byte value) { return toHex(value); }
    public static String encode(short value) { return toHex(value); }
    public static String encode(int value) { return toHex(value); }
    public static String encode(long value) { return toHex(value); }
    public static String encode(byte[] value) { return toHex(value); }
    public static String toHexString(byte value) { return toHex(value); }
    public static String toHexString(int value) { return toHex(value); }
    public static String toHexString(long value) { return toHex(value); }
    public static String toHexString(byte[] value) { return toHex(value); }
    public static String bytesToHex(byte[] value) { return toHex(value); }
    public static String fromBytes(byte[] value) { return toHex(value); }
    public static String byteToHex(byte value) { return toHex(value); }
    public static String shortToHex(short value) { return toHex(value); }
    public static String intToHex(int value) { return toHex(value); }
    public static String fromInt(int value) { return toHex(value); }
    public static String toHexHead(byte[] bytes, int length) { return toHex(bytes, length); }

    /** Reads two hex digits per byte, as written by toHex(byte[]). */
    public static byte[] toBytes(String text)
    {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Reads up to 16 hex digits, as written by toHex(long). */
    public static long parseHexLong(String text)
    {
        return Long.parseUnsignedLong(text, 16);
    }

    /** Reads up to 8 hex digits, as written by toHex(int). */
    public static int parseHex(String text)
    {
        return Integer.parseUnsignedInt(text, 16);
    }

    // Other names callers use for the parsers.
    public static long parseLong(String text) { return parseHexLong(text); }
    public static int decode(String text) { return toInt(text); }

    /** Reads a node id of the admin pages; 0, the id of no node, when the text is no hex number. */
    public static int toInt(String text)
    {
        try
        {
            return parseHex(text);
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }
}
