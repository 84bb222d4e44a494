/*
 * Builds or wraps a CCP Configure-Ack on PPPPacketList with protocol 0x80FD and code 2, and prints
 * it labelled.
 */
package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * CCP Configure-Ack (code 2): a list of configuration options.
 */
public final class ConfigureAck extends PPPPacketList {

	public ConfigureAck(int identifier) {
		// Shares its class name with the LCP ConfigureAck, so imports must pick the right package.
		super(0x80FD, 2, identifier);
	}

	public ConfigureAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dump("CCPConfigureAck", writer);
	}
}
