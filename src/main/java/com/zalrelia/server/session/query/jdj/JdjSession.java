/*
 * Packet session over a GradeQueryConnection that has to be logged in and have its profile loaded
 * before it rewrites packets. login reads the table name from the configuration and prepares the
 * connection's name query, score statement and archive statement; it marks the session
 * authenticated only when all three succeed. loadUserProfiles copies three profile values into
 * fields. preprocess and postprocess hand those fields to SsmpSession to encode or decode submit
 * (command 3) and deliver (command 4) packets before the base class runs. Until loadUserProfiles
 * runs, those fields are null. The remaining predicates classify packets only by command id.
 */
package com.zalrelia.server.session.query.jdj;

import com.zalrelia.Logger;
import com.zalrelia.grade.GradeQueryConnection;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.PacketTypes;
import com.zalrelia.packet.ssmp.SubmitPacket;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.sessions.smil.PacketSession;
import com.zalrelia.ssmp.session.SsmpSession;

/**
 * JDJ会话实现
 */
public final class JdjSession extends PacketSession
{
	/**
	 * All three stay null until loadUserProfiles runs, and each stays null when the profile has no
	 * value for its key.
	 */
	private String prefix; //前缀
	private String serviceCode; //业务代码
	private String enterpriseCode; //企业代码

	public JdjSession(String serverType, String sessionType)
	{
		super(serverType, sessionType, new ConnectionAdapter(new GradeQueryConnection()));
	}

	public boolean login()
	{
		String tableName;

		// A missing or empty table.name setting refuses login before the connection is touched.
		if(((tableName = getConfig().getString("\\table.name", null)) == null) || (tableName.length() < 1))
		{
			Logger.log("JDJSession(" + getName() + ").login : invalid name of table !", 36028797287399424L);
			return false;
		}

		// A null connection also refuses login.
		GradeQueryConnection connection = (GradeQueryConnection)getConnection();
		if(connection == null)
		{
			Logger.log("JDJSession(" + getName() + ").login : connection is null !", 36028797287399424L);
			return false;
		}

		try
		{
			// The statements are prepared in this order. An exception from any of them skips
			// setAuthenticated, so a partly prepared connection is reported as a failed login.
			connection.prepareNameQuery(tableName);
			connection.prepareScoreStatement();
			connection.prepareArchiveStatement();
			setAuthenticated(true);
			return true;
		}
		catch(Exception exception)
		{
			Logger.log("JDJSession(" + getName() + ").login : " + exception.getMessage(), 36028797287399424L);
			Logger.log("JDJSession(" + getName() + ").login : unexpected exit !", 36028797287399424L);
			return false;
		}
	}

	public boolean loadUserProfiles()
	{
		Authenticator profile;

		// The cast to ProfileImpl comes before the null check. A null passes the cast and is
		// caught here, while an authenticator of another type throws ClassCastException out of
		// this method.
		if((profile = (ProfileImpl)getAuthenticator()) == null)
		{
			Logger.log("JDJSession(" + getName() + ").loadUserProfiles : fail to get authenticate !", 36028797287399424L);
			return false;
		}

		// The method returns true even when some or all of these values come back as null.
		enterpriseCode = ((ProfileImpl)profile).getValue("\\enterprise_code", null);
		prefix = ((ProfileImpl)profile).getValue("\\prefix", null);
		serviceCode = ((ProfileImpl)profile).getValue("\\service_code", null);

		return true;
	}

	public boolean isSendable(Packet packet)
	{
		return PacketTypes.isSendable(packet.commandId);
	}

	public boolean isReceivable(Packet packet)
	{
		return PacketTypes.isReceivable(packet.commandId);
	}

	public boolean isHandled(Packet packet)
	{
		return PacketTypes.isHandled(packet.commandId);
	}

	public boolean isSupported(Packet packet)
	{
		//命令 2 或 0x80000002
		if((packet.commandId != 2) && (packet.commandId != -2147483646))
			return false;

		return true;
	}

	public boolean isAcceptable(Packet packet)
	{
		//命令 5 或 0x80000005
		if((packet.commandId != 5) && (packet.commandId != -2147483643))
			return false;

		return true;
	}

	/**
	 * Both checks delegate to SsmpSession with the current session type, so a later setType
	 * changes which command ids pass.
	 */
	public boolean isExportable(Packet packet)
	{
		return SsmpSession.matchesClientType(getType(), packet.commandId);
	}

	public boolean isImportable(Packet packet)
	{
		return SsmpSession.matchesServerType(getType(), packet.commandId);
	}

	protected boolean preprocess(Packet packet)
	{
		// Command 3 is cast to SubmitPacket and command 4 to DeliverPacket, and each is rewritten
		// with the profile fields before the base preprocess runs. Any other command reaches the
		// base class unchanged.
		switch(packet.commandId)
		{
		case 3:
			{
				SsmpSession.encodeFields(prefix, serviceCode, enterpriseCode, (SubmitPacket)packet);
			}
			break;

		case 4:
			{
				SsmpSession.encodeFields(prefix, serviceCode, enterpriseCode, (DeliverPacket)packet);
			}
			break;
		}

		return super.preprocess(packet);
	}

	protected boolean postprocess(Packet packet)
	{
		// This mirrors preprocess with decodeFields, again before the base postprocess. A packet
		// with command 3 or 4 that is not of the cast type throws ClassCastException.
		switch(packet.commandId)
		{
		case 3:
			{
				SsmpSession.decodeFields(prefix, serviceCode, enterpriseCode, (SubmitPacket)packet);
			}
			break;

		case 4:
			{
				SsmpSession.decodeFields(prefix, serviceCode, enterpriseCode, (DeliverPacket)packet);
			}
			break;
		}

		return super.postprocess(packet);
	}
}
