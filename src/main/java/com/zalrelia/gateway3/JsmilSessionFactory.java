/*
 * Base SMIL factory over Ssmp2Gateway: transmitter and receiver types become SmilSession objects
 * named getName() + ".session[" + hex id + "]", each with a hex-id subdirectory of getDirectory(),
 * and other types go to Ssmp2Gateway. Its four packet filters return true and are final, so
 * subclasses cannot narrow them.
 */
package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.gateway.ssmp.Ssmp2Gateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.sessions.smil.SmilSession;
import com.zalrelia.packet.Packet;

import java.io.File;

public class JsmilSessionFactory extends Ssmp2Gateway
{

	public JsmilSessionFactory(String name)
	{
		this("gateway.jsmil", name);
	}

	/**
	 * Protected so that subclasses can pass their own tag, as the jsmil2 and jsmil3 factories do.
	 */
	protected JsmilSessionFactory(String tag, String name)
	{
		super(tag, name);
	}

	public AuthenticatedSession createSession(int id, String type)
	{
		String name = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
		if(type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			AuthenticatedSession session = new SmilSession(type, name);
			session.setId(id);
			session.setDirectory(new File(getDirectory(), Hex.toHex(id)));
			return session;
		} else
		{
			return super.createSession(id, type);
		}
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
