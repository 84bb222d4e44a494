package com.zalrelia.net.socket;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.transport.PacketTransport;
import com.zalrelia.packet.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * <p>Title: DatagramConnection</p>
 * <p>Description: UDP套接字适配器: a java.net.DatagramSocket that talks to one peer; each datagram
 * is one packet (a PacketTransport channel). An accepted connection starts with the datagram that
 * announced the peer, handed out by the first read; its socket is not connected (connecting
 * discards the datagrams already queued), so datagrams from any other address are dropped.</p>
 */
public final class DatagramConnection extends Adapter implements PacketTransport
{
    /** isReadable waits this long (ms) for a datagram before answering false */
    private static final int PEEK_TIMEOUT = 10;

    /** largest UDP payload */
    private static final int MAX_DATAGRAM = 65535;

    private final DatagramSocket socket;
    private DatagramPacket pending;

    /** the peer: the first datagram's sender, or the address the socket is connected to */
    private final SocketAddress peer;

    /**
     * 构造
     * @param socket 已连接到对端的数据报套接字, or the accepter's socket when first is given
     * @param first 已收到的首个数据报, or null
     */
    public DatagramConnection(DatagramSocket socket, DatagramPacket first)
    {
        this.socket = socket;
        this.pending = first;
        this.peer = (first != null) ? first.getSocketAddress() : socket.getRemoteSocketAddress();
    }

    /**
     * GET远端IP地址
     */
    public String getRemote()
    {
        return (this.peer instanceof InetSocketAddress) ? ((InetSocketAddress) this.peer).getAddress().getHostAddress() : "";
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
        if (this.pending != null)
        {
            return true;
        }
        DatagramPacket datagram = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        this.socket.setSoTimeout(PEEK_TIMEOUT);
        try
        {
            this.socket.receive(datagram);
            if (!datagram.getSocketAddress().equals(this.peer))
            {
                return false;
            }
            this.pending = datagram;
            return true;
        }
        catch (SocketTimeoutException ex)
        {
            return false;
        }
        finally
        {
            if (!this.socket.isClosed())
            {
                this.socket.setSoTimeout(0);
            }
        }
    }

    /**
     * 读取一个数据报(无数据时阻塞)
     * @param packet 接收缓冲, emptied and filled with the datagram's bytes, read from the first
     * @return true
     */
    public synchronized boolean read(Packet packet) throws IOException
    {
        DatagramPacket datagram = this.pending;
        this.pending = null;
        while (datagram == null || !datagram.getSocketAddress().equals(this.peer))
        {
            datagram = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
            this.socket.receive(datagram);
        }
        packet.clear();
        packet.writeBytes(datagram.getData(), datagram.getOffset(), datagram.getLength());
        packet.prepare();
        return true;
    }

    /**
     * 发送一个数据报
     * @param packet 数据包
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
