/*
 * Lets a client transmitter session also exchange command 5 packets and their 0x80000005
 * responses. Each override accepts that one command when the session type is
 * "session.client.transmitter" and otherwise falls back to the base rule.
 */
package com.zalrelia.session.impl;

import com.zalrelia.cmpp.CmppConnection;
import com.zalrelia.packet.Packet;

public final class ClientTransmitterSession extends Session {
	/**
	 * Constructor
	 */
	public ClientTransmitterSession(String id, String type) {
		this(id, type, new CmppConnection());
	}

	/**
	 * Constructor
	 */
	private ClientTransmitterSession(String id, String type, CmppConnection conn) {
		super(id, type, conn);
	}

	/**
	 * Override from {@link Session Session}
	 * 
	 * @see com.zalrelia.session.impl.Session#isExportable(com.zalrelia.packet.Packet)
	 */
	public final boolean isExportable(Packet p) {
		String type = getType();

		$:
		switch (p.commandId) {
		// A different session type falls through to default and breaks out to the base check.
		case 0x80000005:
			if (type.equals("session.client.transmitter"))
				return true;
		default:
			break $;
		}

		return super.isExportable(p);
	}

	/**
	 * Override from {@link Session Session}
	 * 
	 * @see com.zalrelia.session.impl.Session#isImportable(com.zalrelia.packet.Packet)
	 */
	public final boolean isImportable(Packet p) {
		String type = getType();

		$:
		switch (p.commandId) {
		case 5:
			if (type.equals("session.client.transmitter"))
				return true;
		default:
			break $;
		}

		return super.isImportable(p);
	}
}
