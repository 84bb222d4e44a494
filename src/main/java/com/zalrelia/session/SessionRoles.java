/*
 * Static helpers that classify session type strings by role; transceiver types count as both
 * writer and reader, and the client and server sides swap which of transmitter and receiver
 * writes.
 */
package com.zalrelia.session;

/**
 *   Session收发角色判断
 */
public final class SessionRoles
{   
    /** 判断类型是否以收发角色结尾 */
    public static boolean hasRole(String role)
    {
        // Only the suffix is matched, so "queue.transceiver" also passes; a null argument throws
        // NullPointerException.
        return role.endsWith("transmitter") ||
            role.endsWith("receiver") ||
            role.endsWith("transceiver");
    }

    /** 判断是否是发送数据的Session */
    public static boolean isWriterType(String type)
    {
        // Only exact matches count: "session.server.receiver" is a writer, but
        // "session.server.receiver.x" is not.
        if (type.equals("session.client.transmitter"))
        {
            return true;
        }
        if (type.equals("session.client.transceiver"))
        {
            return true;
        }
        if (type.equals("session.server.receiver"))
        {
            return true;
        }
        if (type.equals("session.server.transceiver"))
        {
            return true;
        }
        return false;
    }

    /** 判断是否是接收数据的Session */
    public static boolean isReaderType(String type)
    {
        if (type.equals("session.client.receiver"))
        {
            return true;
        }
        if (type.equals("session.client.transceiver"))
        {
            return true;
        }
        if (type.equals("session.server.transmitter"))
        {
            return true;
        }
        if (type.equals("session.server.transceiver"))
        {
            return true;
        }
        return false;
    }
}
