/*
 * Adds two session scans to the base gateway. One turns the active sessions into the gateway's
 * reader and writer flags. The other sums the send counts of active packet sessions that are not
 * connected. Both walk the base session list by index and skip null and inactive entries.
 */
package com.zalrelia.gateway2;

import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.PacketSession;

public abstract class HttpGateway extends BaseGateway {
	public HttpGateway(String type, String owner) {
		super(type, owner);
	}

	protected Authenticator createAuthentication(Config config) {
		return new EncoderCodec(config);
	}

	protected final void updateSessionFlags() {
		boolean serverSession = false;
		boolean clientSession = false;
		for (int i = 0; i < getSessionCount(); i++) {
			AuthenticatedSession session;
			if ((session = getSession(i)) == null || !session.isActive())
				continue;
			if (session.getType().startsWith("session.server"))
				serverSession = true;
			if (session.getType().startsWith("session.client"))
				clientSession = true;
		}

		setSessionReader(serverSession);
		setSessionWriter(clientSession);
	}

	/**
	 * A sent count of -1 from any counted session makes the whole result -1 at once. Otherwise a
	 * transceiver adds half its count (integer division, so 5 adds 2) and a client session adds
	 * all of it.
	 */
	public final int countPendingRetries() {
		int retries = 0;
		for (int i = 0; i < getSessionCount(); i++) {
			AuthenticatedSession session;
			if (!((session = getSession(i)) instanceof PacketSession)
					|| !session.isActive() || session.isConnected())
				continue;
			int sentCount = ((PacketSession) session).getSentCount();
			if (session.getType().endsWith("transceiver")) {
				if (sentCount == -1)
					return -1;
				retries += sentCount / 2;
				continue;
			}
			if (session.getType().startsWith("session.client")) {
				if (sentCount == -1)
					return -1;
				retries += sentCount;
			}
		}

		return retries;
	}
}
