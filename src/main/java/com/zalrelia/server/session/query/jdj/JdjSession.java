package com.zalrelia.server.session.query.jdj;

import com.zalrelia.Logger;
import com.zalrelia.grade.GradeQueryConnection;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.protocol.Packet;
import com.zalrelia.protocol.jdj.DeliverPacket;
import com.zalrelia.protocol.jdj.PacketTypes;
import com.zalrelia.protocol.jdj.SubmitPacket;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.core.auth.ProfileSource;
import com.zalrelia.server.session.codec.JdjCodec;
import com.zalrelia.server.session.query.smil.PacketSession;

/**
 * JDJ会话实现
 */
public final class JdjSession extends PacketSession
{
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

		if(((tableName = getProfiles().getString("\\table.name", null)) == null) || (tableName.length() < 1))
		{
			Logger.log("JDJSession(" + getName() + ").login : invalid name of table !", 36028797287399424L);
			return false;
		}

		GradeQueryConnection connection = (GradeQueryConnection)getWrappedConnection();
		if(connection == null)
		{
			Logger.log("JDJSession(" + getName() + ").login : connection is null !", 36028797287399424L);
			return false;
		}

		try
		{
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
		ProfileSource profile;

		if((profile = (ProfileImpl)getProfile()) == null)
		{
			Logger.log("JDJSession(" + getName() + ").loadUserProfiles : fail to get authenticate !", 36028797287399424L);
			return false;
		}

		enterpriseCode = ((ProfileImpl)profile).getString("\\enterprise_code", null);
		prefix = ((ProfileImpl)profile).getString("\\prefix", null);
		serviceCode = ((ProfileImpl)profile).getString("\\service_code", null);

		return true;
	}

	public boolean isSendable(Packet packet)
	{
		return PacketTypes.isSendable(packet.command);
	}

	public boolean isReceivable(Packet packet)
	{
		return PacketTypes.isReceivable(packet.command);
	}

	public boolean isHandled(Packet packet)
	{
		return PacketTypes.isHandled(packet.command);
	}

	public boolean isSupported(Packet packet)
	{
		//命令 2 或 0x80000002
		if((packet.command != 2) && (packet.command != -2147483646))
			return false;

		return true;
	}

	public boolean isAcceptable(Packet packet)
	{
		//命令 5 或 0x80000005
		if((packet.command != 5) && (packet.command != -2147483643))
			return false;

		return true;
	}

	public boolean isExportable(Packet packet)
	{
		return JdjCodec.isExportable(getType(), packet.command);
	}

	public boolean isImportable(Packet packet)
	{
		return JdjCodec.isImportable(getType(), packet.command);
	}

	protected boolean preprocess(Packet packet)
	{
		switch(packet.command)
		{
		case 3:
			{
				JdjCodec.preprocessSubmit(prefix, serviceCode, enterpriseCode, (SubmitPacket)packet);
			}
			break;

		case 4:
			{
				JdjCodec.preprocessDeliver(prefix, serviceCode, enterpriseCode, (DeliverPacket)packet);
			}
			break;
		}

		return super.preprocess(packet);
	}

	protected boolean postprocess(Packet packet)
	{
		switch(packet.command)
		{
		case 3:
			{
				JdjCodec.postprocessSubmit(prefix, serviceCode, enterpriseCode, (SubmitPacket)packet);
			}
			break;

		case 4:
			{
				JdjCodec.postprocessDeliver(prefix, serviceCode, enterpriseCode, (DeliverPacket)packet);
			}
			break;
		}

		return super.postprocess(packet);
	}
}
