package com.zalrelia.db.statement.jsm;

import java.io.File;
import java.sql.SQLException;

/**
 * @funtion write requests with subject and files to the database
 * 
 */
public abstract class AbstractFileStore extends AbstractQueryStore
{
	/**
	 * The file set by setFile; finalize sets it to null.
	 */
	protected File file;

	/**
	 * clear all resources
	 */
	public void finalize()
	{
		super.finalize();

		file = null;
	}

	/**
	 * @param file :
	 *            the file to be written
	 */
	public final void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * prepare the insert statement for requests
	 */
	public void prepareInsert(String tableName) throws SQLException
	{
		// This uses the same 17-placeholder layout as JrsmpConnection, with subject and files in
		// positions 11 and 12 where coding and content would be. Subclasses must bind parameters
		// in this column order.
		StringBuffer command = new StringBuffer();
		command.append("INSERT INTO ").append(tableName).append(" (").append(
				"tid,").append("cid,").append("lid,").append("registers,")
				.append("serviceID,").append("otherPeer,").append("actType,")
				.append("actCode,").append("sourcePeer,").append(
						"destinationPeers,").append("subject,").append(
						"files,").append("result,").append("status,").append(
						"options,").append("source,").append("destination")
				.append(" )").append(" VALUES").append("(").append(
						"?,?,?,?,?,").append(" ").append("?,?,?,?,?,").append(
						" ").append("?,?,?,?,?,").append(" ").append("?,?)");

		String command2 = command.toString();

		insertStatement = prepareStatement(command2);
	}
}
