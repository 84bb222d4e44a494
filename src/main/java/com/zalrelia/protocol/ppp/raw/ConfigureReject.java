/*
 * Builds or wraps a CCP Configure-Reject on PPPPacketList with protocol 0x80FD and code 4, and
 * prints it labelled.
 */
package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * CCP Configure-Reject (code 4): a list of configuration options.
 */
public final class ConfigureReject extends PPPPacketList {

	public ConfigureReject(int identifier) {
		// Shares its class name with the LCP ConfigureReject; the protocol value is what differs.
		super(0x80FD, 4, identifier);
	}

	public ConfigureReject(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dump("CCPConfigureReject", writer);
	}
}
