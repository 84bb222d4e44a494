package com.zalrelia;

/**
 * Other name of Ids used by the JSM message table.
 */
public final class IdGenerator
{
    public static String generate(boolean dashes)
    {
        return Ids.next(dashes);
    }
}
