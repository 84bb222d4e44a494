/*
 * Names the spWithdrawSubscriptionReturn response element under ns1; all other behaviour is
 * inherited from ServiceResponseBody.
 */
package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The ISMP spWithdrawSubscriptionReturn.
 */
public final class SpWithdrawSubscriptionReturn
  extends ServiceResponseBody
{
  public SpWithdrawSubscriptionReturn() {
    super( "ns1", "spWithdrawSubscriptionReturn" );
  }
}
