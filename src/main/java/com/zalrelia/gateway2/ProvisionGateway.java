/*
 * Creates SyncOrderRelationSession objects for transmitter and receiver session types, and
 * supplies the objects for sync order relations through protected methods. createRequest fills a
 * SyncOrderRelationReq packet from an envelope. createResponse wraps the given int in a
 * TextMessage. createSyncData builds the reply data.
 */
package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.message.Envelope;
import com.zalrelia.a.c.syncorder.SyncOrderRelationReq;
import com.zalrelia.a.c.syncorder.SyncOrderRelationResp;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.soap.provision.msmp.ProvisionResponse;
import com.zalrelia.ssmp.convert.SyncOrderRelationDecoder;
import com.zalrelia.text.TextMessage;
import com.zalrelia.text.TextMessageBase;
import com.zalrelia.text.TextMessageVariant;
import com.zalrelia.text.TextPayload;
import com.zalrelia.session2.SyncOrderRelationSession;

import java.io.File;

public final class ProvisionGateway extends ProvisionGateway2
{

	public ProvisionGateway(String gid)
	{
		super("gateway.provision.gemini", gid);
	}

	public final AuthenticatedSession createSession(int number, String type)
	{
		AuthenticatedSession session = null;
		
		String sessionId = getName() + ".session[" + Hex.format(number) + "]";
		
		// Same suffix matching as the MM7 gateways; the session home is the subdirectory named
		// Hex.format(number) under the gateway home.
		if (type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			SyncOrderRelationSession syncSession = new SyncOrderRelationSession(type, sessionId);
			
			syncSession.setId(number);
			
			String filename = Hex.format(number);
			
			syncSession.setHome(new File(getHome(), filename));
			
			session = syncSession;
		}
		else
		{
			session = super.createSession(number, type);
		}
		
		return session;
	}
	
	/**
	 * Returns null when SyncOrderRelationDecoder rejects the envelope.
	 */
	protected final TextPayload createRequest(Envelope message)
	{
		// The empty SyncOrderRelationReq body is attached first so the decoder gets a packet
		// already carrying the request type.
		TextMessageVariant packet = new TextMessageVariant();
		
		packet.setBody(new SyncOrderRelationReq());
		
		if (SyncOrderRelationDecoder.decode(message, packet))
		{
			return packet;
		}
		
		return null;
	}
	
	protected final TextMessageBase createResponse(int direct)
	{
		return new TextMessage(direct);
	}
	
	protected final ProvisionResponse createSyncData()
	{
		SyncOrderRelationResp header = new SyncOrderRelationResp();
		
		// Only result is set, to 0; every other field keeps its SyncOrderRelationResp default.
		header.result = 0;
		
		return header;
	}
}
