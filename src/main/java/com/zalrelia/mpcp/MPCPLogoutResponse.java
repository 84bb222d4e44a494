/*
 * A logout response whose body is empty: encodeBody and decodeBody do nothing, so only what the
 * MPCPPacket constructors set is carried.
 */
package com.zalrelia.mpcp;

import java.io.PrintWriter;

public final class MPCPLogoutResponse extends MPCPPacket {

    public MPCPLogoutResponse() {
        super(-2147483646, 0);
    }

    public MPCPLogoutResponse(final int commandStatus) {
        super(-2147483646, commandStatus);
    }

    public MPCPLogoutResponse(MPCPPacket parent) {
        super(parent);
    }

    public final void encodeBody() {
    }

    public final void decodeBody() {
    }

    public final void dump(PrintWriter out) {
        out.println("MPCPLogoutResponse.dump : no parameters !");
    }
}
