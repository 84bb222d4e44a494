/*
 * Worker thread for a ConnectionAssistant that keeps the assistant's device open and throttles the
 * work. Before each pass, preprocess checks the device: while it is null, the thread calls
 * openDevice at most once per timer expiry, closes and logs on failure, and sets its flux to 0.
 * Once a device exists, it uses the assistant's flux. advanceIndex cycles through the assistant's
 * session list with nextIndex, and pause sleeps on the same timer.
 */
package com.zalrelia.assistant;

import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.WorkerThread;

/**
 * <p>Title: ConnectionThread</p>
 * <p>Description: 连接线程</p>
 */
public class ConnectionThread extends WorkerThread
{
    private ConnectionAssistant assistant;
    /**
     * Current session index. It starts at 0 and changes only through advanceIndex.
     */
    private int index;
    private Timer timer;

    /**
     * 构造
     * @param assistant
     */
    public ConnectionThread(ConnectionAssistant assistant)
    {
        super();
        this.assistant =  assistant;
        // This one timer both spaces out reopen attempts and backs pause.
        this.timer =  new Timer(1000L);
    }

    @Override
    public void finalize()
    {
        super.finalize();
        this.assistant =  null;
        this.timer =  null;
    }

    /**
     * 前进到下一个索引(GET最新的索引)
     * @return 下一个索引
     */
    protected final int advanceIndex()
    {
        // The index cycles through the list: with 2 sessions the calls give 1, 0, 1.
        this.index =  this.assistant.nextIndex(this.index);
        return this.index;
    }

    /**
     * 暂停指定的时间, 达到节流的目的。
     * @param delta 延时(单位毫秒)
     */
    protected final void pause(long delta)
    {
        if (this.timer != null)
        {
            this.timer.sleep(delta);
        }
    }

    /**
     * GET关联的助手
     * @return 连接助手
     */
    public final ConnectionAssistant getAssistant()
    {
        return this.assistant;
    }

    @Override
    protected final boolean preprocess()
    {
        // Flux stays 0 while there is no device, and this 0 is what setFlux receives.
        int delta = 0;

        Object device =  this.assistant.getDevice();
        if (device == null)
        {
            if (this.timer.isExpired())
            {
                // The timer is reset before the attempt, so after a failed open the next try waits
                // for the timer to expire again.
                this.timer.reset();

                // 打开设备
                if (!this.assistant.openDevice())
                {
                    // 打开失败时关闭设备
                    this.assistant.closeDevice();
                    Logger.log("ConnectionThread(" +  this.getName() +  ").preprocess : " +  "fail to open device(" +  this.assistant.getDeviceName() +  ") !", 36028797555834880L);
                }
            }
        }
        else
        {
            // 设备已打开, 采用助手的流量设置
            delta =  this.assistant.getFlux();
        }

        // 节流
        this.setFlux(delta);
        return super.preprocess();
    }
}
