/*
 * Names the orderRelationUpdateNotifyReq request element under ns1; parsing and writing are
 * inherited from ParlayRequest.
 */
package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The ISMP orderRelationUpdateNotifyReq.
 */
public final class OrderRelationUpdateNotifyReq
  extends ParlayRequest
{
  public OrderRelationUpdateNotifyReq() {
    super( "ns1", "orderRelationUpdateNotifyReq" );
  }
}
