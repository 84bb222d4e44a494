/*
 * Checks the body type, lets SendSmsEncoder.fill set the destinations, sender, receipt request and
 * header, and only then encodes the message's raw content bytes as the base64 image; any failure
 * returns false.
 */
package com.zalrelia.message.encode.sms;

import com.zalrelia.Logger;
import com.zalrelia.codec.Base64Codec;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.sms.SendSmsLogoBase;

/**
 * Fills the sendSmsLogo request from the message: the content as the image (base64).
 */
public final class SendSmsLogoEncoder
{
	public static boolean encode(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof SendSmsLogoBase))
		{
			Logger.log("SendSmsLogoEncoder.encode : fail to get sendSmsLogo body !", 36028798092705792L);
			return false;
		}
		SendSmsLogoBase body = (SendSmsLogoBase) request.getBody();
		// fill already fails without a message body, so getBody below is never null.
		if (!SendSmsEncoder.fill(envelope, body, request))
			return false;
		byte[] content = envelope.getBody().getContent();
		// Missing content leaves the image null rather than failing the encode.
		body.image = (content != null) ? Base64Codec.encode(content) : null;
		return true;
	}
}
