package com.zalrelia.net;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;

import java.io.IOException;

/**
 * <p>Title: Connector</p>
 * <p>Description: 会话的连接器: holds the adapter the session was opened on and the channel its
 * reads and writes go through. Closed = no adapter attached; terminated = the link broke (peer
 * closed it, or disconnect() after a failed exchange), which ends the session.</p>
 */
public abstract class Connector
{
    private Adapter adapter;
    private Channel channel;
    private volatile boolean terminated;

    public Connector()
    {
    }

    /**
     * 构造
     * @param channel 通道
     */
    public Connector(Channel channel)
    {
        this.channel = channel;
    }

    public void finalize()
    {
        this.adapter = null;
        this.channel = null;
    }

    /**
     * GET适配器
     * @return 适配器, null when closed
     */
    public Adapter getAdapter()
    {
        return this.adapter;
    }

    /**
     * SET适配器. An adapter that is itself a channel becomes the channel; otherwise a stream
     * channel (kept or new) is bound to it, unless another kind of channel was given.
     * @param adapter 适配器
     */
    public void setAdapter(Adapter adapter) throws ConnectionException
    {
        if (adapter instanceof Channel)
        {
            this.channel = (Channel) adapter;
        }
        else if (this.channel == null || this.channel instanceof StreamConnection)
        {
            StreamConnection stream = (this.channel == null) ? new StreamConnection() : (StreamConnection) this.channel;
            stream.setAdapter(adapter);
            this.channel = stream;
        }
        this.adapter = adapter;
        this.terminated = false;
    }

    /**
     * GET通道
     * @return 通道
     */
    public final Channel getConnection()
    {
        return this.channel;
    }

    /**
     * SET通道
     * @param channel 通道
     */
    public final void setConnection(Channel channel)
    {
        this.channel = channel;
    }

    /**
     * 是否已关闭(没有适配器)
     */
    public final boolean isClosed()
    {
        return this.adapter == null;
    }

    /**
     * 是否可用(有适配器且链路未中断)
     */
    public final boolean isAlive()
    {
        return this.adapter != null && !this.terminated;
    }

    /**
     * 链路是否已中断
     */
    public final boolean isTerminated()
    {
        return this.terminated;
    }

    /**
     * 标记链路中断
     */
    protected final void terminate()
    {
        this.terminated = true;
    }

    /**
     * 中断链路: marks the link terminated and closes the adapter; a close failure is only logged.
     */
    public final void disconnect()
    {
        this.terminated = true;
        try
        {
            close();
        }
        catch (Exception ex)
        {
            Logger.log("Connector.disconnect : " + ex.getMessage(), 36028797287399424L);
        }
    }

    /**
     * 关闭适配器
     */
    public void close() throws IOException
    {
        Adapter current = this.adapter;
        this.adapter = null;
        if (current != null)
        {
            current.close();
        }
    }
}
