package com.zalrelia.net.connector.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.packet.mm7.Mm7Response;

/**
 * Connection of the MM7 sessions: the messages read are MM7 requests and responses.
 */
public class Mm7Connector extends HttpConnector
{
	protected ResponseMeta createRequest(ResponseMeta frame)
	{
		return new Mm7Request(frame);
	}

	protected ResponseMeta createResponse(ResponseMeta frame)
	{
		return new Mm7Response(frame);
	}
}
