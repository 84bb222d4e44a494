package com.zalrelia.ssmp.convert.soap;

import com.zalrelia.Logger;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.parlay.FaultBase;
import com.zalrelia.soap.provision.msmp.ProvisionResponse;
import com.zalrelia.text.TextMessageBase;

/**
 * Puts the result of a provisioning response into the message it answers: hRet as the result,
 * 0 reading "Success"; a SOAP Fault gives the result 500 with its faultcode and faultstring.
 */
public final class ResponseEncoder
{
	/**
	 * @return false when the response holds neither a provisioning response body nor a Fault
	 */
	public static boolean encode(Envelope envelope, TextMessageBase packet)
	{
		if (packet.getBody() instanceof FaultBase)
		{
			FaultBase fault = (FaultBase) packet.getBody();
			AddressInfo info = envelope.getAddressInfo();
			info.setSubmitTime(System.currentTimeMillis());
			info.setResult(500);
			info.setDescription(fault.faultcode + " " + fault.faultstring);
			return true;
		}
		if (!(packet.getBody() instanceof ProvisionResponse))
		{
			Logger.log("ProvisionResponse.encode : fail to get response body !", 36028797287399424L);
			return false;
		}
		ProvisionResponse body = (ProvisionResponse) packet.getBody();
		AddressInfo info = envelope.getAddressInfo();
		info.setSubmitTime(System.currentTimeMillis());
		info.setResult(body.result);
		info.setDescription((body.result == 0) ? "Success" : "hRet(" + body.result + ")");
		return true;
	}
}
