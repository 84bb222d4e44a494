package com.zalrelia.message.encode;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil2;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.message.encode.sms.SendSmsEncoder;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.protocol.parlay.subscription.AuthenticatedRequest;
import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * Fills a service or subscription request (withdraw, modify user number, order relation update,
 * service consume ...) from a provisioning message: the user of the link (or the source), the
 * product, the SP, the PROVISION operation type as the update type (and its password for a request
 * that carries one), the text after the operation name's ':' as the content, and the message's id
 * as the record id.
 */
public final class WithdrawSubscriptionEncoder
{
	public static boolean encode(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof ParlayRequest) || envelope.getBody() == null)
		{
			Logger.log("WithdrawSubscriptionEncoder.encode : fail to get subscription body !", 36028798092705792L);
			return false;
		}
		ParlayRequest body = (ParlayRequest) request.getBody();
		String user = envelope.getLinkInfo().getValue();
		body.phone = (user != null && user.length() > 0) ? user : envelope.getSourceAddress();
		body.productId = envelope.getServiceInfo().getServiceId();
		body.enterpriseCode = envelope.getServiceInfo().getProvider();
		body.linkId = envelope.getLinkInfo().getLinkId();
		body.requestId = (envelope.getMessageId() != null) ? envelope.getMessageId() : envelope.getId();
		if (envelope.getDestinationCount() > 0)
			body.sourceDeviceId = envelope.getDestination();
		MessageSender sender = envelope.getBody().getSender(false);
		if (sender != null)
		{
			body.state = sender.get("PROVISION.operation_type", 0);
			if (body instanceof AuthenticatedRequest)
				((AuthenticatedRequest) body).password = sender.get("PROVISION.password", (String) null);
		}
		String text = SendSmsEncoder.getText(envelope.getBody());
		int colon = (text != null) ? text.indexOf(':') : -1;
		if (colon >= 0)
			body.content = text.substring(colon + 1);
		TimeUtil2 now = new TimeUtil2();
		body.timeStamp = now.formatDate("-") + 'T' + now.formatTime(":") + ".000Z";
		SendSmsEncoder.fillHeader(envelope, request);
		return true;
	}
}
