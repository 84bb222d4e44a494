package com.zalrelia.message.codec.service;

import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapRequest;

/**
 * Copies a received management info notice into a provisioning message with the operation NotifyManagementInfo (see
 * OrderRelationUpdateNotifyCodec).
 */
public final class NotifyManagementInfoCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		return OrderRelationUpdateNotifyCodec.apply(envelope, request, "NotifyManagementInfo");
	}
}
