/*
 * Base for datagram socket implementations that receive through an internal queue. Other code
 * pushes packets in with enqueue, and receive waits on the queue up to the socket timeout, then
 * hands each packet to the subclass's onReceive. Subclasses supply onBind, onClose and onReceive,
 * and bind records the port and address before calling onBind. The closed flag, guarded by the
 * instance lock, makes close run its steps once and makes enqueue reject packets afterwards.
 */
package com.zalrelia.net.datagram;

import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.net.socket.AbstractSocketImpl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class AbstractDatagramSocket extends AbstractSocketImpl {
    private final PacketQueue queue = new PacketQueue();
    private boolean closed;
    private int ttl = 255;
    private int soTimeout = 0;
    private int soLinger = 0;
    private InetAddress localAddress;

    public AbstractDatagramSocket() {
        closed = false;
    }
    
    protected final synchronized void bind(int port, InetAddress localAddress) 
            throws SocketException {
        this.localPort = port;
        this.localAddress = localAddress;
        onBind();
    }
    
    protected abstract void onBind() throws SocketException;
    
    protected final synchronized void close() {
        if(closed == false) {
            // The flag is set first, so enqueue drops packets that arrive while onClose and the
            // queue close run. Later calls, including the one from finalize, do nothing.
            closed = true;
            onClose();
            queue.close();
        }
    }
    
    protected abstract void onClose();

    protected final int getTtl() {
        return ttl;
    }

    /**
     * Not synchronized, so a receiver waiting on the queue does not hold the lock that close and
     * enqueue need. A null from the queue means closed if the flag is now set, and a timeout
     * otherwise.
     */
    protected final void receive(DatagramPacket packet) 
            throws SocketException, SocketTimeoutException {
        if(closed) {
            throw new SocketException("DatagramSocket has been closed");
        }
        final ReceivedPacket receivedPacket = 
                (ReceivedPacket)queue.dequeue(true, (long)getSoTimeout());
        if(receivedPacket == null) {
            if(closed) {
                throw new SocketException("DatagramSocket has been closed");
            }
            throw new SocketTimeoutException("Timeout in receive");
        }
        
        onReceive(packet, receivedPacket);
    }
    
    protected abstract void onReceive(DatagramPacket datagramPacket, 
            ReceivedPacket receivedPacket);
    
    public final synchronized boolean enqueue(ReceivedPacket receivedPacket) {
        if(closed == false) {
            queue.enqueue(receivedPacket);
            return true;
        }
        
        return false;
    }
    
    public final int getSoTimeout() {        
        return super.getSoTimeout();
    }
    
    public final InetAddress getLocalAddress() {
        return localAddress;
    }    
    
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }    
}
