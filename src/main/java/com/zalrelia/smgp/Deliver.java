/*
 * Models the deliver request, which carries either an ordinary message or a status report, and
 * moves it between three forms: the wire body, a Java externalized stream and a text dump. On the
 * wire, encodeBody writes fixed-width fields and then the content. For a report, encodeBody first
 * builds report text from the report fields and stores that text as the content. decodeBody
 * reverses this: it reads the fields and, for a report, parses the content back into the report
 * fields. isValid checks sizes and allowed values before the parent's command-id check, and
 * writeExternal and readExternal must keep one field order.
 */
package com.zalrelia.smgp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.TextUtil;
import com.zalrelia.TimeUtil;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
  *   ＳＭＧＰ短信投递请求包。
  *
  *   定义结构如下：
  *
  *   <table>
  *   <tr><td> ULong           </td><td> command_id                </td><td> 数据包标识： 0x00000003       </td></tr>
  *   <tr><td> ULong           </td><td> sequence_id               </td><td> 数据包序列编号                </td></tr>
  *   <tr><td> UChar [10]      </td><td> Msg_Id                    </td><td> 消息识别号                    </td></tr>
  *   <tr><td> UChar           </td><td> IsReport                  </td><td> 是否状态报告 (0 或 1)         </td></tr>
  *   <tr><td> UChar           </td><td> Msg_Fmt                   </td><td> 消息格式 (0, 3, 4, 8, 15)     </td></tr>
  *   <tr><td> Char [14]       </td><td> Recv_time                 </td><td> 接收时间                      </td></tr>
  *   <tr><td> Char [21]       </td><td> SrcTermID                 </td><td> 源终端地址                    </td></tr>
  *   <tr><td> Char [21]       </td><td> DestTermID                </td><td> 目的终端地址                  </td></tr>
  *   <tr><td> UChar           </td><td> Msg_Length                </td><td> 消息长度 (最大 252)           </td></tr>
  *   <tr><td> UChar [n]       </td><td> Msg_Content               </td><td> 消息内容                      </td></tr>
  *   </table>
  *
  *   <pre>
  *   当 IsReport 不为 0 时，Msg_Content 为状态报告文本：
  *
  *   "id:" + 10 字节 id + "sub:... dlvrd:... submit_date:... done_date:... stat:... err:... txt:..."
  *   </pre>
  *
  *   @see     CommandIds
  *   @see     DeliverResponse
  */
public class Deliver extends SmgpPacket
{
  // ========================================
  //   /fields
  // ========================================

  public byte[]         msgId;
  /**
   * 0 for an ordinary message, 1 for a status report; isValid rejects any other value, and any
   * non-zero value switches encodeBody, decodeBody and dump to report handling.
   */
  public byte           isReport;
  /**
   * Message format code; isValid accepts only 0, 3, 4, 8 and 15, and encodeBody forces 0 for
   * reports.
   */
  public byte           msgFmt;
  /**
   * Must be exactly 14 characters for isValid, the width of its field on the wire.
   */
  public String         receiveTime;
  /**
   * May be null; isValid rejects more than 21 characters, the width of its wire field.
   */
  public String         srcTermId;
  /**
   * Same rule as the source address: null passes, more than 21 characters fails.
   */
  public String         destTermId;

  /**
   * Content length, 0 to 252 for isValid; decodeBody reads it as an unsigned byte and encodeBody
   * recomputes it for reports.
   */
  public int            msgLength;
  /**
   * Raw content bytes; when set, its length must equal msgLength. For a report, encodeBody
   * replaces it with the generated report text.
   */
  public byte[]         msgContent;

  /**
   * The 10 bytes after the 3-byte prefix of a report's content; decodeBody fills these report
   * fields only when the content is longer than 13 bytes.
   */
  public byte[]         reportId;           // 状态报告关联
  public String         sub,dlvrd;          // 状态报告关联
  public String         submitDate,doneDate;// 状态报告关联
  public String         stat,errCode;       // 状态报告关联
  /**
   * Report text found after "txt:" when decoding; encodeBody does not write this field but takes
   * up to 10 bytes of msgContent for the txt part instead.
   */
  public byte[]         txt;                // 状态报告关联

  // ========================================
  //   /constructors
  // ========================================

  public Deliver() {
    super(0x00000003, 0);
  }

  public Deliver(int seqId) {
    super(0x00000003, seqId);
  }

  public Deliver(SmgpPacket p) {
    super(p);
  }

  // ========================================
  //   /flush/clear
  // ========================================

  public void finalize() {
    // The parent releases its own state first, then the references held here are dropped.
    super.finalize();

    msgId = null;
    receiveTime = null;
    srcTermId = null;
    destTermId = null;
    msgContent = null;

    reportId = null;
    sub = null;
    dlvrd = null;
    submitDate = null;
    doneDate = null;
    stat = null;
    errCode = null;
    txt = null;
  }

  /**
   * Checks each field in turn and stops at the first failure, logging a keyed message and
   * returning false; only when all pass does it defer to SmgpPacket.isValid. Because encodeBody
   * recomputes msgLength and msgContent for reports, calling this before encoding checks the
   * caller's values, not the encoded ones.
   */
  public boolean isValid() {
    if ( msgId == null || msgId.length != 10 ) {
      Logger.logKeyed("SMGPDeliver.isValid : invalid msg_id !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    if ( isReport < 0 || isReport > 1 ) {
      Logger.logKeyed("SMGPDeliver.isValid : invalid is_report !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    if ( receiveTime == null || receiveTime.length() != 14 ) {
      Logger.logKeyed("SMGPDeliver.isValid : invalid receive_time !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    if (    msgFmt != 0
         && msgFmt != 3
         && msgFmt != 4
         && msgFmt != 8
         && msgFmt != 15
      ) {
      Logger.logKeyed("SMGPDeliver.isValid : msg_fmt is not defined in SMGP !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    // Null source or destination addresses pass; they are only length-checked when set.
    if ( srcTermId != null && srcTermId.length() > 21 ) {
      Logger.logKeyed("SMGPDeliver.isValid : invalid src_term_id !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    if ( destTermId != null && destTermId.length() > 21 ) {
      Logger.logKeyed("SMGPDeliver.isValid : invalid dest_term_id !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    if ( msgLength < 0 || msgLength > 252 ) {
      Logger.logKeyed("SMGPDeliver.isValid : invalid msg_length !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    // A null msgContent passes even when msgLength is non-zero.
    if ( msgContent != null && msgContent.length != msgLength ) {
      Logger.logKeyed("SMGPDeliver.isValid : invalid msg_content !",
               17179869184L,
               "SMGP_DELIVER");
      return false;
    }

    return super.isValid();
  }

  // ========================================
  //   /encode/decode
  // ========================================

  public void encodeBody() throws PacketException {
    // For a report the content is generated rather than taken from the caller: the report fields
    // are written as text into a scratch buffer, which then becomes msgContent.
    if ( isReport != 0 ) {
      ByteWriter qryb = new ByteWriter();

      /*
       * encode the states report body.
       */
      qryb.writeString("id:");
      // The id is written with a fixed width of 10 so decodeBody can take bytes 3 to 12 back out.
      qryb.writeFixedBytes(10, reportId);

      // Empty or null fields get defaults written back into the object, so after encoding it holds
      // the values that were sent; a report with only stat set goes out with sub:001, dlvrd:001
      // and err:000.
      if ( sub == null || sub.length() <= 0 ) {
        sub = "001";
      }
      qryb.writeString("sub:");
      qryb.writeString(sub);
      qryb.writeString(" ");// txt separator

      if ( dlvrd == null || dlvrd.length() <= 0 ) {
        dlvrd = "001";
      }
      qryb.writeString("dlvrd:");
      qryb.writeString(dlvrd);
      qryb.writeString(" ");// txt separator

      if ( submitDate == null || submitDate.length() <= 0 ) {
        // Missing dates are taken from the current clock, formatted by TimeUtil.formatTime, at the
        // moment of encoding.
        submitDate = TimeUtil.formatTime(System.currentTimeMillis());
      }
      qryb.writeString("submit_date:");
      qryb.writeString(submitDate);
      qryb.writeString(" ");// txt separator

      if ( doneDate == null || doneDate.length() <= 0 ) {
        doneDate = TimeUtil.formatTime(System.currentTimeMillis());
      }
      qryb.writeString("done_date:");
      qryb.writeString(doneDate);
      qryb.writeString(" ");// txt separator

      if ( stat == null || stat.length() <= 0 ) {
        stat = "UNKNOWN";
      }
      qryb.writeString("stat:");
      qryb.writeString(stat);
      qryb.writeString(" ");// txt separator

      if ( errCode == null || errCode.length() <= 0 ) {
        errCode = "000";
      }
      qryb.writeString("err:");
      qryb.writeString(errCode);
      qryb.writeString(" ");// txt separator

      qryb.writeString("txt:");
      // Only the first 10 bytes of the caller's msgContent go into the txt part: with 25 bytes of
      // content, bytes 0 to 9 are written and the rest dropped; with null content the text ends at
      // "txt:".
      msgLength = (msgContent != null) ? msgContent.length : 0;
      if ( msgLength > 0 ) {
        qryb.writeBytes(msgContent, 0, (msgLength > 10) ? 10 : msgLength);
      }

      // Copies getLength() bytes from the scratch buffer so msgContent holds exactly the report
      // text.
      msgContent = new byte[ qryb.getLength() ];
      System.arraycopy(qryb.getBuffer(), 0, msgContent, 0, qryb.getLength());

      // Report text is always sent with format 0 and with its own length as msgLength.
      msgFmt = 0;
      msgLength = msgContent.length;
    }

    // Body order: 10-byte id, report flag, format, three fixed-width strings of 14, 21 and 21
    // characters, one length byte, then the content.
    writeFixedBytes(10, msgId);
    writeByte(isReport);
    writeByte(msgFmt);
    writeFixedString(receiveTime, 14);
    writeFixedString(srcTermId, 21);
    writeFixedString(destTermId, 21);
    // The cast keeps the low 8 bits; lengths up to 252 fit, and decodeBody reads the byte back as
    // unsigned, so 200 round-trips as 200 rather than -56.
    writeByte( ((byte)msgLength) );
    writeBytes(msgContent);
  }

  public void decodeBody() throws PacketException {
    // Reads in the order encodeBody writes; msgLength comes from an unsigned byte, 0 to 255, and
    // exactly that many content bytes are read.
    msgId = readBytes(10);
    isReport = readByte();
    msgFmt = readByte();
    receiveTime = readFixedString(14);
    srcTermId = readFixedString(21);
    destTermId = readFixedString(21);
    msgLength = readUnsignedByte();
    msgContent = readBytes(msgLength);

    // For a report the content is parsed back into the report fields; an ordinary message leaves
    // them as they were.
    if ( isReport != 0 ) {
      /*
       * decode the states report body:
       * "id:", a 10 byte id, then the text fields.
       */
      if ( msgContent == null || msgContent.length <= 13 ) {
        // Content of 13 bytes or fewer cannot hold the prefix and a 10-byte id, so the report
        // fields are left untouched.
        return;
      }

      //// set id
      int fsp = 3; // skip "id:"

      // Bytes 3 to 12 become the report id; the first 3 bytes are skipped by position.
      reportId = new byte[ 10 ];
      System.arraycopy(msgContent, fsp, reportId, 0, 10);

      //// parse report text fields
      fsp += 10;
      // Everything from byte 13 on is decoded with the platform default charset and searched for
      // key:value fields.
      String repmsgc = new String(msgContent, fsp, msgContent.length - fsp);

      sub         = TextUtil.extractField(repmsgc, "sub",         ':', ' ');
      dlvrd       = TextUtil.extractField(repmsgc, "dlvrd",       ':', ' ');
      submitDate  = TextUtil.extractField(repmsgc, "submit_date", ':', ' ');
      doneDate    = TextUtil.extractField(repmsgc, "done_date",   ':', ' ');
      stat        = TextUtil.extractField(repmsgc, "stat",        ':', ' ');
      // If no space-terminated stat is found, a semicolon-terminated one is tried; err gets the
      // same fallback below.
      if ( stat == null || stat.length() <= 0 ) {
        stat      = TextUtil.extractField(repmsgc, "stat",        ':', ';');
      }
      // stat is cut to 7 characters and err to 3, so "DELIVRD1" becomes "DELIVRD" and "0012"
      // becomes "001".
      if ( stat != null && stat.length() > 7 ) {
        stat = stat.substring(0,7);
      }
      errCode     = TextUtil.extractField(repmsgc, "err",         ':', ' ');
      if ( errCode == null || errCode.length() <= 0 ) {
        errCode  = TextUtil.extractField(repmsgc, "err",         ':', ';');
      }
      if ( errCode != null && errCode.length() > 3 ) {
        errCode = errCode.substring(0,3);
      }

      fsp = repmsgc.indexOf("txt:");
      // txt is set only when "txt:" is found after the first character and at least one character
      // follows it; otherwise it keeps its old value.
      if ( fsp > 0 && (fsp + 4) < repmsgc.length() ) {
        // The text after "txt:" is turned back into bytes with the platform default charset, so it
        // need not match the sent bytes exactly.
        txt = repmsgc.substring(fsp + 4).getBytes();
      }
    }
  }

  // ========================================
  //   /persist
  // ========================================

  public void writeExternal(ObjectOutput out)
         throws IOException {
    // Parent state first, then this class's fields; readExternal must read them in exactly this
    // order and with the same types, for example msgLength as a 4-byte int here although it is one
    // byte on the wire.
    super.writeExternal(out);
    ObjectSerializer.write(out, msgId);
    out.writeByte(isReport);
    out.writeByte(msgFmt);
    ObjectSerializer.write(out, receiveTime);
    ObjectSerializer.write(out, srcTermId);
    ObjectSerializer.write(out, destTermId);

    out.writeInt(msgLength);
    ObjectSerializer.write(out, msgContent);

    ObjectSerializer.write(out, reportId);
    ObjectSerializer.write(out, sub);
    ObjectSerializer.write(out, dlvrd);
    ObjectSerializer.write(out, submitDate);
    ObjectSerializer.write(out, doneDate);
    ObjectSerializer.write(out, stat);
    ObjectSerializer.write(out, errCode);
    ObjectSerializer.write(out, txt);
  }

  public void readExternal(ObjectInput in)
         throws IOException {
    // Mirror of writeExternal; a change to either side needs the same change on the other.
    super.readExternal(in);
    msgId = (byte[])Deserializer.read(in);
    isReport = in.readByte();
    msgFmt = in.readByte();
    receiveTime = (String)Deserializer.read(in);
    srcTermId = (String)Deserializer.read(in);
    destTermId = (String)Deserializer.read(in);

    msgLength = in.readInt();
    msgContent = (byte[])Deserializer.read(in);

    reportId = (byte[])Deserializer.read(in);
    sub = (String)Deserializer.read(in);
    dlvrd = (String)Deserializer.read(in);
    submitDate = (String)Deserializer.read(in);
    doneDate = (String)Deserializer.read(in);
    stat = (String)Deserializer.read(in);
    errCode = (String)Deserializer.read(in);
    txt = (byte[])Deserializer.read(in);
  }

  // ========================================
  //   /dump
  // ========================================

  public void dump(PrintWriter out) {
    // Prints the common fields, then either the report fields for a report or the length and
    // content for an ordinary message; a report's msgContent is not shown.
    StringBuffer buf = new StringBuffer();

    buf.append("SMGPDeliver.dump : show parameters !")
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
    }

    out.print(buf.toString());
  }

}
