/*
 * Writing side of a packet session. Callers enqueue packets into an owned PacketQueue, and the
 * worker takes at most one per pass. If the connection is closed it first reopens and logs in the
 * session, then writes the packet, marks the session as sent and charges flux for sendable
 * packets. A failed write ends the worker. The queue gets a default configuration in prepare and
 * is started in prepared. At close, leftover sendable packets go to session.isAccepted, and
 * receivable ones are written directly while the connection is alive before the queue shuts down.
 */
package com.zalrelia.session;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.PacketQueue;
import com.zalrelia.core.Session;
import com.zalrelia.packet.Packet;

import java.io.File;
import java.io.PrintWriter;

/**
 *   报文会话发送数据模块类型
 *   --待发送的报文存放在包含的PacketQueue队列中;
 */
public final class PacketSessionWriter extends PacketSessionTransactor
{
    private PacketQueue queue;           // 写入待处理报文队列

    /**
     *   构造函数
     */
    public PacketSessionWriter(String focate)
    {
        super("session.writer", focate);
        // The queue is named after the focate argument rather than after getName().
        queue = new PacketQueue(focate + ".PQ");
        queue.setOwner(this);
    }

    /**
     *   析构函数
     */
    public final void finalize()
    {
        super.finalize();
        if (queue != null)
        {
            queue.setOwner((Session) null);
            queue = null;
        }
    }

    /**
     *   返回处理队列实例
     */
    public final PacketQueue getQueue()
    {
        return queue;
    }
    
    /**
     *   判断待处理队列是否有待处理报文
     */
    public final boolean hasPackets()
    {
        // This public check asks queue.isAvailable, while the worker's own checks go through
        // hasQueuedPacket, which asks queue.hasPackets.
        return queue.isRunning() ? queue.isAvailable() : false;
    }
    
    /**
     *   向待处理队列添加一个报文
     */
    public final void enqueue(Packet packet)
    {
        queue.put(packet);
    }

    /**
     *   判断待处理队列是否有可处理报文
     */
    private boolean hasQueuedPacket()
    {
        return queue.isRunning() ? queue.hasPackets() : false;
    }

    /**
     *   解析配置信息
     */
    protected final boolean prepare(Config config, File home)
    {
        Config subConfig = config.getChild("queue");
        if (subConfig == null)
        {
            subConfig = new Config("queue");
            subConfig.setString("type", "queue.list.priority");
            // Same defaults as the reader's queue, except that cache is set here as the string
            // "8".
            subConfig.setString("cache", "8");
            subConfig.setString("removable", "true");
            config.addChild(subConfig);
        }
        queue.setConfig(subConfig);
        queue.setHome(home);
        return super.prepare(config, home);
    }

    /**
     *   准备数据模块启动
     */
    protected final boolean prepared()
    {
        // The queue must start before the base prepared binds the session and connection.
        if (!queue.startup())
        {
            Logger.log("PacketSessionWriter(" + getName() + ").prepared : " +
            "fail to startup queue !", 36028797287399424L);
            return false;
        }
        return super.prepared();
    }

    /**
     *   预处理函数
     */
    protected final boolean preprocess()
    {
        if (session.isConnected())
        {
            return false;
        }
        if (!queue.isRunning())
        {
            Logger.log("PacketSessionWriter(" + getName() + ").preprocess : " +
            "queue stopped unexpectedly !", 36028797287399424L);
            return false;
        }
        // -1 is chosen only when flux remains and a packet is queued; an empty queue or exhausted
        // flux gives 0.
        setIdleTime(!isFluxExhausted() && hasQueuedPacket() ?
            -1 : 0);
        return super.preprocess();
    }

    /**
     *   发送报文
     */
    private boolean writePacket(Packet packet)
    {
        try
        {
            // A closed connection is reopened and logged into again before this write; failure of
            // either step aborts the write with false.
            if (connection.isClosed())
            {
                if (!session.open())
                {
                    Logger.log("PacketSessionWriter(" + getName() + ").process : " +
                    "fail to open session !", 36028797287399424L);
                    return false;
                }
                if (!session.login())
                {
                    Logger.log("PacketSessionWriter(" + getName()+ ").process : " +
                    "fail to login session !", 36028797287399424L);
                    return false;
                }
            }
            connection.write(packet);
            // markSent and the flux charge follow only a write that did not throw.
            session.markSent();
            //--记录消耗数据流量
            if (session.isSendable(packet))
            {
                consumeFlux();
            }
        }
        catch (Exception e)
        {
            // Any exception from opening, login or writing is logged and turned into false; the
            // messages are tagged ".process" because process is the caller.
            Logger.logException(e, 36028797287399424L);
            Logger.log("PacketSessionWriter(" + getName() + ").process : " +
            e.getMessage(), 36028797287399424L);
            Logger.log("PacketSessionWriter(" + getName() + ").process : " +
            "unexpected exit !", 36028797287399424L);
            return false;
        }
        return true;
    }

    /**
     *   处理事务
     */
    protected final synchronized boolean process()
    {
        try
        {
            // Nothing queued: this pass has no work (the worker runs process on idle passes too).
            if (!hasQueuedPacket())
            {
                return super.process();
            }
            // Exactly one packet is handled per call, so a backlog takes several passes.
            Packet packet = queue.take();
            if (packet != null)
            {
                // A failed write returns false after the sendable check below, and the taken
                // packet is not put back into the queue.
                if (!writePacket(packet))
                {
                    if (session.isSendable(packet))
                    {
                        session.isAccepted(packet);
                    }
                    return false;
                }
            }
            else
            {
                // A null take is logged and the worker keeps running.
                Logger.log("PacketSessionWriter(" + getName() + ").process : " +
                "fail to read packet from queue !", 36028797287399424L);
            }
            return super.process();
        }
        catch (Exception e)
        {
            // Any exception ends the pass with false after its message is logged.
            Logger.log("PacketSessionWriter(" + getName() + ").process : " +
            e.getMessage(), 36028797287399424L);

            Logger.log("PacketSessionWriter(" + getName() + ").process : " +
            "unexpected exit !", 36028797287399424L);
            return false;
        }
    }

    /**
     *   关闭前处理函数
     */
    protected final void preclosed()
    {
        Packet packet;
        // The base preclosed runs first and unregisters the flux controller.
        super.preclosed();
        for ( ; ; )
        {
            // Draining stops at a stopped or empty queue or a null take.
            if (!hasQueuedPacket() || (packet = queue.take()) == null)
            {
                break;
            }
            if (session.isSendable(packet))
            {
                session.isAccepted(packet);
            }
            else if (session.isReceivable(packet))
            {
                try
                {
                    // Receivable leftovers are written only while the connection is alive; a write
                    // failure is logged and draining continues with the next packet.
                    if (connection.isAlive())
                    {
                        connection.write(packet);
                    }
                }
                catch (Exception e)
                {
                    Logger.log("PacketSessionWriter(" + getName() +
                    ").preclosed : " +e.getMessage(), 36028797287399424L);
                    Logger.log("PacketSessionWriter(" + getName() +
                    ").preclosed : " +"fail to write response !",
                    36028797287399424L);
                }
            }
        }
        if (queue != null)
        {
            queue.shutdown(); 
        }
    }

    /** 输出结构信息 */
    public final void print(PrintWriter writer)
    {
        if (queue != null)
        {
            // Printed under the label "wQueue".
            queue.printStatus("wQueue", writer);
        }
    }
}
