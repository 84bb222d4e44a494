package com.zalrelia.smgp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
  *   ＳＭＧＰ数据包定义。
  *
  *   指令包的定义结构如下：
  *
  *   <table>
  *   <tr><td> ULong  </td><td> command_id        </td><td> 数据包标识        </td></tr>
  *   <tr><td> ULong  </td><td> sequence_id       </td><td> 数据包序列编号    </td></tr>
  *   <tr><td> Octets </td><td> message_body      </td><td> 包体内容          </td></tr>
  *   </table>
  *
  *   @see     CommandIds
  */
public class SmgpPacket extends Packet
{
  // optional parameters (SMGP 3.0 TLVs) read after the body
  private List<TlvValue> optionalParams;

  // ========================================
  //   /constructors
  // ========================================

  public SmgpPacket() {
    super();
  }

  public SmgpPacket(int cmdId, int seqId) {
    super(cmdId, seqId);
  }

  public SmgpPacket(SmgpPacket p) {
    super(p);
  }

  public boolean isValid() {
    boolean rv = false;

    // A command id passes if CommandIds counts it as either a request or a response. Anything else
    // is rejected before the BasePacket checks.
    rv = CommandIds.isRequest(commandId) ? true : rv;
    rv = CommandIds.isResponse(commandId) ? true : rv;

    if ( ! rv ) {
      Logger.log("SMGPPacket.isValid : not a valid request !",
               17179869184L);
      return false;
    }

    return super.isValid();
  }

  // ========================================
  //   /encode/decode
  // ========================================

  public void encodeBody() throws PacketException {
    // The subclasses here override encodeBody and decodeBody without calling these. Only Deliver3
    // chains, and only to Deliver.
    writeHeaderInt(sequence);
    writeHeaderInt(commandId);
  }

  public void decodeBody() throws PacketException {
    commandId = readInt();
    sequence = readInt();
  }

  /**
   * Appends the optional parameters after the body; the default has none.
   */
  public void addOptionalParams() throws PacketException {
  }

  /**
   * Reads the rest of the frame as TLVs: Tag(2) Length(2) Value(Length).
   */
  public void readOptionalParams() throws PacketException {
    optionalParams = new ArrayList<TlvValue>();
    while ( ! isEnd() ) {
      int tag = readUnsignedShort();
      int length = readUnsignedShort();
      optionalParams.add(new TlvValue(tag, readBytes(length)));
    }
  }

  protected final void addOptionalParam(TlvValue param) {
    byte[] value = param.getValue();
    writeShort(param.getTag());
    writeShort(value.length);
    writeBytes(value);
  }

  /**
   * The TLV of the tag read by readOptionalParams, or null.
   */
  protected final TlvValue getOptionalParam(int tag) {
    if ( optionalParams != null ) {
      for (TlvValue param : optionalParams) {
        if ( param.getTag() == tag ) {
          return param;
        }
      }
    }
    return null;
  }

  // ========================================
  //   /dump
  // ========================================

  public void dump(PrintWriter out) {
    StringBuffer buf = new StringBuffer();

    buf.append("SMGPPacket.dump : show parameters !")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tcommand_id = 0x")
       .append(Hex.intToHex(commandId))
       .append(" (")
       .append(CommandIds.nameOf(commandId))
       .append(")")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tsequence_id = ")
       .append(sequence)
       .append(Constants.LINE_SEPARATOR);

    out.print(buf.toString());
  }

}
