package com.zalrelia.packet.control.messages;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.raw.RawPacket;

import java.io.PrintWriter;

/**
 * IPCP Terminate-Ack (code 6); the body is kept as raw data.
 */
public final class TerminateAck extends RawPacket {

	public TerminateAck(int identifier) {
		super(0x8021, 6, identifier);
	}

	public TerminateAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("IPCPTerminateAck", writer);
	}
}
