/*
 * Carries the MPCP bind response, a one-byte version and a 16-byte address range. The wire form,
 * the queue form and the log dump each move these two fields in the same order.
 */
package com.zalrelia.mpcp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * MPCP bind response (0x80000001); the command status holds the result (0, 16, 17, 20). Body:
 * version (1), address range (16).
 */
public final class BindResponsePacket extends MPCPPacket {

    /**
     * Defaults to 18; decodeBody replaces it with the byte received.
     */
    public byte version = 18;
    public byte[] addressRange;

    public BindResponsePacket() {
        super(-2147483647, 0);
    }

    /**
     * Builds the response with a given sequence number; the no-argument form uses 0.
     */
    public BindResponsePacket(final int sequence) {
        super(-2147483647, sequence);
    }

    public final void finalize() {
        super.finalize();
        this.addressRange = null;
    }

    /**
     * The body is 17 bytes: the version byte, then the 16-byte range slot that decodeBody reads
     * back.
     */
    public final void encodeBody() throws PacketException {
        writeByte(this.version);
        writeFixedBytes(16, this.addressRange);
    }

    public final void decodeBody() throws PacketException {
        this.version = readByte();
        this.addressRange = readBytes(16);
    }

    public final void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeByte(this.version);
        ObjectSerializer.write(out, this.addressRange);
    }

    /**
     * Reads in the order writeExternal writes: base state, version, then the range array.
     */
    public final void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        this.version = in.readByte();
        this.addressRange = (byte[]) Deserializer.read(in);
    }

    public final void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("MPCPBindResponse.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        sb.append("\tversion = 0x").append(Hex.toHex(this.version)).append(Constants.LINE_SEPARATOR);
        sb.append("\taddress_range = 0x").append(Hex.toHex(this.addressRange)).append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }
}
