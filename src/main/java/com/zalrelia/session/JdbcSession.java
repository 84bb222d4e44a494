/*
 * Session over a delegating database connection: accept and logout only set or clear the
 * authenticated flag, and enquire closes the connection's open resource before running the base
 * enquire.
 */
package com.zalrelia.session;

import com.zalrelia.Logger;
import com.zalrelia.db.statement.DelegatingConnection;

public abstract class JdbcSession extends ConnectableSession {
	public JdbcSession(String type, String id, DelegatingConnection connection) {
		super(type, id, connection);
	}

	public final boolean accept() {
		setAuthenticated(true);

		return true;
	}

	public final boolean logout() {
		setAuthenticated(false);

		return true;
	}

	public final boolean enquire() {
		DelegatingConnection connection;
		// A missing connector fails the enquiry at once.
		if ((connection = (DelegatingConnection) getConnector()) == null) {
			Logger.log(new StringBuffer().append("JDBCSession(").append(getName())
					.append(").enquire : ").append("connection is null !").toString(), 36028797287399424L);

			return false;
		}

		try {
			// Any exception from closing the resource or from the base enquire is logged and turns
			// into false instead of propagating.
			connection.closeResource();

			Logger.log(new StringBuffer().append("JDBCSession(").append(getName())
					.append(").enquire : ").append("enquire connection !").toString(), 4503599895805952L);

			return super.enquire();
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("JDBCSession(").append(getName())
					.append(").enquire : ").append(ex.getMessage()).toString(), 36028797287399424L);

			Logger.log(new StringBuffer().append("JDBCSession(").append(getName())
					.append(").enquire : ").append("unexpected exit !").toString(), 36028797287399424L);
		}

		return false;
	}
}
