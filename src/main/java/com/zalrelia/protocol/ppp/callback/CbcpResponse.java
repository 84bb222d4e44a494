package com.zalrelia.protocol.ppp.callback;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CBCP Callback-Response (code 2): a list of callback options.
 */
public final class CbcpResponse extends PacketContainer {

	public CbcpResponse(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CBCPResponse", writer);
	}
}
