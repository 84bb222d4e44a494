/*
 * Abstract session that watches a PacketSession for silence and unanswered enquiries. Two timers
 * limit the time without input and without output. Two counters, updated per packet by onInput and
 * onOutput, track passive and initiative enquiries. preprocess ends the pass when the passive
 * counter or input timer expires; postprocess ends it when the output timer expires or when an
 * expired initiative counter's enquire call fails. While the session is not running, each check
 * restarts its timers instead, so counting starts only once it runs.
 */
package com.zalrelia.session;

import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.config.Config;
import com.zalrelia.core.Session;
import com.zalrelia.packet.Packet;

import java.io.File;
import java.util.Properties;

public abstract class PacketTransactor extends Session
{
    /**
     * The monitored session is passed in at construction rather than taken from the owner.
     */
    protected PacketSession session;

    private Timer inputTimeout;                     // 任意输入报文超时
    private Timer outputTimeout;                    // 任意输出报文超时
    private ConcurrentCounter passiveEnquire;       // 被动侦测错误累计
    private ConcurrentCounter initiativeEnquire;    // 主动侦测错误累计

    /**
     *   构造函数
     */
    public PacketTransactor(String type, String focate,
        PacketSession session)
    {
        super(type, focate);
        this.session = session;
        inputTimeout = new Timer();
        outputTimeout = new Timer();
        passiveEnquire = new ConcurrentCounter();
        initiativeEnquire = new ConcurrentCounter();
    }

    /**
     *   析构函数
     */
    public void finalize()
    {
        super.finalize();
        session = null;
        inputTimeout = null;
        outputTimeout = null;
        passiveEnquire = null;
        initiativeEnquire = null;
    }

    /** 重置输入超时计时 */
    final void resetInput()
    {
        // onInput and onOutput never touch the two timeout timers, so callers must call resetInput
        // and resetOutput themselves when traffic passes.
        inputTimeout.reset();
    }
    
    /** 重置输出超时计时 */
    final void resetOutput()
    {
        outputTimeout.reset();
    }
    
    /** 读数据时预处理函数 */
    protected final void onInput(Packet packet)
    {
        // Supported packets only restart the initiative counter. Among acceptable ones, a sendable
        // input releases an initiative count and a receivable input acquires a passive count, each
        // then restarting that counter.
        if (session.isSupported(packet))
        {
            initiativeEnquire.reset();
        }
        else if (session.isAcceptable(packet))
        {
            if (session.isSendable(packet))
            {
                initiativeEnquire.release();
                initiativeEnquire.reset();
            }
            else if (session.isReceivable(packet))
            {
                passiveEnquire.acquire();
                passiveEnquire.reset();
            }
        }
    }
    
    /** 写数据时预处理函数 */
    protected final void onOutput(Packet packet)
    {
        // Mirror of onInput with the counters swapped: supported output restarts the passive
        // counter, a sendable acceptable output releases a passive count, and a receivable one
        // acquires an initiative count. So a receivable output followed by a sendable input
        // returns the initiative count to where it started.
        if (session.isSupported(packet))
        {
            passiveEnquire.reset();
        }
        else if (session.isAcceptable(packet))
        {
            if (session.isSendable(packet))
            {
                passiveEnquire.release();
                passiveEnquire.reset();
            }
            else if (session.isReceivable(packet))
            {
                initiativeEnquire.acquire();
                initiativeEnquire.reset();
            }
        }
    }
    
    /**
     *   预处理函数
     */
    protected boolean preprocess()
    {
        if (!session.isRunning())
        {
            //--未处于活动状态时重置计时
            inputTimeout.reset();
            passiveEnquire.reset();
        }
        else
        {
            // The passive check comes first, so when both have expired only the enquire message is
            // logged.
            if (passiveEnquire.isExpired())
            {
                Logger.log("PacketTransactor(" + getName() + ").preprocess : " +
                "no enquire for a long time !",
                9007199523176448L);
                return false;
            }
            if (inputTimeout.isExpired())
            {
                Logger.log("PacketTransactor(" + getName() + ").preprocess : " +
                "no input packet for a long time !",
                9007199523176448L);
                return false;
            }
        }
        return super.preprocess();
    }

    /**
     *   后处理函数
     */
    protected final boolean postprocess()
    {
        if (!session.isRunning())
        {
            //--未处于活动状态时重置计时
            outputTimeout.reset();
            initiativeEnquire.reset();
        }
        else
        {
            if (outputTimeout.isExpired())
            {
                Logger.log("PacketTransactor(" + getName() + ").postprocess : " +
                "no output packet for a long time !",
                9007199523176448L);
                return false;
            }
            // An expired initiative counter triggers one enquire; success restarts the counter so
            // the next enquire waits a full period, and failure ends the pass.
            if (initiativeEnquire.isExpired())
            {
                if (!session.enquire())
                {
                    Logger.log("PacketTransactor(" + getName() + ").postprocess : " +
                    "fail to enquire session !",
                    9007199523176448L);
                    return false;                
                }
                initiativeEnquire.reset();
            }
        }
        return super.postprocess();
    }

    
    /** 解析报文超时与侦测时间配置 */
    protected boolean prepare(Config config, File home)
    {
        // Input and output timeouts both come from "\\timeout.packet": 60 gives 60000 ms each, and
        // a missing key gives -1000.
        inputTimeout.setTimeout(config
            .getInt("\\timeout.packet", -1) * 1000L);
        outputTimeout.setTimeout(config
            .getInt("\\timeout.packet", -1) * 1000L);
        passiveEnquire.setTimeout(config
            .getInt("\\enquire.passive", -1) * 1000L);
        initiativeEnquire.setTimeout(config
            .getInt("\\enquire.initiative", -1) * 1000L);
        return super.prepare(config, home);
    }

    /** 流量计数(用于选择负载最低的会话) */
    public abstract int getReceivedCount();

    /** 流量上限, -1 = 不限 */
    public abstract int getSentCount();
    
    /** 提交一个待发数据包 */
    public abstract boolean submit(Packet packet);
    
    public abstract void send(Packet packet);

    public abstract void receive(Packet packet);
    
    /** 是否有收到的数据包待取 */
    public abstract boolean hasPendingSends();
    
    /** 是否可以提交待发数据包 */
    public abstract boolean hasPendingReceives();

    /** 取出一个收到的数据包 */
    public abstract Packet getLastPacket();

    /** 返回描述信息 */
    public void fillProperties(Properties descrip)
    {
        super.fillProperties(descrip);
        // The "error" entries report how many acquisitions are currently outstanding on each
        // counter.
        descrip.put("passive error", Integer.toString(
           passiveEnquire.getInUse()));
        descrip.put("initiative error", Integer.toString(
            initiativeEnquire.getInUse()));
        descrip.put("input timeout", 
            Long.toString(inputTimeout.getTimeout() / 1000) + "s");
        descrip.put("output timeout", 
            Long.toString(outputTimeout.getTimeout() / 1000) + "s");
        descrip.put("passive timeout",
            Long.toString(passiveEnquire.getTimeout() / 1000) + "s");
        descrip.put("initiative enquire",
            Long.toString(initiativeEnquire.getTimeout() / 1000) + "s");
    }
}
