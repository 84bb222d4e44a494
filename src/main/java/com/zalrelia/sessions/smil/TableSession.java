/*
 * Abstract packet session that holds a table name and can find or create its backing table.
 * checkTable first probes the table with SELECT MAX(sid). If that query throws, the table counts
 * as missing and the subclass's getCreateStatements output runs in slot order; otherwise a
 * dialect-specific query reads the current sequence id.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.io.adapter.ConnectionAdapter;

import java.sql.ResultSet;
import java.sql.Statement;

public abstract class TableSession extends PacketSession {
	/**
	 * Subclasses set this during login and read it afterwards; finalize clears it.
	 */
	protected String tableName;

	/**
	 * Construction
	 */
	public TableSession(String name, String type,
							ConnectionAdapter connector) {
		super(name, type, connector);
	}

	/**
	 * Destruction
	 */
	public void finalize() {
		super.finalize();

		tableName = null;
	}

	protected abstract String[] getCreateStatements(String type, String table);

	/**
	 * Returns the starting sequence id for an existing table, 0 after creating one, or -1 on
	 * failure. For example, an existing oracle table with MAX(sid) of 41 whose CURRVAL query
	 * throws still returns 41, because the fallback keeps the MAX result.
	 */
	protected final int checkTable(Statement statement, String type, String table) {
		/**
		 * Search max sequence's ID
		 */
		boolean create = false;

		int sequenceID = 0;

		try {
			int maxID = -1;
			ResultSet result;
			// MAX over an empty table yields SQL NULL, which getInt reads as 0. Any exception
			// here, not only a missing table, sends the method down the create path.
			if ((result = statement.executeQuery("SELECT MAX(sid) FROM " + table)).next())
				maxID = result.getInt(1);
			result.close();
			sequenceID = maxID;
		}
		catch (Exception exception) {
			create = true;
		}

		if (!create) {
			/**
			 * Search current sequence's ID of the existing table
			 */
			try {
				int currentID = -1;
				StringBuffer query = new StringBuffer();
				// type is matched by prefix; for anything other than mssqlserver and oracle, the
				// same MAX(sid) query runs a second time.
				if (type.startsWith("mssqlserver")) {
					query.append("SELECT IDENT_CURRENT('").append(table).append("')");
				}
				else if (type.startsWith("oracle")) {
					query.append("SELECT ").append(table).append("_sequence.CURRVAL FROM DUAL");
				}
				else {
					query.append("SELECT MAX(sid) FROM ").append(table);
				}
				ResultSet result;
				if ((result = query.length() > 0
						? statement.executeQuery(query.toString())
						: null).next())
					currentID = result.getInt(1);
				result.close();
				sequenceID = currentID;
			}
			catch (Exception exception) {
				// keep the max sequence's ID found above
			}
			return sequenceID;
		}

		/**
		 * Create non-existing table
		 */
		String[] statements;

		// An empty array or an empty slot 0 fails with -1 before any SQL runs; empty later slots
		// are skipped in the loop.
		if ((statements = getCreateStatements(type, table)).length <= 0) {
			Logger.log("JTableSession.checkTable : " +
					   "fail to get sql of table(" + table + ") with type(" + type + ") !",
					   36028797287399424L);
			return -1;
		}
		else {
			if (statements[0] == null || statements[0].length() <= 0) {
				Logger.log("JTableSession.checkTable : " +
						   "sql of table(" + table + ") with type(" + type + ") does not exist !",
						   36028797287399424L);
				return -1;
			}
		}

		for (int i = 0; i < statements.length; i++) {
			try {
				if (statements[i] != null && statements[i].length() > 0) {
					statement.execute(statements[i]);

					Logger.log("JTableSession.checkTable : sql(" + statements[i] + ") was executed !",
							   4503599895805952L);
				}
			}
			catch (Exception exception) {
				// The first failing statement ends the loop with -1, so later slots do not run.
				Logger.log("JTableSession.checkTable : FAILED sql(" + statements[i] + ") !",
						   4503599895805952L);
				Logger.log("JTableSession.checkTable : " + exception.getMessage(),
						   36028797287399424L);
				Logger.log("JTableSession.checkTable : " + "unexpected exit !",
						   36028797287399424L);
				return -1;
			}
		}

		Logger.log("JTableSession.checkTable : " +
				   "sql of table(" + table + ") with type(" + type + ") was created !",
				   4503599895805952L);

		return 0;
	}
}
