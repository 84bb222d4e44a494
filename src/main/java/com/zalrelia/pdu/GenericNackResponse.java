/*
 * Builds an empty-body Pdu with command id -2147483648. The no-argument constructor fixes the
 * sequence number at 0, and dump prints a no-parameters line, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

public final class GenericNackResponse extends Pdu
{
  public GenericNackResponse()
  {
    super(-2147483648, 0);
  }
  public GenericNackResponse(Pdu src) {
    super(src);
  }

  public final void packBody()
  {
  }

  public final void unpackBody() {
  }

  public final void dump(PrintWriter out) {
    out.println("SMPPGenericNackResponse.dump : no parameters !");
    super.dumpHeader(out);
  }
}
