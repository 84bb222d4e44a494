package com.zalrelia.buffer.socket;

import com.zalrelia.ByteUtil;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.codec.InternetChecksum;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * IP layer of a segment passed between the PPP link and the socket layers (ICMP, UDP, TCP): it
 * is made from an IP header (a received datagram, or a header built for a reply), gives its
 * source and destination (address and, for UDP and TCP, port), and puts a header with them in
 * front of a segment to be sent.
 */
public final class BufferOwner
{
    /** identification of the datagrams written here */
    private static int counter;

    private final int protocol;
    private final InetSocketAddress source;
    private final InetSocketAddress destination;

    /**
     * @param handled an IP datagram (or at least its header), from its first byte
     */
    public BufferOwner(ReceivedPacket handled)
    {
        int headerLength = (handled.getByte(0) & 0x0F) << 2;
        this.protocol = handled.getByte(9);
        boolean ports = (this.protocol == 6 || this.protocol == 17) && handled.length() >= headerLength + 4;
        this.source = address(handled.getInt(12), ports ? handled.getShort(headerLength) : 0);
        this.destination = address(handled.getInt(16), ports ? handled.getShort(headerLength + 2) : 0);
    }

    private static InetSocketAddress address(int address, int port)
    {
        try
        {
            return new InetSocketAddress(InetAddress.getByAddress(ByteUtil.toBytes(address)), port);
        }
        catch (UnknownHostException ex)
        {
            // four bytes are always a valid address
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * IP protocol of the segment (1 ICMP, 6 TCP, 17 UDP).
     */
    public int getProtocol()
    {
        return this.protocol;
    }

    public InetSocketAddress getSource()
    {
        return this.source;
    }

    public InetSocketAddress getDestination()
    {
        return this.destination;
    }

    /**
     * Puts a 20-byte IP header in front of the segment: version 4, time to live 64, this owner's
     * protocol, source and destination, the total length and the header checksum.
     */
    public void writeTo(ReceivedPacket packet)
    {
        packet.prepend(20);
        packet.putByte(0, 0x45);
        packet.putShort(2, packet.length());
        synchronized (BufferOwner.class)
        {
            packet.putShort(4, ++counter);
        }
        packet.putByte(8, 64);
        packet.putByte(9, this.protocol);
        packet.putInt(12, toInt(this.source.getAddress()));
        packet.putInt(16, toInt(this.destination.getAddress()));
        byte[] header = new byte[20];
        packet.getBytes(header, 0, 0, 20);
        packet.putShort(10, InternetChecksum.computeChecksum(header, 0, 20));
    }

    private static int toInt(InetAddress address)
    {
        byte[] bytes = address.getAddress();
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
