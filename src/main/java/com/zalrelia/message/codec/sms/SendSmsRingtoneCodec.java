/*
 * Turns a sendSmsRingtone SOAP request into a message. SendSmsCodec.fill copies the addresses,
 * sender and header, then apply stores the ringtone text encoded in the octet charset.
 */
package com.zalrelia.message.codec.sms;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.sms.SendSmsRingtoneBase;

/**
 * Copies a received sendSmsRingtone request into the message: the ringtone text as octet
 * content.
 */
public final class SendSmsRingtoneCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof SendSmsRingtoneBase))
		{
			Logger.log("SendSmsRingtoneCodec.apply : fail to get sendSmsRingtone body !", 36028798092705792L);
			return false;
		}
		SendSmsRingtoneBase body = (SendSmsRingtoneBase) request.getBody();
		if (!SendSmsCodec.fill(envelope, body, request))
			return false;
		MessageBuilder builder = envelope.getBody();
		builder.setCharset(SmsCharsetType.OCTET);
		byte[] content = SmsCharsetType.encodeText(SmsCharsetType.OCTET, body.ringtone);
		// A null result from encodeText is swapped for an empty array, so setContent never gets
		// null here.
		builder.setContent(content != null ? content : new byte[0]);
		return true;
	}
}
