package com.zalrelia.net.connector.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.protocol.packet.Request;
import com.zalrelia.protocol.packet.Response;

/**
 * Connection of the HCMPP sessions: the messages read are name/value forms.
 */
public final class HcmppConnector extends HttpConnector
{
	protected final ResponseMeta createRequest(ResponseMeta frame)
	{
		return new Request(frame);
	}

	protected final ResponseMeta createResponse(ResponseMeta frame)
	{
		return new Response(frame);
	}
}
