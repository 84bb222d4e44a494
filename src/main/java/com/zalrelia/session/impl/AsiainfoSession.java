/*
 * CMPP session that authenticates over a CmppConnection in either direction, with the connect
 * packet's version field carrying the transmitter or receiver role. login fills a connect packet
 * from the profile's account and login authenticator and writes it. It succeeds only on a connect
 * response with the same sequence and status 0. accept reads the peer's connect packet, follows
 * its sequence and switches its own session type by version. It then checks the account, the
 * authenticator and the owning gateway's session limit, and writes the response before acting on
 * its status. setAuthenticated(true) is reached only when the exchange succeeds.
 */
package com.zalrelia.session.impl;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.cmpp.CmppConnection;
import com.zalrelia.cmpp.CMPPConnect;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.CmppStatusText;
import com.zalrelia.gateway.ManagerGateway;

/**
 * 按会话类型区分收发端的CMPP会话实现
 */
public final class AsiainfoSession extends Session
{
	public AsiainfoSession(String serverType, String sessionType)
	{
		super(serverType, sessionType);
	}

	public boolean login()
	{
		//构造连接包
		CMPPConnect packet;

		packet = new CMPPConnect();
		packet.payload = 0;
		packet.sourceAddr = profile.getValue("\\account", null);
		packet.authenticator = profile.buildLoginAuth();
		// A type ending in transmitter sends version 0 and one ending in receiver sends 1. Any
		// other type fails before anything is written.
		if(getType().endsWith("transmitter"))
			packet.version = 0;
		else if(getType().endsWith("receiver"))
			packet.version = 1;
		else
		{
			Logger.log("AsiainfoSession(" + getName() + ").login : session type(" + getType() + ") is not supported !", 36028797287399424L);
			return false;
		}
		// When isBuildWhenDataAvailable is true the handshake uses sequence 1, otherwise the
		// session's current sequence. The response must carry back this same value.
		packet.sequence = isBuildWhenDataAvailable()? 1 : getSequence();
		if(packet.isValid() == false)
		{
			Logger.log("AsiainfoSession(" + getName() + ").login : invalid CMPP connect !", 36028797287399424L);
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
				Logger.log("AsiainfoSession(" + getName() + ").login : fail to read packet !", 36028797287399424L);
				return false;
			}
			// Only the command id this code treats as the connect response is accepted; any other
			// packet read here ends the login.
			if(response.commandId != -2147483647)
			{
				Logger.log("AsiainfoSession(" + getName() + ").login : invalid connect response packet !", 36028797287399424L);
				return false;
			}
			if(response.sequence != packet.sequence)
			{
				Logger.log("AsiainfoSession(" + getName() + ").login : sequence is not according to previous !", 36028797287399424L);
				return false;
			}
			// A nonzero status ends login, and CmppStatusText turns the status into readable text
			// for the log.
			if(((CmppStatusResponse)response).status != 0)
			{
				Logger.log("AsiainfoSession(" + getName() + ").login : " + CmppStatusText.statusText(((CmppStatusResponse)response).status) + " !", 36028797287399424L);
				return false;
			}

			//标记为已登录
			setAuthenticated(true);
			return true;
		}
		catch(Exception exception)
		{
			Logger.log("AsiainfoSession(" + getName() + ").login : " + exception.getClass().getName() + "(" + exception.getMessage() + ")", 36028797287399424L);
			Logger.log("AsiainfoSession(" + getName() + ").login : unexpected exit !", 36028797287399424L);
			return false;
		}
	}

	public boolean accept()
	{
		try
		{
			CmppPacket req, rsp;

			//读取连接包
			if((req = (CmppPacket)((CmppConnection)getConnector()).read()) == null)
			{
				Logger.log("AsiainfoSession(" + getName() + ").accept : fail to read packet !", 36028797287399424L);
				return false;
			}
			if(req.commandId != 1)
			{
				Logger.log("AsiainfoSession(" + getName() + ").accept : invalid connect packet !", 36028797287399424L);
				return false;
			}
			// A peer that starts at a sequence other than 1 moves this session's counter past it.
			// For example, a request with sequence 7 leads to setSequence(8).
			if(((CMPPConnect)req).sequence != 1)
			{
				Logger.log("AsiainfoSession(" + getName() + ").accept : sequence starts at 0x" + Hex.toHex(((CMPPConnect)req).sequence), 9007199523176448L);
				setSequence(((CMPPConnect)req).sequence + 1);
			}

			//构造连接响应包
			switch(((CMPPConnect)req).version)
			{
			case 0:
				setType("session.server.transmitter");
				break;

			case 1:
				setType("session.server.receiver");
				break;

			default:
				{
					Logger.log("AsiainfoSession(" + getName() + ").accept : invalid version(" + ((CMPPConnect)req).version + ") !", 36028797287399424L);
					return false;
				}
			}
			// The response reuses the request's sequence and echoes its version, together with the
			// authenticator this side builds itself.
			rsp = new CmppStatusResponse(req.sequence);
			((CmppStatusResponse)rsp).version = ((CMPPConnect)req).version;
			((CmppStatusResponse)rsp).authenticator = profile.buildLoginAuth();
			// The first failing check sets the status: 2 for an account mismatch, 3 for an
			// authenticator that differs from the locally built one. When the owner is a
			// ManagerGateway whose hasSessionWithinLimit returns true for this slot and type, the
			// status is -1, otherwise 0.
			if(Strings.matches(((CMPPConnect)req).sourceAddr, profile.getValue("\\account", null), false) == false)
			{
				((CmppStatusResponse)rsp).status = 2;
			}
			else if(Strings.matches(((CMPPConnect)req).authenticator, ((CmppStatusResponse)rsp).authenticator, false) == false)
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

			//发送连接响应包
			((CmppConnection)getConnector()).write(rsp);

			//验证状态
			if(((CmppStatusResponse)rsp).status != 0)
			{
				// The response is already written at this point, so the peer receives the refusal
				// status before this side returns false.
				Logger.log("AsiainfoSession(" + getName() + ").accept : invalid status(" + ((CmppStatusResponse)rsp).status + ") !", 36028797287399424L);
				return false;
			}

			//标记为已登录
			setAuthenticated(true);
			return true;
		}
		catch(Exception exception)
		{
			Logger.log("AsiainfoSession(" + getName() + ").accept : " + exception.getMessage(), 36028797287399424L);
			Logger.log("AsiainfoSession(" + getName() + ").accept : unexpected exit !", 36028797287399424L);
			return false;
		}
	}
}
