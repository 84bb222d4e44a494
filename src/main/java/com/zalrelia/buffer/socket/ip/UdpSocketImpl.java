package com.zalrelia.buffer.socket.ip;

import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.BufferOwner;
import com.zalrelia.net.datagram.AbstractDatagramSocket;

import java.net.DatagramPacket;
import java.net.SocketException;

/**
 * A net.socket.DatagramSocket's implementation on the UDP layer over the PPP link (IpSocket):
 * binding takes a port of the layer, received segments wait in the socket's queue, sending goes
 * through the layer.
 */
final class UdpSocketImpl extends AbstractDatagramSocket
{
    private final IpSocket layer;

    UdpSocketImpl(IpSocket layer)
    {
        this.layer = layer;
    }

    protected void onBind() throws SocketException
    {
        this.localPort = this.layer.bind(this, this.localPort);
    }

    protected void onClose()
    {
        this.layer.unbind(this, this.localPort);
    }

    /**
     * Copies the segment's data (as much as fits) and its source into the datagram.
     */
    protected void onReceive(DatagramPacket datagram, ReceivedPacket segment)
    {
        int length = Math.min(segment.getShort(4), segment.length()) - 8;
        length = Math.max(0, Math.min(length, datagram.getData().length - datagram.getOffset()));
        segment.getBytes(datagram.getData(), datagram.getOffset(), 8, length);
        datagram.setLength(length);
        BufferOwner owner = segment.getOwner();
        if (owner != null)
        {
            datagram.setAddress(owner.getSource().getAddress());
        }
        datagram.setPort(segment.getShort(0));
    }

    protected void send(DatagramPacket datagram) throws SocketException
    {
        this.layer.send(this, this.localPort, datagram);
    }
}
