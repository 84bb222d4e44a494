package com.zalrelia.packet.soap;

import com.zalrelia.soap.CsapiEnvelope;

/**
 * A SOAP request of the CSAPI dialect (CsapiEnvelope).
 */
public final class Soap11Request
  extends SoapRequest
{
  public Soap11Request() {
    super( new CsapiEnvelope() );
  }
}
