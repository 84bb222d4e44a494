/*
 * Builds or wraps a CCP Configure-Nak on PPPPacketList with protocol 0x80FD and code 3, and prints
 * it labelled.
 */
package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * CCP Configure-Nak (code 3): a list of configuration options.
 */
public final class ConfigureNak extends PPPPacketList {

	public ConfigureNak(int identifier) {
		// Shares its class name with the LCP ConfigureNak; only package and protocol value tell
		// them apart.
		super(0x80FD, 3, identifier);
	}

	public ConfigureNak(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dump("CCPConfigureNak", writer);
	}
}
