package com.zalrelia.core.assistant.datagram;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.transport.PacketTransport;
import com.zalrelia.net.datagram.PacketQueue;
import com.zalrelia.net.socket.DatagramSocket;
import com.zalrelia.packet.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * <p>Title: PppDatagramConnection</p>
 * <p>Description: UDP适配器 over the PPP link: a net.socket.DatagramSocket (bound on the UDP layer
 * of the link) that talks to one peer; each datagram is one packet (a PacketTransport channel).
 * A reader thread queues what arrives from the peer (others' datagrams are dropped), so readiness
 * can be checked without blocking.</p>
 */
final class PppDatagramConnection extends Adapter implements PacketTransport
{
    /** isReadable waits this long (ms) for a datagram before answering false */
    private static final long PEEK_TIMEOUT = 10L;

    /** largest UDP payload */
    private static final int MAX_DATAGRAM = 65535;

    private final DatagramSocket socket;
    private final InetSocketAddress peer;
    private final PacketQueue received = new PacketQueue();
    private DatagramPacket pending;

    /**
     * @param socket the bound socket, owned by this adapter from now on
     * @param peer the peer's address
     * @param first a datagram already received from the peer, or null
     */
    PppDatagramConnection(DatagramSocket socket, InetSocketAddress peer, DatagramPacket first)
    {
        this.socket = socket;
        this.peer = peer;
        this.pending = first;
        Thread reader = new Thread("datagram(" + peer + ")")
        {
            public void run()
            {
                try
                {
                    while (!PppDatagramConnection.this.socket.isClosed())
                    {
                        DatagramPacket datagram = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
                        PppDatagramConnection.this.socket.receive(datagram);
                        if (datagram.getSocketAddress().equals(PppDatagramConnection.this.peer))
                            PppDatagramConnection.this.received.enqueue(datagram);
                    }
                }
                catch (IOException ex)
                {
                    // the socket was closed
                }
                PppDatagramConnection.this.received.close();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public String getRemote()
    {
        return this.peer.getAddress().getHostAddress();
    }

    public String getProtocol()
    {
        return "udp";
    }

    /**
     * 是否有数据报可读: waits at most PEEK_TIMEOUT ms; a received datagram is kept for read.
     */
    public synchronized boolean isReadable() throws IOException
    {
        if (this.pending == null)
        {
            this.pending = (DatagramPacket) this.received.dequeue(true, PEEK_TIMEOUT);
        }
        if (this.pending == null && this.socket.isClosed())
        {
            throw new IOException("datagram socket closed");
        }
        return this.pending != null;
    }

    /**
     * 读取一个数据报(无数据时阻塞)
     * @param packet 接收缓冲, emptied and filled with the datagram's bytes, read from the first
     * @return true, or false when the socket was closed
     */
    public synchronized boolean read(Packet packet) throws IOException
    {
        DatagramPacket datagram = this.pending;
        this.pending = null;
        if (datagram == null)
        {
            datagram = (DatagramPacket) this.received.dequeue(false, 0L);
        }
        if (datagram == null)
        {
            return false;
        }
        packet.clear();
        packet.writeBytes(datagram.getData(), datagram.getOffset(), datagram.getLength());
        packet.prepare();
        return true;
    }

    /**
     * 发送一个数据报
     */
    public void write(Packet packet) throws IOException
    {
        byte[] bytes = new byte[packet.getLength()];
        packet.getBytes(0, bytes);
        this.socket.send(new DatagramPacket(bytes, bytes.length, this.peer));
    }

    public void close() throws IOException
    {
        this.socket.close();
    }
}
