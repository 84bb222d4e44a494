/*
 * Carries an MPCP bind between the packet stream, the queue form and the logs. encodeBody and
 * decodeBody write and read the body fields in one fixed order. writeExternal and readExternal
 * carry the same fields after the base packet's own state. isValid checks the two length limits
 * before deferring to the base check, and dump renders every field as text.
 */
package com.zalrelia.mpcp;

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

/**
 * MPCP bind (command 1). Body: signature (4, the seed of the key), version (1), enterprise code
 * (null-terminated, at most 6 characters), address range (16, the key derived from the
 * signature), bind type (1: 0 transmitter, 1 receiver, 2 transceiver).
 */
public final class BindPacket extends MPCPPacket {

    public int signature;
    /**
     * Defaults to 18 on a new packet; decodeBody overwrites it with the byte received.
     */
    public byte version = 18;
    public String enterpriseCode;
    public byte[] addressRange;
    public byte bindType;

    /**
     * Command id 1 and a sequence of 0; unlike the response classes, there is no constructor that
     * takes a sequence.
     */
    public BindPacket() {
        super(1, 0);
    }

    /**
     * Runs the base cleanup first, then drops the string and array references.
     */
    public final void finalize() {
        super.finalize();
        this.enterpriseCode = null;
        this.addressRange = null;
    }

    /**
     * Checks stop at the first failure, which is the one logged. Example: enterprise code
     * "1234567" (7 characters) fails, while a null code passes this check.
     */
    public final boolean isValid() {
        if (null != this.enterpriseCode && this.enterpriseCode.length() > 6) {
            Logger.log("MPCPBind.isValid : invalid enterprise_code length !", 17179869184L, "MPCP_BIND");
            return false;
        }
        // decodeBody always reads 16 bytes.
        if (null == this.addressRange || this.addressRange.length != 16) {
            Logger.log("MPCPBind.isValid : invalid address_range length !", 17179869184L, "MPCP_BIND");
            return false;
        }
        return super.isValid();
    }

    /**
     * Must match decodeBody field by field. The address range goes into a 16-byte slot, the count
     * decodeBody reads back, which is why isValid asks for exactly 16 bytes.
     */
    public final void encodeBody() throws PacketException {
        writeInt(this.signature);
        writeByte(this.version);
        writeString(this.enterpriseCode, (byte) 0);
        writeFixedBytes(16, this.addressRange);
        writeByte(this.bindType);
    }

    /**
     * A zero byte ends the enterprise code, so on the wire it takes its characters plus one.
     */
    public final void decodeBody() throws PacketException {
        this.signature = readInt();
        this.version = readByte();
        this.enterpriseCode = readString((byte) 0);
        this.addressRange = readBytes(16);
        this.bindType = readByte();
    }

    /**
     * Writes after the base fields; readExternal must read the same fields with the same types in
     * the same order.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(this.signature);
        out.writeByte(this.version);
        ObjectSerializer.write(out, this.enterpriseCode);
        ObjectSerializer.write(out, this.addressRange);
        out.writeByte(this.bindType);
    }

    public final void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        this.signature = in.readInt();
        this.version = in.readByte();
        this.enterpriseCode = (String) Deserializer.read(in);
        this.addressRange = (byte[]) Deserializer.read(in);
        this.bindType = in.readByte();
    }

    /**
     * Builds the whole text in one buffer and prints it with a single call, so the lines of one
     * packet stay together in the writer's output.
     */
    public final void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("MPCPBind.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        sb.append("\tsignature = ").append(this.signature).append(Constants.LINE_SEPARATOR);
        sb.append("\tversion = 0x").append(Hex.toHex(this.version)).append(Constants.LINE_SEPARATOR);
        sb.append("\tenterprise_code = \"").append(this.enterpriseCode).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\taddress_range = 0x").append(Hex.toHex(this.addressRange)).append(Constants.LINE_SEPARATOR);
        sb.append("\tbind_type = ").append(this.bindType).append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }
}
