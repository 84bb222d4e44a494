package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CCP Terminate-Request (code 5); the body is kept as raw data.
 */
public final class TerminateRequest extends RawPacket {

	public TerminateRequest(int identifier) {
		super(0x80FD, 5, identifier);
	}

	public TerminateRequest(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CCPTerminateRequest", writer);
	}
}
