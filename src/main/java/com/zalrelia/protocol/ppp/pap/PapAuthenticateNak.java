/*
 * Builds or wraps a PAP Authenticate-Nak through PapMessage with code 3, and prints it under its
 * own label.
 */
package com.zalrelia.protocol.ppp.pap;

import com.zalrelia.ppp2.ControlPacket;

import java.io.PrintWriter;

/**
 * PAP Authenticate-Nak (code 3): a length-prefixed message.
 */
public final class PapAuthenticateNak extends PapMessage {

	public PapAuthenticateNak(int identifier) {
		// Passes only code 3 and the identifier; PapMessage takes no protocol argument here.
		super(3, identifier);
	}

	public PapAuthenticateNak(ControlPacket packet) {
		super(packet);
	}

	public final void dump(PrintWriter writer) {
		super.dump(writer);
		dumpNamed("PAPAuthenticateNak", writer);
	}
}
