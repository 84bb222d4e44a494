/*
 * Creates a Configure-Reject from an identifier, or wraps one already received as a ControlPacket;
 * dump writes the inherited output, then the name.
 */
package com.zalrelia.packet.control.messages;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * IPCP Configure-Reject (code 4): a list of configuration options.
 */
public final class ConfigureReject extends PPPPacketList {

	public ConfigureReject(int identifier) {
		// Protocol 0x8021 selects IPCP, and code 4 marks a Reject.
		super(0x8021, 4, identifier);
	}

	public ConfigureReject(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dump("IPCPConfigureReject", writer);
	}
}
