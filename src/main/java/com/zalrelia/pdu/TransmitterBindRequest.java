/*
 * Builds bind_transmitter (command id 2) for a given sequence, or from a decoded header PDU; dump
 * prints the BindRequest fields, then the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * bind_transmitter (2): the body is the BindRequest body.
 */
public final class TransmitterBindRequest extends BindRequest
{
  public TransmitterBindRequest(int sequenceNumber)
  {
    super(2, sequenceNumber);
  }

  public TransmitterBindRequest(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPBindTransmitter", out);
    super.dumpHeader(out);
  }
}
