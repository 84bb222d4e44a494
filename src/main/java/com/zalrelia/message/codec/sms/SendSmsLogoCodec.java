/*
 * Turns a sendSmsLogo SOAP request into a message. SendSmsCodec.fill copies the addresses, sender
 * and header, then apply stores the Base64-decoded image as binary content.
 */
package com.zalrelia.message.codec.sms;

import com.zalrelia.Logger;
import com.zalrelia.codec.Base64Codec;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.sms.SendSmsLogoBase;

/**
 * Copies a received sendSmsLogo request into the message: the image as binary content.
 */
public final class SendSmsLogoCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof SendSmsLogoBase))
		{
			Logger.log("SendSmsLogoCodec.apply : fail to get sendSmsLogo body !", 36028798092705792L);
			return false;
		}
		SendSmsLogoBase body = (SendSmsLogoBase) request.getBody();
		// A fill failure returns before the charset or content is set.
		if (!SendSmsCodec.fill(envelope, body, request))
			return false;
		MessageBuilder builder = envelope.getBody();
		builder.setCharset(SmsCharsetType.BINARY);
		// A missing image gives empty content instead of null.
		builder.setContent(body.image != null ? Base64Codec.decode(body.image) : new byte[0]);
		return true;
	}
}
