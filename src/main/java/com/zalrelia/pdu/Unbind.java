/*
 * Builds and prints the bodiless unbind PDU; the no-argument constructor starts with sequence 0.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * unbind (6): header only; answered by UnbindPacket.
 */
public final class Unbind extends EmptyBodyPdu
{
  public Unbind()
  {
    super(6, 0);
  }

  public Unbind(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    out.println("SMPPUnbind.dump : no parameters !");
    super.dumpHeader(out);
  }
}
