/*
 * Adds one boolean flag, false until set, to a CacheEntry built by either inherited constructor.
 */
package com.zalrelia.storage;

public final class FlaggedEntry extends CacheEntry
{
    private boolean flag;

    public FlaggedEntry() {
    }

    public FlaggedEntry(final String s, final Object o) {
        super(s, o);
    }

    public final boolean isFlag() {
        return this.flag;
    }

    public final void setFlag(final boolean flag) {
        this.flag = flag;
    }
}
