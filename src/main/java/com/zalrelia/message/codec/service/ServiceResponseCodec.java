package com.zalrelia.message.codec.service;

import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * Copies the response of a service request into the sent message: its result code.
 */
public final class ServiceResponseCodec
{
	public static boolean apply(Envelope envelope, ServiceResponseBody body)
	{
		if (body == null)
			return false;
		AddressInfo info = envelope.getAddressInfo();
		info.setTimestamp(System.currentTimeMillis());
		info.setResult(body.status);
		return true;
	}
}
