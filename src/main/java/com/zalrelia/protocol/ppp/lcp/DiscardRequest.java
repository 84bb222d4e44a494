package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.raw.RawPacket;

import java.io.PrintWriter;

/**
 * LCP Discard-Request (code 11): magic number and data, kept as raw data.
 */
public final class DiscardRequest extends RawPacket {

	public DiscardRequest(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("LCPDiscardRequest", writer);
	}
}
