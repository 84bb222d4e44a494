package com.zalrelia.net.connector.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.text.TextMessage;
import com.zalrelia.text.TextMessageVariant;

/**
 * Connection of the gemini provisioning sessions: the messages read carry the SyncOrderRelation
 * envelope.
 */
public final class SyncOrderRelationConnector extends ProvisionConnector
{
	protected final ResponseMeta createRequest(ResponseMeta frame)
	{
		return new TextMessageVariant(frame);
	}

	protected final ResponseMeta createResponse(ResponseMeta frame)
	{
		return new TextMessage(frame);
	}
}
