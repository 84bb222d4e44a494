package com.zalrelia;

import java.util.Arrays;

/**
 * Comparison of account names, passwords and authenticators. With emptyIsNull an empty value
 * counts as absent, so null and "" (or an empty array) are equal.
 */
public final class Strings
{
    public static boolean matches(String a, String b, boolean emptyIsNull)
    {
        if (emptyIsNull)
        {
            if (a != null && a.length() == 0)
                a = null;
            if (b != null && b.length() == 0)
                b = null;
        }
        return a == null ? b == null : a.equals(b);
    }

    public static boolean matches(byte[] a, byte[] b, boolean emptyIsNull)
    {
        if (emptyIsNull)
        {
            if (a != null && a.length == 0)
                a = null;
            if (b != null && b.length == 0)
                b = null;
        }
        return Arrays.equals(a, b);
    }

    // Other names callers use for matches.
    public static boolean isEqual(String a, String b, boolean emptyIsNull) { return matches(a, b, emptyIsNull); }
    public static boolean isEqual(byte[] a, byte[] b, boolean emptyIsNull) { return matches(a, b, emptyIsNull); }
    public static boolean equal(String a, String b, boolean emptyIsNull) { return matches(a, b, emptyIsNull); }
    public static boolean equal(byte[] a, byte[] b, boolean emptyIsNull) { return matches(a, b, emptyIsNull); }
}
