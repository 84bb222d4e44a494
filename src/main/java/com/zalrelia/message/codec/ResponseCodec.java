package com.zalrelia.message.codec;

import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.codec.service.ServiceResponseCodec;
import com.zalrelia.packet.soap.SoapResponse;
import com.zalrelia.parlay.FaultBase;
import com.zalrelia.parlay.ServiceFault;
import com.zalrelia.parlay.SmsContent;
import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * Copies a response that carries no id into the sent message: a service response gives its
 * result, any other answer success; a Fault gives failure (500, as its HTTP status) with its
 * code and text.
 */
public final class ResponseCodec
{
	public static boolean apply(Envelope envelope, SoapResponse response)
	{
		if (response.getBody() instanceof ServiceResponseBody)
			return ServiceResponseCodec.apply(envelope, (ServiceResponseBody) response.getBody());
		AddressInfo info = envelope.getAddressInfo();
		info.setTimestamp(System.currentTimeMillis());
		info.setResult(0);
		return true;
	}

	public static boolean applyFault(Envelope envelope, SoapResponse response)
	{
		if (!(response.getBody() instanceof FaultBase))
			return false;
		FaultBase fault = (FaultBase) response.getBody();
		StringBuffer text = new StringBuffer();
		text.append(fault.faultcode).append(' ').append(fault.faultstring);
		if (fault instanceof ServiceFault && ((ServiceFault) fault).getDetail() != null)
		{
			SmsContent detail = ((ServiceFault) fault).getDetail();
			text.append(" (").append(detail.messageId).append(' ').append(detail.text).append(')');
		}
		AddressInfo info = envelope.getAddressInfo();
		info.setTimestamp(System.currentTimeMillis());
		info.setResult(500);
		info.setDescription(text.toString());
		return true;
	}
}
