/*
 * Carries one MPCP submit between the wire, the queue form and the logs. isValid checks the fields
 * in body order and logs the first bad one before deferring to the base check. encodeBody and
 * decodeBody move the body in one fixed order, with the inherited index in the priority byte, and
 * decodeBody rejects a body whose closing byte is not zero. writeExternal and readExternal carry
 * the same fields after the base state, and dump renders them, naming the coding.
 */
package com.zalrelia.mpcp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * MPCP submit (command 3), one destination per submit. Body, in this order: service_type,
 * fee_type (1), fee_code (4), fixed_fee (4), protocol_id (1), flags (1: bit 0 report, bit 1
 * charged, bit 3 UDHI, high nibble free), priority (1, the packet's queue index), schedule_time,
 * expire_time (16 characters or empty), payer_type (1: 0 destination, 1 source, 2 SP, 3 payer
 * address), payer_address, source_address, destination_address, message_coding (1: 0, 3, 4, 8 or
 * 15), message_length (1), the message, and a closing zero byte. Strings are null-terminated.
 */
public final class MpcpSubmitMessage extends MPCPPacket {

    public String serviceType;
    /**
     * Defaults to 1, inside the 0 to 5 range that isValid accepts.
     */
    public byte feeType = 1;
    public int feeCode;
    public int fixedFee;
    public byte protocolId;
    /**
     * isValid does not look inside this byte, so any value is written as given.
     */
    public byte flags;
    public String scheduleTime;
    public String expireTime;
    public byte payerType;
    public String payerAddress;
    public String sourceAddress;
    public String destinationAddress;
    public byte messageCoding;
    /**
     * Held as an int so that the unsigned wire byte fits; decodeBody yields 0 to 255.
     */
    public int messageLength;
    /**
     * Must hold exactly messageLength bytes for isValid to pass.
     */
    public byte[] shortMessage;

    public MpcpSubmitMessage() {
        super(3, 0);
    }

    /**
     * Runs the base cleanup first, then drops every reference field; the primitive fields keep
     * their values.
     */
    public final void finalize() {
        super.finalize();
        this.serviceType = null;
        this.scheduleTime = null;
        this.expireTime = null;
        this.payerAddress = null;
        this.sourceAddress = null;
        this.destinationAddress = null;
        this.shortMessage = null;
    }

    /**
     * The checks stop at the first failing field, which is the one logged.
     */
    public final boolean isValid() {
        // index is the inherited queue index, sent as the priority. Only 0 to 9 pass, so after
        // isValid it fits the one byte that encodeBody writes.
        if (this.index < 0 || this.index > 9) {
            Logger.log("MPCPSubmit.isValid : invalid priority !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        // A null service type passes; more than 10 characters fails.
        if (null != this.serviceType && this.serviceType.length() > 10) {
            Logger.log("MPCPSubmit.isValid : invalid service_type !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        // Byte fields are signed, so a wire value of 0x80 or above reads as negative and fails
        // here.
        if (this.feeType < 0 || this.feeType > 5) {
            Logger.log("MPCPSubmit.isValid : invalid fee_type !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        if (this.payerType < 0 || this.payerType > 3) {
            Logger.log("MPCPSubmit.isValid : invalid payer_type !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        // Null and "" both pass as absent times; anything else must be exactly 16 characters, so a
        // 14-character time fails.
        if ((null != this.scheduleTime && this.scheduleTime.length() != 0 && this.scheduleTime.length() != 16) ||
                (null != this.expireTime && this.expireTime.length() != 0 && this.expireTime.length() != 16)) {
            Logger.log("MPCPSubmit.isValid : invalid schedule_time or expire_time !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        // The source address may be null or empty, but the destination below must have 1 to 20
        // characters.
        if (null != this.sourceAddress && this.sourceAddress.length() > 20) {
            Logger.log("MPCPSubmit.isValid : invalid source_address !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        if (null == this.destinationAddress || this.destinationAddress.length() == 0 ||
                this.destinationAddress.length() > 20) {
            Logger.log("MPCPSubmit.isValid : invalid destination_address !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        // This check comes before the length check below, whose caps depend on the coding.
        if (0 != this.messageCoding && 3 != this.messageCoding && 4 != this.messageCoding &&
                8 != this.messageCoding && 0x0f != this.messageCoding) {
            Logger.log("MPCPSubmit.isValid : message_coding is not defined in MPCP !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        // Coding 0 caps at 160, codings 8 and 15 at 140.
        if (this.messageLength <= 0 || this.messageLength > 255 || (0 == this.messageCoding && this.messageLength > 160) ||
                ((8 == this.messageCoding || 0x0f == this.messageCoding) && this.messageLength > 140)) {
            // Codings 3 and 4 are bounded only by the 255 of the one-byte length. Example: coding
            // 8 with length 141 is logged here, while coding 4 with length 200 passes.
            Logger.log("MPCPSubmit.isValid : invalid message_length !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        // Example: messageLength 5 with a 4-byte array fails, and so does a null array.
        if (null == this.shortMessage || this.shortMessage.length != this.messageLength) {
            Logger.log("MPCPSubmit.isValid : invalid short_message !", 17179869184L, "MPCP_SUBMIT");
            return false;
        }
        return super.isValid();
    }

    /**
     * Must stay in step with decodeBody field by field; the priority goes in the slot right after
     * flags.
     */
    public final void encodeBody() throws PacketException {
        writeString(this.serviceType, (byte) 0);
        writeByte(this.feeType);
        writeInt(this.feeCode);
        writeInt(this.fixedFee);
        writeByte(this.protocolId);
        writeByte(this.flags);
        // Writes index as one byte; within isValid's 0 to 9 range it keeps its value.
        writeByte(this.index);
        writeString(this.scheduleTime, (byte) 0);
        writeString(this.expireTime, (byte) 0);
        writeByte(this.payerType);
        writeString(this.payerAddress, (byte) 0);
        writeString(this.sourceAddress, (byte) 0);
        writeString(this.destinationAddress, (byte) 0);
        writeByte(this.messageCoding);
        // one byte, read back unsigned
        writeByte(this.messageLength);
        // The message bytes carry no terminator of their own; the length byte before them tells
        // the reader how many to take.
        writeBytes(this.shortMessage);
        // Closing zero byte that decodeBody checks.
        writeByte(0);
    }

    public final void decodeBody() throws PacketException {
        this.serviceType = readString((byte) 0);
        this.feeType = readByte();
        this.feeCode = readInt();
        this.fixedFee = readInt();
        this.protocolId = readByte();
        this.flags = readByte();
        // An unsigned read, so a byte such as 0xC8 becomes 200, not -56; isValid then decides
        // whether it is in range.
        this.index = readUnsignedByte();
        this.scheduleTime = readString((byte) 0);
        this.expireTime = readString((byte) 0);
        this.payerType = readByte();
        this.payerAddress = readString((byte) 0);
        this.sourceAddress = readString((byte) 0);
        this.destinationAddress = readString((byte) 0);
        this.messageCoding = readByte();
        // Example: a length byte of 0xC8 gives 200, so the next 200 bytes are taken as the
        // message.
        this.messageLength = readUnsignedByte();
        this.shortMessage = readBytes(this.messageLength);
        // The byte after the message must be zero; any other value throws a PacketException that
        // names it.
        byte end = readByte();
        if (end != 0) {
            throw new PacketException("invalid end(" + end + ") of short message");
        }
    }

    /**
     * The queue form carries every field; the priority travels as the base index.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ObjectSerializer.write(out, this.serviceType);
        out.writeByte(this.feeType);
        out.writeInt(this.feeCode);
        out.writeInt(this.fixedFee);
        out.writeByte(this.protocolId);
        out.writeByte(this.flags);
        ObjectSerializer.write(out, this.scheduleTime);
        ObjectSerializer.write(out, this.expireTime);
        out.writeByte(this.payerType);
        ObjectSerializer.write(out, this.payerAddress);
        ObjectSerializer.write(out, this.sourceAddress);
        ObjectSerializer.write(out, this.destinationAddress);
        out.writeByte(this.messageCoding);
        // Here the length goes as a full int, not as one byte as on the wire.
        out.writeInt(this.messageLength);
        ObjectSerializer.write(out, this.shortMessage);
    }

    /**
     * Reads back in writeExternal's order and types; the priority comes back with the base state.
     */
    public final void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        this.serviceType = (String) Deserializer.read(in);
        this.feeType = in.readByte();
        this.feeCode = in.readInt();
        this.fixedFee = in.readInt();
        this.protocolId = in.readByte();
        this.flags = in.readByte();
        this.scheduleTime = (String) Deserializer.read(in);
        this.expireTime = (String) Deserializer.read(in);
        this.payerType = in.readByte();
        this.payerAddress = (String) Deserializer.read(in);
        this.sourceAddress = (String) Deserializer.read(in);
        this.destinationAddress = (String) Deserializer.read(in);
        this.messageCoding = in.readByte();
        this.messageLength = in.readInt();
        this.shortMessage = (byte[]) Deserializer.read(in);
    }

    public final void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("MPCPSubmit.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        sb.append("\tservice_type = \"").append(this.serviceType).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tfee_type = ").append(this.feeType).append(Constants.LINE_SEPARATOR);
        sb.append("\tfee_code = ").append(this.feeCode).append(Constants.LINE_SEPARATOR);
        sb.append("\tfixed_fee = ").append(this.fixedFee).append(Constants.LINE_SEPARATOR);
        sb.append("\tprotocol_id = 0x").append(Hex.toHex(this.protocolId)).append(Constants.LINE_SEPARATOR);
        sb.append("\tflags = 0x").append(Hex.toHex(this.flags)).append(Constants.LINE_SEPARATOR);
        // Prints index under the name priority, matching its wire slot.
        sb.append("\tpriority = ").append(this.index).append(Constants.LINE_SEPARATOR);
        sb.append("\tschedule_time = \"").append(this.scheduleTime).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\texpire_time = \"").append(this.expireTime).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tpayer_type = ").append(this.payerType).append(Constants.LINE_SEPARATOR);
        sb.append("\tpayer_address = \"").append(this.payerAddress).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tsource_address = \"").append(this.sourceAddress).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tdestination_address = \"").append(this.destinationAddress).append("\"").append(Constants.LINE_SEPARATOR);
        // Adds the coding's name from SmsCharsetType after its number.
        sb.append("\tmessage_coding = ").append(this.messageCoding).append(" (")
                .append(SmsCharsetType.nameOf(this.messageCoding)).append(")").append(Constants.LINE_SEPARATOR);
        sb.append("\tmessage_length = ").append(this.messageLength).append(Constants.LINE_SEPARATOR);
        // The message is shown as hex, whatever its coding.
        sb.append("\tshort_message = 0x").append(Hex.toHex(this.shortMessage)).append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }
}
