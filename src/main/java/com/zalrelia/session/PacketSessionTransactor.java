/*
 * Base for the reader and writer workers. prepared checks that the owner is a PacketSession and
 * caches it, with its connector as a Connection, in the protected fields that subclasses use on
 * every later pass.
 */
package com.zalrelia.session;

import com.zalrelia.Logger;
import com.zalrelia.net.Connection;

/**
 *   报文会话数据模块基类型
 */
public abstract class PacketSessionTransactor extends SessionTransactor
{
    //--SessionTansactor相关信息
    protected PacketSession session;
    protected Connection connection;

    /**
     *   构造函数
     */
    public PacketSessionTransactor(String type, String focate)
    {
        super(type, focate);
    }

    /**
     *   析构函数
     */
    public void finalize()
    {
        super.finalize();
        session = null;
        connection = null;
    }

    /** 返回当前接收的流量 */
    public final int getFluxCount()
    {
        // Overridden only to make the flux count final for subclasses.
        return super.getFluxCount();
    }

    /**
     *   准备模块启动
     */
    protected boolean prepared()
    {
        // The type check comes before the cast, so a wrong owner is logged and refused instead of
        // throwing.
        if (!(getOwner() instanceof PacketSession))
        {
            Logger.log("PacketSessionTranactor(" + getName() + ").prepared : " +
            "invalid owner of session transactor !", 36028797287399424L);
            return false;
        }
        session = (PacketSession) getOwner();
        connection = (Connection) session.getConnector();
        // Returning here skips the base prepared, so no flux controller is registered for a
        // session without a connection.
        if (connection == null)
        {
            Logger.log("PacketSessionTranactor(" + getName() + ").prepared : " +
            "fail to get connection !", 36028797287399424L);
            return false;
        }
        return super.prepared();
    }
}
