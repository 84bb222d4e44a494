package com.zalrelia.net.datagram;

import com.zalrelia.Logger;
import com.zalrelia.net.spi.handler.MessageHandler;

public final class PacketReceiver extends Thread {
    private final PacketQueue source;
    private final MessageHandler handler;
    private boolean stopped;
    
    public PacketReceiver(String name, PacketQueue source, MessageHandler handler) {
        super(name);
        this.source = source;
        this.handler = handler;
        stopped = false;
    }
    
    /**
     * Leaves the loop only when an Error is thrown. Null items are skipped, and a handler exception is logged
     * so one bad message does not stop later ones.
     */
    public final void run() {
        for( ; ; ) {
            try {
                final Object object = source.dequeue(false, 0L);
                if(object != null) {
                    handler.handle(object);                    
                }
            } catch(Exception e) {
                Logger.log(e, 38280596832649216L);
            } catch(Error error) {
                throw error;
            }
        }
    }
}
