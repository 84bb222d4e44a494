package com.zalrelia.io.channel.soap;

import com.zalrelia.cuc.soap.CUCEnvelope;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.io.adapter.soap.SessionAdapter;

/**
 * HTTP connection of the CSAPI basic-authenticated sessions: CUCEnvelope.
 */
public final class CsapiBasicChannel
  extends SessionAdapter
{
  protected EnvelopeBase createEnvelope() {
    return new CUCEnvelope();
  }
}
