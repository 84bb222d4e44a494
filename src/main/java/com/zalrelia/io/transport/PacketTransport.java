package com.zalrelia.io.transport;

import com.zalrelia.io.Channel;
import com.zalrelia.packet.Packet;

import java.io.IOException;

/**
 * <p>Title: PacketTransport</p>
 * <p>Description: 整包收发的通道(如数据报): one read or write moves one whole packet.</p>
 */
public interface PacketTransport extends Channel
{
    /**
     * 读取一个数据包
     * @param packet 接收缓冲, filled with the bytes of one packet
     * @return 结果, [true 已读入], [false 无数据]
     */
    public boolean read(Packet packet) throws IOException;

    /**
     * 写入一个数据包
     * @param packet 数据包
     */
    public void write(Packet packet) throws IOException;
}
