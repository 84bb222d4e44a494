/*
 * Holds one message submission with its charging, timing and multi-recipient fields and converts
 * it between the CNGP body bytes, Java externalization and a text dump. encodeBody and decodeBody
 * walk the same field sequence with the same widths, including a count byte followed by that many
 * 21-character destination IDs. encodeBody relies on the rules isValid checks: it uses
 * destTermIdCount to index destTermIds and writes msgLength as the content length. The priority
 * travels in the inherited index field, and writeExternal stores the destination array length
 * apart from the count.
 */
package com.zalrelia.cngp.message;

import com.zalrelia.Constants;
import com.zalrelia.ExternalReader;
import com.zalrelia.ExternalWriter;
import com.zalrelia.HexUtil;
import com.zalrelia.Logger;
import com.zalrelia.cmpp.Encoding;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CNGP submit package format.
 */
public final class CngpSubmit extends CngpPacket {
    /**
     * Content service provider ID.
     * String, length = 10.
     */
    public String spId;

    /**
     * Submit classification.
     * byte, 0-cancel subscribe, 1-subscribe request, 2-information on demand,
     * 3-subscribe, others up to 6 reserved.
     */
    public byte subType;

    /**
     * The status report requirements for this message.
     * byte, 0-no report needed, 1-need report.
     */
    public byte needReport;

    /**
     * Service ID.
     * String, length = 10.
     */
    public String serviceId;

    /**
     * Fee type, how to charge for this SMS service.
     * String, length = 2; 00-free, 01-every piece, 02-monthly payment,
     * 03-upper limited, 04-request of charge monthly, 05-CR billing,
     * others-reserved.
     */
    public String feeType = "01";

    /**
     * Fee user type.
     * byte.
     */
    public byte feeUserType;

    /**
     * Fee value.
     * String, length = 6.
     */
    public String feeCode = "000000";

    /**
     * Message format coding.
     * byte, one of 0, 3, 4, 8, 15.
     */
    public byte msgFmt;

    /**
     * The expected expire time of this message.
     * String, length = 16 or empty.
     */
    public String validTime;

    /**
     * The expected send time of this message.
     * String, length = 16 or empty.
     */
    public String atTime;

    /**
     * Source terminal ID.
     * String, length up to 21.
     */
    public String srcTermId;

    /**
     * Charge terminal ID.
     * String, length up to 21.
     */
    public String chargeTermId;

    /**
     * The ID count of destination user terminals.
     * byte, range: 1..99
     */
    public byte destTermIdCount;

    /**
     * The destination user terminal IDs.
     * String, length up to 21 each.
     */
    public String[] destTermIds;

    /**
     * Message content length.
     * int, range = 1..252
     */
    public int msgLength;

    /**
     * Message content.
     * byte[], length = msgLength.
     */
    public byte[] msgContent;
    
    /**
     * Constructor.
     */
    public CngpSubmit() {
        // Passes command value 2 and 0 to the parent constructor; the submit response uses this
        // value with its top bit set.
        super(2, 0);
    }
    
    /**
     * Constructor.
     */
    public CngpSubmit(CngpPacket pkt) {
        super(pkt);
    }

    /**
     * Finalize.
     */
    public void finalize() {
        // Clears every reference field after the parent's finalize, including the feeType and
        // feeCode defaults; primitive fields keep their values.
        super.finalize();
        this.spId = null;
        this.serviceId = null;
        this.chargeTermId = null;
        this.feeType = null;
        this.feeCode = null;
        this.validTime = null;
        this.atTime = null;
        this.srcTermId = null;
        this.destTermIds = null;
        this.msgContent = null;
    }

    public boolean isValid() {
        // spId may be null or short; only a value over 10 characters, the width encodeBody writes,
        // fails.
        if (spId != null && spId.length() > 10) {
            Logger.log("CNGPSubmit.isValid : invalid sp_id !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        // sub_type 0..6 passes even though dump names only 0..3.
        if (this.subType < 0 || this.subType > 6) {
            Logger.log("CNGPSubmit.isValid : invalid sub_type !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        if (this.needReport < 0 || this.needReport > 1) {
            Logger.log("CNGPSubmit.isValid : invalid need_report !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        // The inherited index field is checked as the priority, 0..9, and encodeBody writes it as
        // one byte between need_report and service_id.
        if (this.index < 0 || this.index > 9) {
            Logger.log("CNGPSubmit.isValid : invalid priority !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        if (serviceId != null && serviceId.length() > 10) {
            Logger.log("CNGPSubmit.isValid : service_id length exceed !",
                    17179869184L, "CNGP_SUBMIT");
            return false;
        }
        if (chargeTermId != null && chargeTermId.length() > 21) {
            Logger.log("CNGPSubmit.isValid : charge_term_id length exceed !",
                    17179869184L, "CNGP_SUBMIT");
            return false;
        }
        if (this.msgFmt != 0 && this.msgFmt != 3
                && this.msgFmt != 4 && this.msgFmt != 8
                && this.msgFmt != 15) {
            Logger.log("CNGPSubmit.isValid : msg_fmt not defined in CMPP !",
                    17179869184L, "CNGP_SUBMIT");
            return false;
        }
        // feeType must be non-null and exactly 2 characters, while feeCode only has an upper bound
        // of 6; dump also compares feeType without a null check.
        if (feeType == null || feeType.length() != 2) {
            Logger.log("CNGPSubmit.isValid : invalid fee_type !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        if (feeCode != null && feeCode.length() > 6) {
            Logger.log("CNGPSubmit.isValid : fee_code exceed !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        // A time is null, empty or exactly 16 characters; encodeBody writes each into a 17-byte
        // field.
        if (validTime != null && validTime.length() != 16
                && validTime.length() != 0) {
            Logger.log("CNGPSubmit.isValid : invalid valid_time !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        if (atTime != null && atTime.length() != 16 && atTime.length() != 0) {
            Logger.log("CNGPSubmit.isValid : invalid at_time !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        if (srcTermId != null && srcTermId.length() > 21) {
            Logger.log("CNGPSubmit.isValid : src_term_id length exceed !",
                    17179869184L, "CNGP_SUBMIT");
            return false;
        }
        // The count must be 1..99 and the array must hold exactly that many entries, because
        // encodeBody and dump loop over the count and index the array.
        if (this.destTermIdCount <= 0 || this.destTermIdCount >= 100) {
            Logger.log("CNGPSubmit.isValid : invalid dest_term_id_count or too much dest_term_id_count !",
                    17179869184L, "CNGP_SUBMIT");
            return false;
        }
        if (this.destTermIds == null
                || this.destTermIds.length != this.destTermIdCount) {
            Logger.log("CNGPSubmit.isValid : null dest_term_id or not according to dest_term_id_count !",
                    17179869184L, "CNGP_SUBMIT");
            return false;
        }
        for (int i = 0; i < this.destTermIdCount; i++) {
            // A single destination ID may be null; only one over 21 characters fails.
            if (this.destTermIds[i] != null && this.destTermIds[i].length() > 21) {
                Logger.log("CNGPSubmit.isValid : dest_term_id length exceed !",
                        17179869184L, "CNGP_SUBMIT");
                return false;
            }
        }
        // Unlike the deliver packet, a submit needs at least one content byte and a non-null
        // content whose length equals msgLength.
        if (this.msgLength <= 0 || this.msgLength > 252) {
            Logger.log("CNGPSubmit.isValid : invalid msg_length !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }
        if (this.msgContent == null || this.msgContent.length != this.msgLength) {
            Logger.log("CNGPSubmit.isValid : invalid msg_content !", 17179869184L,
                    "CNGP_SUBMIT");
            return false;
        }

        return super.isValid();
    }

    public void encodeBody() throws PacketException {
        // Order and widths here are the wire layout decodeBody reads back; changing one side means
        // changing the other.
        writeString(this.spId, 10);
        writeByte(this.subType);
        writeByte(this.needReport);
        // isValid keeps index at 0..9, so the byte cast leaves it unchanged and decodeBody reads
        // it back unsigned.
        writeByte((byte)this.index);
        writeString(this.serviceId, 10);
        writeString(this.feeType, 2);
        writeByte(this.feeUserType);
        writeString(this.feeCode, 6);
        writeByte(this.msgFmt);
        // Both times take 17 bytes on the wire, one more than the 16 characters isValid accepts.
        writeString(this.validTime, 17);
        writeString(this.atTime, 17);
        writeString(this.srcTermId, 21);
        writeString(this.chargeTermId, 21);
        // The count byte is followed by exactly that many 21-character IDs, so destTermIds must
        // have at least destTermIdCount entries.
        writeByte(this.destTermIdCount);
        for (int i = 0; i < this.destTermIdCount; i++)
            writeString(this.destTermIds[i], 21);
        // The cast keeps the low 8 bits; with isValid's limit of 252 the value fits, and
        // decodeBody reads it back unsigned.
        writeByte((byte)this.msgLength);
        writeBytes(this.msgContent);
    }

    public void decodeBody() throws PacketException {
        this.spId = readString(10);
        this.subType = readByte();
        this.needReport = readByte();
        // Read unsigned, so index comes back as 0..255.
        this.index = readUnsignedByte();
        this.serviceId = readString(10);
        this.feeType = readString(2);
        this.feeUserType = readByte();
        this.feeCode = readString(6);
        this.msgFmt = readByte();
        this.validTime = readString(17);
        this.atTime = readString(17);
        this.srcTermId = readString(21);
        this.chargeTermId = readString(21);
        // The array is sized by the count byte just read, and that many 21-character IDs follow
        // before the length byte.
        this.destTermIdCount = readByte();
        this.destTermIds = new String[this.destTermIdCount];
        for (int i = 0; i < this.destTermIdCount; i++)
            this.destTermIds[i] = readString(21);
        this.msgLength = readUnsignedByte();
        // The content length is the unsigned byte just read, so up to 255 bytes are read.
        this.msgContent = readBytes(this.msgLength);
    }

    public void setup() {
        ;
    }

    public void teardown() {
        ;
    }
    
    /**
     * Writes the parent state, then the fields in the order readExternal expects, with bytes for
     * the flag fields and ints for the array length and msgLength.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ExternalWriter.write(out, this.spId);
        out.writeByte(this.subType);
        out.writeByte(this.needReport);
        ExternalWriter.write(out, this.serviceId);
        ExternalWriter.write(out, this.feeType);
        out.writeByte(this.feeUserType);
        ExternalWriter.write(out, this.feeCode);
        out.writeByte(this.msgFmt);
        ExternalWriter.write(out, this.validTime);
        ExternalWriter.write(out, this.atTime);
        ExternalWriter.write(out, this.srcTermId);
        ExternalWriter.write(out, this.chargeTermId);
        // The count is written as a byte and the real array length as an int after it, so a null
        // array writes 0 and no entries, and a count that differs from the array length is kept as
        // it is.
        out.writeByte(this.destTermIdCount);
        
        int num = this.destTermIds != null ? this.destTermIds.length : 0;
        out.writeInt(num);
        for (int i = 0; i < num; i++)
            ExternalWriter.write(out, this.destTermIds[i]);
        
        out.writeInt(this.msgLength);
        ExternalWriter.write(out, this.msgContent);
    }
    
    public void readExternal(ObjectInput in)
            throws IOException {
        super.readExternal(in);
        this.spId = (String)ExternalReader.read(in);
        this.subType = in.readByte();
        this.needReport = in.readByte();
        this.serviceId = (String)ExternalReader.read(in);
        this.feeType = (String)ExternalReader.read(in);
        this.feeUserType = in.readByte();
        this.feeCode = (String)ExternalReader.read(in);
        this.msgFmt = in.readByte();
        this.validTime = (String)ExternalReader.read(in);
        this.atTime = (String)ExternalReader.read(in);
        this.srcTermId = (String)ExternalReader.read(in);
        this.chargeTermId = (String)ExternalReader.read(in);
        this.destTermIdCount = in.readByte();
        
        // When the stored length is 0 the array is not replaced, so destTermIds keeps whatever it
        // held before readExternal ran.
        int num = in.readInt();
        if (num > 0)
            this.destTermIds = new String[num];
        for (int i = 0; i < num; i++)
            this.destTermIds[i] = (String)ExternalReader.read(in);
        
        this.msgLength = in.readInt();
        this.msgContent = (byte[])ExternalReader.read(in);
    }
    
    /**
     * Prints the parameters of this packet to the writer.
     */
    public void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("CNGPSubmit.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        sb.append("\tsp_id = \"").append(this.spId).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tsub_type = ").append(this.subType).append(" (");
        // Values 0..3 are named; 4..6 and any other value print "reserve".
        switch (this.subType) {
        case 0:
            sb.append("cancel subscribe"); break;
        case 1:
            sb.append("subscribe request"); break;
        case 2:
            sb.append("information on demand"); break;
        case 3:
            sb.append("subscribe"); break;
        default:
            sb.append("reserve"); break;
        }
        sb.append(")").append(Constants.LINE_SEPARATOR);
        sb.append("\tneed_report = ").append(this.needReport).append(" (");
        switch (this.needReport) {
        case 0:
            sb.append("no report needed"); break;
        case 1:
            sb.append("need report"); break;
        default:
            sb.append("reserve"); break;
        }
        sb.append(")").append(Constants.LINE_SEPARATOR);
        sb.append("\tservice_id = \"").append(this.serviceId).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tfee_type = \"").append(this.feeType).append("\"");
        // The fee type is named by exact string match; any other value prints "reserved".
        sb.append(" (").append(
                this.feeType.equals("00") ? "free" :
                this.feeType.equals("01") ? "every piece" :
                this.feeType.equals("02") ? "monthly payment" :
                this.feeType.equals("03") ? "upper limited" :
                this.feeType.equals("04") ? "request of charge monthly" :
                this.feeType.equals("05") ? "CR billing" :
                "reserved"
                ).append(")").append(Constants.LINE_SEPARATOR);
        sb.append("\tfee_user_type = \"").append(feeUserType).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tfee_code = \"").append(this.feeCode).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tmsg_fmt = ").append(this.msgFmt)
          .append(" (").append(Encoding.encodingName(this.msgFmt)).append(")")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tvalid_time = \"").append(this.validTime).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tat_time = \"").append(this.atTime).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tsrc_term_id = \"").append(this.srcTermId).append("\"")
          .append(Constants.LINE_SEPARATOR);
        sb.append("\tcharge_term_id = \"").append(this.chargeTermId)
          .append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tdest_term_id_count = ").append(this.destTermIdCount)
          .append(Constants.LINE_SEPARATOR);
        // Loops over destTermIdCount, so destTermIds must have at least that many entries.
        for (int i = 0; i < this.destTermIdCount; i++) {
            sb.append("\tdest_term_id[").append(i).append("] = \"")
              .append(this.destTermIds[i]).append("\"").append(Constants.LINE_SEPARATOR);
        }
        sb.append("\tmsg_length = ").append(this.msgLength).append(Constants.LINE_SEPARATOR);
        sb.append("\tmsg_content = 0x").append(HexUtil.toHex(this.msgContent))
          .append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }
}
