/*
 * Base for assistants owned by a GatewayBase that take their settings from the gateway's
 * SessionProperties. prepared goes on only when the owner is a GatewayBase and loadProperties
 * accepts its properties, and then defers to the superclass. refresh later re-applies the
 * properties through applyProperties. Both hooks do nothing by default, and loadProperties returns
 * true.
 */
package com.zalrelia.assistant;

import com.zalrelia.Logger;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.cache.properties.SessionProperties;

/**
 * <p>Title: GatewayAssistant</p>
 * <p>Description: 网关助手</p>
 */
public abstract class GatewayAssistant extends SimpleAssistant
{
    /**
     * 构造
     * @param name 名称
     * @param id 编号
     */
    public GatewayAssistant(String name, String id)
    {
        super(name, id);
    }

    /**
     * 加载属性
     * @param props 属性集合
     * @return 结果, [true 成功], [false 失败]
     */
    protected boolean loadProperties(SessionProperties props)
    {
        // Returning false here makes prepared log and fail.
        return true;
    }

    /**
     * 应用属性
     * @param props 属性集合
     */
    protected void applyProperties(SessionProperties props)
    {
    }

    /**
     * 助手准备完毕
     * @return 准备结果
     */
    protected boolean prepared()
    {
        final GatewayAssistant assistant =  this;
        // The owner type is checked first because the next step casts the owner to GatewayBase.
        if (!(this.getOwner() instanceof GatewayBase))
        {
            String name =  this.getName();
            Logger.log("GatewayAssistant(" +  name +  ").prepared : " +  "invalid owner of assistant !", 36028797555834880L);
            return false;
        }

        // The properties are passed as returned, even if null. Only refresh checks them for null.
        if (!assistant.loadProperties(((GatewayBase)this.getOwner()).getProperties()))
        {
            String identity =  this.getName();
            Logger.log("GatewayAssistant(" +  identity +  ").prepared : " +  "failed to load properties !", 36028797555834880L);
            return false;
        }
        return super.prepared();
    }

    /**
     * 应用属性
     */
    protected final void refresh()
    {
        super.refresh();
        // Runs after super.refresh and does nothing when the owner is not a GatewayBase or its
        // properties are null.
        if (this.getOwner() instanceof GatewayBase)
        {
            SessionProperties props =  ((GatewayBase)this.getOwner()).getProperties();
            if (props !=  null)
            {
                this.applyProperties(props);
            }
        }
    }
}
