/*
 * Creates a Terminate-Request from an identifier or around a received ControlPacket, keeping its
 * body as raw bytes; dump prints the base packet, then its name.
 */
package com.zalrelia.packet.control.messages;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.raw.RawPacket;

import java.io.PrintWriter;

/**
 * IPCP Terminate-Request (code 5); the body is kept as raw data.
 */
public final class TerminateRequest extends RawPacket {

	public TerminateRequest(int identifier) {
		// Protocol 0x8021 is IPCP; ControlCodes.isRequest counts code 5 as a request.
		super(0x8021, 5, identifier);
	}

	public TerminateRequest(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("IPCPTerminateRequest", writer);
	}
}
