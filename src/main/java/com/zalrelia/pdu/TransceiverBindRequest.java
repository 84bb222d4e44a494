/*
 * Builds bind_transceiver (command id 9) for a given sequence, or from a decoded header PDU; dump
 * prints the BindRequest fields, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * bind_transceiver (9): the body is the BindRequest body.
 */
public final class TransceiverBindRequest extends BindRequest
{
  public TransceiverBindRequest(int sequenceNumber)
  {
    super(9, sequenceNumber);
  }

  public TransceiverBindRequest(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPBindTransceiver", out);
    super.dumpHeader(out);
  }
}
