package com.zalrelia.net.spi.socket;

import com.zalrelia.net.socket.SocketImpl;

/**
 * <p>Title: SocketImplFactory</p>
 * <p>Description: 流套接字实现工厂, installed once with Socket2/ServerSocket.setSocketImplFactory.</p>
 */
public interface SocketImplFactory
{
    public SocketImpl createSocketImpl();
}
