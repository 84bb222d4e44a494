package com.zalrelia.message.encode.sms;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.parlay.SoapHeader;
import com.zalrelia.parlay.types.sms.SendSmsBase;
import com.zalrelia.protocol.parlay.SendSmsRequest;

/**
 * Fills the sendSms request (its body already set) from the message: the text of the content.
 * fill and fillHeader fill what every send request and every header carries.
 */
public final class SendSmsEncoder
{
	public static boolean encode(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof SendSmsBase))
		{
			Logger.log("SendSmsEncoder.encode : fail to get sendSms body !", 36028798092705792L);
			return false;
		}
		SendSmsBase body = (SendSmsBase) request.getBody();
		if (!fill(envelope, body, request))
			return false;
		body.message = getText(envelope.getBody());
		return true;
	}

	/**
	 * The destinations (as tel URIs), the sender, a receipt request under the message's id when a
	 * report is needed, and the header. Fails without a destination or a message body.
	 */
	public static boolean fill(Envelope envelope, SendSmsRequest body, SoapRequest request)
	{
		if (envelope.getDestinationCount() <= 0 || envelope.getBody() == null)
		{
			Logger.log("SendSmsEncoder.fill : fail to get destination or body of message !", 36028798092705792L);
			return false;
		}
		body.addresses = new String[envelope.getDestinationCount()];
		for (int i = 0; i < body.addresses.length; i++)
			body.addresses[i] = TelUriCodec.toTelUri(envelope.getDestinationAt(i));
		body.serviceCode = envelope.getSourceAddress();
		if (envelope.isNeedReport())
		{
			body.receiptRequest = new ReceiptRequest();
			body.receiptRequest.correlator = (envelope.getMessageId() != null) ? envelope.getMessageId() : envelope.getId();
		}
		fillHeader(envelope, request);
		return true;
	}

	/**
	 * The product, the SP, the link id and the fee terminal into the header, when there is one.
	 * The session sets the codes, the time stamp and the digest when it sends the request.
	 */
	public static void fillHeader(Envelope envelope, SoapRequest request)
	{
		EnvelopeBase soap = request.getEnvelope();
		SoapHeader header = (soap != null) ? soap.getHeader() : null;
		if (header == null)
			return;
		ServiceInfo service = envelope.getServiceInfo();
		header.productId = service.getServiceId();
		header.spId = service.getProvider();
		LinkInfo link = envelope.getLinkInfo();
		header.linkId = link.getLinkId();
		if (link.getValue() != null && link.getValue().length() > 0)
			header.fa = TelUriCodec.toTelUri(link.getValue());
	}

	/**
	 * The content as text in its charset, null without content.
	 */
	public static String getText(MessageBuilder builder)
	{
		return SmsCharsetType.decodeText(builder.getCharset(), builder.getContent());
	}
}
