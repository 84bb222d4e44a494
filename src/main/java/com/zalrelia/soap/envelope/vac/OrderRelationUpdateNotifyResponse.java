package com.zalrelia.soap.envelope.vac;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The VAC orderRelationUpdateNotifyResponse (the multiRef payload of the response).
 */
public final class OrderRelationUpdateNotifyResponse
  extends ServiceResponseBody
{
  public OrderRelationUpdateNotifyResponse() {
    super( null, "orderRelationUpdateNotifyResponse" );
  }
}
