/*
 * Builds bind_receiver (command id 1) for a given sequence, or from a decoded header PDU; dump
 * prints the BindRequest fields, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * bind_receiver (1): the body is the BindRequest body.
 */
public final class ReceiverBindRequest extends BindRequest
{
  public ReceiverBindRequest(int sequenceNumber)
  {
    super(1, sequenceNumber);
  }

  public ReceiverBindRequest(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPBindReceiver", out);
    super.dumpHeader(out);
  }
}
