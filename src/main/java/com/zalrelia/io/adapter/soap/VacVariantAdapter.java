package com.zalrelia.io.adapter.soap;

import com.zalrelia.soap.envelope.Vac2Envelope;
import com.zalrelia.parlay.EnvelopeBase;

/**
 * HTTP connection of the VAC variant sessions: Vac2Envelope.
 */
public final class VacVariantAdapter
  extends VacAdapter
{
  protected EnvelopeBase createEnvelope() {
    return new Vac2Envelope();
  }
}
