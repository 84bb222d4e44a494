package com.zalrelia.io.channel.soap;

import com.zalrelia.io.adapter.soap.SessionAdapter;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.soap.CsapiEnvelope;

/**
 * HTTP connection of the CSAPI basic-authenticated sessions: CsapiEnvelope, as of the CSAPI
 * sessions.
 */
public final class CsapiBasicChannel
  extends SessionAdapter
{
  protected EnvelopeBase createEnvelope() {
    return new CsapiEnvelope();
  }
}
