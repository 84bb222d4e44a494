package com.zalrelia.core.assistant.datagram;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleConnecter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.net.socket.DatagramConnection;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * <p>Title: SocketDatagramConnecter</p>
 * <p>Description: UDP连接助手 (type "assistant.connection.datagram.connecter.socket"): each
 * client session gets its own DatagramSocket connected to
 * &lt;socket&gt;&lt;remote host="..." port="..."/&gt;&lt;/socket&gt;; its device is the resolved
 * remote address.</p>
 */
public final class SocketDatagramConnecter extends SimpleConnecter
{
    /**
     * 构造
     * @param name 名称
     */
    public SocketDatagramConnecter(String name)
    {
        super("assistant.connection.datagram.connecter.socket", name, ConnecterOption.forRole("session.client."));
    }

    /**
     * GET设备名称
     */
    protected String getDeviceName()
    {
        Config config = this.getConfig();
        if (config == null)
        {
            return "datagram";
        }
        // null defaults: Config writes a given default back into the tree
        return "datagram(" + config.getString("\\socket\\remote.host", null) + ":" + config.getString("\\socket\\remote.port", null) + ")";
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
            Logger.log("SocketDatagramConnecter(" + this.getName() + ").openDevice : " + "invalid remote host or port !", 36028797555834880L);
            return false;
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved())
        {
            Logger.log("SocketDatagramConnecter(" + this.getName() + ").openDevice : " + "unknown host(" + host + ") !", 36028797555834880L);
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
     * 为新会话打开一个连接到远端的数据报套接字
     * @return 适配器, null when the device is not open or the socket failed
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof InetSocketAddress))
        {
            return null;
        }
        try
        {
            DatagramSocket socket = new DatagramSocket();
            socket.connect((InetSocketAddress) device);
            return new DatagramConnection(socket, null);
        }
        catch (IOException ex)
        {
            Logger.log("SocketDatagramConnecter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }
}
