package com.zalrelia.message.codec.sms;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.SoapHeader;
import com.zalrelia.parlay.types.sms.SendSmsBase;
import com.zalrelia.protocol.parlay.SendSmsRequest;

/**
 * Copies a received sendSms request into the message: the text as unicode content. fill and
 * readHeader copy what every send request and every header carries.
 */
public final class SendSmsCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof SendSmsBase))
		{
			Logger.log("SendSmsCodec.apply : fail to get sendSms body !", 36028798092705792L);
			return false;
		}
		SendSmsBase body = (SendSmsBase) request.getBody();
		if (!fill(envelope, body, request))
			return false;
		MessageBuilder builder = envelope.getBody();
		builder.setCharset(SmsCharsetType.UNICODE);
		builder.setContent(Unicoder.toUcs2Bytes(body.message != null ? body.message : ""));
		return true;
	}

	/**
	 * The addresses, the sender, the receipt request and the header of a send request. The
	 * message id is the one the gateway gave the request (its response names it, a report too).
	 */
	public static boolean fill(Envelope envelope, SendSmsRequest body, SoapRequest request)
	{
		if (body.addresses == null || body.addresses.length <= 0)
		{
			Logger.log("SendSmsCodec.fill : fail to get addresses !", 36028798092705792L);
			return false;
		}
		envelope.setMessageId(envelope.getHeader().getMessageId());
		envelope.setSourceAddress(TelUriCodec.fromTelUri(body.serviceCode));
		envelope.clearDestinations();
		for (int i = 0; i < body.addresses.length; i++)
			envelope.addDestination(TelUriCodec.fromTelUri(body.addresses[i]));
		envelope.setNeedReport(body.receiptRequest != null);
		if (body.charging != null && body.charging.code != null && body.charging.code.length() > 0)
			envelope.getServiceInfo().setFeeType(body.charging.code);
		readHeader(envelope, request);
		return true;
	}

	/**
	 * The product, the SP, the link id and the fee terminal from the header, when there is one.
	 */
	public static void readHeader(Envelope envelope, SoapRequest request)
	{
		EnvelopeBase soap = request.getEnvelope();
		SoapHeader header = (soap != null) ? soap.getHeader() : null;
		if (header == null)
			return;
		ServiceInfo service = envelope.getServiceInfo();
		if (header.productId != null)
			service.setServiceId(header.productId);
		if (header.spId != null)
			service.setProvider(header.spId);
		LinkInfo link = envelope.getLinkInfo();
		if (header.linkId != null)
			link.setLinkId(header.linkId);
		if (header.fa != null && header.fa.length() > 0)
		{
			link.setType("OTHERS");
			link.setValue(TelUriCodec.fromTelUri(header.fa));
		}
	}
}
