package com.zalrelia.net.socket;

import com.zalrelia.adapter.Adapter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * <p>Title: SocketConnection</p>
 * <p>Description: TCP套接字适配器: a connected java.net.Socket given to a session by the socket
 * stream accepter or connecter. Reads go through one buffered stream, so isReadable() and
 * getRate() see every byte already received.</p>
 */
public final class SocketConnection extends Adapter
{
    /** isReadable waits this long (ms) for a first byte before answering false */
    private static final int PEEK_TIMEOUT = 10;

    private final Socket socket;
    private final BufferedInputStream input;
    private final OutputStream output;

    /**
     * 构造
     * @param socket 已连接的套接字
     */
    public SocketConnection(Socket socket) throws IOException
    {
        this.socket = socket;
        this.input = new BufferedInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();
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
        return "tcp";
    }

    public InputStream getInputStream()
    {
        return this.input;
    }

    public OutputStream getOutputStream()
    {
        return this.output;
    }

    /**
     * 是否有数据可读: waits at most PEEK_TIMEOUT ms for a byte, without consuming it.
     * @exception EOFException the peer closed the connection
     */
    public synchronized boolean isReadable() throws IOException
    {
        if (this.input.available() > 0)
        {
            return true;
        }
        this.socket.setSoTimeout(PEEK_TIMEOUT);
        try
        {
            this.input.mark(1);
            if (this.input.read() < 0)
            {
                throw new EOFException("connection closed by peer");
            }
            this.input.reset();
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
     * GET已接收待读的字节数
     * @return 字节数
     */
    public int getRate() throws IOException
    {
        return this.input.available();
    }

    public void close() throws IOException
    {
        this.socket.close();
    }
}
