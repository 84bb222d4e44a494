package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.raw.RawPacket;

import java.io.PrintWriter;

/**
 * LCP Terminate-Request (code 5); the body is kept as raw data.
 */
public final class TerminateRequest extends RawPacket {

	public TerminateRequest(int identifier) {
		super(0xC021, 5, identifier);
	}

	public TerminateRequest(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("LCPTerminateRequest", writer);
	}
}
