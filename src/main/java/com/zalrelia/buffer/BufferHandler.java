/*
 * Contract for handlers that take a received packet and a handled count.
 */
package com.zalrelia.buffer;

public abstract interface BufferHandler {

    public int count();

    public void handle(ReceivedPacket buffer, int handled);

}
