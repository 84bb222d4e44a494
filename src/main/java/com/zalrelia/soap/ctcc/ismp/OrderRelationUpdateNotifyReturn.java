/*
 * Names the orderRelationUpdateNotifyReturn response element under ns1; all behaviour beyond the
 * name comes from ServiceResponseBody.
 */
package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The ISMP orderRelationUpdateNotifyReturn.
 */
public final class OrderRelationUpdateNotifyReturn
  extends ServiceResponseBody
{
  public OrderRelationUpdateNotifyReturn() {
    super( "ns1", "orderRelationUpdateNotifyReturn" );
  }
}
