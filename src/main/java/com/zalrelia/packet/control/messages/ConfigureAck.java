/*
 * Builds a Configure-Ack from an identifier for sending, or wraps a received ControlPacket; dump
 * prints the base list first, then its name.
 */
package com.zalrelia.packet.control.messages;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;

import java.io.PrintWriter;

/**
 * IPCP Configure-Ack (code 2): a list of configuration options.
 */
public final class ConfigureAck extends PPPPacketList {

	public ConfigureAck(int identifier) {
		// 0x8021 is the PPP protocol number of IPCP.
		super(0x8021, 2, identifier);
	}

	public ConfigureAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dump("IPCPConfigureAck", writer);
	}
}
