/*
 * Holds the fields of a submit message on top of those kept by CmppMessage, and moves them between
 * objects, packet bytes, Java externalization and a text dump. encodeBody and decodeBody walk the
 * same field sequence in the same order, and each terminal type byte comes after the ids it
 * governs. Because of that, decoding reads the raw id bytes first and converts them only once the
 * type is known. isValid checks ranges and lengths against the sizes that encodeBody writes, but
 * encodeBody does not itself call it.
 */
package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;
import com.zalrelia.codec.TextCodec;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public final class Cmpp3Submit extends CmppMessage
{
    /**
     * Selects how feeTerminalId is written and read: 1 passes it through TextCodec, and any other
     * value uses NUL-padded text. isValid accepts only 0 or 1.
     */
    private byte feeTerminalType;
    /**
     * Same role as feeTerminalType, but for every entry of destTerminalIds together.
     */
    public byte destTerminalType;
    public String linkId;
    
    public Cmpp3Submit() {
        super(0);
    }
    
    public Cmpp3Submit(final CmppPacket pkt) {
        super(pkt);
    }
    
    /**
     * Runs the superclass cleanup first, then drops the one reference this class adds.
     */
    public final void finalize() {
        super.finalize();
        this.linkId = null;
    }
    
    /**
     * Runs its checks in a fixed order and stops at the first failure, which it logs under the
     * CMPP_SUBMIT tag before returning false. For example, packTotal 3 with packNumber 2 passes
     * the first test, while packNumber 0 or 4 goes straight to the else branch.
     */
    public final boolean isValid() {
        if (this.packNumber > 0 && this.packNumber <= this.packTotal) {
            if (this.registeredDelivery < 0 || this.registeredDelivery > 2) {
                Logger.log("CMPPSubmit3.isValid : invalid registered_delivery !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.msgLevel < 0 || this.msgLevel > 9) {
                Logger.log("CMPPSubmit3.isValid : invalid msg_level !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.serviceId != null && this.serviceId.length() > 10) {
                Logger.log("CMPP3Submit.isValid : service_id length exceed !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.feeUserType < 0 || this.feeUserType > 3) {
                Logger.log("CMPP3Submit.isValid : invalid fee_user_type !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            // Fee user types 1 and 2 must not carry a fee id, though null or empty is fine. Type 3
            // requires a non-empty one, and type 0 accepts either.
            if ((this.feeUserType == 1 || this.feeUserType == 2) && this.feeTerminalId != null && this.feeTerminalId.length() > 0) {
                Logger.log("CMPP3Submit.isValid : fee_terminal_id is not null !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.feeUserType == 3 && (this.feeTerminalId == null || this.feeTerminalId.length() == 0)) {
                Logger.log("CMPP3Submit.isValid : null fee_terminal_id !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.feeTerminalId != null && this.feeTerminalId.length() > 32) {
                Logger.log("CMPP3Submit.isValid : fee_terminal_id length exceed !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.feeTerminalType != 0 && this.feeTerminalType != 1) {
                Logger.log("CMPP3Submit.isValid : invalid fee_terminal_type !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.msgFmt != 0 && this.msgFmt != 3 && this.msgFmt != 4 && this.msgFmt != 8 && this.msgFmt != 15) {
                Logger.log("CMPP3Submit.isValid : msg_fmt not defined in CMPP !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.msgSrc != null && this.msgSrc.length() > 6) {
                Logger.log("CMPP3Submit.isValid : msg_src length exceed !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            // Unlike the other text fields, fee_type is mandatory and must be exactly two
            // characters.
            if (this.feeType == null || this.feeType.length() != 2) {
                Logger.log("CMPP3Submit.isValid : invalid fee_type !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.feeCode != null && this.feeCode.length() > 6) {
                Logger.log("CMPP3Submit.isValid : fee_code exceed !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            // Null, empty or exactly 16 characters are accepted, and the value is written into a
            // 17-byte field. The same rule applies to at_time below.
            if (this.validTime != null && this.validTime.length() != 16 && this.validTime.length() != 0) {
                Logger.log("CMPP3Submit.isValid : invalid valid_time !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.atTime != null && this.atTime.length() != 16 && this.atTime.length() != 0) {
                Logger.log("CMPP3Submit.isValid : invalid at_time !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.srcTerminalId != null && this.srcTerminalId.length() > 21) {
                Logger.log("CMPP3Submit.isValid : src_terminal_id length exceed !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            // Allows 1 to 99 recipients, and the array length must match that count exactly. The
            // loop below relies on this to index destTerminalIds without running past its end.
            if (this.destUsrTl <= 0 || this.destUsrTl >= 100) {
                Logger.log("CMPP3Submit.isValid : invalid dest_usr_tl or too much dest_usr_tl !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.destTerminalIds == null || this.destTerminalIds.length != this.destUsrTl) {
                Logger.log("CMPP3Submit.isValid : null dest_terminal_id or not according to dest_usr_tl !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.destTerminalType != 0 && this.destTerminalType != 1) {
                Logger.log("CMPP3Submit.isValid : invalid dest_terminal_type !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            for (int i = 0; i < this.destUsrTl; ++i) {
                if (this.destTerminalIds[i] != null && this.destTerminalIds[i].length() > 32) {
                    Logger.log("CMPP3Submit.isValid : dest_terminal_id length exceed !", 17179869184L, "CMPP_SUBMIT");
                    return false;
                }
            }
            // The length must be positive, at most 160 for format 0 and at most 140 for formats 8
            // and 15; every format must fit the one-byte length field written by encode.
            if (this.msgLength <= 0 || this.msgLength > 255 || (this.msgFmt == 0 && this.msgLength > 160) || ((this.msgFmt == 8 || this.msgFmt == 15) && this.msgLength > 140)) {
                Logger.log("CMPP3Submit.isValid : invalid msg_length !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            // The content array must hold exactly msgLength bytes. For example, msgFmt 8 with
            // msgLength 70 needs a 70-byte array.
            if (this.msgContent == null || this.msgContent.length != this.msgLength) {
                Logger.log("CMPP3Submit.isValid : invalid msg_content !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
            if (this.linkId != null && this.linkId.length() > 20) {
                Logger.log("CMPP3Submit.isValid : invalid link_id !", 17179869184L, "CMPP_SUBMIT");
                return false;
            }
        }
        else {
            Logger.log("CMPPSubmit3.isValid : invalid pk_total or pk_number !", 17179869184L, "CMPP_SUBMIT");
            return false;
        }
        return true;
    }
    
    /**
     * Writes the body fields in wire order. decodeBody reads them back in this same sequence, so
     * any field added, moved or resized here must change there too.
     */
    public final void encodeBody() throws PacketException {
        this.writeLong(this.msgId);
        this.writeByte(this.packTotal);
        this.writeByte(this.packNumber);
        this.writeByte(this.registeredDelivery);
        this.writeByte((byte)this.msgLevel);
        this.writeFixedString(this.serviceId, 10);
        this.writeByte(this.feeUserType);
        // terminal type 1 ids go through TextCodec instead of as fixed-length text
        if (this.feeTerminalType == 1) {
            this.writeBytes(TextCodec.encode(this.feeTerminalId));
        }
        else {
            this.writeFixedString(this.feeTerminalId, 32);
        }
        this.writeByte(this.feeTerminalType);
        this.writeByte(this.tpPid);
        this.writeByte(this.tpUdhi);
        this.writeByte(this.msgFmt);
        this.writeFixedString(this.msgSrc, 6);
        this.writeFixedString(this.feeType, 2);
        this.writeFixedString(this.feeCode, 6);
        this.writeFixedString(this.validTime, 17);
        this.writeFixedString(this.atTime, 17);
        this.writeFixedString(this.srcTerminalId, 21);
        // The count byte comes first, then one id per recipient, then the single type byte shared
        // by all of them.
        this.writeByte(this.destUsrTl);
        for (int i = 0; i < this.destUsrTl; ++i) {
            if (this.destTerminalType == 1) {
                this.writeBytes(TextCodec.encode(this.destTerminalIds[i]));
            }
            else {
                this.writeFixedString(this.destTerminalIds[i], 32);
            }
        }
        this.writeByte(this.destTerminalType);
        // The cast keeps only the low 8 bits, so lengths round-trip only from 0 to 255; isValid
        // caps every format at 255 or less.
        this.writeByte((byte)this.msgLength);
        this.writeBytes(this.msgContent);
        // Link id is the last field of the body, in a 20-byte field that matches the length cap in
        // isValid.
        this.writeFixedString(this.linkId, 20);
    }
    
    /**
     * Mirrors encodeBody field by field. msgLevel and msgLength are read unsigned, so a byte
     * written from a value up to 255 comes back unchanged.
     */
    public final void decodeBody() throws PacketException {
        this.msgId = this.readLong();
        this.packTotal = this.readByte();
        this.packNumber = this.readByte();
        this.registeredDelivery = this.readByte();
        this.msgLevel = this.readUnsignedByte();
        this.serviceId = this.readFixedString(10);
        this.feeUserType = this.readByte();
        // Shared index: it scans the fee id here and later drives both recipient loops.
        int i = 0;
        // Reads a fixed 32-byte slot before the type byte that follows it is known.
        final byte[] bt = this.readBytes(32);
        this.feeTerminalType = this.readByte();
        if (this.feeTerminalType == 1) {
            this.feeTerminalId = TextCodec.decode(bt);
        }
        else {
            // the id ends at the first NUL byte
            for (i = 0; i < bt.length && bt[i] != 0; ++i) {}
            // An all-NUL slot leaves feeTerminalId as it was instead of setting an empty string.
            // Recipient ids below become "" in that case.
            if (i > 0) {
                // Uses the platform default charset. For example, bytes '1','3','8',0,... give
                // "138".
                this.feeTerminalId = new String(bt, 0, i);
            }
        }
        this.tpPid = this.readByte();
        this.tpUdhi = this.readByte();
        this.msgFmt = this.readByte();
        this.msgSrc = this.readFixedString(6);
        this.feeType = this.readFixedString(2);
        this.feeCode = this.readFixedString(6);
        this.validTime = this.readFixedString(17);
        this.atTime = this.readFixedString(17);
        this.srcTerminalId = this.readFixedString(21);
        // This count sizes both the id array and the number of 32-byte slots read next.
        this.destUsrTl = this.readByte();
        this.destTerminalIds = new String[this.destUsrTl];
        // Raw ids first, as for the fee id: the type byte that says how to decode them follows.
        final byte[][] ids = new byte[this.destUsrTl][];
        for (i = 0; i < this.destUsrTl; ++i) {
            ids[i] = this.readBytes(32);
        }
        this.destTerminalType = this.readByte();
        for (i = 0; i < this.destUsrTl; ++i) {
            if (this.destTerminalType == 1) {
                this.destTerminalIds[i] = TextCodec.decode(ids[i]);
            }
            else {
                int n;
                // Stops at the first NUL, or at the slot end if there is none, so a full 32-byte
                // id is kept whole.
                for (n = 0; n < ids[i].length && ids[i][n] != 0; ++n) {}
                this.destTerminalIds[i] = new String(ids[i], 0, n);
            }
        }
        // Reads 0 to 255 and then takes exactly that many content bytes, with link_id after them.
        this.msgLength = this.readUnsignedByte();
        this.msgContent = this.readBytes(this.msgLength);
        this.linkId = this.readFixedString(20);
    }
    
    /**
     * Appends the three fields of this class after the superclass data. readExternal must read
     * them back in the same order: fee type, destination type, then link id.
     */
    public final void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeByte(this.feeTerminalType);
        out.writeByte(this.destTerminalType);
        ObjectSerializer.write(out, this.linkId);
    }
    
    /**
     * Must stay in step with writeExternal, since the stream carries no field names.
     */
    public final void readExternal(final ObjectInput in) throws IOException {
        super.readExternal(in);
        this.feeTerminalType = in.readByte();
        this.destTerminalType = in.readByte();
        this.linkId = (String)Deserializer.read(in);
    }
    
    /**
     * Builds the whole listing in one buffer and prints it with a single call, one tab-indented
     * name = value line per field. Coded fields are followed by a readable name from helper
     * lookups in parentheses.
     */
    public final void dump(final PrintWriter out) {
        final StringBuffer sb = new StringBuffer();
        sb.append("CMPP3Submit.dump : show parameters !").append(Constants.NEWLINE);
        sb.append("\tmsg_id = 0x").append(Hex.toHex(this.msgId)).append(Constants.NEWLINE);
        sb.append("\tpk_total = ").append(this.packTotal).append(Constants.NEWLINE);
        sb.append("\tpk_number = ").append(this.packNumber).append(Constants.NEWLINE);
        sb.append("\tregistered_delivery = ").append(this.registeredDelivery).append(" (").append(RegisteredDelivery.describe(this.registeredDelivery)).append(")").append(Constants.NEWLINE);
        sb.append("\tservice_id = \"").append(this.serviceId).append("\"").append(Constants.NEWLINE);
        sb.append("\tfee_user_type = 0x").append(Hex.toHex(this.feeUserType)).append(" (").append(FeeUserType.describe(this.feeUserType)).append(")").append(Constants.NEWLINE);
        sb.append("\tfee_terminal_id = \"").append(this.feeTerminalId).append("\"").append(Constants.NEWLINE);
        sb.append("\tfee_terminal_type = ").append(this.feeTerminalType).append(" (").append(TerminalType.typeName(this.feeTerminalType)).append(")").append(Constants.NEWLINE);
        sb.append("\ttp_pid = 0x").append(Hex.toHex(this.tpPid)).append(Constants.NEWLINE);
        sb.append("\ttp_udhi = 0x").append(Hex.toHex(this.tpUdhi)).append(Constants.NEWLINE);
        sb.append("\tmsg_fmt = ").append(this.msgFmt).append(" (").append(Encoding.encodingName(this.msgFmt)).append(")").append(Constants.NEWLINE);
        sb.append("\tmsg_src = \"").append(this.msgSrc).append("\"").append(Constants.NEWLINE);
        sb.append("\tfee_type = \"").append(this.feeType).append("\"").append(" (").append(FeeType.feeTypeName(this.feeType)).append(")").append(Constants.NEWLINE);
        sb.append("\tfee_code = \"").append(this.feeCode).append("\"").append(Constants.NEWLINE);
        sb.append("\tvalid_time = \"").append(this.validTime).append("\"").append(Constants.NEWLINE);
        sb.append("\tat_time = \"").append(this.atTime).append("\"").append(Constants.NEWLINE);
        sb.append("\tsrc_terminal_id = \"").append(this.srcTerminalId).append("\"").append(Constants.NEWLINE);
        sb.append("\tdest_usr_tl = ").append(this.destUsrTl).append(Constants.NEWLINE);
        // Indexes destTerminalIds up to destUsrTl, so the array must hold at least that many
        // entries.
        for (int i = 0; i < this.destUsrTl; ++i) {
            sb.append("\tdest_terminal_id[").append(i).append("] = \"").append(this.destTerminalIds[i]).append("\"").append(Constants.NEWLINE);
        }
        sb.append("\tdest_terminal_type = ").append(this.destTerminalType).append(" (").append(TerminalType.typeName(this.destTerminalType)).append(")").append(Constants.NEWLINE);
        sb.append("\tmsg_length = ").append(this.msgLength).append(Constants.NEWLINE);
        // Content is shown as hex rather than text because its encoding depends on msgFmt.
        sb.append("\tmsg_content = 0x").append(Hex.toHex(this.msgContent)).append(Constants.NEWLINE);
        sb.append("\tlink_id = \"").append(this.linkId).append("\"").append(Constants.NEWLINE);
        out.print(sb.toString());
    }
}
