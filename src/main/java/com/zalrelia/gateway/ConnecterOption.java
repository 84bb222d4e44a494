package com.zalrelia.gateway;

import com.zalrelia.session.SessionTypes;

import java.util.Vector;

/**
 * <p>Title: ConnecterOption</p>
 * <p>Description: 连接助手的一种会话: its session type, how many are wanted (the count of the
 * matching &lt;session&gt; entry) and how many are alive.</p>
 */
public final class ConnecterOption
{
    private final String type;
    private int count;
    private int aliveCount;

    /**
     * 构造
     * @param type 会话类型
     */
    public ConnecterOption(String type)
    {
        this.type = type;
    }

    public final String getType()
    {
        return this.type;
    }

    public final int getCount()
    {
        return this.count;
    }

    public final void setCount(int count)
    {
        this.count = count;
    }

    public final void setAliveCount(int aliveCount)
    {
        this.aliveCount = aliveCount;
    }

    /**
     * 现有会话是否已足够
     * @return 结果, [true 无需新会话], [false 需要新会话]
     */
    public final boolean isActive()
    {
        return this.aliveCount >= this.count;
    }

    /**
     * 一个角色的全部会话类型
     * @param prefix "session.client." (connecters) or "session.server." (accepters)
     * @return one option per known session type of that role
     */
    public static ConnecterOption[] forRole(String prefix)
    {
        Vector options = new Vector();
        for (int i = 0; i < SessionTypes.sessionTypes.length; i++)
        {
            if (SessionTypes.sessionTypes[i].startsWith(prefix))
            {
                options.addElement(new ConnecterOption(SessionTypes.sessionTypes[i]));
            }
        }
        ConnecterOption[] result = new ConnecterOption[options.size()];
        options.copyInto(result);
        return result;
    }
}
