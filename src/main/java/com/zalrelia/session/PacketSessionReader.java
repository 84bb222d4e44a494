/*
 * Reading side of a packet session. Each pass reads one packet from the session's connection when
 * it is alive, authenticated and readable, then queues it in an owned PacketQueue, marks the
 * session as received, starts its transactor and charges flux for sendable packets. Consumers
 * drain the queue through hasPackets and takePacket. The queue is configured in prepare and
 * started in prepared. At close, receivable leftovers go to the owning gateway's retryResponse
 * before the queue shuts down.
 */
package com.zalrelia.session;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.PacketQueue;
import com.zalrelia.core.Session;
import com.zalrelia.gateway.PacketGateway;
import com.zalrelia.packet.Packet;

import java.io.File;
import java.io.PrintWriter;

/**
 *   报文会话读数据模块类型
 *   --读入的报文存放在包含的PacketQueue队列中;
 */
public final class PacketSessionReader extends PacketSessionTransactor
{
    private PacketQueue queue;                  // 读入待处理报文队列

    /**
     *   构造函数
     */
    public PacketSessionReader(String focate)
    {
        super("session.reader", focate);
        // The queue is named after this transactor's name and stays owned by it until finalize
        // detaches it.
        queue = new PacketQueue(getName() + ".PQ");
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
        // A stopped queue reports no packets instead of being queried.
        return queue.isRunning() ? queue.hasPackets() : false;
    }
    
    /**
     *   从待处理队列提出一个报文
     */
    public final Packet takePacket()
    {
        return queue.take();
    }
    
    /**
     *   解析配置信息
     */
    protected final boolean prepare(Config config, File home)
    {
        // Without a "queue" child, a default priority-list queue with cache 8 and removable set is
        // created and added to the config, so later reads of the config see it.
        Config subConfig = config.getChild("queue");
        if (subConfig == null)
        {
            subConfig = new Config("queue");
            subConfig.setString("type", "queue.list.priority");
            subConfig.setInt("cache", 8);
            subConfig.setString("removable", "true");
            config.addChild(subConfig);
        }
        queue.setConfig(subConfig);
        queue.setHome(home);
        return super.prepare(config, home);
    }

    /**
     *   准备数据段启动
     */
    protected final boolean prepared()
    {
        // Starting the queue first means the base prepared, which binds session and connection, is
        // skipped when the queue fails.
        if (!queue.startup())
        {
            Logger.log("PacketSessionReader(" + getName() + ").prepared : " +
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
            Logger.log("PacketSessionReader(" + getName() + ").preprocess : " +
            "queue stopped unexpectedly !", 36028797287399424L);
            return false;
        }
        // -1 is chosen only when flux remains and the running queue is available; any other case
        // gives 0.
        setIdleTime(!isFluxExhausted() && (queue.isRunning() 
            ? queue.isAvailable() : false) ? -1 : 0);
        return super.preprocess();
    }

    /**
     *   处理事务
     */
    protected final synchronized boolean process()
    {
        try
        {
            // All three conditions must hold; otherwise the pass reads nothing and falls through
            // to the base process.
            if (connection.isAlive() && session.isAuthenticated() && connection.isReadable())
            {
                Packet packet = connection.read();
                if (packet != null)
                {
                    queue.put(packet);
                    session.markReceived();
                    session.startTransactor();
                    //--记录消耗数据流量
                    if (session.isSendable(packet))
                    {
                        consumeFlux();
                    }
                }
                else
                {
                    // A null read is logged and the worker keeps running.
                    Logger.log("PacketSessionReader(" + getName() + ").process : " +
                    "fail to read packet !", 4503599895805952L);
                }
            }
            return super.process();
        }
        catch (Exception e)
        {
            // Any exception is logged and turned into false for this pass.
            Logger.logException(e, 36028797287399424L);
            Logger.log("PacketSessionReader(" + getName() + ").process : " +
            e.getMessage(), 36028797287399424L);
            Logger.log("PacketSessionReader(" + getName() + ").process : " +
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
        // The base preclosed runs first and unregisters the flux controller before the queue is
        // drained.
        super.preclosed();
        for ( ; ; )
        {
            // Draining stops at the first of a stopped or empty queue or a null take.
            if (!hasPackets() || (packet = takePacket()) == null)
            {
                break;
            }
            // Only receivable packets are handed back, and only when the owner is a PacketGateway;
            // every other leftover packet is dropped.
            if (session.isReceivable(packet))
            {
                Session owner = session.getOwner();
                if (owner instanceof PacketGateway)
                {
                    ((PacketGateway) owner).retryResponse(packet);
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
            // Printed under the label "rQueue".
            queue.printStatus("rQueue", writer);
        }
    }
}
