package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.raw.RawPacket;

import java.io.PrintWriter;

/**
 * LCP Terminate-Ack (code 6); the body is kept as raw data.
 */
public final class TerminateAck extends RawPacket {

	public TerminateAck(int identifier) {
		super(0xC021, 6, identifier);
	}

	public TerminateAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("LCPTerminateAck", writer);
	}
}
