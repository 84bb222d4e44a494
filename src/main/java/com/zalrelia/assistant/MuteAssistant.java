package com.zalrelia.assistant;

/**
 * <p>Title: MuteAssistant</p>
 * <p>Description: 哑助手 (type "assistant.mute"): runs and does nothing. It holds an
 * authenticate user in the gateway's config without any connection, e.g. as a route
 * destination.</p>
 */
public final class MuteAssistant extends SimpleAssistant
{
    /**
     * 构造
     * @param name 名称
     */
    public MuteAssistant(String name)
    {
        super("assistant.mute", name);
    }
}
