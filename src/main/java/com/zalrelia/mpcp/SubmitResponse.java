/*
 * Carries the MPCP submit response, whose body is only the null-terminated message id. encodeBody
 * and decodeBody handle the wire form, writeExternal and readExternal the queue form after the
 * base packet state, and dump the log text.
 */
package com.zalrelia.mpcp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * MPCP submit response (0x80000003); the command status holds the result. Body: the message id
 * the center gave the submit, null-terminated.
 */
public final class SubmitResponse extends MPCPPacket {

    /**
     * Set by decodeBody from the text before the terminating zero byte.
     */
    public String messageId;

    public SubmitResponse() {
        super(-2147483645, 0);
    }

    /**
     * Builds the response with a given sequence number; the no-argument form uses 0.
     */
    public SubmitResponse(final int sequence) {
        super(-2147483645, sequence);
    }

    public final void finalize() {
        super.finalize();
        this.messageId = null;
    }

    public final void encodeBody() throws PacketException {
        writeString(this.messageId, (byte) 0);
    }

    public final void decodeBody() throws PacketException {
        this.messageId = readString((byte) 0);
    }

    /**
     * readExternal must read back the base state and then this one string, in this order.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ObjectSerializer.write(out, this.messageId);
    }

    public final void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        this.messageId = (String) Deserializer.read(in);
    }

    public final void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("MPCPSubmitResponse.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        sb.append("\tmessage_id = \"").append(this.messageId).append("\"").append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }
}
