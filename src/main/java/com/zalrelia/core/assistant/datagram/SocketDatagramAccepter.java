package com.zalrelia.core.assistant.datagram;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleAccepter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.net.socket.DatagramConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * <p>Title: SocketDatagramAccepter</p>
 * <p>Description: UDP受理助手 (type "assistant.connection.datagram.accepter.socket"): binds
 * &lt;socket&gt;&lt;local port="..." host="..."/&gt;&lt;/socket&gt;. The first datagram names the
 * peer: the socket becomes that session's adapter, first datagram included (it is not connected,
 * which would discard the datagrams already queued). One peer at a time: the port is bound again
 * once that session's adapter is closed.</p>
 */
public final class SocketDatagramAccepter extends SimpleAccepter
{
    /** largest UDP payload */
    private static final int MAX_DATAGRAM = 65535;

    /** the socket a session holds, null while the device waits for a peer */
    private DatagramSocket taken;

    /**
     * 构造
     * @param name 名称
     */
    public SocketDatagramAccepter(String name)
    {
        super("assistant.connection.datagram.accepter.socket", name, ConnecterOption.forRole("session.server."));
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
        String host = config.getString("\\socket\\local.host", null);
        return "datagram(" + ((host != null) ? host : "*") + ":" + config.getString("\\socket\\local.port", null) + ")";
    }

    /**
     * 打开设备: 绑定本地端口
     * @return 结果, [true 成功], [false 失败]
     */
    public boolean openDevice()
    {
        Config config = this.getConfig();
        int port = (config != null) ? config.getInt("\\socket\\local.port", -1) : -1;
        if (port < 0)
        {
            Logger.log("SocketDatagramAccepter(" + this.getName() + ").openDevice : " + "invalid local port !", 36028797555834880L);
            return false;
        }
        String host = config.getString("\\socket\\local.host", null);
        try
        {
            InetSocketAddress local = (host != null && host.length() > 0) ? new InetSocketAddress(InetAddress.getByName(host), port) : new InetSocketAddress(port);
            this.setDevice(new DatagramSocket(local));
            Logger.log("SocketDatagramAccepter(" + this.getName() + ").openDevice : " + "bound to " + this.getDeviceName() + " !", 4503600164241408L);
            return true;
        }
        catch (IOException ex)
        {
            Logger.log("SocketDatagramAccepter(" + this.getName() + ").openDevice : " + ex.getMessage(), 36028797555834880L);
        }
        return false;
    }

    /**
     * 关闭设备
     */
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
     * 等待一个新的对端(阻塞直到收到数据报或设备关闭)
     * @return 适配器, null when the device is not open, still serves a peer, or failed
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
            Logger.log("SocketDatagramAccepter(" + this.getName() + ").getAdapter : " + "datagram from " + first.getAddress().getHostAddress() + ":" + first.getPort() + " !", 4503600164241408L);
            return new DatagramConnection(socket, first);
        }
        catch (IOException ex)
        {
            Logger.log("SocketDatagramAccepter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }
}
