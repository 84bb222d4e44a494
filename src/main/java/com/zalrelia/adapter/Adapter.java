package com.zalrelia.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Title: Adapter</p>
 * <p>Description: 传输端点(socket, pipe ...), 由连接助手打开并交给会话的连接器
 * (ConnectableSession.openAdapter)。A stream adapter gives its input and output streams; an
 * adapter that moves whole packets is also an io.transport.PacketTransport.</p>
 */
public abstract class Adapter
{
    /**
     * GET远端地址
     * @return 远端地址 (for a socket the peer's IP address)
     */
    public abstract String getRemote();

    /**
     * GET传输协议名称
     * @return 协议名称 ("tcp", "udp", "pipe" ...)
     */
    public abstract String getProtocol();

    /**
     * 关闭适配器
     */
    public abstract void close() throws IOException;

    /**
     * GET输入流
     * @return 输入流
     */
    public InputStream getInputStream() throws IOException
    {
        throw new IOException("adapter(" + getProtocol() + ") has no stream");
    }

    /**
     * GET输出流
     * @return 输出流
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("adapter(" + getProtocol() + ") has no stream");
    }

    /**
     * 是否有数据可读(不阻塞)
     * @return 结果, [true 有数据], [false 无数据]
     * @exception IOException the peer closed the link (EOFException) or the link failed
     */
    public boolean isReadable() throws IOException
    {
        return getInputStream().available() > 0;
    }
}
