package com.zalrelia.io;

/**
 * <p>Title: Channel</p>
 * <p>Description: 连接器读写所经的通道: a stream over an adapter (io.stream.StreamConnection), a
 * packet transport (io.transport.PacketTransport) or a database statement channel.</p>
 */
public interface Channel
{
}
