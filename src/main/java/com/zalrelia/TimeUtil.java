package com.zalrelia;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time fields of the SMS protocols, local time:
 * format "yyMMddHHmm" (report submit/done dates), formatDate "YYMMDDhhmmsstnnp" (absolute
 * validity/schedule time: tenths, quarter hours from UTC, sign), toTimestamp "yyyyMMddHHmmss".
 * parse reads the leading "yyMMddHHmm" of any of them (a 14-character time is first cut to [2,12)).
 */
public final class TimeUtil
{
    private static String pattern(String pattern, long millis)
    {
        return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** "yyMMddHHmm". */
    public static String format(long millis)
    {
        return pattern("yyMMddHHmm", millis);
    }

    // Other names callers use for format.
    public static String toDate(long millis) { return format(millis); }
    public static String formatTime(long millis) { return format(millis); }
    public static String formatCompact(long millis) { return format(millis); }

    /** "YYMMDDhhmmsstnnp", e.g. "240105143000032+" at UTC+8. */
    public static String formatDate(long millis)
    {
        ZonedDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
        int quarters = time.getOffset().getTotalSeconds() / 900;
        return pattern("yyMMddHHmmss", millis) + (time.getNano() / 100000000)
            + String.format("%02d", Math.abs(quarters)) + (quarters < 0 ? '-' : '+');
    }

    // Other names callers use for formatDate.
    public static String toValidity(long millis) { return formatDate(millis); }
    public static String formatValidityTime(long millis) { return formatDate(millis); }
    public static String formatAddress(long millis) { return formatDate(millis); }
    public static String formatSegment(long millis) { return formatDate(millis); }

    /** "yyyyMMddHHmmss". */
    public static String toTimestamp(long millis)
    {
        return pattern("yyyyMMddHHmmss", millis);
    }

    /** The time of a "yyMMddHHmm…" text in ms; 0 (unset) for null, short or unreadable text. */
    public static long parse(String text)
    {
        if (text != null && text.length() == 14)
            text = text.substring(2, 12);
        if (text == null || text.length() < 10)
            return 0L;
        try
        {
            return LocalDateTime.parse(text.substring(0, 10), DateTimeFormatter.ofPattern("yyMMddHHmm"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        catch (RuntimeException e)
        {
            return 0L;
        }
    }

    // Other names callers use for parse.
    public static long parseDate(String text) { return parse(text); }
    public static long parseTime(String text) { return parse(text); }
    public static long parseAddress(String text) { return parse(text); }
}
