/*
 * Models the response to a deliver request: a 10-byte message id followed by a 4-byte status.
 * encodeBody and decodeBody write and read them in that order, with no optional parameters.
 * isValid requires a 10-byte id before the parent check. writeExternal and readExternal persist
 * the same two fields in a different order that the pair must keep matched.
 */
package com.zalrelia.smgp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
  *   ＳＭＧＰ短信投递响应包。
  *
  *   定义结构如下：
  *
  *   <table>
  *   <tr><td> ULong          </td><td> command_id        </td><td> 数据包标识： 0x80000003   </td></tr>
  *   <tr><td> ULong          </td><td> sequence_id       </td><td> 数据包序列编号            </td></tr>
  *   <tr><td> UChar[10]      </td><td> msg_id            </td><td> 消息识别号                </td></tr>
  *   <tr><td> ULong          </td><td> status            </td><td> 请求状态                  </td></tr>
  *   </table>
  *
  *   @see     CommandIds
  *   @see     Deliver
  */
public final class DeliverResponse extends SmgpPacket
{
  // ========================================
  //   /fields
  // ========================================

  public byte[]         msgId;
  /**
   * Request status; not range-checked, and dump describes it through ErrorCodes.
   */
  public int            status;

  // ========================================
  //   /constructors
  // ========================================

  public DeliverResponse() {
    super(0x80000003, 0);
  }

  public DeliverResponse(int seqId) {
    super(0x80000003, seqId);
  }

  public DeliverResponse(SmgpPacket p) {
    super(p);
  }

  public final boolean isValid() {
    // Only the id is checked; any status value passes.
    if ( msgId == null || msgId.length != 10 ) {
      Logger.logKeyed("SMGPDeliverResponse.isValid : invalid msg_id !",
               17179869184L,
               "SMGP_DELIVER_RESPONSE");
      return false;
    }

    return super.isValid();
  }

  // ========================================
  //   /encode/decode
  // ========================================

  public final void encodeBody() throws PacketException {
    // The id is written with a fixed width of 10, the number of bytes decodeBody reads back.
    writeFixedBytes(10, msgId);
    writeInt(status);
  }

  public final void decodeBody() throws PacketException {
    msgId = readBytes(10);
    status = readInt();
  }

  public final void addOptionalParams() {
  }

  public final void readOptionalParams() {
  }

  // ========================================
  //   /persist
  // ========================================

  public final void writeExternal(ObjectOutput out)
         throws IOException {
    // Status is persisted before the id, the reverse of the wire order; readExternal follows this
    // stream order, not the wire order.
    super.writeExternal(out);
    out.writeInt(status);
    ObjectSerializer.write(out, msgId);
  }

  public final void readExternal(ObjectInput in)
         throws IOException {
    super.readExternal(in);
    status = in.readInt();
    msgId = (byte[])Deserializer.read(in);
  }

  // ========================================
  //   /dump
  // ========================================

  public final void dump(PrintWriter out) {
    StringBuffer buf = new StringBuffer();

    buf.append("SMGPDeliverResponse.dump : show parameters !")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tmsg_id = 0x")
       .append(Hex.bytesToHex(msgId))
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tstatus = ")
       .append(status)
       .append(" (")
       .append(ErrorCodes.describe(status))
       .append(")")
       .append(Constants.LINE_SEPARATOR);

    out.print(buf.toString());
  }

}
