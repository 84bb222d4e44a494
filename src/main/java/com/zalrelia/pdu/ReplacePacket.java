/*
 * Builds an EmptyBodyPdu with command id -2147483641, so it has no body fields. dump prints a
 * no-parameters line, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

public final class ReplacePacket extends EmptyBodyPdu
{
  public ReplacePacket()
  {
    super(-2147483641, 0);
  }
  public ReplacePacket(int sequenceNumber) {
    super(-2147483641, sequenceNumber);
  }
  public ReplacePacket(Pdu src) {
    super(src);
  }
  public final void dump(PrintWriter out) {
    out.println("SMPPReplaceSMResponse.dump : no parameters !");
    super.dumpHeader(out);
  }
}
