package com.zalrelia.storage;

/**
 * Key and value of one cached object; base of FlaggedEntry and TimedEntry.
 */
public class CacheEntry
{
    private String key;
    private Object value;

    public CacheEntry() {
    }

    public CacheEntry(final String key, final Object value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return this.key;
    }

    public final Object getValue() {
        return this.value;
    }
}
