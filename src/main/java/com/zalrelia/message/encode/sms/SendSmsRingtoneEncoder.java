/*
 * Checks the body type, lets SendSmsEncoder.fill set the destinations, sender, receipt request and
 * header, then decodes the content in the body's charset as the ringtone text.
 */
package com.zalrelia.message.encode.sms;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.sms.SendSmsRingtoneBase;

/**
 * Fills the sendSmsRingtone request from the message: the content as the ringtone text.
 */
public final class SendSmsRingtoneEncoder
{
	public static boolean encode(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof SendSmsRingtoneBase))
		{
			Logger.log("SendSmsRingtoneEncoder.encode : fail to get sendSmsRingtone body !", 36028798092705792L);
			return false;
		}
		SendSmsRingtoneBase body = (SendSmsRingtoneBase) request.getBody();
		if (!SendSmsEncoder.fill(envelope, body, request))
			return false;
		// fill returned true only with a message body, so getText always gets a builder here.
		body.ringtone = SendSmsEncoder.getText(envelope.getBody());
		return true;
	}
}
