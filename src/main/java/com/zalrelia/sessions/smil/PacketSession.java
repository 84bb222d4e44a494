/*
 * Packet session variant that unwraps its connector to reach the inner connection and adds a
 * connection step to enquire. accept and logout only switch the authenticated flag. enquire
 * fetches the connection through getConnection, calls closeResource on it and only then defers to
 * the inherited enquire.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.io.adapter.ConnectionAdapter;

public abstract class PacketSession extends com.zalrelia.session.PacketSession {
	/**
	 * Construction
	 */
	public PacketSession(String name, String type,
							ConnectionAdapter connector) {
		super(name, type, connector);
	}

	protected final
	com.zalrelia.db.statement.PacketSession getConnection() {
		// Assumes the connector is a ConnectionAdapter whose connection is the statement-package
		// PacketSession; any other type throws ClassCastException.
		return (com.zalrelia.db.statement.PacketSession)
			((ConnectionAdapter)getConnector()).getConnection();
	}

	/**
	 * accept and logout only set the authenticated flag and always return true.
	 */
	public final boolean accept() {
		setAuthenticated(true);
		return true;
	}

	public final boolean logout() {
		setAuthenticated(false);
		return true;
	}

	public final boolean enquire() {
		/**
		 * Check connection
		 */
		com.zalrelia.db.statement.PacketSession connection =
			getConnection();
		if (connection == null) {
			Logger.log("JSMPacketSession(" + getName() + ").enquire : " +
					   "connection is null !",
					   36028797287399424L);
			return false;
		}

		try {
			/**
			 * Test connection's validation
			 */
			connection.closeResource();
			Logger.log("JSMPacketSession(" + getName() + ").enquire : " +
					   "enquire connection !",
					   4503599895805952L);

			// Exceptions from closeResource or from the inherited enquire are caught below and
			// turned into false.
			return super.enquire();
		}
		catch (Exception exception) {
			Logger.log("JSMPacketSession(" + getName() + ").enquire : " +
					   exception.getMessage(),
					   36028797287399424L);
			Logger.log("JSMPacketSession(" + getName() + ").enquire : " +
					   "unexpected exit !",
					   36028797287399424L);
			return false;
		}
	}
}
