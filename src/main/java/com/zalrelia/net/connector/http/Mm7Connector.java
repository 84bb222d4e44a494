package com.zalrelia.net.connector.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.packet.mm7.Mm7Response;
import com.zalrelia.protocol.mm7.ErrorDetail;
import com.zalrelia.protocol.mm7.Fault;
import com.zalrelia.protocol.mm7.StatusCode;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

/**
 * Connection of the MM7 sessions: the messages read are MM7 requests and responses; a request
 * that cannot be read is answered with a SOAP Fault (HTTP 500, client error).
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

	protected ResponseMeta createFault(ResponseMeta request, PacketException cause)
	{
		return fault(new Mm7Response(500), request, cause);
	}

	/**
	 * Fills the response with a Fault of status 2000 (client error) naming the cause, in the
	 * request's HTTP version and with its TransactionID, if it was read.
	 */
	static Mm7Response fault(Mm7Response response, ResponseMeta request, PacketException cause)
	{
		ErrorDetail detail = new ErrorDetail();
		detail.setCode(Integer.toString(StatusCode.CLIENT_ERROR));
		detail.setDescription(StatusCode.textOf(StatusCode.CLIENT_ERROR) + " (" + cause.getMessage() + ")");
		Fault fault = new Fault();
		fault.setDetail(detail);
		response.setBody(fault);
		response.setMeta(request.getMeta());
		((Mm7EnvelopeBase) response.getMessageEnvelope())
				.setTransactionId(((Mm7EnvelopeBase) request.getMessageEnvelope()).getTransactionId());
		return response;
	}
}
