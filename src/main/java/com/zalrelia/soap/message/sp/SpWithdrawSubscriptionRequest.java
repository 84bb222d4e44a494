package com.zalrelia.soap.message.sp;

import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The ISMP spWithdrawSubscriptionReqPara of the SBELL dialect.
 */
public final class SpWithdrawSubscriptionRequest
  extends ParlayRequest
{
  public SpWithdrawSubscriptionRequest() {
    super( "ns1", "spWithdrawSubscriptionReqPara" );
  }
}
