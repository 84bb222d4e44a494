package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;

/**
 * LCP Echo-Request (code 9): magic number and data.
 */
public final class EchoRequest extends LcpEchoPacket {

	public EchoRequest(int identifier) {
		super(9, identifier);
	}

	public EchoRequest(ControlPacket packet) {
		super(packet);
	}
}
