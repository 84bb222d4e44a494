package com.zalrelia;

/**
 * Tree-wide constants: the line end of packet dumps, HTTP and HTML text, and the charset of the
 * Chinese web pages.
 */
public final class Constants
{
    public static final String LINE_SEPARATOR = "\r\n";
    public static final String NEWLINE = LINE_SEPARATOR;
    public static final String NEW_LINE = LINE_SEPARATOR;
    public static final String LINE_END = LINE_SEPARATOR;
    public static final String lineSeparator = LINE_SEPARATOR;

    /** Charset of form parameters; servlets re-decode ISO-8859-1 parameters with it. */
    public static final String CHARSET = "GBK";
    /** Charset declared in the meta tag of generated HTML mail. */
    public static final String HTML_CHARSET = CHARSET;
}
