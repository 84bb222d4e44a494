package com.zalrelia.ppp.options;

import java.io.PrintWriter;

/**
 * Callback option code 1 (no callback). Encoding and decoding come from CallbackOptionPacket.
 */
public final class PacketType1 extends CallbackOptionPacket {

	public PacketType1(Option option) {
		super(option);
	}

	public final void dump(PrintWriter out) {
		dumpNamed("PacketType1",out);
	}
}
