package com.zalrelia.net;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.Channel;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.IOException;

/**
 * <p>Title: Connection</p>
 * <p>Description: 收发数据包的连接器: the connector of a packet session; subclasses read and
 * write one protocol packet at a time over the adapter or channel.</p>
 */
public abstract class Connection extends Connector
{
    public Connection()
    {
    }

    /**
     * 构造
     * @param channel 通道
     */
    public Connection(Channel channel)
    {
        super(channel);
    }

    /**
     * 是否有数据可读(不阻塞). The end of the peer's stream marks the link terminated.
     * @return 结果, [true 有数据], [false 无数据或链路不可用]
     */
    public boolean isReadable() throws ConnectionException
    {
        Adapter adapter = getAdapter();
        if (adapter == null || isTerminated())
        {
            return false;
        }
        try
        {
            return adapter.isReadable();
        }
        catch (IOException ex)
        {
            terminate();
            Logger.log("Connection(" + adapter.getRemote() + ").isReadable : link was terminated (" + ex.getMessage() + ") !", 4503599895805952L);
        }
        return false;
    }

    /**
     * 读取一个数据包
     * @return 数据包
     */
    public abstract Packet read() throws ConnectionException, PacketException, IOException;

    /**
     * 写入一个数据包
     * @param packet 数据包
     */
    public abstract void write(Packet packet) throws ConnectionException, PacketException, IOException;

    /**
     * 收到一个数据包后的回调
     */
    protected void onReceived()
    {
    }

    /**
     * 发出一个数据包后的回调
     */
    protected void onSent()
    {
    }
}
