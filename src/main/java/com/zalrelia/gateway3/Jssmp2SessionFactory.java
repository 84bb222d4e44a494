/*
 * Uses the tag "gateway.jssmp2" and gives transmitter and receiver types an SmpTransmitterSession
 * where the parent would give an SmpReceiverSession. Each gets its id and a hex-id directory, and
 * any other type, "transceiver" included, goes back to the parent.
 */
package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.sessions.smil.SmpTransmitterSession;

import java.io.File;

public final class Jssmp2SessionFactory extends JssmpSessionFactory
{
	public Jssmp2SessionFactory(String name)
	{
		this("gateway.jssmp2", name);
	}

	private Jssmp2SessionFactory(String tag, String name)
	{
		super(tag, name);
	}

	public final AuthenticatedSession createSession(int id, String type)
	{
		String name = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
		// Because this branch comes first, the parent's receiver-session branch is never reached
		// for these two suffixes.
		if(type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			AuthenticatedSession session = new SmpTransmitterSession(type, name);
			session.setId(id);
			session.setDirectory(new File(getDirectory(), Hex.toHex(id)));
			return session;
		} else
		{
			return super.createSession(id, type);
		}
	}
}
