/*
 * Maps a configured failure-policy string to one of the literals "normal", "retry" or "discard",
 * and returns "unknow" for anything else.
 */
package com.zalrelia.assistant;

/**
 * <p>Title: FailurePolicy</p>
 * <p>Description: 失败策略</p>
 */
public final class FailurePolicy
{
    /**
     * 转为标准策略
     * @param value 值
     * @return 标准策略
     */
    public static String normalize(String value)
    {
        // The match is exact and case-sensitive, so "Retry", null and "" all give "unknow".
        if (value !=  null && value.length() > 0)
        {
            if (value.equals("normal"))
            {
                return "normal";
            }
            else if (value.equals("retry"))
            {
                return "retry";
            }
            else if (value.equals("discard"))
            {
                return "discard";
            }
        }
        return "unknow";
    }
}
