/*
 * A Timer that also counts sent and received messages while holding the instance lock.
 */
package com.zalrelia.session;

public final class MessageTimer extends com.zalrelia.Timer {
    private int sentCount;
    private int receivedCount;

    public final synchronized void countSent() {this.sentCount++;}
    public final synchronized void countReceived() {
        this.receivedCount++;
    }
}
