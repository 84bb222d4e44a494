/*
 * Models an SMGP exit packet, which has no body and no optional parameters, so encoding and
 * decoding do nothing beyond what the parent does.
 */
package com.zalrelia.smgp;

import java.io.PrintWriter;

public final class SMGPExit extends SmgpPacket {
	public SMGPExit() {
		super(6, 0);
	}

	public SMGPExit(SmgpPacket packet) {
		super(packet);
	}

	@Override
	public final void addOptionalParams() {
	}

	@Override
	public final void readOptionalParams() {
	}

	@Override
	public final void encodeBody() {
	}

	@Override
	public final void decodeBody() {
	}

	@Override
	public final void dump(PrintWriter writer) {
		writer.println("SMGPExit.dump : no parameters !");
	}
}
