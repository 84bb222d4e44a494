/*
 * Tracks a count against an optional limit, where -1 means unbounded; subclasses change the count
 * through the protected methods, and callers query fullness.
 */
package com.zalrelia.storage;

public class BoundedCounter
{
    private int limit;
    private int count;

    public BoundedCounter(final String s) {
        this.limit = -1;
        this.count = 0;
    }

    public void finalize() {
    }

    public int getCount() {
        return this.count;
    }

    protected final void setCount(final int count) {
        this.count = count;
    }

    protected final void increment() {
        ++this.count;
    }

    protected final void decrement() {
        --this.count;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final void setLimit(final int limit) {
        // Any negative limit collapses to -1, so setLimit(-7) stores -1 and isFull then stays
        // false.
        this.limit = ((limit < 0) ? -1 : limit);
    }

    public final boolean isFull() {
        return this.limit >= 0 && this.count >= this.limit;
    }

    public final boolean isEmpty() {
        return this.count <= 0;
    }
}
