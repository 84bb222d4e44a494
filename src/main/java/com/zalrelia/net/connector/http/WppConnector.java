package com.zalrelia.net.connector.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.soap2.GatewayRequest;
import com.zalrelia.soap2.GatewayResponse;

/**
 * Connection of the WPP sessions: the messages read carry the WPP SOAP envelope.
 */
public final class WppConnector extends HttpConnector
{
	protected final ResponseMeta createRequest(ResponseMeta frame)
	{
		return new GatewayRequest(frame);
	}

	protected final ResponseMeta createResponse(ResponseMeta frame)
	{
		return new GatewayResponse(frame);
	}
}
