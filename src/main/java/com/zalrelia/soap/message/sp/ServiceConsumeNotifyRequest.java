package com.zalrelia.soap.message.sp;

import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The ISMP serviceConsumeNotifyReqPara of the SBELL dialect.
 */
public final class ServiceConsumeNotifyRequest
  extends ParlayRequest
{
  public ServiceConsumeNotifyRequest() {
    super( "ns1", "serviceConsumeNotifyReqPara" );
  }
}
