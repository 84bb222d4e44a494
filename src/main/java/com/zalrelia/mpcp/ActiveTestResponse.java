/*
 * Answers an MPCP active test with a header-only packet, so body encoding, decoding and dump have
 * nothing to process.
 */
package com.zalrelia.mpcp;

import java.io.PrintWriter;

/**
 * MPCP active test response (0x80000008), with an empty body.
 */
public final class ActiveTestResponse extends MPCPPacket {

    public ActiveTestResponse() {
        // -2147483640 is 0x80000008 as a signed int: the active test id 8 with response bit 31
        // set.
        super(-2147483640, 0);
    }

    public ActiveTestResponse(final int sequence) {
        super(-2147483640, sequence);
    }

    public final void encodeBody() {
    }

    public final void decodeBody() {
    }

    public final void dump(PrintWriter out) {
        out.println("MPCPActiveTestResponse.dump : no parameters !");
    }
}
