package com.zalrelia.io.channel.soap;

import com.zalrelia.soap.message.SoapEnvelope;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.io.adapter.soap.SessionAdapter;

/**
 * HTTP connection of the CSAPI digest-authenticated sessions: the SBELL SoapEnvelope.
 */
public final class CsapiAltChannel
  extends SessionAdapter
{
  protected EnvelopeBase createEnvelope() {
    return new SoapEnvelope();
  }
}
