package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CCP Reset-Ack (code 15); the body is kept as raw data.
 */
public final class ResetAck extends RawPacket {

	public ResetAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CCPResetAck", writer);
	}
}
