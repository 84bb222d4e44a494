package com.zalrelia;

/**
 * Text helpers: fields of status report text ("id:… sub:… stat:… err:…") and delimited parts.
 */
public final class TextUtil
{
    /**
     * The value after key+separator, up to the next end character (or the end of the text); null
     * when the key is absent. extractField(text, "stat", ':', ' ') reads "stat:DELIVRD ".
     */
    public static String extractField(String text, String key, char separator, char end)
    {
        if (text == null)
            return null;
        int start = text.indexOf(key + separator);
        if (start < 0)
            return null;
        start += key.length() + 1;
        int stop = text.indexOf(end, start);
        return stop < 0 ? text.substring(start) : text.substring(start, stop);
    }

    // Other names callers use for extractField.
    public static String extractValue(String text, String key, char separator, char end) { return extractField(text, key, separator, end); }
    public static String getValue(String text, String key, char separator, char end) { return extractField(text, key, separator, end); }

    /** The text between the first open and the close after it; null when either is missing. */
    public static String substringBetween(String text, String open, String close)
    {
        if (text == null)
            return null;
        int start = text.indexOf(open);
        if (start < 0)
            return null;
        start += open.length();
        int stop = text.indexOf(close, start);
        return stop < 0 ? null : text.substring(start, stop);
    }

    /** The text without leading and trailing blanks and control characters (e.g. NUL padding). */
    public static String normalize(String text)
    {
        return text == null ? null : text.trim();
    }
}
