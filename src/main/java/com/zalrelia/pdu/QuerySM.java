/*
 * Queries a message by its message_id plus a source address, using the inherited messageId and
 * source fields. Pack and unpack keep the same two-step order.
 */
package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class QuerySM extends MessageIdRequest
{
  public QuerySM()
  {
    // Command id 3 with sequence number 0.
    super(3, 0);
  }
  public QuerySM(Pdu src) {
    super(src);
  }

  /**
   * message_id is written first, then the source address writes itself; unpackBody must read in
   * this same order.
   */
  public final void packBody()
    throws PacketException
  {
    writeString(this.messageId, (byte)0);
    this.source.writeTo(this);
  }

  public final void unpackBody() throws PacketException {
    this.messageId = readString((byte)0);
    this.source.readFrom(this);
  }

  public final void dump(PrintWriter out) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPQuerySM.dump : show parameters !").append(Constants.NEWLINE);

    buffer.append("\t").append("message_id = \"").append(super.messageId).append("\"").append(Constants.NEWLINE);

    buffer.append("\t").append("source_ton = 0x").append(Hex.toHex(super.source.addrTon)).append(" (").append(TypeOfNumber.describe(super.source.addrTon)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("source_npi = 0x").append(Hex.toHex(super.source.addrNpi)).append(" (").append(NumberingPlan.describe(super.source.addrNpi)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("source_address = \"").append(super.source.address).append("\"").append(Constants.NEWLINE);

    // println adds a line break after the text's trailing NEWLINE, which leaves a blank line
    // before the header dump.
    out.println(buffer.toString());
    super.dumpHeader(out);
  }
}
