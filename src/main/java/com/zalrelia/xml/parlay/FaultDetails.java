package com.zalrelia.xml.parlay;

import com.zalrelia.parlay.ServiceException;
import com.zalrelia.parlay.SmsContent;

/**
 * The fault details the gateways answer with.
 */
public final class FaultDetails
{
	/**
	 * A request that was refused (prohibited, or not taken by the gateway).
	 */
	public static final SmsContent INVALID_REQUEST = new ServiceException("SVC0002", "Invalid input value for message part %1", new String[] { "request" });
}
