package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.gateway.ssmp.Ssmp2Gateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.sessions.smil.SmilSession;
import com.zalrelia.packet.Packet;

import java.io.File;

public class JsmilSessionFactory extends Ssmp2Gateway
{

	public JsmilSessionFactory(String s)
	{
		this("gateway.jsmil", s);
	}

	protected JsmilSessionFactory(String s, String s1)
	{
		super(s, s1);
	}

	/**
	 * Only kinds ending in transmitter or receiver get a SmilSession; the rest go to Ssmp2Gateway.
	 * A null kind throws NullPointerException at endsWith.
	 */
	public AuthenticatedSession createSession(int i, String s)
	{
		String s1 = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(i)).append("]").toString();
		if(s.endsWith("transmitter") || s.endsWith("receiver"))
		{
			AuthenticatedSession authenticatedsession = new SmilSession(s, s1);
			authenticatedsession.setId(i);
			String s2 = Hex.toHex(i);
			authenticatedsession.setDirectory(new File(getDirectory(), s2));
			return authenticatedsession;
		} else
		{
			return super.createSession(i, s);
		}
	}

	/**
	 * All four filters are final and always return true, so subclasses cannot reject any packet,
	 * retry or duplicate.
	 */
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
