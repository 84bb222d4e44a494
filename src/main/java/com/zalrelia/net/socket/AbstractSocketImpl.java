package com.zalrelia.net.socket;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * <p>Title: AbstractSocketImpl</p>
 * <p>Description: 数据报套接字实现基类 (the java.net DatagramSocketImpl of this socket layer):
 * made by the installed DatagramSocketImplFactory, driven by net.socket.DatagramSocket.</p>
 */
public abstract class AbstractSocketImpl
{
    /** 绑定的本地端口 */
    protected int localPort;

    /** 接收超时(毫秒), 0 = 无限等待 */
    protected int soTimeout;

    protected abstract void bind(int port, InetAddress localAddress) throws SocketException;

    protected abstract void receive(DatagramPacket packet) throws SocketException, SocketTimeoutException;

    protected abstract void send(DatagramPacket packet) throws SocketException;

    protected abstract void close();

    public int getSoTimeout()
    {
        return this.soTimeout;
    }
}
