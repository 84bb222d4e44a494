/*
 * Wraps a CHAP Response control packet as a NamedValue. dump adds the name CHAPResponse after the
 * parent's output.
 */
package com.zalrelia.protocol.ppp.chap;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CHAP Response (code 2).
 */
public final class ChapResponse extends NamedValue {

	public ChapResponse(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CHAPResponse", writer);
	}
}
