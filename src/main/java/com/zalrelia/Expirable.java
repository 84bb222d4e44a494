package com.zalrelia;

/**
 * Something with a lifetime, e.g. a cache entry.
 */
public interface Expirable
{
    boolean isExpired();
}
