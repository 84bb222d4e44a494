package com.zalrelia.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * <p>Title: SocketImpl</p>
 * <p>Description: 流套接字实现基类 (the java.net SocketImpl of this socket layer): made by the
 * installed SocketImplFactory, or DefaultSocketImpl when none is installed.</p>
 */
public abstract class SocketImpl
{
    protected abstract void create();

    protected abstract void bind(InetAddress address, int port) throws IOException;

    protected abstract void connect(InetAddress address, int port) throws IOException;

    protected abstract InputStream getInputStream() throws IOException;

    protected abstract OutputStream getOutputStream() throws IOException;

    protected abstract void close() throws SocketException;
}
