/*
 * Response body for subscriptionUpdateNotify: a ServiceResponseBody given only its element name
 * and a null first argument.
 */
package com.zalrelia.protocol.soap.subscription;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The CSAPI subscriptionUpdateNotifyResponse.
 */
public final class SubscriptionUpdateNotifyResponse
  extends ServiceResponseBody
{
  public SubscriptionUpdateNotifyResponse() {
    super( null, "subscriptionUpdateNotifyResponse" );
  }
}
