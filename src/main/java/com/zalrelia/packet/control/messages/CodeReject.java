package com.zalrelia.packet.control.messages;

import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.protocol.ppp.raw.RawPacket;

import java.io.PrintWriter;

/**
 * IPCP Code-Reject (code 7); the body is kept as raw data.
 */
public final class CodeReject extends RawPacket {

	public CodeReject(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("IPCPCodeReject", writer);
	}
}
