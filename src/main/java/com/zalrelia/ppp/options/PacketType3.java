package com.zalrelia.ppp.options;

import java.io.PrintWriter;

/**
 * Callback option code 3 (a pre-specified or administrator specified number). Encoding and decoding come from CallbackOptionPacket.
 */
public final class PacketType3 extends CallbackOptionPacket {

	public PacketType3(Option option) {
		super(option);
	}

	public final void dump(PrintWriter out) {
		dumpNamed("PacketType3",out);
	}
}
