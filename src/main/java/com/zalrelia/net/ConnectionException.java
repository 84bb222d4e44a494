package com.zalrelia.net;

/**
 * <p>Title: ConnectionException</p>
 * <p>Description: 连接器异常: no adapter or channel, or a channel the connector cannot use.</p>
 */
public class ConnectionException extends java.io.IOException
{
    public ConnectionException(String message)
    {
        super(message);
    }
}
