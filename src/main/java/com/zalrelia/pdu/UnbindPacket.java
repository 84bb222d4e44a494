/*
 * Builds a Pdu with command id -2147483642 whose pack and unpack steps do nothing. dump prints a
 * no-parameters line under a response title, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

public final class UnbindPacket extends Pdu
{
  public UnbindPacket()
  {
    super(-2147483642, 0);
  }

  public UnbindPacket(int sequenceNumber) {
    super(-2147483642, sequenceNumber);
  }
  public UnbindPacket(Pdu src) {
    super(src);
  }

  public final void packBody()
  {
  }

  public final void unpackBody() {
  }

  public final void dump(PrintWriter out) {
    out.println("SMPPUnbindResponse.dump : no parameters !");
    super.dumpHeader(out);
  }
}
