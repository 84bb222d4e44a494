/*
 * Wraps a plain java.net.Socket behind this layer's SocketImpl calls: create makes an unbound
 * socket, bind and connect hand it an InetSocketAddress, the stream getters return its streams,
 * and close shuts it.
 */
package com.zalrelia.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>Title: DefaultSocketImpl</p>
 * <p>Description: 缺省流套接字实现: the host's own TCP stack (java.net.Socket), used while no
 * SocketImplFactory is installed.</p>
 */
public final class DefaultSocketImpl extends SocketImpl
{
    private Socket socket;

    /**
     * Has to run first, because bind, connect and the stream getters all dereference the socket it
     * makes.
     */
    protected void create()
    {
        this.socket = new Socket();
    }

    protected void bind(InetAddress address, int port) throws IOException
    {
        this.socket.bind(new InetSocketAddress(address, port));
    }

    protected void connect(InetAddress address, int port) throws IOException
    {
        this.socket.connect(new InetSocketAddress(address, port));
    }

    protected InputStream getInputStream() throws IOException
    {
        return this.socket.getInputStream();
    }

    protected OutputStream getOutputStream() throws IOException
    {
        return this.socket.getOutputStream();
    }

    protected void close() throws SocketException
    {
        try
        {
            // The null check lets close run before create without failing.
            if (this.socket != null)
            {
                this.socket.close();
            }
        }
        catch (SocketException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            // close may throw only SocketException, so any other IOException is rewrapped, keeping
            // just its message.
            throw new SocketException(ex.getMessage());
        }
    }

    public String toString()
    {
        return "[" + this.socket + "]";
    }
}
