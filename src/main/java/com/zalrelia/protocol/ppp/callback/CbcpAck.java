package com.zalrelia.protocol.ppp.callback;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CBCP Callback-Ack (code 3): a list of callback options.
 */
public final class CbcpAck extends PacketContainer {

	public CbcpAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CBCPAck", writer);
	}
}
