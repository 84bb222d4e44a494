/*
 * Models a deliver packet whose body has two layouts, chosen by bit 0 of message_mode. With the
 * bit set, the body carries a status report (submit id, status, submit time and done time);
 * otherwise it carries a raw short message of sm_length bytes. isValid, encodeBody, decodeBody and
 * dump each test that same bit, so all four must stay in step when a layout changes. encodeBody
 * and decodeBody write and read the fields in one fixed order through the buffer methods inherited
 * from MPCPPacket. writeExternal and readExternal keep every field from both layouts in a separate
 * Java externalization form.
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

public final class MPCPDeliver extends MPCPPacket {

    public String messageId;
    public String sourceAddress;
    public String destinationAddress;
    public String serviceType;
    public byte protocolId;
    public byte messageMode;
    public byte priority;
    public byte dataCoding;
    /**
     * Held as an int but sent as one byte, so only 0 to 255 survive a wire round trip; 300 goes
     * out as 44 and is read back as 44.
     */
    public int smLength;

    /**
     * Used only when bit 0 of message_mode is clear; the four report strings below are used only
     * when it is set.
     */
    public byte[] shortMessage;
    public String submitId;
    public String status;
    public String submitTime;
    public String doneTime;

    public MPCPDeliver() {
        super(4, 0);
    }

    public MPCPDeliver(MPCPPacket parent) {
        super(parent);
    }

    /**
     * Drops the references held by every string and array field after the parent's finalize has
     * run; primitive fields keep their values.
     */
    public final void finalize() {
        super.finalize();

        this.messageId = null;
        this.sourceAddress = null;
        this.destinationAddress = null;
        this.serviceType = null;
        this.shortMessage = null;
        this.submitId = null;
        this.status = null;
        this.submitTime = null;
        this.doneTime = null;
    }

    /**
     * Checks run in order and stop at the first failure, logging one message; a null string skips
     * its length check, and the MPCPPacket command-id check runs only after every local check
     * passes.
     */
    public final boolean isValid() {
        if (null != this.destinationAddress && this.destinationAddress.length() >= 21) {
            Logger.log("MPCPDeliver.isValid : invalid destination_address !", 17179869184L, "MPCP_DELIVER");
            return false;
        }

        if (null != this.serviceType && this.serviceType.length() >= 11) {
            Logger.log("MPCPDeliver.isValid : invalid service_type !", 17179869184L, "MPCP_DELIVER");
            return false;
        }

        // Only codings 0, 3, 4, 8 and 15 are accepted.
        if (0 != this.dataCoding && 3 != this.dataCoding && 4 != this.dataCoding &&
                8 != this.dataCoding && 0x0f != this.dataCoding) {
            Logger.log("MPCPDeliver.isValid : data_coding is not defined in CMPP !", 17179869184L, "MPCP_DELIVER");
            return false;
        }

        if (null != this.sourceAddress && this.sourceAddress.length() >= 21) {
            Logger.log("MPCPDeliver.isValid : invalid source_address !", 17179869184L, "MPCP_DELIVER");
            return false;
        }

        // Limits message_mode to 0 or 1, so the bit 0 test below sees the whole value.
        if (this.messageMode < 0 || this.messageMode > 1) {
            Logger.log("MPCPDeliver.isValid : invalid message_mode !", 17179869184L, "MPCP_DELIVER");
            return false;
        }

        // bit 0 of message_mode selects the status report layout
        boolean state = ((messageMode & 0x01) == 0x01);
        // Report fields are capped at 64, 7, 12 and 12 characters; sm_length and short_message are
        // not checked in this branch.
        if (state) {
            if (null != this.submitId && this.submitId.length() > 64) {
                Logger.log("MPCPDeliver.isValid : invalid submit_id !", 17179869184L, "MPCP_DELIVER");
                return false;
            }

            if (null != this.status && this.status.length() > 7) {
                Logger.log("MPCPDeliver.isValid : invalid status !", 17179869184L, "MPCP_DELIVER");
                return false;
            }

            if (null != this.submitTime && this.submitTime.length() > 12) {
                Logger.log("MPCPDeliver.isValid : invalid submit_time !", 17179869184L, "MPCP_DELIVER");
                return false;
            }

            if (null != this.doneTime && this.doneTime.length() > 12) {
                Logger.log("MPCPDeliver.isValid : invalid done_time !", 17179869184L, "MPCP_DELIVER");
                return false;
            }
        } else {
            // Coding 0 caps at 160, codings 8 and 15 at 140; every coding must fit the
            // one-byte length field.
            if (this.smLength < 0 || this.smLength > 255 ||
                    (0 == this.dataCoding && this.smLength > 160) ||
                    ((8 == this.dataCoding || 0x0f == this.dataCoding) && this.smLength > 140)) {
                Logger.log("MPCPDeliver.isValid : invalid sm_length !", 17179869184L, "MPCP_DELIVER");
                return false;
            }

            // A null short_message passes here, but a non-null one must be exactly sm_length
            // bytes; sm_length 10 with an 11-byte array fails.
            if (null != this.shortMessage && this.shortMessage.length != this.smLength) {
                Logger.log("MPCPDeliver.isValid : invalid short_message !", 17179869184L, "MPCP_DELIVER");
                return false;
            }

        }

        return super.isValid();
    }

    public final void encodeBody() throws PacketException {

        // Fields go out in the order decodeBody reads them back: four strings, five single bytes,
        // then the branch picked by bit 0.
        writeString(this.messageId, (byte) 0);

        writeString(this.sourceAddress, (byte) 0);

        writeString(this.destinationAddress, (byte) 0);

        writeString(this.serviceType, (byte) 0);

        writeByte(this.protocolId);

        writeByte(this.messageMode);

        writeByte(this.priority);

        writeByte(this.dataCoding);

        // The cast keeps only the low eight bits, and decodeBody reads the byte back unsigned, so
        // 200 goes out as the byte -56 and returns as 200.
        writeByte((byte) this.smLength);

        boolean state = ((messageMode & 0x01) == 0x01);
        if (state) {
            // The first three report strings are written with a second argument of 9 and the last
            // with 0, matching decodeBody; the length byte is still sent, but no short message
            // follows it.
            writeString(this.submitId, (byte) 9);

            writeString(this.status, (byte) 9);

            writeString(this.submitTime, (byte) 9);

            writeString(this.doneTime, (byte) 0);
        } else {
            // The receiver reads exactly sm_length bytes here, so a shortMessage of a different
            // length leaves the two sides out of step; isValid rejects that case.
            writeBytes(this.shortMessage);
        }

    }

    public final void decodeBody() throws PacketException {
        this.messageId = readString((byte) 0);

        this.sourceAddress = readString((byte) 0);

        this.destinationAddress = readString((byte) 0);

        this.serviceType = readString((byte) 0);

        this.protocolId = readByte();

        this.messageMode = readByte();

        this.priority = readByte();

        this.dataCoding = readByte();

        // Read unsigned so that lengths from 128 to 255 come back positive instead of negative.
        this.smLength = readUnsignedByte();

        // The mode byte decoded above picks the layout, so messageMode must be read before this
        // branch.
        boolean state = ((messageMode & 0x01) == 0x01);
        if (state) {
            this.submitId = readString((byte) 9);

            this.status = readString((byte) 9);

            this.submitTime = readString((byte) 9);

            this.doneTime = readString((byte) 0);
        } else {
            // The count comes from the length byte, so it lies between 0 and 255.
            this.shortMessage = readBytes(this.smLength);
        }

    }


    /**
     * Unlike the wire form, every field of both layouts is written whatever the mode, and
     * sm_length is written as a full int, so no value is narrowed.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        ObjectSerializer.write(out, this.messageId);

        ObjectSerializer.write(out, this.sourceAddress);

        ObjectSerializer.write(out, this.destinationAddress);

        ObjectSerializer.write(out, this.serviceType);

        out.writeByte(this.protocolId);

        out.writeByte(this.messageMode);

        out.writeByte(this.priority);

        out.writeByte(this.dataCoding);

        out.writeInt(this.smLength);

        ObjectSerializer.write(out, this.submitId);

        ObjectSerializer.write(out, this.status);

        ObjectSerializer.write(out, this.submitTime);

        ObjectSerializer.write(out, this.doneTime);

        ObjectSerializer.write(out, this.shortMessage);

    }

    /**
     * Must read in exactly the order writeExternal writes, after the parent's fields; the casts
     * expect each slot to hold a String or a byte array.
     */
    public final void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);

        this.messageId = (String) Deserializer.read(in);

        this.sourceAddress = (String) Deserializer.read(in);

        this.destinationAddress = (String) Deserializer.read(in);

        this.serviceType = (String) Deserializer.read(in);

        this.protocolId = in.readByte();

        this.messageMode = in.readByte();

        this.priority = in.readByte();

        this.dataCoding = in.readByte();

        this.smLength = in.readInt();

        this.submitId = (String) Deserializer.read(in);

        this.status = (String) Deserializer.read(in);

        this.submitTime = (String) Deserializer.read(in);

        this.doneTime = (String) Deserializer.read(in);

        this.shortMessage = (byte[]) Deserializer.read(in);
    }

    public final void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("MPCPDeliver.dump : show parameters !").append(Constants.LINE_SEPARATOR);

        sb.append("\tmessage_id = \"").append(this.messageId).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tsource_address = \"").append(this.sourceAddress).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tdestination_address = \"").append(this.destinationAddress).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tservice_type = \"").append(this.serviceType).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tprotocol_id = 0x").append(Hex.toHex(this.protocolId)).append(Constants.LINE_SEPARATOR);
        sb.append("\tmessage_mode = 0x").append(Hex.toHex(this.messageMode)).append(Constants.LINE_SEPARATOR);
        sb.append("\tpriority = 0x").append(Hex.toHex(this.priority)).append(Constants.LINE_SEPARATOR);
        // The coding is printed both as a number and as the name SmsCharsetType gives for it.
        sb.append("\tdata_coding = ").append(this.dataCoding).append(" (")
                .append(SmsCharsetType.nameOf(this.dataCoding)).append(")").append(Constants.LINE_SEPARATOR);
        sb.append("\tsm_length = ").append(this.smLength).append(Constants.LINE_SEPARATOR);

        // Dumps only the fields of the layout that bit 0 selects.
        boolean state = ((messageMode & 0x01) == 0x01);
        if (state) {
            sb.append("\tsubmit_id = 0x").append(this.submitId).append(Constants.LINE_SEPARATOR);
            sb.append("\tstatus = \"").append(this.status).append("\"").append(Constants.LINE_SEPARATOR);
            sb.append("\tsubmit_time = \"").append(this.submitTime).append("\"").append(Constants.LINE_SEPARATOR);
            sb.append("\tdone_time = \"").append(this.doneTime).append("\"").append(Constants.LINE_SEPARATOR);
        } else {
            sb.append("\tshort_message = 0x").append(Hex.toHex(this.shortMessage)).append(Constants.LINE_SEPARATOR);
        }

        out.print(sb.toString());
    }

}
