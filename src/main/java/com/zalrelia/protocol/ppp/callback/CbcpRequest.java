package com.zalrelia.protocol.ppp.callback;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CBCP Callback-Request (code 1): a list of callback options.
 */
public final class CbcpRequest extends PacketContainer {

	public CbcpRequest(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CBCPRequest", writer);
	}
}
