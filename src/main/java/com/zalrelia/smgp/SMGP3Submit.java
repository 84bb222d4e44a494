/*
 * Models an SMGP submit packet that adds three optional TLV fields to the SMGPSubmit body: a link
 * id, a submit message type and a deal result. isValid checks the link id length and then applies
 * the parent's rules. addOptionalParams turns the fields into TLVs for sending, and
 * readOptionalParams copies any TLVs that were received back into the fields. Java externalization
 * writes the parent's state first, then the three extras in a fixed order that readExternal must
 * mirror.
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

public final class SMGP3Submit extends SMGPSubmit {
  /**
   * Optional. A null link id is accepted; a set one may have at most 20 characters. It is sent as
   * a TLV only when it is non-empty.
   */
  public String linkId;
  /**
   * Always sent as a TLV, even when left at 0. The values 13 and 15 also cause dealResult to be
   * sent.
   */
  public byte submitMsgType;
  /**
   * Goes on the wire only when submitMsgType is 13 or 15. Otherwise only externalization keeps it.
   */
  public byte dealResult;

  public SMGP3Submit() {
    // Goes through the parent's int constructor, which makes the same super(2, 0) call as the
    // parent's no-argument constructor.
    super(0);
  }

  public SMGP3Submit(SmgpPacket packet) {
    super(packet);
  }

  @Override
  public final void finalize() {
    // The parent's fields are released first, then the one extra reference held here.
    super.finalize();
    linkId = null;
  }

  @Override
  public final boolean isValid() {
    // Only the length of a non-null link id is checked. For example, 20 characters passes and 21
    // fails. All other rules come from SMGPSubmit.isValid.
    if (linkId == null) {
    } else
    if (linkId.length() > 20) {
      Logger.log("SMGPSubmit.isValid : invalid link_id !",
                 17179869184L, "SMGP_SUBMIT");
      return false;
    }

    return super.isValid();
  }

  @Override
  public final void addOptionalParams() throws PacketException {
    // A null or empty link id adds no TLV, so the receiver sees no link id at all.
    if (linkId == null || linkId.length() <= 0) {
    } else {
      LinkIdTlv childElement1 = new LinkIdTlv();
      childElement1.writeString(linkId);
      addOptionalParam(childElement1);
    }

    SubmitMsgTypeTlv childElement2 = new SubmitMsgTypeTlv();
    childElement2.writeByte(submitMsgType);
    addOptionalParam(childElement2);

    // The deal result TLV is attached only for these two message types. For example, submitMsgType
    // 13 yields three TLVs with a link id and two without one.
    if (submitMsgType == 13 ||
        submitMsgType == 15) {
      DealResultTlv childElement3 = new DealResultTlv();
      childElement3.writeByte(dealResult);
      addOptionalParam(childElement3);
    }
  }

  @Override
  public final void readOptionalParams() throws PacketException {
    // The parent reads its own options first. Each lookup below overwrites its field only when
    // that tag (3, 11 or 12) is present. A missing tag leaves the field at its earlier or default
    // value.
    super.readOptionalParams();

    TlvValue childElement;
    if ((childElement = getOptionalParam(3)) != null) {
      linkId = childElement.readString();
    }
    if ((childElement = getOptionalParam(11)) != null) {
      submitMsgType = childElement.readByte();
    }
    if ((childElement = getOptionalParam(12)) != null) {
      dealResult = childElement.readByte();
    }
  }

  @Override
  public final void writeExternal(ObjectOutput out) throws IOException {
    // The write order must match readExternal exactly: parent state, then linkId, submitMsgType
    // and dealResult.
    super.writeExternal(out);

    ObjectSerializer.write(out, linkId);
    out.writeByte(submitMsgType);
    out.writeByte(dealResult);
  }

  @Override
  public final void readExternal(ObjectInput in) throws IOException {
    super.readExternal(in);

    // Read back in the same order writeExternal used. A null link id comes back as null through
    // Deserializer.
    linkId = (String) Deserializer.read(in);
    submitMsgType = in.readByte();
    dealResult = in.readByte();
  }

  @Override
  public final void dump(PrintWriter writer) {
    // Builds the whole report in one buffer and prints it with a single call. It lists the parent
    // fields, including priority, then the three extras.
    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append("SMGP3Submit.dump : show parameters !").append(Constants.NEWLINE);

    stringBuffer.append("\tmsg_type = ").append(msgType)
      .append(" (").append(MsgType.describe(msgType)).append(")").append(Constants.NEWLINE);
    stringBuffer.append("\tneed_report = ").append(needReport)
      .append(" (").append(NeedReport.describe(needReport)).append(")").append(Constants.NEWLINE);
    stringBuffer.append("\tpriority = ").append(priority).append(Constants.NEWLINE);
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
    // The loop is bounded by destTermIdCount, so destTermIds must hold at least that many entries.
    for (int i = 0; i < destTermIdCount; i++) {
      stringBuffer.append("\tdest_term_id[").append(i).append("] = \"").append(destTermIds[i]).append("\"").append(Constants.NEWLINE);
    }
    stringBuffer.append("\tmsg_length = ").append(msgLength).append(Constants.NEWLINE);
    stringBuffer.append("\tmsg_content = 0x").append(Hex.toHex(msgContent)).append(Constants.NEWLINE);
    stringBuffer.append("\treserve = \"").append(reserve).append("\"").append(Constants.NEWLINE);

    stringBuffer.append("\tlink_id = \"").append(linkId).append("\"").append(Constants.NEWLINE);
    stringBuffer.append("\tsubmit_msg_type = ").append(submitMsgType).append(Constants.NEWLINE);
    stringBuffer.append("\tdeal_result = ").append(dealResult).append(Constants.NEWLINE);

    writer.print(stringBuffer.toString());
  }
}
