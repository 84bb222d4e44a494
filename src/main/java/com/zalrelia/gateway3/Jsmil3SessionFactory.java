/*
 * Uses the tag "gateway.jsmil3" and turns transmitter and receiver types into Jsmil3Session
 * objects, each with its id and a hex-id subdirectory of the gateway directory. Other types are
 * left to JsmilSessionFactory.
 */
package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.sessions.smil.Jsmil3Session;

import java.io.File;

public final class Jsmil3SessionFactory extends JsmilSessionFactory
{
	public Jsmil3SessionFactory(String name)
	{
		this("gateway.jsmil3", name);
	}

	private Jsmil3SessionFactory(String tag, String name)
	{
		super(tag, name);
	}

	public final AuthenticatedSession createSession(int id, String type)
	{
		// The name is built before the type check, so it is also built for delegated types, where
		// the superclass builds its own.
		String name = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
		if(type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			AuthenticatedSession session = new Jsmil3Session(type, name);
			session.setId(id);
			session.setDirectory(new File(getDirectory(), Hex.toHex(id)));
			return session;
		} else
		{
			return super.createSession(id, type);
		}
	}
}
