package com.zalrelia;

import java.util.UUID;

/**
 * Fresh unique ids, e.g. names of attachment directories.
 */
public final class Ids
{
    /** A random UUID; with dashes its usual 36-character form, without them 32 hex digits. */
    public static String next(boolean dashes)
    {
        String id = UUID.randomUUID().toString();
        return dashes ? id : id.replace("-", "");
    }
}
