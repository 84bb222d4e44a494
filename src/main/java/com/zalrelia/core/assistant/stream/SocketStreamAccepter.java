package com.zalrelia.core.assistant.stream;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleAccepter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.net.socket.SocketConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>Title: SocketStreamAccepter</p>
 * <p>Description: TCP受理助手 (type "assistant.connection.stream.accepter.socket"): listens on
 * &lt;socket&gt;&lt;local port="..." host="..."/&gt;&lt;/socket&gt; (host optional, all addresses
 * by default); its device is the ServerSocket and each accepted socket becomes the adapter of a
 * server session.</p>
 */
public final class SocketStreamAccepter extends SimpleAccepter
{
    /**
     * 构造
     * @param name 名称
     */
    public SocketStreamAccepter(String name)
    {
        super("assistant.connection.stream.accepter.socket", name, ConnecterOption.forRole("session.server."));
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
        String host = config.getString("\\socket\\local.host", null);
        return "socket(" + ((host != null) ? host : "*") + ":" + config.getString("\\socket\\local.port", null) + ")";
    }

    /**
     * 打开设备: 在本地端口监听
     * @return 结果, [true 成功], [false 失败]
     */
    public boolean openDevice()
    {
        Config config = this.getConfig();
        int port = (config != null) ? config.getInt("\\socket\\local.port", -1) : -1;
        if (port < 0)
        {
            Logger.log("SocketStreamAccepter(" + this.getName() + ").openDevice : " + "invalid local port !", 36028797555834880L);
            return false;
        }
        String host = config.getString("\\socket\\local.host", null);
        try
        {
            ServerSocket server = new ServerSocket(port, 50, (host != null && host.length() > 0) ? InetAddress.getByName(host) : null);
            this.setDevice(server);
            Logger.log("SocketStreamAccepter(" + this.getName() + ").openDevice : " + "listening on " + this.getDeviceName() + " !", 4503600164241408L);
            return true;
        }
        catch (IOException ex)
        {
            Logger.log("SocketStreamAccepter(" + this.getName() + ").openDevice : " + ex.getMessage(), 36028797555834880L);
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
        if (device instanceof ServerSocket)
        {
            try
            {
                ((ServerSocket) device).close();
            }
            catch (IOException ex)
            {
                Logger.log("SocketStreamAccepter(" + this.getName() + ").closeDevice : " + ex.getMessage(), 36028797555834880L);
            }
        }
    }

    /**
     * 受理一个连接(阻塞直到有连接或设备关闭)
     * @return 适配器, null when the device is not open or the accept failed
     */
    public Adapter getAdapter()
    {
        Object device = this.getDevice();
        if (!(device instanceof ServerSocket))
        {
            return null;
        }
        try
        {
            Socket socket = ((ServerSocket) device).accept();
            Logger.log("SocketStreamAccepter(" + this.getName() + ").getAdapter : " + "connection from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " !", 4503600164241408L);
            return new SocketConnection(socket);
        }
        catch (IOException ex)
        {
            Logger.log("SocketStreamAccepter(" + this.getName() + ").getAdapter : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }
}
