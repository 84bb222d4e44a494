/*
 * Carries a message id and a result code as a packet body. encodeBody and decodeBody move both
 * fields through the parent's stream, writeExternal and readExternal move them through Java
 * serialization, and dump prints them for reading.
 */
package com.zalrelia.cmpp;

import com.zalrelia.packet.IdGenerator;
import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public class CMPPSubmitResponse extends com.zalrelia.cmpp.CmppPacket {
  public long msgId;
  public int result;
  
  public CMPPSubmitResponse() {
    super(-2147483644, 0);
  }
  
  public CMPPSubmitResponse(int type) {
    // type replaces the default 0 given as the parent's second value.
    super(-2147483644, type);
  }
  
  public CMPPSubmitResponse(CmppPacket head) {
    super(head);
  }
  
  public void encodeBody() throws PacketException {
    writeLong(this.msgId);
    // Only the low eight bits of result are written, so 300 goes out as 44.
    writeByte((byte)this.result);
  }
  
  public void decodeBody() throws PacketException {
    this.msgId = readLong();
    this.result = readByte();
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    // Field order must match readExternal: parent state, then msgId as a long, then result as a
    // full int rather than the one wire byte.
    super.writeExternal(out);
    out.writeLong(this.msgId);
    out.writeInt(this.result);
  }
  
  public void readExternal(ObjectInput in) throws IOException {
    super.readExternal(in);
    this.msgId = in.readLong();
    this.result = in.readInt();
  }
  
  public final void dump(PrintWriter out) {
    StringBuffer sbBuf = new StringBuffer();
    sbBuf.append("CMPPSubmitResponse").append(".dump : ").append("show parameters !").append(Constants.LINE_SEPARATOR);
    // Shows the id both as hex and in IdGenerator's format.
    sbBuf.append("\tmsg_id = 0x").append(Hex.toHex(this.msgId)).append(" ").append("(").append(IdGenerator.format(this.msgId)).append(")").append(Constants.LINE_SEPARATOR);
    sbBuf.append("\tresult = ").append(this.result).append(" ").append("(").append(StatusCodes.describe(this.result)).append(")").append(Constants.LINE_SEPARATOR);
    
    out.print(sbBuf.toString());
  }
}
