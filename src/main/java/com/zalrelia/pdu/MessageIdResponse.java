/*
 * Keeps the message_id at the start of an SMPP response body and carries it through the wire body
 * (a zero-terminated C-string after the header that Pdu handles), Java externalization after the
 * base fields, and a titled text dump.
 */
package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Response whose body starts with the message_id C-string (submit_sm_resp, deliver_sm_resp,
 * query_sm_resp, submit_multi_resp, data_sm_resp).
 */
public class MessageIdResponse extends Pdu
{
  public String messageId;

  public MessageIdResponse(int id, int number)
  {
    super(id, number);
  }

  public MessageIdResponse(Pdu src)
  {
    super(src);
  }

  public void finalize()
  {
    super.finalize();
    this.messageId = null;
  }

  /**
   * Only the body is written here: the id and then its zero terminator.
   */
  public void packBody() throws PacketException
  {
    writeString(this.messageId, (byte)0);
  }

  /**
   * A response without a body (as sent with an error status) leaves message_id empty.
   */
  public void unpackBody() throws PacketException
  {
    this.messageId = readString((byte)0);
  }

  /**
   * The base fields come first, then the id; readExternal must read them back in this same order.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);

    ObjectSerializer.writeString(out, this.messageId);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);

    this.messageId = ((String)Deserializer.readObject(in));
  }

  /**
   * Prints only the title line and message_id; dumpHeader prints the header fields.
   */
  public final void dumpWithTitle(String title, PrintWriter out)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(title).append(".dump : show parameters !").append(Constants.NEWLINE);

    buffer.append("\t").append("message_id = \"").append(this.messageId).append("\"").append(Constants.NEWLINE);

    out.print(buffer.toString());
  }
}
