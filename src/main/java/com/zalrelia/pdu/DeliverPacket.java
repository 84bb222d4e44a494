package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * submit_sm (command id 4): an ESME's message to the SMSC. The body is the AddressablePdu body.
 */
public final class DeliverPacket extends AddressablePdu
{
  public DeliverPacket()
  {
    super(4, 0);
  }

  public DeliverPacket(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    super.dumpFields("SMPPSubmitSM", out);
  }
}
