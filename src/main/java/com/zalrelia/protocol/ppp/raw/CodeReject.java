package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CCP Code-Reject (code 7); the body is kept as raw data.
 */
public final class CodeReject extends RawPacket {

	public CodeReject(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CCPCodeReject", writer);
	}
}
