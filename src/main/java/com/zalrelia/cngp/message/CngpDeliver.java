/*
 * Holds one delivered short message or status report and converts it between the CNGP body bytes,
 * Java externalization and a text dump. decodeBody reads fixed-width fields in wire order and,
 * when isReport is non-zero and the content is longer than 13 bytes, also parses the report fields
 * out of the content. encodeBody runs the reverse path, first rebuilding msgContent from those
 * report fields when isReport is non-zero, and it stores its defaults back into them. isValid
 * checks ranges before the parent check decides, and writeExternal and readExternal must keep one
 * field order.
 */
package com.zalrelia.cngp.message;

import com.zalrelia.Constants;
import com.zalrelia.ExternalReader;
import com.zalrelia.ExternalWriter;
import com.zalrelia.HexUtil;
import com.zalrelia.Logger;
import com.zalrelia.TextUtil;
import com.zalrelia.TimeUtil;
import com.zalrelia.cmpp.Encoding;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CNGPDeliver package.
 * A status report of a sent message is also carried in this packet.
 */
public final class CngpDeliver extends CngpPacket {
    /**
     * Message ID.
     * byte[], length = 10.
     */
    public byte[] msgId;

    /**
     * Mark this packet is a status report.<BR/>
     * byte, 0-not a report, 1-a report.
     */
    public byte isReport;

    /**
     * Message format coding.
     * byte, one of 0, 3, 4, 8, 15.
     */
    public byte msgFmt;

    /**
     * Receive time of this message.
     * String, length = 14.
     */
    public String receiveTime;

    /**
     * The source sending this message.
     * String, length up to 21.
     */
    public String srcTermId;

    /**
     * The destination of this message.
     * String, length up to 21.
     */
    public String destTermId;

    /**
     * Message content length.
     * int, range = 0..252
     */
    public int msgLength;

    /**
     * Message content.
     * byte[], length = msgLength.
     */
    public byte[] msgContent;
    
    //-----------------------------------------------------------------------
    // below fields are extracted for the status report message.
    //-----------------------------------------------------------------------
    
    /**
     * Message ID carried in a status report.
     */
    public byte[] reportMsgId = null;
    
    /**
     * "sub" value of a status report.
     */
    public String sub = null;
    
    /**
     * "dlvrd" value of a status report.
     */
    public String dlvrd = null;
    
    /**
     * "submit_date" value of a status report.
     */
    public String submitDate = null;
    
    /**
     * "done_date" value of a status report.
     */
    public String doneDate = null;
    
    /**
     * "stat" value of a status report, at most 7 characters.
     */
    public String stat = null;
    
    /**
     * "err" value of a status report, at most 3 characters.
     */
    public String err = null;
    
    /**
     * Text following "txt:" in a status report.
     */
    public byte[] reportText = null;
    
    /**
     * Constructor.
     */
    public CngpDeliver() {
        // Passes command value 3 and 0 to the parent constructor; the submit response passes an
        // error code in that second position.
        super(3, 0);
    }
    
    public CngpDeliver(CngpPacket pkt) {
        super(pkt);
    }

    /**
     * Finalize.
     */
    public void finalize() {
        // Clears every reference field after the parent's finalize; the primitive fields keep
        // their values.
        super.finalize();
        this.msgId = null;
        this.receiveTime = null;
        this.srcTermId = null;
        this.destTermId = null;
        this.msgContent = null;
        this.reportMsgId = null;
        this.sub = null;
        this.dlvrd = null;
        this.submitDate = null;
        this.doneDate = null;
        this.stat = null;
        this.err = null;
        this.reportText = null;
    }
    
    /**
     * Checks the fields in wire order and returns false at the first failure after logging which
     * field failed; only when all pass does the parent's own check decide the result.
     */
    public boolean isValid() {
        if (msgId == null || msgId.length != 10) {
            Logger.log("CNGPDeliver.isValid : invalid msg_id !", 17179869184L,
                    "CNGP_DELIVER");
            return false;
        }
        // isReport is a byte, so only 0 and 1 pass here, while dump still labels any other value
        // "reserve".
        if (this.isReport < 0 || this.isReport > 1) {
            Logger.log("CNGPDeliver.isValid : invalid is_report !", 17179869184L,
                    "CNGP_DELIVER");
            return false;
        }
        // receiveTime must be exactly 14 characters, the width encodeBody writes and decodeBody
        // reads back.
        if (this.receiveTime == null || this.receiveTime.length() != 14) {
            Logger.log("CNGPDeliver.isValid : invalid receive_time !", 17179869184L,
                    "CNGP_DELIVER");
            return false;
        }
        // Only formats 0, 3, 4, 8 and 15 pass; for a report encodeBody resets msgFmt to 0 whatever
        // it held.
        if (this.msgFmt != 0 && this.msgFmt != 3
                && this.msgFmt != 4 && this.msgFmt != 8
                && this.msgFmt != 15) {
            Logger.log("CNGPDeliver.isValid : msg_fmt is not defined in CNGP !",
                    17179869184L, "CNGP_DELIVER");
            return false;
        }
        // Null terminal IDs pass; only a length over 21, the field width encodeBody writes, fails.
        if (srcTermId != null && srcTermId.length() > 21) {
            Logger.log("CNGPDeliver.isValid : invalid src_term_id !",
                    17179869184L, "CNGP_DELIVER");
            return false;
        }
        if (destTermId != null && destTermId.length() > 21) {
            Logger.log("CNGPDeliver.isValid : invalid dest_term_id !",
                    17179869184L, "CNGP_DELIVER");
            return false;
        }
        // The length must fit the single byte encodeBody writes; a null msgContent passes as long
        // as msgLength is in range, while a non-null one must match it exactly.
        if (this.msgLength < 0 || this.msgLength > 252) {
            Logger.log("CNGPDeliver.isValid : invalid msg_length !", 17179869184L,
                    "CNGP_DELIVER");
            return false;
        }
        if (this.msgContent != null && this.msgContent.length != this.msgLength) {
            Logger.log("CNGPDeliver.isValid : invalid msg_content !", 17179869184L,
                    "CNGP_DELIVER");
            return false;
        }
        
        return super.isValid();
    }

    public void encodeBody() throws PacketException {
        // For a report the content sent is regenerated from the report fields rather than taken
        // from msgContent as it stands.
        if (isReport != 0) {
            //
            // Rebuild the content as status report text.
            //
            ByteWriter out = new ByteWriter();
            out.writeAscii("id:");
            // "id:" plus the 10 report ID bytes fill bytes 0..12, which is why decodeBody copies
            // the ID from offset 3 and parses text from offset 13; no space is written before
            // "sub:".
            out.writeFixedBytes(10, this.reportMsgId);
            // Each null or empty report field is replaced by a default and the default is stored
            // back into the field, so after encoding the object shows what was sent and a second
            // encode reuses those values, timestamps included.
            if (this.sub == null || this.sub.length() <= 0) {
                this.sub = "001";
            }
            out.writeAscii("sub:");
            out.writeAscii(this.sub);
            out.writeAscii(" ");
            
            if (this.dlvrd == null || this.dlvrd.length() <= 0) {
                this.dlvrd = "001";
            }
            out.writeAscii("dlvrd:");
            out.writeAscii(this.dlvrd);
            out.writeAscii(" ");
            
            if (this.submitDate == null || this.submitDate.length() <= 0) {
                // Missing dates are taken from the current clock through TimeUtil.format, once for
                // each date, so submit and done dates can differ by the time between the two
                // calls.
                this.submitDate = TimeUtil.format(System.currentTimeMillis());
            }
            out.writeAscii("submit_date:");
            out.writeAscii(this.submitDate);
            out.writeAscii(" ");
            
            if (this.doneDate == null || this.doneDate.length() <= 0) {
                this.doneDate = TimeUtil.format(System.currentTimeMillis());
            }
            out.writeAscii("done_date:");
            out.writeAscii(this.doneDate);
            out.writeAscii(" ");
            
            if (this.stat == null || this.stat.length() <= 0) {
                // "UNKNOWN" is seven characters, the most decodeBody keeps for stat.
                this.stat = "UNKNOWN";
            }
            out.writeAscii("stat:");
            out.writeAscii(this.stat);
            out.writeAscii(" ");
            
            if (this.err == null || this.err.length() <= 0) {
                // "000" is three characters, the most decodeBody keeps for err.
                this.err = "000";
            }
            out.writeAscii("err:");
            out.writeAscii(this.err);
            out.writeAscii(" ");
            
            out.writeAscii("txt:");
            // The report text the gateway set goes after "txt:", else the old content; only the
            // first 10 bytes are kept.
            byte[] text = this.reportText != null ? this.reportText : this.msgContent;
            // msgLength briefly holds the full source length only to decide whether any text is
            // written; it is overwritten after the content is rebuilt.
            this.msgLength = text != null ? text.length : 0;
            // Example: a 15-byte reportText writes only its first 10 bytes after "txt:"; a null or
            // empty source writes nothing, so the content ends with "txt:".
            if (this.msgLength > 0)
                out.writeBytes(text, 0, this.msgLength>10 ? 10 : this.msgLength);
            // Copies only the first size() bytes of the writer's buffer into a fresh array that
            // becomes the new content.
            this.msgContent = new byte[out.size()];
            System.arraycopy(out.getBuffer(), 0, this.msgContent, 0, out.size());
            
            // The rebuilt text is ASCII, so the format is forced to 0, and msgLength becomes the
            // full rebuilt length: 13 bytes of "id:" and ID, every key, value and space, then up
            // to 10 text bytes.
            this.msgFmt = 0;
            this.msgLength = this.msgContent.length;
        }
        
        // Body layout: 10-byte ID, two flag bytes, 14-character time, two 21-character terminal
        // IDs, one length byte, then the content; decodeBody reads the same sequence.
        writeBytes(10, this.msgId);
        writeByte(this.isReport);
        writeByte(this.msgFmt);
        writeString(this.receiveTime, 14);
        writeString(this.srcTermId, 21);
        writeString(this.destTermId, 21);
        // The cast keeps the low 8 bits and decodeBody reads them back unsigned, so 0..255
        // round-trips; for example 200 is written as the byte -56 and read back as 200.
        writeByte((byte)this.msgLength);
        writeBytes(this.msgContent);
    }

    public void decodeBody() throws PacketException {
        this.msgId = readBytes(10);
        this.isReport = readByte();
        this.msgFmt = readByte();
        // The time is read with readFixedString and the terminal IDs with readString, each with
        // the width encodeBody writes.
        this.receiveTime = readFixedString(14);
        this.srcTermId = readString(21);
        this.destTermId = readString(21);
        this.msgLength = readUnsignedByte();
        // The content length comes from the unsigned byte just read, so up to 255 bytes are read
        // here.
        this.msgContent = readBytes(this.msgLength);
        
        // Report fields are parsed only when more than 13 bytes exist, that is more than "id:"
        // plus the 10 ID bytes; shorter content leaves the report fields as they were.
        if (this.isReport != 0 && this.msgContent != null
                && this.msgContent.length > 13) {
            //
            // For a status report, parse the report fields out of
            // the msg_content.
            //
            this.reportMsgId = new byte[10];
            System.arraycopy(this.msgContent, 3, this.reportMsgId, 0, 10);
            
            // The binary ID bytes are left out so only the key:value text is searched; the rest is
            // decoded with the platform default charset.
            String msg = new String(this.msgContent, 13,
                    this.msgContent.length - 13);
            
            // Each value is looked up by its key with ':' before the value and ' ' after it, as
            // TextUtil.getValue is called.
            this.sub = TextUtil.getValue(msg, "sub", ':', ' ');
            this.dlvrd = TextUtil.getValue(msg, "dlvrd", ':', ' ');
            this.submitDate = TextUtil.getValue(msg, "submit_date", ':', ' ');
            this.doneDate = TextUtil.getValue(msg, "done_date", ':', ' ');
            this.stat = TextUtil.getValue(msg, "stat", ':', ' ');
            // If the space-terminated lookup gives null or empty, stat is retried with ';' as the
            // terminator and then cut to 7 characters; err gets the same treatment below with a
            // 3-character cap.
            if (this.stat == null || this.stat.length() <= 0)
                this.stat = TextUtil.getValue(msg, "stat", ':', ';');
            if (this.stat != null && this.stat.length() > 7)
                this.stat = this.stat.substring(0, 7);
            this.err = TextUtil.getValue(msg, "err", ':', ' ');
            if (this.err == null || this.err.length() <= 0)
                this.err = TextUtil.getValue(msg, "err", ':', ';');
            if (this.err != null && this.err.length() > 3)
                this.err = this.err.substring(0, 3);
            int j = 0;
            // Text after "txt:" is kept only when the tag is found past index 0 and at least one
            // character follows; for "stat:DELIVRD txt:ab" the tag is at 13, 17 is below 19, and
            // reportText becomes the bytes of "ab".
            if ((j = msg.indexOf("txt:")) > 0 && (j + 4) < msg.length())
                this.reportText = msg.substring(j + 4).getBytes();
        }
    }

    /**
     * Writes the parent state, then every field including the parsed report fields; readExternal
     * must read them back in this order with the same types, a byte for each flag and an int for
     * msgLength.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ExternalWriter.write(out, this.msgId);
        out.writeByte(this.isReport);
        out.writeByte(this.msgFmt);
        ExternalWriter.write(out, this.receiveTime);
        ExternalWriter.write(out, this.srcTermId);
        ExternalWriter.write(out, this.destTermId);
        out.writeInt(this.msgLength);
        ExternalWriter.write(out, this.msgContent);
        ExternalWriter.write(out, this.reportMsgId);
        ExternalWriter.write(out, this.sub);
        ExternalWriter.write(out, this.dlvrd);
        ExternalWriter.write(out, this.submitDate);
        ExternalWriter.write(out, this.doneDate);
        ExternalWriter.write(out, this.stat);
        ExternalWriter.write(out, this.err);
        ExternalWriter.write(out, this.reportText);
    }
    
    /**
     * Mirrors writeExternal field for field; each cast assumes the slot holds the type
     * writeExternal stored there.
     */
    public void readExternal(ObjectInput in)
            throws IOException {
        super.readExternal(in);
        this.msgId = (byte[])ExternalReader.read(in);
        this.isReport = in.readByte();
        this.msgFmt = in.readByte();
        this.receiveTime = (String)ExternalReader.read(in);
        this.srcTermId = (String)ExternalReader.read(in);
        this.destTermId = (String)ExternalReader.read(in);
        this.msgLength = in.readInt();
        this.msgContent = (byte[])ExternalReader.read(in);
        this.reportMsgId = (byte[])ExternalReader.read(in);
        this.sub = (String)ExternalReader.read(in);
        this.dlvrd = (String)ExternalReader.read(in);
        this.submitDate = (String)ExternalReader.read(in);
        this.doneDate = (String)ExternalReader.read(in);
        this.stat = (String)ExternalReader.read(in);
        this.err = (String)ExternalReader.read(in);
        this.reportText = (byte[])ExternalReader.read(in);
    }
    
    /**
     * Prints the parameters of this packet to the writer.
     */
    public void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("CNGPDeliver.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        sb.append("\tmsg_id = 0x").append(HexUtil.toHex(msgId)).append(Constants.LINE_SEPARATOR);
        sb.append("\tis_report = ").append(this.isReport).append(" (");
        // Only 0 and 1 are named; any other value prints "reserve".
        switch (this.isReport) {
        case 1:
            sb.append("is report"); break;
        case 0:
            sb.append("not a report"); break;
        default:
            sb.append("reserve"); break;
        }
        sb.append(")").append(Constants.LINE_SEPARATOR);
        // The format name comes from the CMPP Encoding table, which the submit dump uses too.
        sb.append("\tmsg_fmt = ").append(this.msgFmt)
          .append(" (").append(Encoding.encodingName(this.msgFmt)).append(")")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\treceive_time = \"").append(this.receiveTime).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tsrc_term_id = \"").append(this.srcTermId).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tdest_term_id = \"").append(this.destTermId).append("\"")
          .append(Constants.LINE_SEPARATOR);
        // Report packets print the parsed report fields, with ID and text in hex, instead of
        // msgLength and msgContent.
        if (this.isReport != 0) {
            sb.append("\tid = 0x").append(HexUtil.toHex(this.reportMsgId))
              .append(Constants.LINE_SEPARATOR);
            sb.append("\tsub = \"").append(this.sub).append("\"")
              .append(Constants.LINE_SEPARATOR);
            sb.append("\tdlvrd = \"").append(this.dlvrd).append("\"")
              .append(Constants.LINE_SEPARATOR);
            sb.append("\tsubmit_date = \"").append(this.submitDate).append("\"")
              .append(Constants.LINE_SEPARATOR);
            sb.append("\tdone_date = \"").append(this.doneDate).append("\"")
              .append(Constants.LINE_SEPARATOR);
            sb.append("\tstat = \"").append(this.stat).append("\"")
              .append(Constants.LINE_SEPARATOR);
            sb.append("\terr = \"").append(this.err).append("\"")
              .append(Constants.LINE_SEPARATOR);
            sb.append("\ttxt = 0x").append(HexUtil.toHex(this.reportText))
              .append(Constants.LINE_SEPARATOR);
        }
        else {
            sb.append("\tmsg_length = ").append(this.msgLength).append(Constants.LINE_SEPARATOR);
            sb.append("\tmsg_content = 0x").append(HexUtil.toHex(this.msgContent))
              .append(Constants.LINE_SEPARATOR);
        }
        out.print(sb.toString());
    }
}
