package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * bind_receiver_resp (0x80000001): the body is just system_id, handled by NamedPdu.
 */
public final class BindReceiverPacket extends NamedPdu
{
  public BindReceiverPacket(int sequenceNumber)
  {
    super(-2147483647, sequenceNumber);
  }

  public BindReceiverPacket(Pdu src)
  {
    super(src);
  }

  /**
   * Body fields are printed first, then the header.
   */
  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPBindReceiverResponse", out);
    super.dumpHeader(out);
  }
}
