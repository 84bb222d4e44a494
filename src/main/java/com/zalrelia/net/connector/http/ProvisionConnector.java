package com.zalrelia.net.connector.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.text.TextMessageBase;
import com.zalrelia.text.TextPayload;

/**
 * Connection of the provisioning sessions: the messages read carry the MSMP provisioning
 * envelope.
 */
public class ProvisionConnector extends HttpConnector
{
	protected ResponseMeta createRequest(ResponseMeta frame)
	{
		return new TextPayload(frame);
	}

	protected ResponseMeta createResponse(ResponseMeta frame)
	{
		return new TextMessageBase(frame);
	}
}
