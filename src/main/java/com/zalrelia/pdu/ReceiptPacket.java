/*
 * Builds a MessageIdResponse with command id -2147483644. dump passes its title to the inherited
 * dumpWithTitle and does not call dumpHeader.
 */
package com.zalrelia.pdu;

import java.io.PrintWriter;

public final class ReceiptPacket extends MessageIdResponse
{
  public ReceiptPacket()
  {
    super(-2147483644, 0);
  }
  public ReceiptPacket(int sequenceNumber) {
    super(-2147483644, sequenceNumber);
  }
  public ReceiptPacket(Pdu src) {
    super(src);
  }
  public final void dump(PrintWriter out) {
    super.dumpWithTitle("SMPPSubmitSMResponse", out);
  }
}
