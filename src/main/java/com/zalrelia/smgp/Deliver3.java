/*
 * Extends the deliver request with an 8-character reserved field after the content and with three
 * TLV optional parameters: link id, submit message type and deal result. Encoding runs Deliver's
 * body first and appends the reserved field, then addOptionalParams writes the TLVs. Decoding
 * mirrors this, so decodeBody must consume the reserved field before readOptionalParams treats the
 * rest of the frame as TLVs. isValid puts a link-id length check in front of Deliver's checks.
 */
package com.zalrelia.smgp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
  *   ＳＭＧＰ3短信投递请求包。
  *
  *   在 Deliver 基础上增加 8 字节保留字段，以及可选参数
  *   link_id、submit_msg_type、deal_result。
  */
public final class Deliver3 extends Deliver
{
  // ========================================
  //   /fields
  // ========================================

  private String       reserved;
  /**
   * Always sent as a one-byte TLV, so 0 goes out even when it was never set; values 0x0d and 0x0f
   * also cause deal_result to be sent.
   */
  public  byte         submitMsgType;
  /**
   * Sent and read only with submit_msg_type 0x0d or 0x0f.
   */
  public  byte         dealResult;
  /**
   * Sent only when non-empty; isValid rejects more than 20 characters.
   */
  public  String       linkId;

  // ========================================
  //   /constructors
  // ========================================

  public Deliver3() {
    // Deliver(int) sets command id 0x00000003 and sequence 0.
    super(0);

    // The reserved field is written as this fixed 8-character value unless decodeBody replaces it
    // with the received one.
    reserved = "19751204";
  }

  public Deliver3(SmgpPacket p) {
    super(p);

    reserved = "19751204";
  }

  // ========================================
  //   /flush/clear
  // ========================================

  public final void finalize() {
    super.finalize();

    // Clears the two references this subclass adds, after Deliver clears its own.
    reserved = null;
    linkId = null;
  }

  public final boolean isValid() {
    // Checked ahead of Deliver's checks, so an over-long link id is the failure logged even when
    // other fields are also bad.
    if ( linkId != null && linkId.length() > 20 ) {
      Logger.logKeyed("SMGP3Deliver.isValid : invalid link_id !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    return super.isValid();
  }

  // ========================================
  //   /encode/decode
  // ========================================

  public final void encodeBody() throws PacketException {
    super.encodeBody();

    // Written after the content, so its offset in the frame depends on msgLength.
    writeFixedString(reserved, 8);
  }

  public final void decodeBody() throws PacketException {
    super.decodeBody();

    // Must run before readOptionalParams, because that method reads everything left in the frame
    // as TLVs.
    reserved = readFixedString(8);
  }

  public final void addOptionalParams() throws PacketException {
    //// add link_id parameter
    if ( linkId != null && linkId.length() > 0 ) {
      LinkIdTlv lid = new LinkIdTlv();
      lid.writeString(linkId);
      addOptionalParam(lid);
    }

    //// add submit_msg_type parameter
    SubmitMsgTypeTlv smt = new SubmitMsgTypeTlv();
    smt.writeByte(submitMsgType);
    addOptionalParam(smt);

    //// add deal_result parameter
    if ( submitMsgType == (byte)0x0d || submitMsgType == (byte)0x0f ) {
      DealResultTlv dlt = new DealResultTlv();
      dlt.writeByte(dealResult);
      addOptionalParam(dlt);
    }
  }

  public final void readOptionalParams() throws PacketException {
    // SmgpPacket.readOptionalParams collects the TLVs; each lookup below takes the first TLV
    // carrying that tag.
    super.readOptionalParams();

    //// get link_id parameter
    TlvValue tlvLid = getOptionalParam(3);
    // Absent tags leave the fields as they were, so a packet without tag 11 keeps submitMsgType at
    // its previous value, 0 for a fresh object.
    if ( tlvLid != null ) {
      linkId = tlvLid.readString();
    }

    //// get submit_msg_type parameter
    TlvValue tlvSmt = getOptionalParam(11);
    if ( tlvSmt != null ) {
      submitMsgType = tlvSmt.readByte();
    }

    //// get deal_result parameter
    TlvValue tlvDlt = getOptionalParam(12);
    // Filled whenever a tag 12 TLV is present, whatever submitMsgType holds.
    if ( tlvDlt != null ) {
      dealResult = tlvDlt.readByte();
    }
  }

  // ========================================
  //   /dump
  // ========================================

  public final void dump(PrintWriter out) {
    // Repeats Deliver's layout and adds link id, message type and deal result, but only for an
    // ordinary message; the reserved field is not shown.
    StringBuffer buf = new StringBuffer();

    buf.append("SMGP3Deliver.dump : show parameters !")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tmsg_id = 0x")
       .append(Hex.bytesToHex(msgId))
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tis_report = ")
       .append(isReport)
       .append(" (")
       .append(ReportFlagNames.describe(isReport))
       .append(")")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tmsg_fmt = ")
       .append(msgFmt)
       .append(" (")
       .append(MsgFormat.describe(msgFmt))
       .append(")")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\treceive_time = \"")
       .append(receiveTime)
       .append("\"")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tsrc_term_id = \"")
       .append(srcTermId)
       .append("\"")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tdest_term_id = \"")
       .append(destTermId)
       .append("\"")
       .append(Constants.LINE_SEPARATOR);

    if ( isReport != 0 ) {
      buf.append("\tid = 0x")
         .append(Hex.bytesToHex(reportId))
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tsub = \"")
         .append(sub)
         .append("\"")
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tdlvrd = \"")
         .append(dlvrd)
         .append("\"")
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tsubmit_date = \"")
         .append(submitDate)
         .append("\"")
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tdone_date = \"")
         .append(doneDate)
         .append("\"")
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tstat = \"")
         .append(stat)
         .append("\"")
         .append(Constants.LINE_SEPARATOR);
      buf.append("\terr = \"")
         .append(errCode)
         .append("\"")
         .append(Constants.LINE_SEPARATOR);
      buf.append("\ttxt = 0x")
         .append(Hex.bytesToHex(txt))
         .append(Constants.LINE_SEPARATOR);
    }
    else {
      buf.append("\tmsg_length = ")
         .append(msgLength)
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tmsg_content = 0x")
         .append(Hex.bytesToHex(msgContent))
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tlink_id = \"")
         .append(linkId)
         .append("\"")
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tsubmit_msg_type = ")
         .append(submitMsgType)
         .append(Constants.LINE_SEPARATOR);
      buf.append("\tdeal_result = ")
         .append(dealResult)
         .append(Constants.LINE_SEPARATOR);
    }

    out.print(buf.toString());
  }

}
