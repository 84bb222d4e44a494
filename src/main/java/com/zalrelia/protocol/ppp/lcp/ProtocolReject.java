package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.raw.RawPacket;

import java.io.PrintWriter;

/**
 * LCP Protocol-Reject (code 8): the rejected protocol and packet, kept as raw data.
 */
public final class ProtocolReject extends RawPacket {

	public ProtocolReject(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("LCPProtocolReject", writer);
	}
}
