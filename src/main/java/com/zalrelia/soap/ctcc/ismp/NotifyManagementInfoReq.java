/*
 * Names the ISMP notifyManagementInfoReq request element under ns1; everything else comes from
 * ParlayRequest.
 */
package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The ISMP notifyManagementInfoReq.
 */
public final class NotifyManagementInfoReq
  extends ParlayRequest
{
  public NotifyManagementInfoReq() {
    super( "ns1", "notifyManagementInfoReq" );
  }
}
