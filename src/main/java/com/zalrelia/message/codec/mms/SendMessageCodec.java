/*
 * Turns a sendMessage SOAP request into a message. apply checks the body type, then lets
 * SendSmsCodec.fill copy the addresses, sender, receipt request and header. It then stores the
 * subject as UCS-2 content.
 */
package com.zalrelia.message.codec.mms;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.codec.sms.SendSmsCodec;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.message.SendMessageBase;

/**
 * Copies a received sendMessage request into the message. The envelopes carry no attachment, so
 * the subject is the content (unicode).
 */
public final class SendMessageCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof SendMessageBase))
		{
			Logger.log("SendMessageCodec.apply : fail to get sendMessage body !", 36028798092705792L);
			return false;
		}
		SendMessageBase body = (SendMessageBase) request.getBody();
		// fill rejects a request without addresses, and the content is then not set.
		if (!SendSmsCodec.fill(envelope, body, request))
			return false;
		MessageBuilder builder = envelope.getBody();
		builder.setCharset(SmsCharsetType.UNICODE);
		// A missing subject gives empty content rather than null.
		builder.setContent(Unicoder.toUcs2Bytes(body.subject != null ? body.subject : ""));
		return true;
	}
}
