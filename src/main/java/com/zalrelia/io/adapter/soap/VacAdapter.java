package com.zalrelia.io.adapter.soap;

import com.zalrelia.soap.envelope.VacEnvelope;
import com.zalrelia.parlay.EnvelopeBase;

/**
 * HTTP connection of the VAC sessions: VacEnvelope.
 */
public class VacAdapter
  extends SessionAdapter
{
  protected EnvelopeBase createEnvelope() {
    return new VacEnvelope();
  }
}
