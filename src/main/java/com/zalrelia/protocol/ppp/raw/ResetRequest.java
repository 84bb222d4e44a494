package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CCP Reset-Request (code 14); the body is kept as raw data.
 */
public final class ResetRequest extends RawPacket {

	public ResetRequest(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CCPResetRequest", writer);
	}
}
