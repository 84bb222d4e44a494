/*
 * Finds the xingming value for a kaohao in a table chosen when prepare runs; prepare must run
 * before lookupName.
 */
package com.zalrelia.grade;

import com.zalrelia.db.statement.CloseableStatement;
import com.zalrelia.codec.CharsetConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

final public class NameLookup extends CloseableStatement
{
	public NameLookup()
	{
		super();
	}
	
	public void prepare( String tablename )
			throws SQLException
	{
		StringBuffer stoken = null;
		stoken = new StringBuffer();
		stoken.append( "SELECT * " ).append( "FROM " ).append( tablename );
		stoken.append( " WHERE kaohao = ?" );
		statement = prepareStatement( stoken.toString() );
	}

	/**
	 * Reads only the first matching row. A non-empty value is transcoded from "iso8859-1" to
	 * "gb2312" by CharsetConverter and trimmed, and null or empty is returned unchanged.
	 */
	public String lookupName( String kaohao )
			throws SQLException
	{
		statement.setString( 1, kaohao );
		ResultSet rs = statement.executeQuery();
		String result = null;
		if ( rs.next() ) result = rs.getString( "xingming" );
		rs.close();
		
		if ( result != null && result.length() > 0 )
		{
			result = CharsetConverter.transcode( result,
				"iso8859-1", "gb2312" );
			return result.trim();
		}
		else
			return result;
	}
	
}
