/*
 * Models an SMGP submit packet that carries message type, report flag, priority, fee fields,
 * format, validity and schedule times, source, charge and destination terminals, and the message
 * content. isValid checks ranges, lengths and cross-field counts before deferring to the parent.
 * encodeBody and decodeBody walk one fixed field order. writeExternal and readExternal serialize
 * the same fields after the parent's state, using their own order and an explicit array length.
 * Subclasses such as SMGP3Submit extend the validation, the optional TLVs and the dump.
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

public class SMGPSubmit
    extends SmgpPacket {
  public byte msgType;
  public byte needReport;
  public int priority;
  /**
   * These fee defaults and reserve hold unless the caller overrides them. decodeBody and
   * readExternal replace them with the values received.
   */
  public String feeType = "01";
  public String fixedFee = "000000";
  public String feeCode = "000000";
  public byte msgFmt;
  public int msgLength;
  public byte[] msgContent;
  public String serviceId;
  public String validTime;
  public String atTime;
  public String srcTermId;
  public String chargeTermId;
  public byte destTermIdCount;
  public String[] destTermIds;
  public String reserve = "19751204";

  public SMGPSubmit() {
    super(2, 0);
  }

  public SMGPSubmit(int type) {
    super(2, 0);
  }

  public SMGPSubmit(SmgpPacket packet) {
    super(packet);
  }

  /**
   * Drops every reference field after the parent's cleanup. The byte and int fields are left as
   * they are.
   */
  @Override
  public void finalize() {
    super.finalize();

    serviceId = null;
    chargeTermId = null;
    feeType = null;
    fixedFee = null;
    feeCode = null;
    validTime = null;
    atTime = null;
    srcTermId = null;
    destTermIds = null;
    msgContent = null;
    reserve = null;
  }

  @Override
  public boolean isValid() {
    // Message types outside 0 to 6 are rejected.
    if (msgType < 0 || msgType > 6) {
      Logger.log("SMGPSubmit.isValid : invalid msg_type !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    if (needReport < 0 || needReport > 1) {
      Logger.log("SMGPSubmit.isValid : invalid need_report !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    // priority is an int but is sent as one byte, so only 0 to 9 pass.
    if (priority < 0 || priority > 9) {
      Logger.log("SMGPSubmit.isValid : invalid priority !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    // Null string fields are accepted, and only their length is limited. For example, an
    // 11-character service id fails against the 10-character width used by encodeBody.
    if (serviceId == null) {
    } else
    if (serviceId.length() > 10) {
      Logger.log("SMGPSubmit.isValid : service_id length exceed !",
                 17179869184L, "SMGP_SUBMIT");
      return false;
    }
    if (chargeTermId == null) {
    } else
    if (chargeTermId.length() > 21) {
      Logger.log("SMGPSubmit.isValid : charge_term_id length exceed !",
                 17179869184L, "SMGP_SUBMIT");
      return false;
    }
    // Only formats 0, 3, 4, 8 and 15 pass. Any other value fails even if MsgFormat.describe knows
    // it.
    if (msgFmt != 0 &&
      msgFmt != 3 &&
      msgFmt != 4 &&
      msgFmt != 8 &&
      msgFmt != 15) {
      Logger.log("SMGPSubmit.isValid : msg_fmt not defined in CMPP !",
                 17179869184L, "SMGP_SUBMIT");
      return false;
    }
    // The fee type, unlike the other fee fields, must be present and exactly 2 characters long.
    if (feeType == null || feeType.length() != 2) {
      Logger.log("SMGPSubmit.isValid : invalid fee_type !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    if (fixedFee == null) {
    } else
    if (fixedFee.length() > 6) {
      Logger.log("SMGPSubmit.isValid : fixed_fee exceed !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    if (feeCode == null) {
    } else
    if (feeCode.length() > 6) {
      Logger.log("SMGPSubmit.isValid : fee_code exceed !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    // A time may be null, empty or exactly 16 characters. For example, 15 characters fails. It is
    // then written into a 17-wide field.
    if (validTime == null) {
    } else
    if (validTime.length() != 16 && validTime.length() != 0) {
      Logger.log("SMGPSubmit.isValid : invalid valid_time !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    if (atTime == null) {
    } else
    if (atTime.length() != 16 && atTime.length() != 0) {
      Logger.log("SMGPSubmit.isValid : invalid at_time !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    if (srcTermId == null) {
    } else
    if (srcTermId.length() > 21) {
      Logger.log("SMGPSubmit.isValid : src_term_id length exceed !",
                 17179869184L, "SMGP_SUBMIT");
      return false;
    }
    // The count must be 1 to 99. Zero destinations is rejected.
    if (destTermIdCount <= 0 || destTermIdCount >= 100) {
      Logger.log(
          "SMGPSubmit.isValid : invalid dest_term_id_count or too much dest_term_id_count !",
          17179869184L, "SMGP_SUBMIT");
      return false;
    }
    // The array length must equal the count. For example, count 2 with a 3-element array fails.
    if (destTermIds == null || destTermIds.length != destTermIdCount) {
      Logger.log(
          "SMGPSubmit.isValid : null dest_term_id or not according to dest_term_id_count !",
          17179869184L, "SMGP_SUBMIT");
      return false;
    }
    // Null entries are accepted, and only non-null ids longer than 21 characters fail.
    for (int i = 0; i < destTermIdCount; i++) {
      if (destTermIds[i] == null) {
      } else
      if (destTermIds[i].length() > 21) {
        Logger.log("SMGPSubmit.isValid : dest_term_id length exceed !",
                   17179869184L, "SMGP_SUBMIT");
        return false;
      }
    }
    // The length must be 1 to 252, and the content array must have exactly that many bytes. For
    // example, 140 with a 140-byte array passes, and 253 fails.
    if (msgLength <= 0 || msgLength > 252) {
      Logger.log("SMGPSubmit.isValid : invalid msg_length !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }
    if (msgContent == null || msgContent.length != msgLength) {
      Logger.log("SMGPSubmit.isValid : invalid msg_content !", 17179869184L,
                 "SMGP_SUBMIT");
      return false;
    }

    // Parent checks run only after all submit-specific rules have passed.
    return super.isValid();
  }

  @Override
  public final void encodeBody() throws PacketException {
    // The order and widths here must match decodeBody exactly, or every following field shifts.
    writeByte(msgType);
    writeByte(needReport);
    // The cast keeps the low 8 bits. decodeBody reads it back unsigned, so 0 to 255 round-trip
    // unchanged.
    writeByte((byte) priority);
    writeString(serviceId, 10);
    writeString(feeType, 2);
    writeString(fixedFee, 6);
    writeString(feeCode, 6);
    writeByte(msgFmt);
    writeString(validTime, 17);
    writeString(atTime, 17);
    writeString(srcTermId, 21);
    writeString(chargeTermId, 21);
    writeByte(destTermIdCount);
    // destination ids are written in order, as decodeBody reads them
    for (int i = 0; i < destTermIdCount; i++) {
      writeString(destTermIds[i], 21);
    }
    // Lengths up to 255 survive the byte cast: 200 is written as the byte -56 and read back as 200
    // by readUnsignedByte.
    writeByte((byte) (msgLength));
    writeBytes(msgContent);
    writeString(reserve, 8);
  }

  @Override
  public final void decodeBody() throws PacketException {
    msgType = readByte();
    needReport = readByte();
    // Read unsigned so the value matches the int that encodeBody cast down.
    priority = readUnsignedByte();
    serviceId = readString(10);
    feeType = readString(2);
    fixedFee = readString(6);
    feeCode = readString(6);
    msgFmt = readByte();
    validTime = readString(17);
    atTime = readString(17);
    srcTermId = readString(21);
    chargeTermId = readString(21);
    // The count is a signed byte. A byte above 127 reads as negative, and Java's array allocation
    // then throws NegativeArraySizeException.
    destTermIdCount = readByte();
    destTermIds = new String[destTermIdCount];
    // Ids are stored in the order received, the order encodeBody writes them.
    for (int i = 0; i < destTermIdCount; i++) {
      destTermIds[i] = readString(21);
    }
    msgLength = readUnsignedByte();
    // Exactly msgLength bytes are consumed, so the reserve read after them starts at the right
    // offset.
    msgContent = readBytes(msgLength);
    reserve = readFixedString(8);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    out.writeByte(msgType);
    out.writeByte(needReport);
    out.writeInt(priority);
    ObjectSerializer.write(out, serviceId);
    ObjectSerializer.write(out, feeType);
    ObjectSerializer.write(out, fixedFee);
    ObjectSerializer.write(out, feeCode);
    out.writeByte(msgFmt);
    ObjectSerializer.write(out, validTime);
    ObjectSerializer.write(out, atTime);
    ObjectSerializer.write(out, srcTermId);
    ObjectSerializer.write(out, chargeTermId);
    out.writeByte(destTermIdCount);
    // The real array length is written separately from destTermIdCount, so readExternal can
    // rebuild the array even when the two differ. A null array is written as 0.
    int cnt = (destTermIds != null) ? destTermIds.length : 0;
    out.writeInt(cnt);
    for (int i = 0; i < cnt; i++) {
      ObjectSerializer.write(out, destTermIds[i]);
    }
    out.writeInt(msgLength);
    ObjectSerializer.write(out, msgContent);
    ObjectSerializer.write(out, reserve);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    super.readExternal(in);

    msgType = in.readByte();
    needReport = in.readByte();
    priority = in.readInt();
    serviceId = (String) Deserializer.read(in);
    feeType = (String) Deserializer.read(in);
    fixedFee = (String) Deserializer.read(in);
    feeCode = (String) Deserializer.read(in);
    msgFmt = in.readByte();
    validTime = (String) Deserializer.read(in);
    atTime = (String) Deserializer.read(in);
    srcTermId = (String) Deserializer.read(in);
    chargeTermId = (String) Deserializer.read(in);
    destTermIdCount = in.readByte();
    int cnt = in.readInt();
    // The array is allocated only for a positive count. With 0, destTermIds keeps whatever it held
    // before this call.
    if (cnt > 0) {
      destTermIds = new String[cnt];
    }
    for (int i = 0; i < cnt; i++) {
      destTermIds[i] = (String) Deserializer.read(in);
    }
    // The remaining reads mirror the tail of writeExternal: length, content bytes, then reserve.
    msgLength = in.readInt();
    msgContent = (byte[]) Deserializer.read(in);
    reserve = (String) Deserializer.read(in);
  }

  public void dump(PrintWriter writer) {
    // Builds the whole report in one buffer and prints it once. Unlike SMGP3Submit.dump, it does
    // not list priority.
    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append("SMGPSubmit.dump : show parameters !").append(Constants.NEWLINE);

    stringBuffer.append("\tmsg_type = ").append(msgType)
      .append(" (").append(MsgType.describe(msgType)).append(")").append(Constants.NEWLINE);
    stringBuffer.append("\tneed_report = ").append(needReport)
      .append(" (").append(NeedReport.describe(needReport)).append(")").append(Constants.NEWLINE);
    stringBuffer.append("\tservice_id = \"").append(serviceId).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tfee_type = \"").append(feeType).append("\"").append(" (").append(FeeType.describe(feeType)).append(")").append(Constants.NEWLINE);
    stringBuffer.append("\tfixed_fee = \"").append(fixedFee).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tfee_code = \"").append(feeCode).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tmsg_fmt = ").append(msgFmt)
      .append(" (").append(MsgFormat.describe(msgFmt)).append(")").append(Constants.NEWLINE);
    stringBuffer.append("\tvalid_time = \"").append(validTime).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tat_time = \"").append(atTime).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tsrc_term_id = \"").append(srcTermId).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tcharge_term_id = \"").append(chargeTermId).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tdest_term_id_count = ").append(destTermIdCount).append(Constants.NEWLINE);
    for (int i = 0; i < destTermIdCount; i++) {
      stringBuffer.append("\tdest_term_id[").append(i).append("] = \"").append(destTermIds[i]).append("\"").append(Constants.NEWLINE);
    }
    stringBuffer.append("\tmsg_length = ").append(msgLength).append(Constants.NEWLINE);
    stringBuffer.append("\tmsg_content = 0x").append(Hex.toHex(msgContent)).append(Constants.NEWLINE);
    stringBuffer.append("\treserve = \"").append(reserve).append("\"").append(Constants.NEWLINE);

    writer.print(stringBuffer.toString());
  }
}
