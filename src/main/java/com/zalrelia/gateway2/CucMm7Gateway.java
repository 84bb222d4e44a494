/*
 * Creates ShortServiceCodeSession objects for transmitter and receiver session types under the
 * "gateway.mm7.cuc" category, and leaves all other session types and the MM7 request handling to
 * Mm7Gateway.
 */
package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session2.ShortServiceCodeSession;

import java.io.File;

public final class CucMm7Gateway extends Mm7Gateway
{

	public CucMm7Gateway(String gid)
	{
		super("gateway.mm7.cuc", gid);
	}
	
	public final AuthenticatedSession createSession(int number, String type)
	{
		AuthenticatedSession session = null;
		
		String sessionId = getName() + ".session[" + Hex.format(number) + "]";
		
		// Matching is by suffix alone, so these types never reach the Mm7Session branch of the
		// parent.
		if (type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			ShortServiceCodeSession codeSession = new ShortServiceCodeSession(type, sessionId);
			
			codeSession.setId(number);
			
			String filename = Hex.format(number);
			
			codeSession.setHome(new File(getHome(), filename));
			
			session = codeSession;
		}
		else
		{
			session = super.createSession(number, type);
		}
		
		return session;
	}
	
}
