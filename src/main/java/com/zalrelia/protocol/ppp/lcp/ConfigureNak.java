/*
 * Builds or wraps an LCP Configure-Nak on PPPPacketList with protocol 0xC021 and code 3, and
 * prints it under its own label.
 */
package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * LCP Configure-Nak (code 3): a list of configuration options.
 */
public final class ConfigureNak extends PPPPacketList {

	public ConfigureNak(int identifier) {
		// Uses the same protocol value as the other LCP packet classes; only the code differs.
		super(0xC021, 3, identifier);
	}

	public ConfigureNak(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dump("LCPConfigureNak", writer);
	}
}
