/*
 * Holds the fields of one archive query, which are filled from a stored-procedure row and read
 * back to build a text report. dump writes all of them as labelled lines.
 */
package com.zalrelia.grade;

import com.zalrelia.Constants;
import com.zalrelia.Dumpable;

import java.io.PrintWriter;
import java.sql.Date;

final public class StudentArchive implements Dumpable
{
	/**
	 * Sets every field to null explicitly, which is the same as Java's default for these reference
	 * fields.
	 */
	public StudentArchive()
	{
		super();
		examNo = null;
		queryType = null;
		status = null;
		archiveStatus = null;
		date = null;
		collegeCode = null;
		collegeName = null;
		majorCode = null;
		majorName = null;
		subjectCode = null;
		subjectName = null;
	}
	
	/**
	 * Builds the whole text in one buffer and prints it once. Each field appears in quotes under
	 * its own label, and a null field shows as "null".
	 */
	public void dump( PrintWriter writer )
	{
		StringBuffer stoken = new StringBuffer();
		
		stoken.append( "StudentArchive.dump : show grade !" )
			.append( Constants.lineSeparator );
		stoken.append( "\tkaohao = \"" )
			.append( examNo ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tquerytype = \"" )
			.append( queryType ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tstatus = \"" )
			.append( status ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tzhuangtai = \"" )
			.append( archiveStatus ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tshijian = \"" )
			.append( date ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tyxdm = \"" )
			.append( collegeCode ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tyxmc = \"" )
			.append( collegeName ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tzydh = \"" )
			.append( majorCode ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\tzymc = \"" )
			.append( majorName ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\ttdyydh = \"" )
			.append( subjectCode ).append( "\"" ).append( Constants.lineSeparator );
		stoken.append( "\ttdyymc = \"" )
			.append( subjectName ).append( "\"" ).append( Constants.lineSeparator );
		
		writer.print( stoken.toString() );
	}

	/**
	 * All fields are public and set directly by callers; no method here checks them.
	 */
	public String examNo;
	public String queryType;
	public String status;
	public String archiveStatus;
	/**
	 * A java.sql.Date, so dump prints it in yyyy-mm-dd form.
	 */
	public Date date;
	public String collegeCode;
	public String collegeName;
	public String majorCode;
	public String majorName;
	public String subjectCode;
	public String subjectName;
						
}
