package com.zalrelia;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Tree-wide log. Every entry goes to System.out as "yyyy-MM-dd HH:mm:ss.SSS text". The long
 * argument is a severity|category bit mask (high bits the severity, e.g. 0x0010... info,
 * 0x0080... error; low bits the category: session, assistant, gateway, trace, queue, codec).
 */
public final class Logger
{
    private static final DateTimeFormatter TIME_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static void log(String text, long mask)
    {
        System.out.println(TIME_STAMP.format(LocalDateTime.now()) + " " + text);
    }

    /** Logs the exception and its stack trace as one entry. */
    public static void log(Throwable e, long mask)
    {
        synchronized (System.out)
        {
            log(String.valueOf(e), mask);
            if (e != null)
                e.printStackTrace(System.out);
        }
    }

    /** Logs the text tagged with a key (e.g. the packet type "SMGP_DELIVER"). */
    public static void logKeyed(String text, long mask, String key)
    {
        log("[" + key + "] " + text, mask);
    }

    public static void log(String text, long mask, String key)
    {
        logKeyed(text, mask, key);
    }

    public static void logException(Throwable e, long mask)
    {
        log(e, mask);
    }

    public static void error(String text, long mask)
    {
        log(text, mask);
    }

    public static void warn(String text, long mask)
    {
        log(text, mask);
    }

    /** Logs the dump of an object (see MessageDumper). */
    public static void dump(Object object, long mask)
    {
        StringBuffer buffer = new StringBuffer();
        MessageDumper.dump(object, buffer);
        log(buffer.toString(), mask);
    }
}
