/*
 * Builds a NamedPdu with the fixed command id -2147483646. Its dump prints the system_id block
 * under a response title, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

public final class BindTransmitterPacket extends NamedPdu
{
  public BindTransmitterPacket()
  {
    super(-2147483646, 0);
  }
  public BindTransmitterPacket(int sequenceNumber) {
    super(-2147483646, sequenceNumber);
  }
  public BindTransmitterPacket(Pdu src) {
    super(src);
  }
  public final void dump(PrintWriter out) {
    super.dumpWithTitle("SMPPBindTransmitterResponse", out);
    super.dumpHeader(out);
  }
}
