package com.zalrelia.session.impl;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.io.net.cmpp.CmppConnection;
import com.zalrelia.protocol.cmpp.CmppConnectPacket;
import com.zalrelia.protocol.cmpp.CmppPacket;
import com.zalrelia.protocol.cmpp.CmppStatusResponse;
import com.zalrelia.protocol.cmpp.CmppStatusText;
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
		CmppConnectPacket packet;

		packet = new CmppConnectPacket();
		packet.timestamp = 0;
		packet.sourceAddr = authenticator.getString("\\account", null);
		packet.authenticator = authenticator.buildLoginAuth();
		if(getType().endsWith("transmitter"))
			packet.version = 0;
		else if(getType().endsWith("receiver"))
			packet.version = 1;
		else
		{
			Logger.log("AsiainfoSession(" + getName() + ").login : session type(" + getType() + ") is not supported !", 36028797287399424L);
			return false;
		}
		packet.sequence = isBuildWhenDataAvailable()? 1 : getSequence();
		if(packet.isValid() == false)
		{
			Logger.log("AsiainfoSession(" + getName() + ").login : invalid CMPP connect !", 36028797287399424L);
			return false;
		}

		try
		{
			//发送连接包
			((CmppConnection)getConnection()).writePacket(packet);

			//读取连接响应包
			CmppPacket response;
			if((response = (CmppPacket)((CmppConnection)getConnection()).readPacket()) == null)
			{
				Logger.log("AsiainfoSession(" + getName() + ").login : fail to read packet !", 36028797287399424L);
				return false;
			}
			if(response.command != -2147483647)
			{
				Logger.log("AsiainfoSession(" + getName() + ").login : invalid connect response packet !", 36028797287399424L);
				return false;
			}
			if(response.sequence != packet.sequence)
			{
				Logger.log("AsiainfoSession(" + getName() + ").login : sequence is not according to previous !", 36028797287399424L);
				return false;
			}
			if(((CmppStatusResponse)response).status != 0)
			{
				Logger.log("AsiainfoSession(" + getName() + ").login : " + CmppStatusText.getText(((CmppStatusResponse)response).status) + " !", 36028797287399424L);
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
			if((req = (CmppPacket)((CmppConnection)getConnection()).readPacket()) == null)
			{
				Logger.log("AsiainfoSession(" + getName() + ").accept : fail to read packet !", 36028797287399424L);
				return false;
			}
			if(req.command != 1)
			{
				Logger.log("AsiainfoSession(" + getName() + ").accept : invalid connect packet !", 36028797287399424L);
				return false;
			}
			if(((CmppConnectPacket)req).sequence != 1)
			{
				Logger.log("AsiainfoSession(" + getName() + ").accept : sequence starts at 0x" + Hex.toHex(((CmppConnectPacket)req).sequence), 9007199523176448L);
				setSequence(((CmppConnectPacket)req).sequence + 1);
			}

			//构造连接响应包
			switch(((CmppConnectPacket)req).version)
			{
			case 0:
				setServerType("session.server.transmitter");
				break;

			case 1:
				setServerType("session.server.receiver");
				break;

			default:
				{
					Logger.log("AsiainfoSession(" + getName() + ").accept : invalid version(" + ((CmppConnectPacket)req).version + ") !", 36028797287399424L);
					return false;
				}
			}
			rsp = new CmppStatusResponse(req.sequence);
			((CmppStatusResponse)rsp).version = ((CmppConnectPacket)req).version;
			((CmppStatusResponse)rsp).authenticator = authenticator.buildLoginAuth();
			if(Strings.matches(((CmppConnectPacket)req).sourceAddr, authenticator.getString("\\account", null), false) == false)
			{
				((CmppStatusResponse)rsp).status = 2;
			}
			else if(Strings.matches(((CmppConnectPacket)req).authenticator, ((CmppStatusResponse)rsp).authenticator, false) == false)
			{
				((CmppStatusResponse)rsp).status = 3;
			}
			else if(getGateway() instanceof ManagerGateway)
			{
				//检查是否可以增加此会话
				if(((ManagerGateway)getGateway()).isSessionLimitReached(getSlot(), getType()))
					((CmppStatusResponse)rsp).status = -1;
				else
					((CmppStatusResponse)rsp).status = 0;
			}

			//发送连接响应包
			((CmppConnection)getConnection()).writePacket(rsp);

			//验证状态
			if(((CmppStatusResponse)rsp).status != 0)
			{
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
