package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.sessions.smil.Jsmil3Session;

import java.io.File;

public final class Jsmil3SessionFactory extends JsmilSessionFactory
{
	public Jsmil3SessionFactory(String s)
	{
		this("gateway.jsmil3", s);
	}

	private Jsmil3SessionFactory(String s, String s1)
	{
		super(s, s1);
	}

	/**
	 * Transmitter and receiver kinds get a Jsmil3Session; other kinds go to JsmilSessionFactory,
	 * which passes anything it does not match on to Ssmp2Gateway.
	 */
	public final AuthenticatedSession createSession(int i, String s)
	{
		String s1 = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(i)).append("]").toString();
		if(s.endsWith("transmitter") || s.endsWith("receiver"))
		{
			AuthenticatedSession authenticatedsession = new Jsmil3Session(s, s1);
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
