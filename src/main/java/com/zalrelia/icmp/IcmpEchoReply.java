/*
 * Wraps an ICMP packet as an echo reply and gives it a labelled dump.
 */
package com.zalrelia.icmp;

import java.io.PrintWriter;

/**
 * ICMP echo reply (type 0).
 */
public final class IcmpEchoReply extends IcmpEcho {

    public IcmpEchoReply(IcmpPacket packet) {
        super(packet);
    }

    public final void dump(PrintWriter out) {
        // Inherited fields print first, then output under the IcmpEchoReply prefix.
        super.dump(out);
        dumpWithPrefix("IcmpEchoReply", out);
    }
}
