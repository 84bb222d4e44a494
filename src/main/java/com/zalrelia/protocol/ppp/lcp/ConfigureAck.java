/*
 * Builds or wraps an LCP Configure-Ack on PPPPacketList with protocol 0xC021 and code 2, and
 * prints it under its own label.
 */
package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * LCP Configure-Ack (code 2): a list of configuration options.
 */
public final class ConfigureAck extends PPPPacketList {

	public ConfigureAck(int identifier) {
		super(0xC021, 2, identifier);
	}

	public ConfigureAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		// Runs after the inherited dump, so the labelled output follows it.
		dump("LCPConfigureAck", writer);
	}
}
