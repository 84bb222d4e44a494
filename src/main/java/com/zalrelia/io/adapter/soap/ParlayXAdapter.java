package com.zalrelia.io.adapter.soap;

import com.zalrelia.a.ctcc.CtccEnvelope;
import com.zalrelia.parlay.EnvelopeBase;

/**
 * HTTP connection of the Parlay X (CTCC) sessions: CtccEnvelope.
 */
public final class ParlayXAdapter
  extends SessionAdapter
{
  protected EnvelopeBase createEnvelope() {
    return new CtccEnvelope();
  }
}
