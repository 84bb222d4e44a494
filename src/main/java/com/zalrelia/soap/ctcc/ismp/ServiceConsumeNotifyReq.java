package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The ISMP serviceConsumeNotifyReq (the consumed feature in its content).
 */
public final class ServiceConsumeNotifyReq
  extends ParlayRequest
{
  public ServiceConsumeNotifyReq() {
    super( "ns1", "serviceConsumeNotifyReq" );
  }
}
