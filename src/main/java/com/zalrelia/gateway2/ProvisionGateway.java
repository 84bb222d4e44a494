package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.provision.ProvisionEncoder;
import com.zalrelia.packet.provision.ProvisionRequest;
import com.zalrelia.packet.provision.ProvisionResponse;
import com.zalrelia.packet.provision.RequestPacket;
import com.zalrelia.packet.provision.ResponsePacket;
import com.zalrelia.protocol.common.body.ResponseBody;
import com.zalrelia.protocol.provision.body.ProvisionReq;
import com.zalrelia.protocol.provision.body.ProvisionRsp;
import com.zalrelia.server.session.Session;
import com.zalrelia.session2.SyncOrderRelationSession;

import java.io.File;

/**
 * Provision gateway whose transmitter and receiver sessions are SyncOrderRelationSession objects,
 * each backed by a file named by the session's hex number.
 */
public final class ProvisionGateway extends AbstractProvisionGateway
{

	public ProvisionGateway(String gid)
	{
		super("gateway.provision.gemini", gid);
	}

	public final Session createSession(int number, String type)
	{
		Session session = null;
		
		String sessionId = getName() + ".session[" + Hex.format(number) + "]";
		
		if (type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			SyncOrderRelationSession syncSession = new SyncOrderRelationSession(type, sessionId);
			
			syncSession.setNumber(number);
			
			String filename = Hex.format(number);
			
			syncSession.setFile(new File(getWorkDirectory(), filename));
			
			session = syncSession;
		}
		else
		{
			// Other session types are left to the parent gateway.
			session = super.createSession(number, type);
		}
		
		return session;
	}
	
	/**
	 * Returns null when ProvisionEncoder rejects the envelope.
	 */
	protected final RequestPacket createProvisionPacket(Envelope message)
	{
		ProvisionRequest packet = new ProvisionRequest();
		
		packet.setBody(new ProvisionReq());
		
		if (ProvisionEncoder.encode(message, packet))
		{
			return packet;
		}
		
		return null;
	}
	
	protected final ResponsePacket newResponse(int direct)
	{
		return new ProvisionResponse(direct);
	}
	
	/**
	 * Response body with result code 0. It is a new object each call, so callers may modify it.
	 */
	protected final ResponseBody createHeader()
	{
		ProvisionRsp header = new ProvisionRsp();
		
		header.resultCode = 0;
		
		return header;
	}
}
