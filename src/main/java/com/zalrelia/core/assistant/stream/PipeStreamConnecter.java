package com.zalrelia.core.assistant.stream;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleConnecter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;

import java.io.IOException;

/**
 * <p>Title: PipeStreamConnecter</p>
 * <p>Description: 进程内管道连接助手 (type "assistant.connection.stream.connecter.pipe"): each
 * client session gets a new pipe to the PipeStreamAccepter listening under
 * &lt;pipe&gt;&lt;remote name="..."/&gt;&lt;/pipe&gt; in the same process; its device is that
 * name.</p>
 */
public final class PipeStreamConnecter extends SimpleConnecter
{
    /**
     * 构造
     * @param name 名称
     */
    public PipeStreamConnecter(String name)
    {
        super("assistant.connection.stream.connecter.pipe", name, ConnecterOption.forRole("session.client."));
    }

    protected String getDeviceName()
    {
        Config config = this.getConfig();
        return "pipe(" + ((config != null) ? config.getString("\\pipe\\remote.name", null) : null) + ")";
    }

    /**
     * 打开设备: 读取管道名称
     * @return 结果, [true 成功], [false 名称无效]
     */
    public boolean openDevice()
    {
        Config config = this.getConfig();
        String name = (config != null) ? config.getString("\\pipe\\remote.name", null) : null;
        if (name == null || name.length() <= 0)
        {
            Logger.log("PipeStreamConnecter(" + this.getName() + ").openDevice : " + "invalid pipe name !", 36028797555834880L);
            return false;
        }
        this.setDevice(name);
        return true;
    }

    public void closeDevice()
    {
        this.setDevice(null);
    }

    /**
     * 连接到受理方的管道
     * @return 适配器, null when the device is not open or nothing listens under the name
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof String))
        {
            return null;
        }
        try
        {
            Adapter adapter = PipeStreamAccepter.connect((String) device);
            if (adapter == null)
            {
                Logger.log("PipeStreamConnecter(" + this.getName() + ").getAdapter : " + "no accepter listens on pipe(" + device + ") !", 36028797555834880L);
            }
            return adapter;
        }
        catch (IOException ex)
        {
            Logger.log("PipeStreamConnecter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }
}
