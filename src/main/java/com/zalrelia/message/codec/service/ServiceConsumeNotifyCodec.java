package com.zalrelia.message.codec.service;

import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapRequest;

/**
 * Copies a received service consume notice into a provisioning message with the operation ServiceConsumeNotify (see
 * OrderRelationUpdateNotifyCodec).
 */
public final class ServiceConsumeNotifyCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		return OrderRelationUpdateNotifyCodec.apply(envelope, request, "ServiceConsumeNotify");
	}
}
