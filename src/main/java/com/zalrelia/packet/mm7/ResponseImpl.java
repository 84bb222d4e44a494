package com.zalrelia.packet.mm7;

import com.zalrelia.a.c.mm7.Mm7Envelope;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.net.meta.ResponseMeta;

/**
 * The response to an MM7 request in the gemini form of the envelope (a.c.mm7.Mm7Envelope).
 */
public final class ResponseImpl extends Mm7Response
{
	public ResponseImpl()
	{
		super();
	}

	/**
	 * @param status HTTP status code
	 */
	public ResponseImpl(int status)
	{
		super(status);
	}

	/**
	 * A response as read.
	 */
	public ResponseImpl(ResponseMeta meta)
	{
		super(meta);
	}

	protected final Envelope createEnvelope()
	{
		return new Mm7Envelope();
	}
}
