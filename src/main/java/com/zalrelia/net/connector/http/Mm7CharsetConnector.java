/*
 * Turns each HTTP message read into a PduBuilder request or a ResponseImpl response, and answers a
 * request whose body cannot be read with a 500 ResponseImpl carrying a client-error Fault.
 */
package com.zalrelia.net.connector.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.mm7.PduBuilder;
import com.zalrelia.packet.mm7.ResponseImpl;

/**
 * Connection of the gemini MM7 sessions: the messages read carry the gemini envelope.
 */
public final class Mm7CharsetConnector extends Mm7Connector
{
	protected final ResponseMeta createRequest(ResponseMeta frame)
	{
		return new PduBuilder(frame);
	}

	protected final ResponseMeta createResponse(ResponseMeta frame)
	{
		return new ResponseImpl(frame);
	}

	protected final ResponseMeta createFault(ResponseMeta request, PacketException cause)
	{
		// fault copies the request's HTTP version and TransactionID into the response;
		// HttpConnector.read then sends it with Connection: close and rethrows the cause.
		return fault(new ResponseImpl(500), request, cause);
	}
}
