/*
 * CMPP session that authenticates over its own CmppConnection with an authenticator built without
 * a time input. login writes a connect packet with payload 0 plus the account and authenticator
 * from the profile. It then requires a connect response with the same sequence and status 0.
 * accept reads the peer's connect packet, follows its sequence and echoes its version. It answers
 * with status 2, 3, -1 or 0 after checking the account, the authenticator and the owner's session
 * limit, and it keeps its configured session type.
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
 * CMPP连接认证会话实现
 */
public final class IpaiSession extends Session
{
	/**
	 * A new CmppConnection is created for each instance and handed to Session through the private
	 * constructor.
	 */
	public IpaiSession(String serverType, String sessionType)
	{
		this(serverType, sessionType, new CmppConnection());
	}

	private IpaiSession(String serverType, String sessionType, CmppConnection connection)
	{
		super(serverType, sessionType, connection);
	}

	public boolean login()
	{
		//构造连接包
		CMPPConnect packet;

		packet = new CMPPConnect();
		packet.payload = 0;
		packet.sourceAddr = profile.getValue("\\account", null);
		packet.authenticator = profile.buildLoginAuth();
		// This is either sequence 1 or the current counter, and the response sequence must equal
		// it exactly.
		packet.sequence = isBuildWhenDataAvailable()? 1 : getSequence();
		if(packet.isValid() == false)
		{
			Logger.log("IPaiSession(" + getName() + ").login : invalid CMPP connect !", 36028797287399424L);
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
				Logger.log("IPaiSession(" + getName() + ").login : fail to read packet !", 36028797287399424L);
				return false;
			}
			// A response with any other command id ends the login.
			if(response.commandId != -2147483647)
			{
				Logger.log("IPaiSession(" + getName() + ").login : invalid connect response packet !", 36028797287399424L);
				return false;
			}
			if(response.sequence != packet.sequence)
			{
				Logger.log("IPaiSession(" + getName() + ").login : sequence is not according to previous !", 36028797287399424L);
				return false;
			}
			// Only status 0 logs in; any other status is turned into text by CmppStatusText for
			// the log.
			if(((CmppStatusResponse)response).status != 0)
			{
				Logger.log("IPaiSession(" + getName() + ").login : " + CmppStatusText.statusText(((CmppStatusResponse)response).status) + " !", 36028797287399424L);
				return false;
			}

			//标记为已登录
			setAuthenticated(true);
			return true;
		}
		catch(Exception exception)
		{
			Logger.log("IPaiSession(" + getName() + ").login : " + exception.getMessage(), 36028797287399424L);
			Logger.log("IPaiSession(" + getName() + ").login : unexpected exit !", 36028797287399424L);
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
				Logger.log("IPaiSession(" + getName() + ").accept : fail to read packet !", 36028797287399424L);
				return false;
			}
			if(req.commandId != 1)
			{
				Logger.log("IPaiSession(" + getName() + ").accept : invalid connect packet !", 36028797287399424L);
				return false;
			}
			// A peer starting elsewhere than 1 moves the local counter to its sequence plus one; a
			// request with sequence 3 gives setSequence(4).
			if(((CMPPConnect)req).sequence != 1)
			{
				Logger.log("IPaiSession(" + getName() + ").accept : sequence starts at 0x" + Hex.toHex(((CMPPConnect)req).sequence), 9007199523176448L);
				setSequence(((CMPPConnect)req).sequence + 1);
			}

			//构造连接响应包
			rsp = new CmppStatusResponse(req.sequence);
			((CmppStatusResponse)rsp).version = ((CMPPConnect)req).version;
			((CmppStatusResponse)rsp).authenticator = profile.buildLoginAuth();

			// The first failing check wins: 2 for an account mismatch, 3 for an authenticator
			// mismatch. When a ManagerGateway owner's hasSessionWithinLimit returns true the
			// status is -1, otherwise 0. The authenticator is built once and both compared and
			// sent.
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
				// The status has already gone to the peer, so a refusal is visible on both sides
				// before this returns false.
				Logger.log("IPaiSession(" + getName() + ").accept : invalid status(" + ((CmppStatusResponse)rsp).status + ") !", 36028797287399424L);
				return false;
			}

			//标记为已登录
			setAuthenticated(true);
			return true;
		}
		catch(Exception exception)
		{
			Logger.log("IPaiSession(" + getName() + ").accept : " + exception.getMessage(), 36028797287399424L);
			Logger.log("IPaiSession(" + getName() + ").accept : unexpected exit !", 36028797287399424L);
			return false;
		}
	}
}
