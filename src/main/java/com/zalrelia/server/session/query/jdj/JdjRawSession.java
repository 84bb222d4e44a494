/*
 * Query session that passes its server and session types to QuerySession along with a new
 * NameLookup, and adds nothing else.
 */
package com.zalrelia.server.session.query.jdj;

import com.zalrelia.grade.NameLookup;
import com.zalrelia.sessions.QuerySession;

/**
 * JDJ原始会话实现
 */
public final class JdjRawSession extends QuerySession
{
	public JdjRawSession(String serverType, String sessionType)
	{
		super(serverType, sessionType, new NameLookup());
	}
}
