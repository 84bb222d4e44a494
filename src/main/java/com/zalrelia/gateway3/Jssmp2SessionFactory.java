package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.sessions.smil.SmpTransmitterSession;

import java.io.File;

public final class Jssmp2SessionFactory extends JssmpSessionFactory
{
	public Jssmp2SessionFactory(String s)
	{
		this("gateway.jssmp2", s);
	}

	private Jssmp2SessionFactory(String s, String s1)
	{
		super(s, s1);
	}

	/**
	 * Transmitter and receiver kinds become SmpTransmitterSession here, ahead of the parent's
	 * SmpReceiverSession mapping; every other kind, transceiver included, goes to
	 * JssmpSessionFactory.
	 */
	public final AuthenticatedSession createSession(int i, String s)
	{
		String s1 = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(i)).append("]").toString();
		if(s.endsWith("transmitter") || s.endsWith("receiver"))
		{
			AuthenticatedSession authenticatedsession = new SmpTransmitterSession(s, s1);
			authenticatedsession.setId(i);
			String s2 = Hex.toHex(i);
			authenticatedsession.setDirectory(new File(getDirectory(), s2));
			return authenticatedsession;
		} else
		{
			return super.createSession(i, s);
		}
	}
}
