package com.zalrelia.assistant;

/**
 * <p>Title: AssistantType</p>
 * <p>Description: 助手类型判断. Types may be written with or without the "assistant." prefix,
 * e.g. "connection.stream.accepter.socket" or "assistant.connection.stream.accepter.socket".</p>
 */
public final class AssistantType
{
    /**
     * 补全"assistant."前缀
     */
    private static String normalize(String type)
    {
        return type.startsWith("assistant") ? type : "assistant." + type;
    }

    /**
     * 是否受理者(accepter)类型
     * @param type 助手类型
     */
    public static boolean isActive(String type)
    {
        type = normalize(type);
        return type.startsWith("assistant.connection.") && type.indexOf(".accepter.") > 0;
    }

    /**
     * 是否连接者(connecter)类型
     * @param type 助手类型
     */
    public static boolean isInactive(String type)
    {
        type = normalize(type);
        return type.startsWith("assistant.connection.") && type.indexOf(".connecter.") > 0;
    }

    /**
     * 是否需要认证用户(authenticate)的连接助手: its sessions log in with that user's profile
     * @param type 助手类型
     */
    public static boolean isPrimaryType(String type)
    {
        return isActive(type) || isInactive(type);
    }

    /**
     * 是否需要认证用户(authenticate)的守护助手: the deamon logs its link in with that user's
     * profile (PppDeamon's account and password)
     * @param type 助手类型
     */
    public static boolean isSecondaryType(String type)
    {
        return normalize(type).startsWith("assistant.deamon.");
    }
}
