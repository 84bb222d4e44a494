package com.zalrelia.message.codec.mms;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.codec.sms.SendSmsCodec;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.message.NotifyMessageReceptionBase;

/**
 * Copies a received notifyMessageReception into the message: from the sender to the activation
 * number (or the registration identifier), the subject as the content (unicode); the message
 * itself stays with the peer under its identifier, kept as the report id.
 */
public final class NotifyMessageReceptionCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof NotifyMessageReceptionBase))
		{
			Logger.log("NotifyMessageReceptionCodec.apply : fail to get notifyMessageReception body !", 36028798092705792L);
			return false;
		}
		NotifyMessageReceptionBase body = (NotifyMessageReceptionBase) request.getBody();
		envelope.setMessageId(envelope.getHeader().getMessageId());
		envelope.getAddressInfo().setReportId(body.messageId);
		envelope.setSourceAddress(TelUriCodec.fromTelUri(body.senderAddress));
		envelope.clearDestinations();
		String number = TelUriCodec.fromTelUri(body.address);
		envelope.addDestination((number != null && number.length() > 0) ? number : body.serviceCode);
		envelope.getServiceInfo().setServiceCode(body.serviceCode);
		SendSmsCodec.readHeader(envelope, request);
		MessageBuilder builder = envelope.getBody();
		builder.setCharset(SmsCharsetType.UNICODE);
		builder.setContent(Unicoder.toUcs2Bytes(body.subject != null ? body.subject : ""));
		return true;
	}
}
