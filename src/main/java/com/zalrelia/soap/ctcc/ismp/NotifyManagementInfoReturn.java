/*
 * Names the notifyManagementInfoReturn response element under ns1; the rest is inherited from
 * ServiceResponseBody.
 */
package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The ISMP notifyManagementInfoReturn.
 */
public final class NotifyManagementInfoReturn
  extends ServiceResponseBody
{
  public NotifyManagementInfoReturn() {
    super( "ns1", "notifyManagementInfoReturn" );
  }
}
