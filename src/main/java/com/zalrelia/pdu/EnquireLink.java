/*
 * Builds and prints enquire_link PDUs; they have no body, so dump writes a fixed line and then the
 * header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * enquire_link (0x15): header only; answered by EnquireLinkPacket.
 */
public final class EnquireLink extends EmptyBodyPdu
{
  public EnquireLink(int sequenceNumber)
  {
    super(0x15, sequenceNumber);
  }

  public EnquireLink(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    out.println("SMPPEnquireLink.dump : no parameters !");
    super.dumpHeader(out);
  }
}
