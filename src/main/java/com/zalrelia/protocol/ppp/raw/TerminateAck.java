package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CCP Terminate-Ack (code 6); the body is kept as raw data.
 */
public final class TerminateAck extends RawPacket {

	public TerminateAck(int identifier) {
		super(0x80FD, 6, identifier);
	}

	public TerminateAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CCPTerminateAck", writer);
	}
}
