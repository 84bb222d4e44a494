package com.zalrelia.mpcp;

import java.io.PrintWriter;

/**
 * MPCP active test (sent as the enquire of a session; its timeout is -1), with an empty body.
 */
public final class SessionRequestPacket extends MPCPPacket {

    public SessionRequestPacket() {
        super(8, 0);
    }

    /**
     * Nothing to write or read, because the body is empty.
     */
    public final void encodeBody() {
    }

    public final void decodeBody() {
    }

    public final void dump(PrintWriter out) {
        out.println("MPCPActiveTest.dump : no parameters !");
    }
}
