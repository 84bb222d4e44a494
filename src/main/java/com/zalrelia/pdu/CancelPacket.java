package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * cancel_sm_resp (0x80000008). The body is empty via EmptyBodyPdu, so only the header carries data.
 */
public final class CancelPacket extends EmptyBodyPdu
{
  public CancelPacket(int sequenceNumber)
  {
    super(-2147483640, sequenceNumber);
  }

  public CancelPacket(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    out.println("SMPPCancelSMResponse.dump : no parameters !");
    super.dumpHeader(out);
  }
}
