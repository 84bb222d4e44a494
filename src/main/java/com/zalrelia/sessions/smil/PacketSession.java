package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.core.session.BasePacketSession;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.db.statement.PacketConnection;

/**
 * The connector is always a ConnectionAdapter, and the packet connection is read back through it.
 */
public abstract class PacketSession extends BasePacketSession {
	/**
	 * Construction
	 */
	public PacketSession(String name, String type,
							ConnectionAdapter connector) {
		super(name, type, connector);
	}

	protected final
	PacketConnection getConnection() {
		return (PacketConnection)
			((ConnectionAdapter)getConnector()).getPacketSession();
	}

	/**
	 * canLogin and canLogout only set the authenticated flag and always return true.
	 */
	public final boolean canLogin() {
		setAuthenticated(true);
		return true;
	}

	public final boolean canLogout() {
		setAuthenticated(false);
		return true;
	}

	public final boolean isLoggedIn() {
		/**
		 * Check connection
		 */
		PacketConnection connection =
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
			connection.enquire();
			Logger.log("JSMPacketSession(" + getName() + ").enquire : " +
					   "enquire connection !",
					   4503599895805952L);

			return super.isLoggedIn();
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
