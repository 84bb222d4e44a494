package com.zalrelia.ppp;

import com.zalrelia.ppp2.ControlPacket;

/**
 * Base of the negotiation services (LCP, PAP, IPCP, CCP) of a PPP packet connection: each one
 * answers the control packets of its protocol and, when it has one due, gives the next request
 * to send.
 */
public abstract class IpcpBase {

	protected PppPacketConnection connection;

	public IpcpBase(PppPacketConnection connection) {
		this.connection = connection;
	}

	/**
	 * The next request of this service, or null when none is due.
	 */
	public final ControlPacket nextRequest() {
		return fireRequest();
	}

	/**
	 * Builds the request that is due now; a service that sends no requests keeps this null.
	 */
	protected ControlPacket fireRequest() {
		return null;
	}

	/**
	 * Handles a received packet of this protocol and returns the reply to send, or null.
	 */
	public abstract ControlPacket processPacket(ControlPacket packet);
}
