/*
 * Wraps a CHAP Success control packet as a Payload. dump adds the name CHAPSuccess after the
 * parent's output.
 */
package com.zalrelia.protocol.ppp.chap;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CHAP Success (code 3).
 */
public final class ChapSuccess extends Payload {

	public ChapSuccess(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CHAPSuccess", writer);
	}
}
