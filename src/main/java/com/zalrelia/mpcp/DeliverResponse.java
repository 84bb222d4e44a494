package com.zalrelia.mpcp;

import java.io.PrintWriter;

/**
 * MPCP deliver response (0x80000004); the command status holds the result, with an empty body.
 */
public final class DeliverResponse extends MPCPPacket {

    public DeliverResponse() {
        super(-2147483644, 0);
    }

    public DeliverResponse(final int sequence) {
        super(-2147483644, sequence);
    }

    /**
     * Nothing to write or read, because the body is empty.
     */
    public final void encodeBody() {
    }

    public final void decodeBody() {
    }

    public final void dump(PrintWriter out) {
        out.println("MPCPDeliverResponse.dump : no parameters !");
    }
}
