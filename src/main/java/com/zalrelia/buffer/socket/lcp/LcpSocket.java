package com.zalrelia.buffer.socket.lcp;

import com.zalrelia.Logger;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.BufferOwner;
import com.zalrelia.ppp.deamon.PacketSender;

import java.net.SocketException;

/**
 * TCP layer over the PPP link (IP protocol 6). No TCP socket can be opened on the link
 * yet, so every segment is addressed to a closed port: it is logged and dropped.
 */
public final class LcpSocket
{
    private final PacketSender sender;

    public LcpSocket(PacketSender sender)
    {
        this.sender = sender;
    }

    /**
     * @param packet a TCP segment, from its header on, owned by its IP header
     */
    public void receive(ReceivedPacket packet) throws SocketException
    {
        BufferOwner owner = packet.getOwner();
        Logger.log("LcpSocket.receive : no TCP socket on port " + (owner != null ? owner.getDestination().getPort() : packet.getShort(2))
            + ", segment of " + packet.length() + " bytes dropped !", 9007199791611904L);
    }
}
