package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * bind_transceiver_resp (0x80000009): the body is just system_id, handled by NamedPdu.
 */
public final class BindTransceiverResponse extends NamedPdu
{
  public BindTransceiverResponse(int sequenceNumber)
  {
    super(0x80000009, sequenceNumber);
  }

  public BindTransceiverResponse(Pdu src)
  {
    super(src);
  }

  /**
   * Body fields are printed first, then the header.
   */
  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPBindTransceiverResponse", out);
    super.dumpHeader(out);
  }
}
