package com.zalrelia.net.socket;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.transport.PacketTransport;
import com.zalrelia.packet.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * <p>Title: DatagramConnection</p>
 * <p>Description: UDP套接字适配器: a java.net.DatagramSocket connected to one peer; each datagram
 * is one packet (a PacketTransport channel). An accepted connection starts with the datagram that
 * announced the peer, handed out by the first read.</p>
 */
public final class DatagramConnection extends Adapter implements PacketTransport
{
    /** isReadable waits this long (ms) for a datagram before answering false */
    private static final int PEEK_TIMEOUT = 10;

    /** largest UDP payload */
    private static final int MAX_DATAGRAM = 65535;

    private final DatagramSocket socket;
    private DatagramPacket pending;

    /**
     * 构造
     * @param socket 已连接到对端的数据报套接字
     * @param first 已收到的首个数据报, or null
     */
    public DatagramConnection(DatagramSocket socket, DatagramPacket first)
    {
        this.socket = socket;
        this.pending = first;
    }

    /**
     * GET远端IP地址
     */
    public String getRemote()
    {
        return this.socket.getInetAddress() != null ? this.socket.getInetAddress().getHostAddress() : "";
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
        if (datagram == null)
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
        this.socket.send(new DatagramPacket(bytes, bytes.length));
    }

    public void close() throws IOException
    {
        this.socket.close();
    }
}
