/*
 * Wraps a CHAP Failure control packet as a Payload. dump adds the name CHAPFailure after the
 * parent's output.
 */
package com.zalrelia.protocol.ppp.chap;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CHAP Failure (code 4).
 */
public final class ChapFailure extends Payload {

	public ChapFailure(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CHAPFailure", writer);
	}
}
