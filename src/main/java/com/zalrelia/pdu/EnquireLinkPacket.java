/*
 * Builds a Pdu with the fixed command id -2147483627 and an empty body. Its dump prints a
 * no-parameters line under a response title, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

public final class EnquireLinkPacket extends Pdu
{
  public EnquireLinkPacket()
  {
    super(-2147483627, 0);
  }

  public EnquireLinkPacket(int sequenceNumber) {
    super(-2147483627, sequenceNumber);
  }
  public EnquireLinkPacket(Pdu src) {
    super(src);
  }

  public final void packBody()
  {
  }

  public final void unpackBody() {
  }

  public final void dump(PrintWriter out) {
    out.println("SMPPEnquireLinkResponse.dump : no parameters !");
    super.dumpHeader(out);
  }
}
