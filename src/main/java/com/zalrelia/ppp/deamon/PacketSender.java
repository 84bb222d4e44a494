/*
 * Sends data outbound. The owner's source address picks the daemon, through findDeamon, whose PPP
 * connection is used. The owner's destination must also be set. Once the checks pass, the packet's
 * listener sees the packet, the owner writes into it, and its bytes go out inside a PppFrame on
 * that connection. Every failure is reported as a SocketException.
 */
package com.zalrelia.ppp.deamon;

import com.zalrelia.buffer.BufferWriter;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.BufferOwner;
import com.zalrelia.ppp.PppPacketConnection;
import com.zalrelia.ppp2.PppFrame;

import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * 数据包发送管理器
 */
public final class PacketSender
{
    /**
     * 发送数据包
     * 
     * @param owner 数据持有者
     * @param packet 数据包
     * 
     * @exception SocketException 发送操作异常
     */
    public final void send(BufferOwner owner, ReceivedPacket packet) throws SocketException
    {
		// 获取源地址
		InetSocketAddress sourceHandler = owner.getSource();
		// The checks run in this order: source, daemon, connection, destination. Each failure
		// throws before the packet is modified.
		if (sourceHandler == null)
			throw new SocketException("fail to get source address");
		// 获取守护进程
		PppDeamon deamon =
			DeamonManager.findDeamon(sourceHandler.getAddress());
		// findDeamon falls back to a random pick, so it returns null only when no daemon is
		// registered.
		if (deamon == null)
			throw new SocketException("fail to get deamon by source address");
		
		// 获取连接
		PppPacketConnection connection = (PppPacketConnection)deamon.getDevice();
		// A daemon can be registered without a device yet, because openDevice registers before it
		// calls setDevice.
		if (connection == null)
			throw new SocketException("ppp connection is not available");
		
		// 获取目标地址
		InetSocketAddress destinationHandler = owner.getDestination();
		if (destinationHandler == null)
			throw new SocketException("invalid destination address");
		
		try
		{	
			// 补充缓存区
			packet.setOwner(owner);
			// 获取监听器
			BufferWriter listener = packet.getListener();
			// The listener is called before owner.writeTo, so it sees the packet before the owner
			// writes into it.
			if (listener != null)
				listener.handle(packet, 0);
			// 发送数据
			PppFrame frame = new PppFrame();
			// IP协议号
			frame.protocol = 0x0021;
			// writeTo must run before toByteArray, or the frame would not carry the owner's
			// output.
			owner.writeTo(packet);
			frame.setData(packet.toByteArray());
			connection.write(frame);
		}
		catch (Exception e)
		{
			// The new SocketException keeps only the message, so the stack trace is printed here.
			e.printStackTrace();
			throw new SocketException(e.getMessage());
		}
    }
}
