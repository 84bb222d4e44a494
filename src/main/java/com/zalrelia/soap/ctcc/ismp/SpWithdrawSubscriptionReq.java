/*
 * Names the spWithdrawSubscriptionReq request element under ns1; everything else comes from
 * ParlayRequest.
 */
package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The ISMP spWithdrawSubscriptionReq.
 */
public final class SpWithdrawSubscriptionReq
  extends ParlayRequest
{
  public SpWithdrawSubscriptionReq() {
    super( "ns1", "spWithdrawSubscriptionReq" );
  }
}
