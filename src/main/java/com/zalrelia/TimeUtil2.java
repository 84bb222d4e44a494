package com.zalrelia;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A captured instant and its login timestamp MMDDHHMMSS (as an int, e.g. 0105143000 = 105143000),
 * which the authenticators read through getTimestamp(). new = now; a server sets the peer's
 * timestamp with setTimestamp. Codec is the same class under its other name. Static helpers format
 * times for status pages, HTTP headers and ids.
 */
public class TimeUtil2
{
    private long time;
    private int timestamp;

    public TimeUtil2()
    {
        this.time = System.currentTimeMillis();
        this.timestamp = toTimestamp(this.time);
    }

    private static String pattern(String pattern, long millis)
    {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** Sets the instant from "yyyy-MM-dd HH:mm:ss". */
    public final void parse(String text)
    {
        this.time = LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        this.timestamp = toTimestamp(this.time);
    }

    /** The timestamp as 10 digits "MMDDHHMMSS". */
    public final String getTimestamp()
    {
        return String.format("%010d", this.timestamp);
    }

    public final String getText() { return getTimestamp(); }

    /** The captured instant (ms). */
    public final long getTime()
    {
        return this.time;
    }

    public final long getDateTime() { return getTime(); }

    /** The timestamp as 4 bytes, big-endian. */
    public final byte[] toBytes()
    {
        return ByteUtil.toBytes(this.timestamp);
    }

    public final byte[] getKey() { return toBytes(); }

    /** Takes a MMDDHHMMSS timestamp, e.g. the one a peer sent at login. */
    public final void setTimestamp(int timestamp)
    {
        this.timestamp = timestamp;
    }

    // Other names callers use for setTimestamp.
    public final void setTime(int timestamp) { setTimestamp(timestamp); }
    public final void setValue(int timestamp) { setTimestamp(timestamp); }
    public final void decode(int timestamp) { setTimestamp(timestamp); }
    public final void encodeInt(int timestamp) { setTimestamp(timestamp); }

    /** The date of the instant, e.g. formatDate("-") gives "2024-01-05". */
    public final String formatDate(String separator)
    {
        return pattern("yyyy'" + separator + "'MM'" + separator + "'dd", this.time);
    }

    /** The time of day of the instant, e.g. formatTime(":") gives "14:30:00". */
    public final String formatTime(String separator)
    {
        return pattern("HH'" + separator + "'mm'" + separator + "'ss", this.time);
    }

    /** MMDDHHMMSS of the instant as an int. */
    public static int toTimestamp(long millis)
    {
        return Integer.parseInt(formatTime(millis));
    }

    /** "MMDDHHMMSS" of the instant. */
    public static String formatTime(long millis)
    {
        return pattern("MMddHHmmss", millis);
    }

    /** The int of a "MMDDHHMMSS" text. */
    public static int toInt(String text)
    {
        return Integer.parseInt(text);
    }

    /** The big-endian int of the first 4 bytes (inverse of toBytes()). */
    public static int decodeInt(byte[] bytes)
    {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    public static int encode(byte[] bytes) { return decodeInt(bytes); }

    /**
     * Time bits for sequence numbers: the low 15 bits of the second in bits 16..30, leaving the
     * low 16 bits for a running counter and the result positive.
     */
    public static int timeBits(long millis)
    {
        return (int) ((millis / 1000L) & 0x7FFFL) << 16;
    }

    /** "yyyyMMddHHmmss". */
    public static String formatTimestamp(long millis)
    {
        return TimeUtil.toTimestamp(millis);
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String format(long millis)
    {
        return pattern("yyyy-MM-dd HH:mm:ss", millis);
    }

    /** "yyyyMMdd". */
    public static String formatDate(long millis)
    {
        return pattern("yyyyMMdd", millis);
    }

    /** The day as the number yyyyMMdd, e.g. 20240105. */
    public static int toDayNumber(long millis)
    {
        return Integer.parseInt(formatDate(millis));
    }

    /** RFC 1123 date for HTTP headers, e.g. "Fri, 05 Jan 2024 06:30:00 GMT". */
    public static String formatHttpDate(long millis)
    {
        return DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .format(Instant.ofEpochMilli(millis).atZone(ZoneId.of("GMT")));
    }
}
