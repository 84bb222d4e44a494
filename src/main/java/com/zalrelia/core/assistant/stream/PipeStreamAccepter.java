package com.zalrelia.core.assistant.stream;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.PipeAdapter;
import com.zalrelia.assistant.SimpleAccepter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>Title: PipeStreamAccepter</p>
 * <p>Description: 进程内管道受理助手 (type "assistant.connection.stream.accepter.pipe"): listens
 * under &lt;pipe&gt;&lt;local name="..."/&gt;&lt;/pipe&gt;; a PipeStreamConnecter of the same
 * process whose &lt;pipe&gt;&lt;remote name="..."/&gt;&lt;/pipe&gt; names it gets one end of a new
 * pipe pair, the accepted session the other. Its device is the queue of waiting ends.</p>
 */
public final class PipeStreamAccepter extends SimpleAccepter
{
    /** listening pipes: name → queue of ends waiting to be accepted */
    private static final Hashtable listeners = new Hashtable();

    /** longest wait (ms) of one accept, so a closing device is noticed */
    private static final long ACCEPT_TIMEOUT = 1000L;

    /**
     * 构造
     * @param name 名称
     */
    public PipeStreamAccepter(String name)
    {
        super("assistant.connection.stream.accepter.pipe", name, ConnecterOption.forRole("session.server."));
    }

    /**
     * 连接到指定名称的管道
     * @param name 管道名称
     * @return 连接方的管道端, or null when no accepter listens under that name
     */
    static PipeAdapter connect(String name) throws IOException
    {
        PipeAdapter[] ends;
        synchronized (listeners)
        {
            LinkedBlockingQueue queue = (LinkedBlockingQueue) listeners.get(name);
            if (queue == null)
            {
                return null;
            }
            ends = PipeAdapter.pair(name);
            queue.offer(ends[1]);
        }
        return ends[0];
    }

    private String getPipeName()
    {
        Config config = this.getConfig();
        return (config != null) ? config.getString("\\pipe\\local.name", null) : null;
    }

    protected String getDeviceName()
    {
        return "pipe(" + this.getPipeName() + ")";
    }

    /**
     * 打开设备: 以管道名称登记监听
     * @return 结果, [true 成功], [false 名称无效或已被占用]
     */
    public boolean openDevice()
    {
        String name = this.getPipeName();
        if (name == null || name.length() <= 0)
        {
            Logger.log("PipeStreamAccepter(" + this.getName() + ").openDevice : " + "invalid pipe name !", 36028797555834880L);
            return false;
        }
        LinkedBlockingQueue queue = new LinkedBlockingQueue();
        synchronized (listeners)
        {
            if (listeners.containsKey(name))
            {
                Logger.log("PipeStreamAccepter(" + this.getName() + ").openDevice : " + "pipe(" + name + ") is already listened !", 36028797555834880L);
                return false;
            }
            listeners.put(name, queue);
        }
        this.setDevice(queue);
        return true;
    }

    /**
     * 关闭设备: 注销监听并关闭未受理的管道端
     */
    public void closeDevice()
    {
        Object device = this.getDevice();
        this.setDevice(null);
        if (device instanceof LinkedBlockingQueue)
        {
            String name = this.getPipeName();
            synchronized (listeners)
            {
                if (name != null && listeners.get(name) == device)
                {
                    listeners.remove(name);
                }
            }
            for (Object end; (end = ((LinkedBlockingQueue) device).poll()) != null; )
            {
                try
                {
                    ((PipeAdapter) end).close();
                }
                catch (IOException ex)
                {
                    Logger.log("PipeStreamAccepter(" + this.getName() + ").closeDevice : " + ex.getMessage(), 36028797555834880L);
                }
            }
        }
    }

    /**
     * 受理一个管道连接(最多等待ACCEPT_TIMEOUT)
     * @return 适配器, or null
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof LinkedBlockingQueue))
        {
            return null;
        }
        try
        {
            return (Adapter) ((LinkedBlockingQueue) device).poll(ACCEPT_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
