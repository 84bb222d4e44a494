package com.zalrelia.core.assistant.stream;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.assistant.SimpleConnecter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.net.socket.Socket2;
import com.zalrelia.ppp.deamon.DeamonManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * <p>Title: PppSocketStreamConnecter</p>
 * <p>Description: PPP链路TCP连接助手 (type "assistant.connection.stream.connecter.pppsocket"):
 * each client session gets a stream socket (net.socket.Socket2) bound to the address a PPP deamon
 * negotiated and connected to &lt;socket&gt;&lt;remote host="..." port="..."/&gt;&lt;/socket&gt;;
 * the socket runs on the installed SocketImplFactory (the host's TCP stack while none is
 * installed). Its device is the resolved remote address.</p>
 */
public final class PppSocketStreamConnecter extends SimpleConnecter
{
    /**
     * 构造
     * @param name 名称
     */
    public PppSocketStreamConnecter(String name)
    {
        super("assistant.connection.stream.connecter.pppsocket", name, ConnecterOption.forRole("session.client."));
    }

    protected String getDeviceName()
    {
        Config config = this.getConfig();
        if (config == null)
        {
            return "pppsocket";
        }
        return "pppsocket(" + config.getString("\\socket\\remote.host", null) + ":" + config.getString("\\socket\\remote.port", null) + ")";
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
            Logger.log("PppSocketStreamConnecter(" + this.getName() + ").openDevice : " + "invalid remote host or port !", 36028797555834880L);
            return false;
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved())
        {
            Logger.log("PppSocketStreamConnecter(" + this.getName() + ").openDevice : " + "unknown host(" + host + ") !", 36028797555834880L);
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
            Socket2 socket = new Socket2(address.getAddress(), address.getPort(), DeamonManager.getBindAddress(), 0);
            Logger.log("PppSocketStreamConnecter(" + this.getName() + ").getAdapter : " + "connected to " + this.getDeviceName() + " !", 4503600164241408L);
            return new SocketAdapter(socket, address);
        }
        catch (IOException ex)
        {
            Logger.log("PppSocketStreamConnecter(" + this.getName() + ").getAdapter : " + "fail to connect " + this.getDeviceName() + " : " + ex.getMessage(), 36028797555834880L);
        }
        return null;
    }

    /**
     * The streams of a connected Socket2 as a session's adapter.
     */
    private static final class SocketAdapter extends Adapter
    {
        private final Socket2 socket;
        private final InetSocketAddress remote;

        SocketAdapter(Socket2 socket, InetSocketAddress remote)
        {
            this.socket = socket;
            this.remote = remote;
        }

        public String getRemote()
        {
            return this.remote.getAddress().getHostAddress();
        }

        public String getProtocol()
        {
            return "tcp";
        }

        public InputStream getInputStream() throws IOException
        {
            return this.socket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException
        {
            return this.socket.getOutputStream();
        }

        public void close() throws IOException
        {
            this.socket.close();
        }
    }
}
