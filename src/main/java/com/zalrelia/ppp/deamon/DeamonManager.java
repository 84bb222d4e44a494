/*
 * Holds the state shared by every dial-up daemon in the process: one PacketSender, three inbound
 * channels built around it, and a registry of daemons whose connections are up. IpDeamonThread
 * pushes decoded payloads through the send methods, and PacketSender comes back through findDeamon
 * to choose the connection for outbound data. The sender and channels are created lazily under the
 * class lock, either all together by initializeSocket or one at a time by the send method that
 * needs it. Registry reads and writes use the same lock.
 */
package com.zalrelia.ppp.deamon;

import com.zalrelia.ByteUtil;
import com.zalrelia.Logger;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.ip.IpSocket;
import com.zalrelia.buffer.socket.lcp.LcpSocket;
import com.zalrelia.buffer.socket.message.MessageHandler;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

/**
 * 多网络守护管理器
 */
public final class DeamonManager
{
	/**
	 * The only sender ever created, because it is assigned only while null. Every channel below is
	 * therefore constructed with the same instance.
	 */
	private static PacketSender sender = null;
	
	private static IpSocket			ipSocket	= null;		/* IP数据收发通道 */
	private static LcpSocket		lcpSocket	= null;		/* LCP数据收发通道 */
	private static MessageHandler		pppSocket	= null;		/* PPP数据收发通道 */
	
	/**
	 * 初始化数据收发通道
	 * 
	 * @return 是否初始化成功
	 */
	static final synchronized boolean initializeSocket()
	{
		// Missing pieces are created in a fixed order. If a constructor throws, the earlier pieces
		// stay assigned and the later ones stay null, so a later call creates only the null ones.
		try
		{
			if (sender == null)
				sender = new PacketSender();
			if (lcpSocket == null)
				lcpSocket = new LcpSocket(sender);
			if (ipSocket == null)
				ipSocket = new IpSocket(sender);
			if (pppSocket == null)
				pppSocket = new MessageHandler(sender);
			
			// 成功
			return true;
		}
		catch (Exception e)
		{
			Logger.log("PPPDeamonManager.initializeSocket : " +
				e.getMessage(),
				36028797555834880L);
		}
		
		// Reached only after the try block threw; success returns from inside it.
		Logger.log("PPPDeamonManager.initializeSocket : unexpected exit !",
			36028797555834880L);
		return false;
	}
	
	/**
	 * 发送IP数据包
	 */
	static final void sendIpPacket(ReceivedPacket packet) throws SocketException
	{
		// 单例模式
		synchronized (DeamonManager.class)
		{
			// The null checks and construction happen under the class lock so two threads cannot
			// build two channels. The receive call runs after the lock is released.
			if (sender == null)
				sender = new PacketSender();
			if (ipSocket == null)
				ipSocket = new IpSocket(sender);
		}
		
		// 发送数据包
		ipSocket.receive(packet);
	}
	
	/**
	 * 发送LCP数据包
	 */
	static final void sendLcpPacket(ReceivedPacket packet) throws SocketException
	{
		// 单例模式
		synchronized (DeamonManager.class)
		{
			if (sender == null)
				sender = new PacketSender();
			if (lcpSocket == null)
				lcpSocket = new LcpSocket(sender);
		}
		
		// 发送数据包
		lcpSocket.receive(packet);
	}
	
	/**
	 * 发送PPP数据包
	 */
	static final void sendIpcpPacket(ReceivedPacket packet) throws SocketException
	{
		// 单例模式
		synchronized (DeamonManager.class)
		{
			if (sender == null)
				sender = new PacketSender();
			if (pppSocket == null)
				pppSocket = new MessageHandler(sender);
		}
		
		// 发送数据包
		pppSocket.receive(packet);
	}
	
	/**
	 * 守护进程表
	 */
	private static Vector deamons = new Vector();
	
	/**
	 * 注册连接守护进程
	 * 
	 * @param deamon 守护进程
	 */
	public synchronized static void registerDeamon(PppDeamon deamon)
	{
		// The contains check keeps each daemon in the registry at most once, so a repeated
		// registration does not raise its chance of being chosen by pickDeamon.
		if (!deamons.contains(deamon))
			deamons.addElement(deamon);
	}
	
	/**
	 * 注销连接守护进程
	 * 
	 * @param deamon 守护进程
	 */
	public synchronized static void unregisterDeamon(PppDeamon deamon)
	{
		// Unregistering a daemon that is not registered does nothing.
		if (deamons.contains(deamon))
			deamons.removeElement(deamon);
	}
	
	/**
	 * 返回绑定地址
	 * 
	 * @return 绑定地址
	 */
	public synchronized static InetAddress getBindAddress()
	{
		// Picks a random registered daemon and turns its int address into bytes through ByteUtil.
		// Returns null when nothing is registered, and also after logging any exception to stdout.
		try
		{
			// 选择一个连接
			PppDeamon deamon = pickDeamon();
			if (deamon != null)
				return InetAddress.getByAddress(
					ByteUtil.toBytes(deamon.getAddress()));
			return null;
		}
		catch (Exception e)
		{
			System.out.println("PPPDeamonManager.getBindAddress : " +
				e.getMessage());
		}
		
		System.out.println("PPPDeamonManager.getBindAddress : unexpected exit !");
		return null;
	}
	
	/**
	 * 选择一个守护进程
	 */
	private synchronized static PppDeamon pickDeamon()
	{
		// 随机选择一个位置
		int count = deamons.size(), index = 0;
		// With one daemon the index stays 0. Otherwise Math.random()*Integer.MAX_VALUE is
		// non-negative and below MAX_VALUE, so the modulo falls in 0..count-1; for example, with
		// count 3 and a product of 1234567890, the index is 0. With count 0 the range check fails
		// and null is returned, which is the only way this method returns null.
		if (count > 1)
			index = ((int)(Math.random() * Integer.MAX_VALUE)) % count;
		
		// 返回连接
		if ((index >= 0) && (index < count))
			return (PppDeamon)deamons.elementAt(index);
		
		// 失败
		return null;
	}
	
	/**
	 * 获取守护进程
	 * 
	 * @param address 本地地址
	 * 
	 * @return 守护进程
	 */
	public synchronized static PppDeamon findDeamon(InetAddress address)
	{
		// 获取IP地址
    	byte[] buffer = address.getAddress();
    	// 转换地址格式
        int ip = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) |
			((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        
        // 遍历守护进程
        if (ip != 0)
        	for (int i = 0; i < deamons.size(); i++)
        	{
        		PppDeamon deamon = (PppDeamon)deamons.elementAt(i);
        		if (deamon.getAddress() == ip)
        			return deamon;
        	}
        
        // 选择一个守护进程
        return pickDeamon();
	}
}
