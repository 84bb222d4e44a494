/*
 * Names the serviceConsumeNotifyReturn response element under ns1; the rest is inherited from
 * ServiceResponseBody.
 */
package com.zalrelia.soap.ctcc.ismp;

import com.zalrelia.xml.parlay.service.ServiceResponseBody;

/**
 * The ISMP serviceConsumeNotifyReturn.
 */
public final class ServiceConsumeNotifyReturn
  extends ServiceResponseBody
{
  public ServiceConsumeNotifyReturn() {
    super( "ns1", "serviceConsumeNotifyReturn" );
  }
}
