package com.zalrelia.net.spi.datagram;

import com.zalrelia.net.socket.AbstractSocketImpl;

import java.net.SocketException;

/**
 * <p>Title: DatagramSocketImplFactory</p>
 * <p>Description: 数据报套接字实现工厂, installed once with DatagramSocket.setDatagramSocketImplFactory.</p>
 */
public interface DatagramSocketImplFactory
{
    public AbstractSocketImpl createDatagramSocketImpl() throws SocketException;
}
