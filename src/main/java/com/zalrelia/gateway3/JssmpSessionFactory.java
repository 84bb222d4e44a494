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
	public JssmpSessionFactory(String s)
	{
		this("gateway.jssmp", s);
	}

	protected JssmpSessionFactory(String s, String s1)
	{
		super(s, s1);
	}

	/**
	 * The session name and the user directory under the base directory both use the hex form of
	 * the id, so equal ids share a directory.
	 */
	public AuthenticatedSession createSession(int i, String s)
	{
		String s1 = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(i)).append("]").toString();
		AuthenticatedSession authenticatedsession;
		// "transceiver" does not end with "receiver", so transceivers fail this test and reach the
		// next one.
		if(s.endsWith("transmitter") || s.endsWith("receiver"))
			authenticatedsession = new SmpReceiverSession(s, s1);
		else
		if(s.endsWith("transceiver"))
			authenticatedsession = new SmpTransceiverSession(s, s1);
		else
			return super.createSession(i, s);
		authenticatedsession.setId(i);
		String s2 = Hex.toHex(i);
		authenticatedsession.setDirectory(new File(getDirectory(), s2));
		return authenticatedsession;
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
