/*
 * Builds or wraps a PAP Authenticate-Ack through PapMessage with code 2, and prints it under its
 * own label.
 */
package com.zalrelia.protocol.ppp.pap;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * PAP Authenticate-Ack (code 2): a length-prefixed message.
 */
public final class PapAuthenticateAck extends PapMessage {

	public PapAuthenticateAck(int identifier) {
		// Unlike the LCP and CCP classes, this passes no protocol value, only code and identifier.
		super(2, identifier);
	}

	public PapAuthenticateAck(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("PAPAuthenticateAck", writer);
	}
}
