/*
 * Response body for withdrawSubscription, passing only its element name and a null first argument
 * to ServiceResponseBody.
 */
package com.zalrelia.protocol.soap.subscription;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The CSAPI withdrawSubscriptionResponse.
 */
public final class WithdrawSubscriptionResponse
  extends ServiceResponseBody
{
  public WithdrawSubscriptionResponse() {
    super( null, "withdrawSubscriptionResponse" );
  }
}
