/*
 * Abstract JDBC session whose login checks a configured table before it marks itself
 * authenticated. login reads the table name from configuration and checks that table with a
 * short-lived Statement through JdbcUtils.checkTable. It then has the CloseableStatement connector
 * prepare for that table, and only then sets the authenticated flag. loadUserProfiles only
 * confirms that an authenticator exists.
 */
package com.zalrelia.sessions;

import com.zalrelia.Logger;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.session.JdbcSession;
import com.zalrelia.db.statement.CloseableStatement;
import com.zalrelia.util.jdbc.JdbcUtils;

import java.sql.Statement;

public abstract class QuerySession extends JdbcSession {
	/**
	 * Set by login from the "\\table.name" setting; it is null until then and again after
	 * finalize.
	 */
	private String tableName;

	/**
	 * Construction
	 */
	public QuerySession(String name, String type,
			 			CloseableStatement connector) {
		super(name, type, connector);
	}

	/**
	 * Destruction
	 */
	public void finalize() {
		super.finalize();

		tableName = null;
	}

	public final boolean loadUserProfiles() {
		/**
		 * Extract user's profiles
		 */
		Authenticator userInfo = getAuthenticator();
		// A non-null authenticator is the only condition for true; no profile values are read.
		if (userInfo == null) {
			Logger.log("JQuerySession(" + getName() + ").loadUserProfiles : " +
					   "fail to get authenticate !",
					   36028797287399424L);
			return false;
		}

		return true;
	}

	public final boolean login() {
		/**
		 * Extract table's name
		 */
		tableName = getConfig().getString("\\table.name", null);
		// An empty name is treated like a missing key, so login fails before the connector is
		// touched.
		if (tableName == null || tableName.length() <= 0) {
			Logger.log("JQuerySession(" + getName() + ").login : " +
					   "invalid name of table !",
					   36028797287399424L);
			return false;
		}

		/**
		 * Check connection
		 */
		CloseableStatement connection =
			(CloseableStatement)getConnector();
		if (connection == null) {
			Logger.log("JQuerySession(" + getName() + ").login : " +
					   "connection is null !",
					   36028797287399424L);
			return false;
		}

		try {
			/**
			 * Check if database and table are ready to use
			 */
			int count;
			Statement statement = connection.createStatement();
			try {
				// A negative result from checkTable fails login, and the finally block still
				// closes the statement on this early return.
				if ((count = JdbcUtils.checkTable(statement, tableName)) < 0) {
					Logger.log("JQuerySession(" + getName() + ").login : " +
							   "fail to check table(" + tableName + ") !",
							   36028797287399424L);
					return false;
				}
			}
			finally {
				statement.close();
			}

			// prepare and setAuthenticated run only after a passing check; an exception from
			// createStatement, the check or prepare goes to the catch and skips setAuthenticated.
			connection.prepare(tableName);
			setAuthenticated(true);

			return true;
		}
		catch (Exception exception) {
			Logger.log("JQuerySession(" + getName() + ").login : " +
					   exception.getMessage(),
					   36028797287399424L);
			Logger.log("JQuerySession(" + getName() + ").login : " +
					   "unexpected exit !",
					   36028797287399424L);
			return false;
		}
	}
}
