package com.zalrelia.core;

/**
 * A named part of a center: sessions, queues and caches are owned by one.
 */
public interface Component
{
    String getName();
}
