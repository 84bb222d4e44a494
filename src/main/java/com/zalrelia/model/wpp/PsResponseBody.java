package com.zalrelia.model.wpp;

/**
 * WPP_PS_RESPONSE: the result of a push request, sent with HTTP 202.
 */
public final class PsResponseBody extends ResultBody
{
	public PsResponseBody()
	{
		super("WPP_PS_RESPONSE");
	}
}
