/*
 * Turns an inbound notifySmsReception SOAP request into a message. apply checks the body and its
 * info, then sets the sender, destination and service code. It copies the SOAP header through
 * SendSmsCodec.readHeader and stores the text as UCS-2 content.
 */
package com.zalrelia.message.codec.sms;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionBase;

/**
 * Copies a received notifySmsReception (a mobile originated message) into the message: from
 * the user to the activation number (or the registration identifier without one), the text as
 * unicode content.
 */
public final class NotifySmsReceptionCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		// A body without info is rejected too, since the sender, address and text all come from
		// it.
		if (!(request.getBody() instanceof NotifySmsReceptionBase) || ((NotifySmsReceptionBase) request.getBody()).info == null)
		{
			Logger.log("NotifySmsReceptionCodec.apply : fail to get notifySmsReception body !", 36028798092705792L);
			return false;
		}
		NotifySmsReceptionBase body = (NotifySmsReceptionBase) request.getBody();
		envelope.setMessageId(envelope.getHeader().getMessageId());
		envelope.setSourceAddress(TelUriCodec.fromTelUri(body.info.senderAddress));
		envelope.clearDestinations();
		String number = TelUriCodec.fromTelUri(body.info.address);
		// When the address converts to null or empty, the service code becomes the only
		// destination.
		envelope.addDestination((number != null && number.length() > 0) ? number : body.serviceCode);
		envelope.getServiceInfo().setServiceCode(body.serviceCode);
		SendSmsCodec.readHeader(envelope, request);
		MessageBuilder builder = envelope.getBody();
		builder.setCharset(SmsCharsetType.UNICODE);
		// A missing text gives empty content rather than null.
		builder.setContent(Unicoder.toUcs2Bytes(body.info.message != null ? body.info.message : ""));
		return true;
	}
}
