/*
 * Base for assistants that own a device and a background ConnectionThread, and that track how many
 * sessions of each configured type should be alive. The constructor asks the subclass for its
 * thread through createThread. prepare copies each session type's configured count into its
 * ConnecterOption, prepared starts the thread and hands it the flux and interval, and process ends
 * the assistant once that thread has stopped. The thread reads the shared device field through
 * getDevice, calls openDevice and closeDevice, and walks the session list by index with nextIndex,
 * activate and needsSession. interrupt closes the device and shuts the thread down.
 */
package com.zalrelia.assistant;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;

import java.io.File;
import java.util.Properties;

/**
 * <p>Title: ConnectionAssistant</p>
 * <p>Description: 连接助手</p>
 */
public abstract class ConnectionAssistant extends SimpleAssistant
{
    /**
     * Set once in the constructor from createThread. It stays null when createThread is not
     * overridden, and then pause, prepared, process and interrupt skip their thread steps.
     */
    private ConnectionThread thread;
    /**
     * Session options addressed by index from the thread. The list may be null, which every index
     * helper here treats as an empty list.
     */
    private ConnecterOption[] sessions;
    private int state;
    /**
     * Device handle shared with the thread. While it is null, ConnectionThread.preprocess keeps
     * trying openDevice.
     */
    private Object device;

    /**
     * 构造
     * @param name 名称
     * @param id 编号
     * @param sessions 会话列表
     */
    public ConnectionAssistant(String name, String id, ConnecterOption[] sessions)
    {
        super(name, id);
        this.sessions =  sessions;
        // createThread is called from this constructor, so an override runs before the subclass's
        // own field initializers have run.
        this.thread =  this.createThread();
    }

    @Override
    public void finalize()
    {
        super.finalize();
        this.thread =  null;
        this.device =  null;
        this.sessions =  null;
    }

    /**
     * 创建关联的助手线程
     * @return 助手线程
     */
    protected ConnectionThread createThread()
    {
        return null;
    }

    /**
     * 暂停指定的时间, 达到节流的目的。
     * @param delta 延时(单位毫秒)
     */
    protected final void pause(long delta)
    {
        if (this.thread != null)
        {
            this.thread.pause(delta);
        }
    }

    /**
     * GET关联的适配器
     * @return 关联的适配器
     */
    public Adapter getAdapter()
    {
        String name =  this.getName();
        // The base class has no adapter, so it logs and returns null. With that result,
        // SimpleAccepter.acceptSession returns null without creating anything.
        Logger.log("ConnectionAssistant(" +  name +  ").getAdapter : " +  "function not supported !", 4503600164241408L);
        return null;
    }

    /**
     * GET设备引用
     * @return 设备引用
     */
    public final Object getDevice()
    {
        return this.device;
    }

    /**
     * SET设备引用
     * @param device 设备引用
     */
    public final void setDevice(Object device)
    {
        this.device = device;
    }

    /**
     * GET设备名称
     * @return 名称
     */
    protected String getDeviceName()
    {
        return "";
    }

    /**
     * 打开设备
     * @return 结果, [true 成功], [false 失败]
     */
    public boolean openDevice()
    {
        return true;
    }

    /**
     * 关闭设备
     */
    public void closeDevice()
    {
    }

    /**
     * GET会话类型
     * @param act 会话索引
     * @return 会话类型
     */
    final String sessionName(int act)
    {
        // Gives null when the list is null or empty, or when act is out of range.
        String type =  null;
        if (this.sessions != null && this.sessions.length > 0)
        {
            if (act >= 0 && act < this.sessions.length)
            {
                type =  this.sessions[act].getType();
            }
        }
        return type;
    }

    /**
     * GET下一个会话索引
     * @param act 当前索引
     * @return 下一个索引
     */
    final int nextIndex(int act)
    {
        // Wraps back to 0 at the end of the list: with 3 sessions, index 2 gives 0. With a null or
        // empty list the result is always 0.
        act =  act +  1;
        if (act >= (this.sessions !=  null ?  this.sessions.length :  0))
        {
            act =  0;
        }
        return act;
    }

    /**
     * 更新指定会话的现有个数并返回其状态
     * @param act 会话索引
     * @return 结果
     */
    final boolean activate(int act)
    {
        // Defaults to true when there is no list or act is out of range. Otherwise it counts the
        // live sessions of that type through countSessionsByName, stores that count in the option,
        // and lets the option decide whether it is active.
        boolean result =   true;
        if (this.sessions != null && this.sessions.length > 0)
        {
            if (act >= 0 && act < this.sessions.length)
            {
                int count =  this.countSessionsByName(this.sessions[act].getType());
                this.sessions[act].setAliveCount(count);
                result =  this.sessions[act].isActive();
            }
        }
        return result;
    }

    /**
     * 是否需要会话
     * @param act 会话索引
     * @return 需求
     */
    final boolean needsSession(int act)
    {
        // True only when the count that prepare stored for this option is above 0. A missing
        // ".count" entry therefore means no session is needed.
        int count =  0;
        boolean number =  false;
        if (this.sessions != null && this.sessions.length > 0)
        {
            if (act >= 0 && act < this.sessions.length)
            {
                count =  this.sessions[act].getCount();
                if (count > 0)
                {
                    number =  true;
                }
            }
        }
        return number;
    }

    /**
     * GET助手状态
     * @return 助手状态
     */
    protected final int getState()
    {
        return this.state;
    }

    /**
     * SET助手状态
     * @param state 助手状态
     */
    protected final void setState(int state)
    {
        this.state = state;
    }

    /**
     * 准备助手
     * @param reader 配置项
     * @param home 主目录
     * @return 准备结果, [true 成功], [false 失败]
     */
    protected boolean prepare(Config reader, File home)
    {
        boolean ready =  true;
        // The counts come from getSessionCount, which searches getConfig() and not the reader
        // passed in, so the config must already be attached (loadAssistant does this through
        // setConfig).
        for (int i = 0;(i < (this.sessions != null ?  this.sessions.length :  0)); i++)
        {
            String name =  this.sessions[i].getType();
            int count =  this.getSessionCount(name);
            this.sessions[i].setCount(count);
            if (count > 0)
            {
                Logger.log("ConnectionAssistant(" +  this.getName() +  ").prepare : " +  count +  " session(" +  name +  ")s needed !", 4503600164241408L);
            }
        }
        ready =  super.prepare(reader, home);
        return ready;
    }

    /**
     * 助手准备完毕
     * @return 准备结果
     */
    protected final boolean prepared()
    {
        boolean ready =  true;
        if (this.thread != null)
        {
            this.thread.setName(this.getName());
            // The thread takes the assistant's name before it starts. Flux and interval are copied
            // to it only after a successful startup.
            ready =  this.thread.startup();
            // 检测是否启动成功
            if (!ready)
            {
                Logger.log("ConnectionAssistant(" +  this.getName() +  ").prepared : " +  "fail to startup thread !", 36028797555834880L);
            }
            else
            {
                this.thread.setFlux(this.getFlux());
                this.thread.setInterval(this.getInterval());
            }
        }

        // The superclass's prepared runs only when the thread started or when there is no thread.
        if (ready)
        {
            ready =  super.prepared();
        }
        return ready;
    }

    /**
     * 进程处理
     * GET: [true 连续], [false 清除]
     */
    protected final boolean process()
    {
        boolean next =  true;
        // A thread that exists but is no longer running returns false, which ends processing
        // instead of delegating to super.process.
        if (this.thread != null && (!this.thread.isRunning()))
        {
            Logger.log("ConnectionAssistant(" +  this.getName() +  ").process : " +  "connection thread stopped unexpectedly !", 36028797555834880L);
            next =  false;
        }
        else
        {
            next =  super.process();
        }
        return next;
    }

    /**
     * 中断助手
     */
    public final void interrupt()
    {
        // The device is closed both before and after the thread shutdown, so a device that the
        // thread's preprocess may reopen in between is closed again.
        super.interrupt();

        // 强制关闭设备
        this.closeDevice();
        Logger.log("ConnectionAssistant(" +  this.getName() +  ").interruptDevice : " +  "device was interrupted !", 4503600164241408L);

        // 强制请求关闭异步线程
        if (this.thread != null)
        {
            this.thread.shutdown();
        }

        // 再次关闭设备
        this.closeDevice();
    }

    /**
     * 助手关闭前: 关闭设备并停止连接线程
     */
    protected void preclosed()
    {
        // Goes through interrupt so that the device and the thread are stopped before the
        // superclass's preclosed runs.
        this.interrupt();
        super.preclosed();
    }

    /**
     * GET助手状态
     * @param p 属性集合
     */
    public void fillProperties(Properties p)
    {
        super.fillProperties(p);
        // The id is written as hex. The device entry holds only the device's class name and
        // appears only while a device is set.
        p.put("id", Hex.toHex(this.getId()));
        if (this.device != null)
        {
            p.put("device", this.device.getClass().getName());
        }
    }
}
