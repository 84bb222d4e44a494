package com.zalrelia.ssmp.convert.soap;

import com.zalrelia.Logger;
import com.zalrelia.codec.Base64Codec;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;

/**
 * Fills a provisioning request body from a message: the source as FeeUser_ID, the destination as
 * DestUser_ID, the provider's code (SPID) and service, the link, and as FeatureStr, in Base64, the
 * feature text: what follows the first ':' of the message text ("SubscribeService:feature").
 */
public final class RequestDecoder
{
	/**
	 * @return false when the message has no destination
	 */
	public static boolean decode(Envelope envelope, ProvisionRequest body)
	{
		String destination = envelope.getDestination();
		if (destination == null || destination.length() <= 0)
		{
			Logger.log("ProvisionRequest.decode : message(" + envelope.getId() + ") has no destination !", 36028797287399424L);
			return false;
		}
		body.setSource(envelope.getSourceAddress());
		body.setDestination(destination);

		ServiceInfo service = envelope.getServiceInfo();
		body.setEnterpriseCode(service.getProvider());
		body.setServiceId(service.getServiceId());
		body.setLinkId(envelope.getLinkInfo().getLinkId());

		MessageBuilder message = envelope.getBody();
		String text = (message != null) ? SmsCharsetType.decodeText(message.getCharset(), message.getContent()) : null;
		int colon = (text != null) ? text.indexOf(':') : -1;
		if (colon >= 0 && colon + 1 < text.length())
		{
			body.setContent(Base64Codec.encode(text.substring(colon + 1).getBytes()));
		}
		return true;
	}
}
