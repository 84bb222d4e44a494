/*
 * Builds or wraps an LCP Configure-Reject on PPPPacketList with protocol 0xC021 and code 4, and
 * prints it under its own label.
 */
package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * LCP Configure-Reject (code 4): a list of configuration options.
 */
public final class ConfigureReject extends PPPPacketList {

	public ConfigureReject(int identifier) {
		super(0xC021, 4, identifier);
	}

	public ConfigureReject(ControlPacket packet) {
		// Wraps a received packet, so code and identifier come from it and not from this class.
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dump("LCPConfigureReject", writer);
	}
}
