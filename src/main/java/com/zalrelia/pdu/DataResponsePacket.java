/*
 * Builds and prints data_sm_resp PDUs; MessageIdResponse packs and unpacks the message_id body,
 * and dump prints the body fields before the header.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

/**
 * data_sm_resp (0x80000103): message_id; no optional parameters are written.
 */
public final class DataResponsePacket extends MessageIdResponse
{
  public DataResponsePacket(int sequenceNumber)
  {
    super(0x80000103, sequenceNumber);
  }

  public DataResponsePacket(Pdu src)
  {
    super(src);
  }

  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPDataSMResponse", out);
    super.dumpHeader(out);
  }
}
