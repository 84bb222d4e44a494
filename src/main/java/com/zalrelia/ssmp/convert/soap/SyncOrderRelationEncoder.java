package com.zalrelia.ssmp.convert.soap;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;

/**
 * Fills a message from a received provisioning request body: FeeUser_ID as the source,
 * DestUser_ID as the destination, SPID as the provider and SPServiceID as the service, and the
 * link.
 */
public final class SyncOrderRelationEncoder
{
	/**
	 * @return false when the request has no DestUser_ID
	 */
	public static boolean encode(Envelope envelope, ProvisionRequest body)
	{
		String destination = body.getDestination();
		if (destination == null || destination.length() <= 0)
		{
			Logger.log("ProvisionRequest.encode : request(" + body.getName() + ") has no DestUser_ID !", 36028797287399424L);
			return false;
		}
		envelope.setSourceAddress(body.getSource());
		if (envelope.getDestinationCount() > 0)
			envelope.clearDestinations();
		envelope.addDestination(destination);

		ServiceInfo service = envelope.getServiceInfo();
		service.setProvider(body.getEnterpriseCode());
		service.setServiceId(body.getServiceId());
		envelope.getLinkInfo().setLinkId(body.getLinkId());
		return true;
	}
}
