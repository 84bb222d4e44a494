/*
 * Encodes, decodes and prints query_sm_resp PDUs. The body adds final_date, message_state and
 * error_code after the message_id from MessageIdResponse. Pack and unpack use the same field
 * order, and dump prints the body and then the header.
 */
package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * query_sm_resp (0x80000003): message_id, final_date, message_state and error_code.
 */
public final class QueryResponsePacket extends MessageIdResponse
{
  public String finalDate;
  public byte messageState;
  public byte errorCode;

  public QueryResponsePacket(int sequenceNumber)
  {
    super(-2147483645, sequenceNumber);
  }

  public QueryResponsePacket(Pdu src)
  {
    super(src);
  }

  public final void packBody() throws PacketException
  {
    super.packBody();
    writeString(this.finalDate, (byte)0);
    writeByte(this.messageState);
    writeByte(this.errorCode);
  }

  public final void unpackBody() throws PacketException
  {
    super.unpackBody();
    // A body that stops after message_id, such as an error response, is not read further, and the
    // three later fields keep their values.
    if (!isEnd()) {
      this.finalDate = readString((byte)0);
      this.messageState = readByte();
      this.errorCode = readByte();
    }
  }

  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPQuerySMResponse", out);
    StringBuffer buffer = new StringBuffer();
    // finalDate is printed as it stands, so an unread date shows as "null" inside the quotes.
    buffer.append("\t").append("final_date = \"").append(this.finalDate).append("\"").append(Constants.NEWLINE);
    buffer.append("\t").append("message_state = 0x").append(Hex.toHex(this.messageState)).append(Constants.NEWLINE);
    buffer.append("\t").append("error_code = 0x").append(Hex.toHex(this.errorCode)).append(Constants.NEWLINE);
    out.print(buffer.toString());
    super.dumpHeader(out);
  }
}
