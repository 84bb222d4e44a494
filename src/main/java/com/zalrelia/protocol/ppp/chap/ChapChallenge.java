/*
 * Wraps a CHAP Challenge control packet as a NamedValue. dump adds the name CHAPChallenge after
 * the parent's output.
 */
package com.zalrelia.protocol.ppp.chap;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * CHAP Challenge (code 1).
 */
public final class ChapChallenge extends NamedValue {

	public ChapChallenge(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("CHAPChallenge", writer);
	}
}
