/*
 * Builds and checks the message table behind a table-backed packet session. getCreateStatements
 * assembles dialect-specific SQL for a fixed 19-column table, plus optional sequence and trigger
 * statements, and TableSession.checkTable runs that SQL only when the table cannot be queried.
 * login reads the table name and may set a charset on the SubmitTableBase connection. It then
 * checks or creates the table, resets rows whose result is 65536 back to -1, and records the
 * starting sequence id. Last, it runs the connection's insert, by-command and update preparation
 * before it marks the session authenticated.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Constants;
import com.zalrelia.Logger;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.db.statement.jsm.SequenceTriggerSql;
import com.zalrelia.db.statement.jsm.SubmitTableBase;
import com.zalrelia.util.jdbc.Charsets;
import com.zalrelia.util.jdbc.JdbcTypes;
import com.zalrelia.util.jdbc.JdbcUtils;

import java.sql.Statement;

public abstract class SmilTableSession extends TableSession {
	/**
	 * Construction
	 */
	public SmilTableSession(String name, String type,
							ConnectionAdapter connector) {
		super(name, type, connector);
	}

	/**
	 * Returns a fixed three-slot array: slot 0 holds the CREATE TABLE text, slot 1 the sequence
	 * SQL and slot 2 the trigger SQL from SequenceTriggerSql. A slot stays null when its SQL is
	 * null or empty; checkTable skips null slots but requires slot 0. The type is mapped to a
	 * flag, and the flag's prefix (oracle, mysql, db2 or mssqlserver) picks the column syntax.
	 */
	protected String[] getCreateStatements(String type, String table) {
		/**
		 * Create table
		 */
		String[] statements = new String[3];
		StringBuffer statement = new StringBuffer();
		// Each branch appends one column per line and must leave no trailing comma on its last
		// line, because the closing parenthesis is appended after the branches.
		statement.append("CREATE TABLE " + table + " ( " + Constants.NEW_LINE);

		String flag = JdbcTypes.getFlag(type);
		// An empty or unknown flag is only logged; no columns are appended, and slot 0 still
		// receives the CREATE TABLE prefix with its closing parenthesis.
		if (flag == null || flag.length() <= 0) {
			Logger.log("JSMTable.getSQL : " +
					   "invalid JDBC type !",
					   36169534507319296L);
		}
		else {
			// All four dialects declare the same 19 columns in the same order, sid through
			// createTime, with matching defaults: registers 0, actType 1, actCode 0, coding 15 and
			// result -1. Only type names and default syntax differ, so adding a column means
			// editing all four branches.
			if (flag.startsWith("oracle")) {
				/**
				 * Sequence's ID
				 */
				statement.append("sid                  " + "INTEGER         " + "NOT NULL PRIMARY KEY," +
								 Constants.NEW_LINE);
				statement.append("tid                  " + "VARCHAR2(" + 64 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);
				statement.append("cid                  " + "VARCHAR2(" + 64 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);
				statement.append("lid                  " + "VARCHAR2(" + 64 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Count of registers
				 */
				statement.append("registers            " + "INTEGER         " + "DEFAULT 0 NOT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Service identification
				 */
				statement.append("serviceID            " + "VARCHAR2(" + 32 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);
				/**
				 * Other peer
				 */
				statement.append("otherPeer            " + "VARCHAR2(" + 64 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);
				/**
				 * Action type & code
				 */
				statement.append("actType              " + "INTEGER         " + "DEFAULT 1 NOT NULL," +
								 Constants.NEW_LINE);
				statement.append("actCode              " + "INTEGER         " + "DEFAULT 0 NOT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Source address
				 */
				statement.append("sourcePeer           " + "VARCHAR2(" + 64 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Destination addresses
				 */
				statement.append("destinationPeers     " + "VARCHAR2(" + 255 + ")" + "   " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Coding & Content
				 */
				statement.append("coding               " + "INTEGER         " + "DEFAULT 15 NOT NULL," +
								 Constants.NEW_LINE);
				// content is a binary column in every dialect: RAW here, VARBINARY or VARCHAR
				// BINARY for mysql, VARCHAR FOR BIT DATA for db2 and VARBINARY for mssqlserver.
				statement.append("content              " + "RAW(255)        " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Message status & send result
				 */
				statement.append("result               " + "INTEGER         " + "DEFAULT -1 NOT NULL," +
								 Constants.NEW_LINE);
				statement.append("status               " + "VARCHAR2(" + 64 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Options
				 */
				statement.append("options              " + "VARCHAR2(" + 255 + ")" + "   " + "NULL," +
								 Constants.NEW_LINE);

				statement.append("source               " + "VARCHAR2(" + 32 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);
				statement.append("destination          " + "VARCHAR2(" + 32 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Create time
				 */
				statement.append("createTime           " + "DATE            " + "DEFAULT SYSDATE NOT NULL" +
								 Constants.NEW_LINE);
			}
			else if (flag.startsWith("mysql")) {
				/**
				 * Create sequence by creating table
				 */
				statement.append("sid                  " + "INT(8)          " + "NOT NULL AUTO_INCREMENT," +
								 Constants.NEW_LINE);
				statement.append("tid                  " + "VARCHAR(" + 64 + ")" + "     " + "DEFAULT NULL," +
								 Constants.NEW_LINE);
				statement.append("cid                  " + "VARCHAR(" + 64 + ")" + "     " + "DEFAULT NULL," +
								 Constants.NEW_LINE);
				statement.append("lid                  " + "VARCHAR(" + 64 + ")" + "     " + "DEFAULT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Count of registers
				 */
				statement.append("registers            " + "INT(8)          " + "DEFAULT 0 NOT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Service identification
				 */
				statement.append("serviceID            " + "VARCHAR(" + 32 + ")" + "     " + "DEFAULT NULL," +
								 Constants.NEW_LINE);
				/**
				 * Other peer
				 */
				statement.append("otherPeer            " + "VARCHAR(" + 64 + ")" + "     " + "DEFAULT NULL," +
								 Constants.NEW_LINE);
				/**
				 * Action type & code
				 */
				statement.append("actType              " + "INT(8)          " + "DEFAULT 1 NOT NULL," +
								 Constants.NEW_LINE);
				statement.append("actCode              " + "INT(8)          " + "DEFAULT 0 NOT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Source address
				 */
				statement.append("sourcePeer           " + "VARCHAR(" + 64 + ")" + "     " + "DEFAULT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Destination addresses
				 */
				statement.append("destinationPeers     " + "VARCHAR(" + 255 + ")" + "    " + "DEFAULT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Coding & Content
				 */
				statement.append("coding               " + "INT(8)          " + "DEFAULT 15 NOT NULL," +
								 Constants.NEW_LINE);
				// Only the exact flags mysql.4 and mysql.5 get VARBINARY; any other flag starting
				// with mysql falls back to VARCHAR(255) BINARY.
				if (flag.equals("mysql.4") || flag.equals("mysql.5")) {
				statement.append("content              " + "VARBINARY(255)  " + "DEFAULT NULL," +
								 Constants.NEW_LINE);
				}
				else {
				statement.append("content              " + "VARCHAR(255) BINARY" + " DEFAULT NULL," +
								 Constants.NEW_LINE);
				}

				/**
				 * Message status & send result
				 */
				statement.append("result               " + "INT(8)          " + "DEFAULT -1 NOT NULL," +
								 Constants.NEW_LINE);
				statement.append("status               " + "VARCHAR(" + 64 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Options
				 */
				statement.append("options              " + "VARCHAR(" + 255 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);

				statement.append("source               " + "VARCHAR(" + 32 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);
				statement.append("destination          " + "VARCHAR(" + 32 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Create time
				 */
				statement.append("createTime           " + "TIMESTAMP DEFAULT NOW() " + "NOT NULL," +
								 Constants.NEW_LINE);

				statement.append("PRIMARY KEY (sid)" + Constants.NEW_LINE);
			}
			else if (flag.startsWith("db2")) {
				/**
				 * Create & increase sequence
				 */
				statement.append("sid                  " + "INTEGER         " + "NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1,INCREMENT BY 1,NO CACHE)," +
								 Constants.NEW_LINE);
				statement.append("tid                  " + "VARCHAR(" + 64 + ")" + "," +
								 Constants.NEW_LINE);
				statement.append("cid                  " + "VARCHAR(" + 64 + ")" + "," +
								 Constants.NEW_LINE);
				statement.append("lid                  " + "VARCHAR(" + 64 + ")" + "," +
								 Constants.NEW_LINE);

				/**
				 * Count of registers
				 */
				statement.append("registers            " + "INTEGER         " + "NOT NULL WITH DEFAULT 0," +
								 Constants.NEW_LINE);

				/**
				 * Service identification
				 */
				statement.append("serviceID            " + "VARCHAR(" + 32 + ")" + "," +
								 Constants.NEW_LINE);
				/**
				 * Other peer
				 */
				statement.append("otherPeer            " + "VARCHAR(" + 64 + ")" + "," +
								 Constants.NEW_LINE);
				/**
				 * Action type & code
				 */
				statement.append("actType              " + "INTEGER         " + "NOT NULL WITH DEFAULT 1," +
								 Constants.NEW_LINE);
				statement.append("actCode              " + "INTEGER         " + "NOT NULL WITH DEFAULT 0," +
								 Constants.NEW_LINE);

				/**
				 * Source address
				 */
				statement.append("sourcePeer           " + "VARCHAR(" + 64 + ")" + "," +
								 Constants.NEW_LINE);

				/**
				 * Destination addresses
				 */
				statement.append("destinationPeers     " + "VARCHAR(" + 255 + ")" + "," +
								 Constants.NEW_LINE);

				/**
				 * Coding & Content
				 */
				statement.append("coding               " + "INTEGER         " + "NOT NULL WITH DEFAULT 15," +
								 Constants.NEW_LINE);
				statement.append("content              " + "VARCHAR(255)    FOR BIT DATA" + "," +
								 Constants.NEW_LINE);

				/**
				 * Message status & send result
				 */
				statement.append("result               " + "INTEGER         " + "NOT NULL WITH DEFAULT -1," +
								 Constants.NEW_LINE);
				statement.append("status               " + "VARCHAR(" + 64 + ")" + "," +
								 Constants.NEW_LINE);

				/**
				 * Options
				 */
				statement.append("options              " + "VARCHAR(" + 255 + ")" + "," +
								 Constants.NEW_LINE);

				statement.append("source               " + "VARCHAR(" + 32 + ")" + "," +
								 Constants.NEW_LINE);
				statement.append("destination          " + "VARCHAR(" + 32 + ")" + "," +
								 Constants.NEW_LINE);

				/**
				 * Create time
				 */
				statement.append("createTime           " + "TIMESTAMP       " + "NOT NULL WITH DEFAULT CURRENT TIMESTAMP," +
								 Constants.NEW_LINE);

				statement.append("PRIMARY KEY(sid)" + Constants.NEW_LINE);
			}
			else if (flag.startsWith("mssqlserver")) {
				/**
				 * Create & increase sequence
				 */
				statement.append("sid                  " + "INTEGER         " + "IDENTITY(1,1) PRIMARY KEY," +
								 Constants.NEW_LINE);
				statement.append("tid                  " + "VARCHAR(" + 64 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);
				statement.append("cid                  " + "VARCHAR(" + 64 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);
				statement.append("lid                  " + "VARCHAR(" + 64 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Count of registers
				 */
				statement.append("registers            " + "INTEGER         " + "DEFAULT 0 NOT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Service identification
				 */
				statement.append("serviceID            " + "VARCHAR(" + 32 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);
				/**
				 * Other peer
				 */
				statement.append("otherPeer            " + "VARCHAR(" + 64 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);
				/**
				 * Action type & code
				 */
				statement.append("actType              " + "INTEGER         " + "DEFAULT 1 NOT NULL," +
								 Constants.NEW_LINE);
				statement.append("actCode              " + "INTEGER         " + "DEFAULT 0 NOT NULL," +
								 Constants.NEW_LINE);

				/**
				 * Source address
				 */
				statement.append("sourcePeer           " + "VARCHAR(" + 64 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Destination addresses
				 */
				statement.append("destinationPeers     " + "VARCHAR(" + 255 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Coding & Content
				 */
				statement.append("coding               " + "INTEGER         " + "DEFAULT 15 NOT NULL," +
								 Constants.NEW_LINE);
				statement.append("content              " + "VARBINARY(255)  " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Message status & send result
				 */
				statement.append("result               " + "INTEGER         " + "DEFAULT -1 NOT NULL," +
								 Constants.NEW_LINE);
				statement.append("status               " + "VARCHAR(" + 64 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Options
				 */
				statement.append("options              " + "VARCHAR(" + 255 + ")" + "    " + "NULL," +
								 Constants.NEW_LINE);

				statement.append("source               " + "VARCHAR(" + 32 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);
				statement.append("destination          " + "VARCHAR(" + 32 + ")" + "     " + "NULL," +
								 Constants.NEW_LINE);

				/**
				 * Create time
				 */
				statement.append("createTime           " + "DATETIME        " + "DEFAULT GETDATE() NOT NULL" +
								 Constants.NEW_LINE);
			}
		}

		statement.append(" )");

		String sql;
		// The builder always holds at least the CREATE TABLE prefix and the closing parenthesis,
		// so slot 0 is always filled.
		if ((sql = statement.toString()) != null && sql.length() > 0)
					statements[0] = sql;

		/**
		 * Create sequence
		 */
		if ((sql = SequenceTriggerSql.sequenceSql(type, table)) != null &&
				sql.length() > 0)
					statements[1] = sql;

		/**
		 * Create trigger
		 */
		if ((sql = SequenceTriggerSql.triggerSql(type, table)) != null &&
				sql.length() > 0)
					statements[2] = sql;

		return statements;
	}

	/**
	 * Steps run in a fixed order: the table name is read first and used by every later step, and
	 * charset detection runs on the same statement before checkTable. The prepare calls run only
	 * after the table check passes and the sequence is set. The session is marked authenticated
	 * last, so any failure leaves the flag untouched.
	 */
	public boolean login() {
		/**
		 * Extract table's name
		 */
		tableName = getConfig().getString("\\table.name", null);
		if (tableName == null || tableName.length() <= 0) {
			Logger.log("JSMTableSession(" + getName() + ").login : " +
					   "invalid name of table !",
					   36028797287399424L);
			return false;
		}

		/**
		 * Check connection
		 */
		SubmitTableBase connection =
			(SubmitTableBase)getConnection();
		if (connection == null) {
			Logger.log("JSMTableSession(" + getName() + ").login : " +
					   "connection is null !",
					   36028797287399424L);
			return false;
		}

		Statement statement = null;
		try {
			/**
			 * Check if database and table are ready to use
			 */
			statement = connection.createStatement();

			// connection.getUser() is passed as the type string here and to checkTable below. When
			// a charset is needed, the one JdbcUtils.getCharset reports is applied through setUrl
			// only if Charsets.indexOf finds it (index 0 or above); otherwise nothing is set and
			// nothing is logged.
			if (JdbcTypes.needsCharset(connection.getUser())) {
				String charset;
				if (Charsets.indexOf(charset = JdbcUtils.getCharset(statement)) >= 0) {
					connection.setUrl(charset);
					Logger.log("JSMTableSession(" + getName() + ").login : " +
							   "charset(" + charset + ") was automatically set !",
							   4503599895805952L);
				}
			}

			int sequenceID;
			// checkTable returns the starting sequence id, which is 0 for a newly created table. A
			// negative value fails login, and the statement is closed here because this path
			// returns before the normal close.
			if ((sequenceID = checkTable(statement, connection.getUser(), tableName)) < 0) {
				Logger.log("JSMTableSession(" + getName() + ").login : " +
						   "fail to check table(" + tableName + ") !",
						   36028797287399424L);
				closeStatement(statement);
				return false;
			}

			/**
			 * Reset send result
			 */
			StringBuffer statement_ = new StringBuffer();
			// Rows whose result is 65536 go back to -1, the value the result column defaults to;
			// for a table named msgs this runs UPDATE msgs SET result = -1 WHERE result = 65536.
			statement_.append("UPDATE ").append(tableName)
						.append(" SET result = ").append(-1)
						.append(" WHERE result = ")
						.append(65536);
			statement.executeUpdate(statement_.toString());
			// If a later step throws, the catch calls closeStatement on this already closed
			// statement, and closing a closed JDBC Statement has no effect.
			statement.close();

			// The sequence is set from checkTable's result before prepareInsert, prepareByCommand
			// and prepareUpdate run for the table.
			setSequence(sequenceID);

			connection.prepareInsert(tableName);
			connection.prepareByCommand(tableName);
			connection.prepareUpdate(tableName);

			setAuthenticated(true);

			return true;
		}
		catch (Exception exception) {
			Logger.log("JSMTableSession(" + getName() + ").login : " +
					   exception.getMessage(),
					   36028797287399424L);
			Logger.log("JSMTableSession(" + getName() + ").login : " +
					   "unexpected exit !",
					   36028797287399424L);
			// statement is still null if createStatement threw, which closeStatement tolerates.
			closeStatement(statement);
			return false;
		}
	}

	/**
	 * Close helper for the failure paths: null is ignored, and an exception from close is
	 * swallowed so that it cannot replace the original failure.
	 */
	private static void closeStatement(Statement statement) {
		if (statement == null)
			return;
		try {
			statement.close();
		}
		catch (Exception ignored) {
		}
	}
}
