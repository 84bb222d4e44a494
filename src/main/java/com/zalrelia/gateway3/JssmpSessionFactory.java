/*
 * Base SMP factory over SsmpGateway: transmitter and receiver types both become SmpReceiverSession
 * and transceiver types become SmpTransceiverSession. Each session gets the id and a subdirectory
 * of getDirectory() named by the hex id, and unmatched types go to SsmpGateway. The final accept
 * methods let every packet through.
 */
package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.gateway.ssmp.SsmpGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.sessions.smil.SmpReceiverSession;
import com.zalrelia.sessions.smil.SmpTransceiverSession;
import com.zalrelia.packet.Packet;

import java.io.File;

public class JssmpSessionFactory extends SsmpGateway
{
	public JssmpSessionFactory(String name)
	{
		this("gateway.jssmp", name);
	}

	protected JssmpSessionFactory(String tag, String name)
	{
		super(tag, name);
	}

	public AuthenticatedSession createSession(int id, String type)
	{
		String name = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
		AuthenticatedSession session;
		// The tests never overlap, since "transceiver" does not end in "receiver", so swapping
		// their order would not change the result.
		if(type.endsWith("transmitter") || type.endsWith("receiver"))
			session = new SmpReceiverSession(type, name);
		else
		if(type.endsWith("transceiver"))
			session = new SmpTransceiverSession(type, name);
		else
			return super.createSession(id, type);
		// Setup shared by both session kinds; for example, id 26 and directory d give d/ plus
		// Hex.toHex(26).
		session.setId(id);
		session.setDirectory(new File(getDirectory(), Hex.toHex(id)));
		return session;
	}

	protected final boolean acceptTransmit(Packet packet)
	{
		return true;
	}

	protected final boolean acceptReceive(Packet packet)
	{
		return true;
	}

	protected final boolean acceptRetry(Packet packet)
	{
		return true;
	}

	protected final boolean acceptDuplicate(Packet packet)
	{
		return true;
	}
}
