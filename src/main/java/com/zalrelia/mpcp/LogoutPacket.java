/*
 * Requests an MPCP logout, command id 2, as a header-only packet: the constructor passes sequence
 * 0 and the body methods do nothing.
 */
package com.zalrelia.mpcp;

import java.io.PrintWriter;

/**
 * MPCP logout, with an empty body.
 */
public final class LogoutPacket extends MPCPPacket {

    public LogoutPacket() {
        super(2, 0);
    }

    public final void encodeBody() {
    }

    public final void decodeBody() {
    }

    public final void dump(PrintWriter out) {
        out.println("MPCPLogout.dump : no parameters !");
    }
}
