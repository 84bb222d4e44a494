package com.zalrelia.message.mm7.codec;

import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.protocol.mm7.ErrorDetail;
import com.zalrelia.protocol.mm7.StatusCode;

/**
 * Takes an MM7 error response into the result of a message: its code (client error when the
 * code is no number) and text.
 */
public final class ErrorDecoder
{
	public static boolean decode(Envelope env, ErrorDetail detail)
	{
		int code;
		try
		{
			code = Integer.parseInt(detail.getCode().trim());
		}
		catch (RuntimeException e)
		{
			code = StatusCode.CLIENT_ERROR;
		}
		AddressInfo info = env.getAddressInfo();
		info.setResult(code);
		info.setDescription((detail.getDescription() != null) ? detail.getDescription() : StatusCode.textOf(code));
		return true;
	}
}
