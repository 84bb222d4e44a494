package com.zalrelia.net.spi.handler;

/**
 * <p>Title: MessageHandler</p>
 * <p>Description: 消息处理回调: PacketReceiver hands it each item taken from its queue.</p>
 */
public interface MessageHandler
{
    public void handle(Object message) throws Exception;
}
