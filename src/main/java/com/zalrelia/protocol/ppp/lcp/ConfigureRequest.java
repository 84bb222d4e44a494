/*
 * Builds or wraps an LCP Configure-Request on PPPPacketList with protocol 0xC021 and code 1, and
 * prints it under its own label.
 */
package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * LCP Configure-Request (code 1): a list of configuration options.
 */
public final class ConfigureRequest extends PPPPacketList {

	public ConfigureRequest(int identifier) {
		super(0xC021, 1, identifier);
	}

	public ConfigureRequest(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		// Runs after the inherited dump, so the labelled output comes second.
		dump("LCPConfigureRequest", writer);
	}
}
