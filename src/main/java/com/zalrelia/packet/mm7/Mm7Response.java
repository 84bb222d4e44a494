package com.zalrelia.packet.mm7;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.net.http.ResponseMessage;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

/**
 * The HTTP response to an MM7 request: a SOAP envelope (Mm7EnvelopeBase) as text/xml, 200 with an
 * MM7 response, 500 with a Fault.
 */
public class Mm7Response extends ResponseMessage
{
	public Mm7Response()
	{
		super();
	}

	/**
	 * @param status HTTP status code
	 */
	public Mm7Response(int status)
	{
		super(status);
	}

	/**
	 * A response as read.
	 */
	public Mm7Response(ResponseMeta meta)
	{
		super(meta);
	}

	protected Envelope createEnvelope()
	{
		return new Mm7EnvelopeBase();
	}

	public void encodeBody() throws PacketException
	{
		startLine = ResponseMeta.formatStatusLine(this, getStatus());
		Mm7Request.writeSoap(this, null);
	}

	public void decodeBody() throws PacketException
	{
		setStatus(ResponseMeta.parseStatusLine(this));
		Mm7Request.readSoap(this);
	}
}
