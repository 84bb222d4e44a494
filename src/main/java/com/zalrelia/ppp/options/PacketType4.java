package com.zalrelia.ppp.options;

import java.io.PrintWriter;

/**
 * Callback option code 4 (any of a list of numbers). Encoding and decoding come from CallbackOptionPacket.
 */
public final class PacketType4 extends CallbackOptionPacket {

	public PacketType4(Option option) {
		super(option);
	}

	public final void dump(PrintWriter out) {
		dumpNamed("PacketType4",out);
	}
}
