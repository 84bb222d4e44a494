package com.zalrelia.core.assistant.stream;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleConnecter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.net.socket.SocketConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * <p>Title: SocketStreamConnecter</p>
 * <p>Description: TCP连接助手 (type "assistant.connection.stream.connecter.socket"): connects to
 * &lt;socket&gt;&lt;remote host="..." port="..."/&gt;&lt;/socket&gt;; its device is the resolved
 * remote address and each new connection becomes the adapter of a client session.</p>
 */
public final class SocketStreamConnecter extends SimpleConnecter
{
    /**
     * 构造
     * @param name 名称
     */
    public SocketStreamConnecter(String name)
    {
        super("assistant.connection.stream.connecter.socket", name, ConnecterOption.forRole("session.client."));
    }

    /**
     * GET设备名称
     */
    protected String getDeviceName()
    {
        Config config = this.getConfig();
        if (config == null)
        {
            return "socket";
        }
        // null defaults: Config writes a given default back into the tree
        return "socket(" + config.getString("\\socket\\remote.host", null) + ":" + config.getString("\\socket\\remote.port", null) + ")";
    }

    /**
     * 打开设备: 解析远端地址
     * @return 结果, [true 成功], [false 失败]
     */
    public boolean openDevice()
    {
        Config config = this.getConfig();
        String host = (config != null) ? config.getString("\\socket\\remote.host", null) : null;
        int port = (config != null) ? config.getInt("\\socket\\remote.port", -1) : -1;
        if (host == null || host.length() <= 0 || port <= 0)
        {
            Logger.log("SocketStreamConnecter(" + this.getName() + ").openDevice : " + "invalid remote host or port !", 36028797555834880L);
            return false;
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved())
        {
            Logger.log("SocketStreamConnecter(" + this.getName() + ").openDevice : " + "unknown host(" + host + ") !", 36028797555834880L);
            return false;
        }
        this.setDevice(address);
        return true;
    }

    /**
     * 关闭设备
     */
    public void closeDevice()
    {
        this.setDevice(null);
    }

    /**
     * 建立一个新连接
     * @return 适配器, null when the device is not open or the connection failed
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof InetSocketAddress))
        {
            return null;
        }
        InetSocketAddress address = (InetSocketAddress) device;
        try
        {
            Socket socket = new Socket(address.getAddress(), address.getPort());
            Logger.log("SocketStreamConnecter(" + this.getName() + ").getAdapter : " + "connected to " + this.getDeviceName() + " !", 4503600164241408L);
            return new SocketConnection(socket);
        }
        catch (IOException ex)
        {
            Logger.log("SocketStreamConnecter(" + this.getName() + ").getAdapter : " + "fail to connect " + this.getDeviceName() + " : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }
}
