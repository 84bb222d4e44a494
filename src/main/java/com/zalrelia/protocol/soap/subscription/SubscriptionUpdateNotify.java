package com.zalrelia.protocol.soap.subscription;

import com.zalrelia.protocol.parlay.subscription.AuthenticatedRequest;

/**
 * The CSAPI subscriptionUpdateNotifyRequest, with the SP's account and password.
 */
public final class SubscriptionUpdateNotify
  extends AuthenticatedRequest
{
  public SubscriptionUpdateNotify() {
    super( null, "subscriptionUpdateNotifyRequest" );
  }
}
