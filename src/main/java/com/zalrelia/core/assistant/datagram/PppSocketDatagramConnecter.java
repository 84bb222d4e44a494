package com.zalrelia.core.assistant.datagram;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleConnecter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.net.socket.DatagramSocket;
import com.zalrelia.ppp.deamon.DeamonManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * <p>Title: PppSocketDatagramConnecter</p>
 * <p>Description: PPP链路UDP连接助手 (type "assistant.connection.datagram.connecter.pppsocket"):
 * each client session gets its own UDP socket on the PPP link (bound to the address a PPP deamon
 * negotiated) talking to &lt;socket&gt;&lt;remote host="..." port="..."/&gt;&lt;/socket&gt;; its
 * device is the resolved remote address.</p>
 */
public final class PppSocketDatagramConnecter extends SimpleConnecter
{
    /**
     * 构造
     * @param name 名称
     */
    public PppSocketDatagramConnecter(String name)
    {
        super("assistant.connection.datagram.connecter.pppsocket", name, ConnecterOption.forRole("session.client."));
    }

    protected String getDeviceName()
    {
        Config config = this.getConfig();
        if (config == null)
        {
            return "pppdatagram";
        }
        return "pppdatagram(" + config.getString("\\socket\\remote.host", null) + ":" + config.getString("\\socket\\remote.port", null) + ")";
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
            Logger.log("PppSocketDatagramConnecter(" + this.getName() + ").openDevice : " + "invalid remote host or port !", 36028797555834880L);
            return false;
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved())
        {
            Logger.log("PppSocketDatagramConnecter(" + this.getName() + ").openDevice : " + "unknown host(" + host + ") !", 36028797555834880L);
            return false;
        }
        this.setDevice(address);
        return true;
    }

    public void closeDevice()
    {
        this.setDevice(null);
    }

    /**
     * 为新会话打开一个PPP链路上的数据报套接字
     * @return 适配器, null when the device is not open, no link is up or the socket failed
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof InetSocketAddress))
        {
            return null;
        }
        InetAddress local = DeamonManager.getBindAddress();
        if (local == null)
        {
            Logger.log("PppSocketDatagramConnecter(" + this.getName() + ").getAdapter : " + "no ppp link is up !", 36028797555834880L);
            return null;
        }
        try
        {
            DatagramSocket socket = new DatagramSocket(0, local);
            return new PppDatagramConnection(socket, (InetSocketAddress) device, null);
        }
        catch (IOException ex)
        {
            Logger.log("PppSocketDatagramConnecter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }
}
