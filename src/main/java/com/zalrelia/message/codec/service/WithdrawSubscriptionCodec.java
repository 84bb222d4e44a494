package com.zalrelia.message.codec.service;

import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapRequest;

/**
 * Copies a received subscription withdrawal into a provisioning message with the operation WithdrawSubscription (see
 * OrderRelationUpdateNotifyCodec).
 */
public final class WithdrawSubscriptionCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		return OrderRelationUpdateNotifyCodec.apply(envelope, request, "WithdrawSubscription");
	}
}
