package com.zalrelia.message.encode.sms;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil2;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionBase;
import com.zalrelia.parlay.types.sms.SmsMessage;

/**
 * Fills the notifySmsReception request from a mobile originated message: the destination is the
 * activation number (and the registration identifier), the source the sender, the text of the
 * content the message.
 */
public final class NotifySmsReceptionEncoder
{
	public static boolean encode(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof NotifySmsReceptionBase) || envelope.getBody() == null)
		{
			Logger.log("NotifySmsReceptionEncoder.encode : fail to get notifySmsReception body !", 36028798092705792L);
			return false;
		}
		NotifySmsReceptionBase body = (NotifySmsReceptionBase) request.getBody();
		String number = envelope.getDestination();
		body.serviceCode = number;
		body.info = new SmsMessage();
		body.info.message = SendSmsEncoder.getText(envelope.getBody());
		body.info.senderAddress = TelUriCodec.toTelUri(envelope.getSourceAddress());
		body.info.address = TelUriCodec.toTelUri(number);
		TimeUtil2 now = new TimeUtil2();
		body.info.dateTime = now.formatDate("-") + 'T' + now.formatTime(":");
		SendSmsEncoder.fillHeader(envelope, request);
		return true;
	}
}
