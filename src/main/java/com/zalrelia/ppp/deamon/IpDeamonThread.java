/*
 * One of several worker threads that a PppDeamon starts after dialing, all polling the same
 * connection. Each pass reads at most one packet under the daemon's shared lock. ICMP payloads go
 * to sendIpcpPacket, UDP payloads to sendIpPacket and TCP payloads to sendLcpPacket; any other IP
 * packet is logged, and a non-IP packet is handed back to the connection. Returning false, when
 * the link terminates or an exception occurs, lets PppDeamonThread see through threadsAlive that a
 * thread stopped.
 */
package com.zalrelia.ppp.deamon;

import com.zalrelia.Logger;
import com.zalrelia.WorkerThread;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.BufferOwner;
import com.zalrelia.ppp.PppPacketConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.ip.IpPacket;
import com.zalrelia.icmp.IcmpPacket;
import com.zalrelia.b.l.tcp.TcpPacket;
import com.zalrelia.b.l.udp.UdpPacket;

/**
 * IP数据包处理线程
 */
public final class IpDeamonThread extends WorkerThread
{
	private PppDeamon	deamon = null;	// 守护进程
	
	public IpDeamonThread(PppDeamon deamon)
	{
		// Every IP thread of a daemon takes the daemon's name, so all of them log under the same
		// name.
		super(deamon.getName());
		
		// 设置属性
		this.deamon = deamon;
	}
	
	public final void finalize()
	{
		super.finalize();
		deamon = null;
	}
	
	protected final boolean process()
	{
		try
		{
			// The device is null until openDevice calls setDevice. Threads start before that call,
			// so their early passes go straight to super.process.
			PppPacketConnection connection = (PppPacketConnection)deamon.getDevice();
			if (connection != null)
			{
				// 从连接读取有效IP数据包
				Packet packet = null;
				// The liveness checks and the read happen under the lock shared by all of this
				// daemon's threads, so only one thread at a time reads from the connection.
				synchronized (deamon.lock)
				{
					if ((connection.isAlive()) &&
							(!connection.isTerminated()) &&
							(connection.isReadable()))
						packet = connection.read();
				}
				
				// A broken link ends the thread, so the deamon closes the connection and dials
				// again.
				if (connection.isTerminated())
				{
					Logger.log("IPDeamonThread(" + getName() + ").process : connection was terminated !",
						36028797555834880L);
					return false;
				}
				
				// The packet is null when a readiness check failed or the read returned nothing;
				// the pass then just continues.
				if (packet != null)
				{
					// 分析IP数据
					if (packet instanceof IpPacket)
					{
						// handled spans the IP packet from headerOffset; its owner is set on the
						// inner packet built below.
						IpPacket ipPacket = (IpPacket)packet;
						// 创建数据包
						ReceivedPacket	handled = new ReceivedPacket(ipPacket.getBuffer(), ipPacket.headerOffset, ipPacket.getLength() - ipPacket.headerOffset),
								receivedPacket = null;
						// 创建缓存区
						BufferOwner owner = new BufferOwner(handled);
						
						// The subtypes are tested in this order and the first match wins. Each
						// inner view runs from the inner offset to the end of the whole packet, in
						// the same packet's buffer. For example, a 60-byte packet with offset 28
						// gives a 32-byte view.
						if (packet instanceof IcmpPacket)
						{
							IcmpPacket innerPacket = (IcmpPacket)packet;
							// 创建数据包
							receivedPacket = new ReceivedPacket(innerPacket.getBuffer(),
									innerPacket.offset,
									packet.getLength() - innerPacket.offset);
							receivedPacket.setOwner(owner);
							
							// 转发数据包
							DeamonManager.sendIpcpPacket(receivedPacket);
						}
						else if (packet instanceof UdpPacket)
						{
							UdpPacket innerPacket = (UdpPacket)packet;
							// 创建数据包
							receivedPacket = new ReceivedPacket(innerPacket.getBuffer(),
									innerPacket.offset,
									packet.getLength() - innerPacket.offset);
							receivedPacket.setOwner(owner);
							
							// 转发数据包
							DeamonManager.sendIpPacket(receivedPacket);
						}
						else if (packet instanceof TcpPacket)
						{
							TcpPacket innerPacket = (TcpPacket)packet;
							// 创建数据包
							receivedPacket = new ReceivedPacket(innerPacket.getBuffer(),
									innerPacket.offset,
									packet.getLength() - innerPacket.offset);
							receivedPacket.setOwner(owner);
							
							// 转发数据包
							DeamonManager.sendLcpPacket(receivedPacket);
						}
						else
							Logger.log("IPDeamonThread(" + getName() + ").process : " +
									"invalid ip packet !",
									9007199791611904L);
					}
					else
						// 非IP数据包交由连接处理
						connection.processPacket(packet);
				}
			}
			
			// The base result decides whether this worker keeps running.
			return super.process();
		}
		catch (Exception e)
		{
			// Any failure is logged twice, once with the stack trace and once with the message.
			// The pass then returns false, just as for a terminated link.
			Logger.log(e, 36028797555834880L);
			Logger.log("IPDeamonThread(" + getName() + ").process : " + e.getMessage(),
				36028797555834880L);
		}
		
		Logger.log("IPDeamonThread(" + getName() + ").process : unexpected exit !",
			36028797555834880L);
		return false;
	}
}
