/*
 * CMPP3Session variant that skips the handshake for receiver sessions and uses timestamp-based
 * authentication for the rest. For a session type ending in receiver, both login and accept mark
 * the session authenticated without reading or writing any packet. Otherwise login sends the codec
 * time as the payload with an authenticator built from the same codec. accept builds the expected
 * authenticator from the peer's payload time. accept builds that authenticator only after the
 * account matches, so a response with status 2 has no authenticator set by this code.
 */
package com.zalrelia.session.impl;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.cmpp.CmppConnection;
import com.zalrelia.cmpp.CMPPConnect;
import com.zalrelia.cmpp.CmppConnectResponse;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.CmppStatusText;
import com.zalrelia.gateway.ManagerGateway;

/**
 * 接收端跳过认证的CMPP会话实现
 */
public final class Tssx3Session extends CMPP3Session
{
	public Tssx3Session(String serverType, String sessionType)
	{
		super(serverType, sessionType);
	}

	public boolean login()
	{
		//接收端跳过登录
		if(getType().endsWith("receiver"))
		{
			setAuthenticated(true);
			Logger.log("TSSX3Session(" + getName() + ").login : authentication was skipped for receiver !", 4503599895805952L);
			return true;
		}

		Codec codec = new Codec(); //构造连接包
		CMPPConnect packet = new CMPPConnect();

		// The payload timestamp and the authenticator share one codec time.
		packet.payload = Codec.toTimestamp(codec.getTime());
		packet.sourceAddr = profile.getValue("\\account", null);
		packet.authenticator = profile.buildLoginAuthWithSequence(codec);
		// Sequence 1 is used when isBuildWhenDataAvailable is true, otherwise the current counter,
		// and the response must echo it.
		packet.sequence = isBuildWhenDataAvailable()? 1 : getSequence();
		if(packet.isValid() == false)
		{
			Logger.log("TSSX3Session(" + getName() + ").login : invalid CMPP connect !", 36028797287399424L);
			return false;
		}

		try
		{
			//发送连接包
			((CmppConnection)getConnector()).write(packet);

			//读取连接响应包
			CmppPacket response;
			if((response = (CmppPacket)((CmppConnection)getConnector()).read()) == null)
			{
				Logger.log("TSSX3Session(" + getName() + ").login : fail to read packet !", 36028797287399424L);
				return false;
			}
			// Any command other than the connect response ends the login here.
			if(response.commandId != -2147483647)
			{
				Logger.log("TSSX3Session(" + getName() + ").login : invalid connect response packet !", 36028797287399424L);
				return false;
			}
			if(response.sequence != packet.sequence)
			{
				Logger.log("TSSX3Session(" + getName() + ").login : sequence is not according to previous !", 36028797287399424L);
				return false;
			}
			if(((CmppStatusResponse)response).status != 0)
			{
				Logger.log("TSSX3Session(" + getName() + ").login : " + CmppStatusText.statusText(((CmppStatusResponse)response).status) + " !", 36028797287399424L);
				return false;
			}

			//标记为已登录
			setAuthenticated(true);
			return true;
		}
		catch(Exception exception)
		{
			Logger.log("TSSX3Session(" + getName() + ").login : " + exception.getClass().getName() + "(" + exception.getMessage() + ")", 36028797287399424L);
			Logger.log("TSSX3Session(" + getName() + ").login : unexpected exit !", 36028797287399424L);
			return false;
		}
	}

	public boolean accept()
	{
		//接收端跳过认证
		if(getType().endsWith("receiver"))
		{
			setAuthenticated(true);
			Logger.log("TSSX3Session(" + getName() + ").accept : authentication was skipped for receiver !", 4503599895805952L);
			return true;
		}

		try
		{
			CmppPacket req, rsp;

			//读取连接包
			if((req = (CmppPacket)((CmppConnection)getConnector()).read()) == null)
			{
				Logger.log("TSSX3Session(" + getName() + ").accept : fail to read packet !", 36028797287399424L);
				return false;
			}
			if(req.commandId != 1)
			{
				Logger.log("TSSX3Session(" + getName() + ").accept : invalid connect packet !", 36028797287399424L);
				return false;
			}
			// A start sequence other than 1 moves the counter to the peer's value plus one, so 5
			// gives 6.
			if(((CMPPConnect)req).sequence != 1)
			{
				Logger.log("TSSX3Session(" + getName() + ").accept : sequence starts at 0x" + Hex.toHex(((CMPPConnect)req).sequence), 9007199523176448L);
				setSequence(((CMPPConnect)req).sequence + 1);
			}

			//获取客户端发送的时间
			Codec codec = new Codec();
			// The expected authenticator below is built from the peer's timestamp, not this side's
			// clock.
			codec.setTime(((CMPPConnect)req).payload);

			//构造连接响应包
			rsp = new CmppConnectResponse(req.sequence);
			// The account is checked first, and only when it matches is the expected authenticator
			// built, set on the response and compared. After that, a ManagerGateway owner's
			// hasSessionWithinLimit decides between -1 (true) and 0.
			if(Strings.matches(((CMPPConnect)req).sourceAddr, profile.getValue("\\account", null), false) == false)
				((CmppStatusResponse)rsp).status = 2;
			else
			{
				((CmppStatusResponse)rsp).authenticator = profile.buildLoginAuthWithSequence(codec);
				if(Strings.matches(((CMPPConnect)req).authenticator, ((CmppStatusResponse)rsp).authenticator, false) == false)
				{
					((CmppStatusResponse)rsp).status = 3;
				}
				else if(getOwner() instanceof ManagerGateway)
				{
					//检查是否可以增加此会话
					if(((ManagerGateway)getOwner()).hasSessionWithinLimit(getSlot(), getType()))
						((CmppStatusResponse)rsp).status = -1;
					else
						((CmppStatusResponse)rsp).status = 0;
				}
			}

			//发送连接响应包
			((CmppConnection)getConnector()).write(rsp);

			//验证状态
			if(((CmppStatusResponse)rsp).status != 0)
			{
				// The response has already been written, so the peer sees the refusal status
				// before this returns false.
				Logger.log("TSSX3Session(" + getName() + ").accept : invalid status(" + ((CmppStatusResponse)rsp).status + ") !", 36028797287399424L);
				return false;
			}

			//标记为已登录
			setAuthenticated(true);
			return true;
		}
		catch(Exception exception)
		{
			Logger.log("TSSX3Session(" + getName() + ").accept : " + exception.getMessage(), 36028797287399424L);
			Logger.log("TSSX3Session(" + getName() + ").accept : unexpected exit !", 36028797287399424L);
			return false;
		}
	}
}
