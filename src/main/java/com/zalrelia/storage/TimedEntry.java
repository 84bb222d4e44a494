/*
 * A cache entry stamped with its creation time in milliseconds that expires once its timeout has
 * elapsed; a timeout of -1 means it never expires.
 */
package com.zalrelia.storage;

import com.zalrelia.Expirable;

public final class TimedEntry extends CacheEntry implements Expirable
{
    private long createdAt;
    private long timeout;

    public TimedEntry() {
        this.timeout = -1L;
        this.createdAt = System.currentTimeMillis();
    }

    public TimedEntry(final String s, final Object o) {
        super(s, o);
        this.createdAt = System.currentTimeMillis();
        this.timeout = -1L;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    public final long getTimeout() {
        return this.timeout;
    }

    public final boolean isOlderThan(final long n) {
        return n >= 0L && this.createdAt + n <= System.currentTimeMillis();
    }

    public final boolean isExpired() {
        // With createdAt 1000 and timeout 500, the entry counts as expired from time 1500 on; a
        // timeout of 0 expires at once.
        return this.timeout >= 0L && this.createdAt + this.timeout <= System.currentTimeMillis();
    }
}
