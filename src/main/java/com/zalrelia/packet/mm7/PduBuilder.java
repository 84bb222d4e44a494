package com.zalrelia.packet.mm7;

import com.zalrelia.a.c.mm7.Mm7Envelope;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.net.meta.ResponseMeta;

/**
 * An MM7 request in the gemini form of the envelope (a.c.mm7.Mm7Envelope).
 */
public final class PduBuilder extends Mm7Request
{
	public PduBuilder()
	{
		super();
	}

	/**
	 * A request as read.
	 */
	public PduBuilder(ResponseMeta meta)
	{
		super(meta);
	}

	protected final Envelope createEnvelope()
	{
		return new Mm7Envelope();
	}
}
