package com.zalrelia.db;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.Channel;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.net.Connector;

import java.io.IOException;
import java.util.Properties;

/**
 * Base of the database connections: a connector whose adapter is the JDBC adapter the session was
 * opened on, and a channel a ConnectionAdapter can read and write packets through.
 */
public abstract class WrappedConnection extends Connector implements Channel
{
    public WrappedConnection()
    {
        super();
        // 自身即读写通道, 打开的JDBC适配器不再另配流通道
        this.setConnection(this);
    }

    public void finalize()
    {
        super.finalize();
    }

    /**
     * 关闭JDBC适配器
     * @throws ConnectionException 关闭失败
     */
    public void close() throws ConnectionException
    {
        try
        {
            super.close();
        }
        catch(ConnectionException ex)
        {
            throw ex;
        }
        catch(IOException ex)
        {
            throw new ConnectionException(ex.getMessage());
        }
    }

    /**
     * GET连接状态
     * @param p 属性集合
     */
    public void fillProperties(Properties p)
    {
        Adapter adapter =  this.getAdapter();
        p.put("adapter", (adapter != null) ? adapter.getRemote() : "");
    }
}
