/*
 * Adds a single system_id string to a Pdu body and carries it through the wire form, Java object
 * streams, validation and a titled dump.
 */
package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Logger;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public class NamedPdu extends Pdu
{
  public String systemId;

  public NamedPdu(int id, int number)
  {
    super(id, number);
  }
  public NamedPdu(Pdu src) {
    super(src);
  }
  /**
   * A null system_id passes; one longer than 15 characters logs and fails before the base check
   * runs.
   */
  public final boolean isValid() {
    if ((this.systemId != null) && (this.systemId.length() > 15)) {
      Logger.log("SMPPBindResponse.isValid : invalid system_id !", 17179869184L);
      return false;
    }
    return super.isValid();
  }

  /**
   * The body is only the system_id, which unpackBody reads back in the same single step.
   */
  public final void packBody()
    throws PacketException
  {
    writeString(this.systemId, (byte)0);
  }

  public final void unpackBody() throws PacketException {
    this.systemId = readString((byte)0);
  }

  /**
   * Base state is written first, so readExternal must read the base before the system_id string.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);

    ObjectSerializer.writeString(out, this.systemId);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);

    this.systemId = ((String)Deserializer.readObject(in));
  }

  public final void dumpWithTitle(String title, PrintWriter out) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(title).append(".dump : show parameters !").append(Constants.NEWLINE);

    buffer.append("\t").append("system_id = \"").append(this.systemId).append("\"").append(Constants.NEWLINE);

    out.print(buffer.toString());
  }
}
