/*
 * Builds a MessageIdResponse with command id -2147483643. dump hands its title to the inherited
 * dumpWithTitle and does not call dumpHeader.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

public final class SubmitResponsePacket extends MessageIdResponse
{
  public SubmitResponsePacket()
  {
    super(-2147483643, 0);
  }
  public SubmitResponsePacket(int sequenceNumber) {
    super(-2147483643, sequenceNumber);
  }
  public SubmitResponsePacket(Pdu src) {
    super(src);
  }
  public final void dump(PrintWriter out) {
    super.dumpWithTitle("SMPPDeliverSMResponse", out);
  }
}
