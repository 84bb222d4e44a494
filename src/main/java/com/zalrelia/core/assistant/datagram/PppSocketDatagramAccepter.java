package com.zalrelia.core.assistant.datagram;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleAccepter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.net.socket.DatagramSocket;
import com.zalrelia.ppp.deamon.DeamonManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * <p>Title: PppSocketDatagramAccepter</p>
 * <p>Description: PPP链路UDP受理助手 (type "assistant.connection.datagram.accepter.pppsocket"):
 * binds &lt;socket&gt;&lt;local port="..."/&gt;&lt;/socket&gt; on the UDP layer of the PPP link;
 * the first datagram that arrives names the peer of a server session, which then owns the socket.
 * One peer at a time: the accepter keeps the socket that its session holds, accepts nothing while
 * it is held and binds the port again only once the session has closed it.</p>
 */
public final class PppSocketDatagramAccepter extends SimpleAccepter
{
    /** largest UDP payload */
    private static final int MAX_DATAGRAM = 65535;

    /** the socket a session holds, null while the device waits for a peer */
    private DatagramSocket taken;

    /**
     * 构造
     * @param name 名称
     */
    public PppSocketDatagramAccepter(String name)
    {
        super("assistant.connection.datagram.accepter.pppsocket", name, ConnecterOption.forRole("session.server."));
    }

    protected String getDeviceName()
    {
        Config config = this.getConfig();
        return "pppdatagram(*:" + ((config != null) ? config.getString("\\socket\\local.port", null) : null) + ")";
    }

    /**
     * 打开设备: 在PPP链路上绑定本地端口
     * @return 结果, [true 成功], [false 失败]
     */
    public boolean openDevice()
    {
        Config config = this.getConfig();
        int port = (config != null) ? config.getInt("\\socket\\local.port", -1) : -1;
        if (port < 0)
        {
            Logger.log("PppSocketDatagramAccepter(" + this.getName() + ").openDevice : " + "invalid local port !", 36028797555834880L);
            return false;
        }
        try
        {
            this.setDevice(new DatagramSocket(port, null));
            Logger.log("PppSocketDatagramAccepter(" + this.getName() + ").openDevice : " + "bound to " + this.getDeviceName() + " !", 4503600164241408L);
            return true;
        }
        catch (IOException ex)
        {
            Logger.log("PppSocketDatagramAccepter(" + this.getName() + ").openDevice : " + ex.getMessage(), 36028797555834880L);
        }
        return false;
    }

    public void closeDevice()
    {
        Object device = this.getDevice();
        this.setDevice(null);
        if (device instanceof DatagramSocket)
        {
            ((DatagramSocket) device).close();
        }
    }

    /**
     * 等待首个数据报并为其发送方受理一个会话
     * @return 适配器, null when the device is not open, still serves a peer, or the socket was closed
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof DatagramSocket))
        {
            return null;
        }
        DatagramSocket socket = (DatagramSocket) device;
        if (socket == this.taken)
        {
            // 仍被会话占用; 会话关闭后释放设备, 由连接线程重新绑定
            if (socket.isClosed())
            {
                this.setDevice(null);
            }
            return null;
        }
        try
        {
            DatagramPacket first = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
            socket.receive(first);
            this.taken = socket;
            Logger.log("PppSocketDatagramAccepter(" + this.getName() + ").getAdapter : " + "datagram from " + first.getAddress().getHostAddress() + ":" + first.getPort() + " !", 4503600164241408L);
            return new PppDatagramConnection(socket, (InetSocketAddress) first.getSocketAddress(), first);
        }
        catch (IOException ex)
        {
            Logger.log("PppSocketDatagramAccepter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }
}
