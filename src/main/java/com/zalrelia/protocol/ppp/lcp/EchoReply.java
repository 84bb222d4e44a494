package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.ppp2.ControlPacket;

/**
 * LCP Echo-Reply (code 10): magic number and data.
 */
public final class EchoReply extends LcpEchoPacket {

	public EchoReply(int identifier) {
		super(10, identifier);
	}

	public EchoReply(ControlPacket packet) {
		super(packet);
	}
}
