package com.zalrelia.packet.soap;

import com.zalrelia.soap.CsapiEnvelope;

/**
 * The SOAP response of the CSAPI dialect (CsapiEnvelope).
 */
public final class Soap11Response
  extends SoapResponse
{
  public Soap11Response() {
    super( new CsapiEnvelope() );
  }
}
