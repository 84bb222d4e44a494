/*
 * Reads unprocessed rows (result below zero) from a table through a prepared select, and writes
 * back through prepared update and insert statements, on top of a PacketSession. A caller sets the
 * command, then calls prepareByCommand and prepareUpdate before polling isReady. isReady runs the
 * select only when no result set is open and the timer has expired, then steps through the rows
 * one per call. The three statements and the open result set are shared state that close releases
 * together.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.Hex;
import com.zalrelia.Timer;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.db.statement.PacketSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * @funtion query/update the PacketSession's resources
 */
public abstract class AbstractQueryStore extends PacketSession
{
	protected ResultSet resultSet;

	private PreparedStatement selectStatement;
	protected PreparedStatement updateStatement;
	protected PreparedStatement insertStatement;

	/**
	 * Chooses the select form in prepareByCommand; any value outside its eight cases makes
	 * preparation fail with an SQLException naming the value in hex.
	 */
	protected int command;

	/**
	 * Throttles how often isReady re-runs the select; it is built with 5000 in the constructor and
	 * reset on each query.
	 */
	private Timer timer;

	/**
	 * construction
	 */
	public AbstractQueryStore()
	{
		super();

		timer = new Timer(5000L);
	}

	/**
	 * clear all resources
	 */
	public void finalize()
	{
		super.finalize();

		timer = null;
		resultSet = null;

		selectStatement = null;
		updateStatement = null;
		insertStatement = null;
	}

	/**
	 * @param command
	 */
	public final void setCommand(int command)
	{
		this.command = command;
	}

	/**
	 * Statements are closed in this order. The first failure stops the rest; super.close() still
	 * runs.
	 */
	public final void close() throws ConnectionException
	{
		try
		{
			if (resultSet != null)
				resultSet.close();
			if (insertStatement != null)
				insertStatement.close();
			if (selectStatement != null)
				selectStatement.close();
			if (updateStatement != null)
				updateStatement.close();
		}
		catch (Exception e)
		{
			throw new ConnectionException(e.getMessage());
		}
		finally
		{
			super.close();
		}
	}

	/**
	 * prepare the query for rows not yet processed (result < 0)
	 */
	private void prepareSelect(String tableName, boolean ordered)
			throws SQLException
	{
		StringBuffer command = new StringBuffer();

		String user = getUser();
		// The dialect is picked from the user name prefix. A name starting with mssqlserver gets
		// TOP 256, and one starting with mysql gets LIMIT 256 after any ORDER BY. Any other name,
		// or a null user, gets no row cap.
		boolean mssqlserver = (user != null) ? user.startsWith("mssqlserver")
				: false;

		if (mssqlserver)
			command.append("SELECT TOP ").append(
					256).append(" * FROM ")
					.append(tableName).append(" WHERE result < 0");
		else
			command.append("SELECT * FROM ").append(tableName).append(
					" WHERE result < 0");

		if (ordered)
			command.append(" ORDER BY result");

		user = getUser();
		boolean mysql = (user != null) ? user.startsWith("mysql") : false;

		if (mysql)
			command.append(" LIMIT ").append(256);

		String command2 = command.toString();

		selectStatement = prepareStatement(command2);
	}

	/**
	 * prepare the select statement for the configured command
	 */
	public final void prepareByCommand(String tableName) throws SQLException
	{
		switch (command)
		{
		case -2147483645:
		case -2147483644:
		case -2147483642:
		case -2147483641:

			prepareSelect(tableName, false);

			break;

		case 3:
		case 4:
		case 6:
		case 7:

			prepareSelect(tableName, true);

			break;

		default:
			throw new SQLException("command(0x" + Hex.toHex(command)
					+ ") not supported");
		}
	}

	/**
	 * prepare the update statement for processed rows
	 */
	public final void prepareUpdate(String tableName) throws SQLException
	{
		StringBuffer command = new StringBuffer();
		command.append("UPDATE ").append(tableName).append(
				" SET tid = ?,result = ? WHERE sid = ?");

		String command2 = command.toString();

		updateStatement = prepareStatement(command2);
	}

	/**
	 * @return true if can be read
	 */
	public final boolean isReady() throws SQLException
	{
		// Re-queries only after the previous result set has been fully read and closed, so the
		// rows of one batch are handed out across calls before the next poll.
		if (resultSet == null && timer.isExpired())
		{
			timer.reset();

			if (selectStatement != null)
				resultSet = selectStatement.executeQuery();
		}

		if (resultSet != null)
		{
			if (resultSet.next())
				return true;

			// Closing and nulling at the end of a batch lets the next expired timer start a fresh
			// query.
			resultSet.close();
			resultSet = null;
		}

		return false;
	}
}
