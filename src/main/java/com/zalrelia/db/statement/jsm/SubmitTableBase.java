/*
 * Prepares the insert for a table whose rows keep coding and content columns in place of the
 * subject, message and files of the message tables.
 */
package com.zalrelia.db.statement.jsm;

import java.sql.SQLException;

public abstract class SubmitTableBase extends AbstractQueryStore {

	/**
	 * Uses 17 columns and 5+5+5+2 = 17 placeholders. insertStatement is replaced on each call, and
	 * binders must follow this column order.
	 */
	public final void prepareInsert(String table) throws SQLException {
		StringBuffer query = new StringBuffer();
		query.append("INSERT INTO ").append(table). // TABLE
			append(" (").
			append("tid,").
			append("cid,").
			append("lid,").
			append("registers,").
			append("serviceID,").
			append("otherPeer,").
			append("actType,").
			append("actCode,").
			append("sourcePeer,").
			append("destinationPeers,").
			append("coding,").
			append("content,").
			append("result,").
			append("status,").
			append("options,").
			append("source,").
			append("destination").
			append(" )").
			append(" VALUES(?,?,?,?,?,").// 5 input parameter
			append(" ?,?,?,?,?,").// 5 input parameter
			append(" ?,?,?,?,?,").// 5 input parameter
			append(" ?,?)"); // 2 input parameter
		this.insertStatement = prepareStatement(query.toString());
	}

}
