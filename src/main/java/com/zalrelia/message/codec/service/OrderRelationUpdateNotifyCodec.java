package com.zalrelia.message.codec.service;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * Copies a received order relation update notice into a provisioning message: the user as the
 * link's user, the product, the SP, the update type as the PROVISION operation type, and the
 * operation name (with the request's content after a ':') as the text. apply(envelope, request,
 * operation) does the same for the other service requests.
 */
public final class OrderRelationUpdateNotifyCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		return apply(envelope, request, "OrderRelationUpdateNotify");
	}

	public static boolean apply(Envelope envelope, SoapRequest request, String operation)
	{
		if (!(request.getBody() instanceof ParlayRequest))
		{
			Logger.log("OrderRelationUpdateNotifyCodec.apply : fail to get " + operation + " body !", 36028798092705792L);
			return false;
		}
		ParlayRequest body = (ParlayRequest) request.getBody();
		envelope.setMessageId(envelope.getHeader().getMessageId());
		envelope.setSourceAddress(body.phone);
		if (body.sourceDeviceId != null && body.sourceDeviceId.length() > 0)
			envelope.setDestination(body.sourceDeviceId);

		ServiceInfo service = envelope.getServiceInfo();
		service.setServiceId(body.productId);
		service.setProvider(body.enterpriseCode);

		LinkInfo link = envelope.getLinkInfo();
		link.setType("OTHERS");
		link.setValue(body.phone);
		link.setLinkId(body.linkId);

		MessageBuilder builder = envelope.getBody();
		String text = (body.content != null && body.content.length() > 0) ? operation + ":" + body.content : operation;
		builder.setCharset(SmsCharsetType.UNICODE);
		builder.setContent(SmsCharsetType.encodeText(SmsCharsetType.UNICODE, text));

		MessageSender sender = builder.getSender(true);
		sender.put("PROVISION", true);
		sender.setOperationType(body.state);
		return true;
	}
}
