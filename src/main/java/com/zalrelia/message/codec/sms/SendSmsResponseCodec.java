package com.zalrelia.message.codec.sms;

import com.zalrelia.Logger;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapResponse;
import com.zalrelia.parlay.types.sms.SendSmsResponseBase;

/**
 * Copies the response of a send request (sendSms, sendSmsLogo, sendSmsRingtone, sendMessage)
 * into the sent message: its result is the id the peer gave it, which the peer's receipt names.
 */
public final class SendSmsResponseCodec
{
	public static boolean apply(Envelope envelope, SoapResponse response)
	{
		if (!(response.getBody() instanceof SendSmsResponseBase))
		{
			Logger.log("SendSmsResponseCodec.apply : fail to get send response body !", 36028798092705792L);
			return false;
		}
		SendSmsResponseBase body = (SendSmsResponseBase) response.getBody();
		AddressInfo info = envelope.getAddressInfo();
		info.setTimestamp(System.currentTimeMillis());
		info.setMessageId(body.transactionId);
		info.setResult(0);
		return true;
	}
}
