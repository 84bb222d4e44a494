/*
 * Wraps an ICMP packet as an echo request and gives it a labelled dump.
 */
package com.zalrelia.icmp;

import java.io.PrintWriter;

/**
 * ICMP echo request (type 8).
 */
public final class IcmpEchoRequest extends IcmpEcho {

    public IcmpEchoRequest(IcmpPacket packet) {
        super(packet);
    }

    public final void dump(PrintWriter out) {
        // Inherited fields print first, then output under the IcmpEchoRequest prefix.
        super.dump(out);
        dumpWithPrefix("IcmpEchoRequest", out);
    }
}
