/*
 * Answers short text commands that arrive as submit or deliver packets: it runs a stored-procedure
 * query and queues reply packets for the session to collect. writePacket takes each incoming
 * packet. Submits and deliveries go to processRequest, which queues an acknowledgement and usually
 * a reply. That reply carries a score report for a GKFS command, an archive report for GKDA, or a
 * fixed help text. Responses from the peer are only logged, and readPacket hands queued packets
 * back out in arrival order. Both callable statements must be prepared before a command can be
 * answered with data, and setAdapter decides whether a name lookup exists.
 */
package com.zalrelia.grade;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.RandomStrings;
import com.zalrelia.Validator;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.jdbc.QueryRequest;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.db.statement.PacketSession;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.DeliverResponse;
import com.zalrelia.packet.ssmp.Request;
import com.zalrelia.packet.ssmp.Response;
import com.zalrelia.packet.ssmp.SubmitPacket;
import com.zalrelia.packet.ssmp.SubmitResponse;
import com.zalrelia.packet.IdGenerator;
import com.zalrelia.codec.ChineseNumeralConverter;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.codec.WideCharDecoder;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

final public class GradeQueryConnection extends PacketSession
{
	/**
	 * Outbound FIFO queue. processRequest appends at the tail, readPacket removes from index 0,
	 * and isReady reports whether it is non-empty.
	 */
	private Vector packets;

	/**
	 * One record reused for every GKFS command, so processRequest clears each field before
	 * querying and no value carries over from an earlier command.
	 */
	private StudentGrade grade;
	
	/**
	 * Reused the same way as grade, for GKDA commands.
	 */
	private StudentArchive archive;

	/**
	 * Supplies the tid stamped in hex on each queued acknowledgement.
	 */
	private IdGenerator sequencer;

	/**
	 * Null until prepareScoreStatement runs; queryGrade needs it prepared.
	 */
	private CallableStatement scoreStatement;

	private CallableStatement archiveStatement;

	/**
	 * Created only when setAdapter receives a QueryRequest; while it is null, queryName returns
	 * null and reports keep the raw number.
	 */
	private NameLookup nameQuery;
	
	public GradeQueryConnection()
	{
		super();
		packets = new Vector();
		grade = new StudentGrade();
		archive = new StudentArchive();
		sequencer = new IdGenerator(RandomStrings.generate(3));
		scoreStatement = null;
		archiveStatement = null;
		nameQuery = null;
	}

	public void finalize()
	{
		super.finalize();
		grade = null;
		archive = null;
		sequencer = null;
		scoreStatement = null;
		archiveStatement = null;
		nameQuery = null;
		if ( packets != null )
		{
			packets.removeAllElements();
			packets = null;
		}
	}
	
	/**
	 * A QueryRequest also gets a NameLookup bound to it and prepared for its table name. A
	 * SQLException there becomes a ConnectionException, and super.setAdapter is then not reached.
	 * Any other adapter leaves nameQuery unchanged.
	 */
	public void setAdapter( Adapter request )
			throws ConnectionException
	{
		if ( request instanceof QueryRequest )
		{
			nameQuery = new NameLookup();
			nameQuery.setAdapter( request );
			try
			{
				nameQuery.prepare( ((QueryRequest)request).getTableName() );
			}
			catch( SQLException e )
			{
				throw new ConnectionException( e.getMessage() );
			}
		}
		super.setAdapter( request );
	}
	
	/**
	 * A failure in any close skips the closes after it and is rethrown as a ConnectionException,
	 * while super.close still runs through finally.
	 */
	public void close() throws ConnectionException
	{
		try
		{
			if ( scoreStatement != null ) scoreStatement.close();
			if ( archiveStatement != null ) archiveStatement.close();
			if ( nameQuery != null ) nameQuery.close();
		}
		catch( Exception e )
		{
			throw new ConnectionException( e.getMessage() );
		}
		finally
		{
			super.close();
		}
	}
	
	/**
	 * Re-prepares the lookup for another table, and does nothing when no QueryRequest adapter has
	 * created nameQuery.
	 */
	public void prepareNameQuery( String tablename ) 
			throws SQLException
	{
		if ( nameQuery != null )
			nameQuery.prepare( tablename );
	}
	
	/**
	 * Uses the JDBC call escape with two placeholders, which queryGrade binds to the number and
	 * the query type.
	 */
	public void prepareScoreStatement() 
			throws SQLException
	{
		StringBuffer qs = new StringBuffer();
		qs.append( "{call " ).append( "queryGKCJ" ).append( "(?,?)}" );
		scoreStatement = prepareCall( qs.toString() );
	}

	public void prepareArchiveStatement() 
			throws SQLException
	{
		StringBuffer qs = new StringBuffer();
		qs.append( "{call " ).append( "queryGKDA" ).append( "(?,?)}" );
		archiveStatement = prepareCall( qs.toString() );
	}

	private String queryName( String kaohao )
			throws SQLException
	{
		if ( nameQuery != null )
			return nameQuery.lookupName( kaohao );
		else
			return null;
	}
	
	public boolean isReady()
	{
		if ( packets.size() > 0 ) return true;
		return false;
	}

	/**
	 * Removes and returns the oldest queued packet, or null when the queue is empty. The packet is
	 * marked with the same fixed value writePacket uses before it leaves.
	 */
	public Packet readPacket()
	{
		if ( packets.size() <= 0 ) return null;
		Packet packet = null;
		packet = (Packet)packets.elementAt( 0 );
		if ( packet != null ) Packet.mark( packet, 16L * 0x40000000 );
		packets.removeElementAt( 0 );
		return packet;
	}

	/**
	 * Reads only the first row and skips columns 2 to 4. With no row, the fields keep the zero and
	 * null values processRequest set, so describeGrade reports an invalid status.
	 */
	private void queryGrade()
			throws SQLException
	{
		scoreStatement.clearParameters();
		scoreStatement.setString( 1, grade.examNumber );
		scoreStatement.setString( 2, grade.queryType );
		ResultSet rs = scoreStatement.executeQuery();
		if ( rs.next() )
		{
			grade.status = rs.getString( 1 );
			grade.chinese = rs.getInt( 5 );
			grade.math = rs.getInt( 6 );
			grade.english = rs.getInt( 7 );
			grade.comprehensive = rs.getInt( 8 );
			grade.totalScore = rs.getInt( 9 );
			grade.ancientScore = rs.getInt( 10 );
		}
		rs.close();
	}

	/**
	 * Takes the first row only. Names are trimmed, but an empty or null name column leaves the
	 * field null, so describeArchive omits it.
	 */
	private void queryArchive()
			throws SQLException
	{
		archiveStatement.clearParameters();
		archiveStatement.setString( 1, archive.examNo );
		archiveStatement.setString( 2, archive.queryType );
		ResultSet rs = archiveStatement.executeQuery();
		if ( rs.next() )
		{
			archive.status = rs.getString( 3 );
			archive.archiveStatus = rs.getString( 5 );
			archive.date = rs.getDate( 6 );
			archive.collegeCode = rs.getString( 7 );
			String value = rs.getString( 8 );
			if ( value != null && value.length() > 0 )
				archive.collegeName = value.trim();
			archive.majorCode = rs.getString( 9 );
			value = rs.getString( 10 );
			if ( value != null && value.length() > 0 )
				archive.majorName = value.trim();
			archive.subjectCode = rs.getString( 11 );
			value = rs.getString( 12 );
			if ( value != null && value.length() > 0 )
				archive.subjectName = value.trim();
		}
		rs.close();
	}

	/**
	 * Status must be exactly one character: "1", "2" and "3" each give a fixed error text, and any
	 * other single character gives the score line. A null or longer status gives the
	 * invalid-status text; for example, null from a query with no row appears as "null".
	 */
	private String describeGrade()
	{
		StringBuffer stoken = new StringBuffer();
		if ( grade.status != null && grade.status.length() == 1 )
		{
			if ( grade.status.equals( "1" ) )
			{
				stoken.append( "\u975e\u6cd5\u8003\u53f7(" ).append( grade.examNumber ).append( ")\uff01" );
			}
			else if ( grade.status.equals( "2" ) )
			{
				stoken.append( "\u65e0\u6548\u7684\u67e5\u8be2\u7c7b\u578b(" ).append( grade.examNumber ).append( "," )
					.append( grade.queryType ).append( ")\uff01" );
			}
			else if ( grade.status.equals( "3" ) )
			{
				stoken.append( "\u8bb0\u5f55\u67e5\u8be2(" ).append( grade.examNumber ).append( "," ).append( grade.queryType )
					.append( ")\u65e5\u5fd7\u51fa\u73b0\u9519\u8bef\uff01" );
			}
			else
			{
				// examNumber may already hold the name that queryName found in place of the
				// number.
				stoken.append( "\u8003\u751f(" ).append( grade.examNumber ).append( ")\uff1a" )
					.append( "\u8bed\u6587" ).append( grade.chinese ).append( " " )
					.append( "\u6570\u5b66" ).append( grade.math ).append( " " )
					.append( "\u5916\u8bed" ).append( grade.english ).append( " " )
					.append( "\u7efc\u5408" ).append( grade.comprehensive ).append( " " )
					.append( "\u603b\u5206" ).append( grade.totalScore ).append( " " )
					.append( "\u7167\u987e\u5206" ).append( grade.ancientScore ).append( " " );
			}
		}
		else
		{
			stoken.append( new StringBuffer().append( "\u65e0\u6548\u7684\u72b6\u6001(" ).append( grade.status )
				.append( ")\uff01" ).toString() );
		}
		return stoken.toString();
	}

	/**
	 * Maps codes "0" to "3" to fixed labels, and null, empty or any other code gets one shared
	 * fallback label.
	 */
	private static String archiveStatusName( String code )
	{
		if ( code != null && code.length() > 0 )
		{
			if ( code.equals( "0" ) ) return "\u672a\u6295\u51fa";
			if ( code.equals( "1" ) ) return "\u6295\u51fa";
			if ( code.equals( "2" ) ) return "\u9884\u5f55";
			if ( code.equals( "3" ) ) return "\u5f55\u53d6";
			return "\u672a\u77e5";
		}
		return "\u672a\u77e5";
	}

	/**
	 * Follows the same status rules as describeGrade. In the normal case each optional part is
	 * added only when present, so a record with only a date gives the header, a space and the date
	 * in java.sql.Date's yyyy-mm-dd form.
	 */
	private String describeArchive()
	{
		StringBuffer stoken = new StringBuffer();
		if ( archive.status != null && archive.status.length() == 1 )
		{
			if ( archive.status.equals( "1" ) )
			{
				stoken.append( "\u975e\u6cd5\u8003\u53f7(" ).append( archive.examNo ).append( ")\uff01" );
			}
			else if ( archive.status.equals( "2" ) )
			{
				stoken.append( "\u65e0\u6548\u7684\u67e5\u8be2\u7c7b\u578b(" ).append( archive.examNo ).append( "," )
					.append( archive.queryType ).append( ")\uff01" );
			}
			else if ( archive.status.equals( "3" ) )
			{
				stoken.append( "\u8bb0\u5f55\u67e5\u8be2(" ).append( archive.examNo ).append( "," ).append( archive.queryType )
					.append( ")\u65e5\u5fd7\u51fa\u73b0\u9519\u8bef\uff01" );
			}
			else
			{
				stoken.append( "\u8003\u751f(" ).append( archive.examNo ).append( ")\uff1a" );
				if ( archive.collegeName != null && archive.collegeName.length() > 0 )
					stoken.append( archive.collegeName );
				if ( archive.majorName != null && archive.majorName.length() > 0 )
					stoken.append( archive.majorName );
				if ( archive.date != null )
					stoken.append( ' ' ).append( archive.date );
				if ( archive.archiveStatus != null && archive.archiveStatus.length() > 0 )
					stoken.append( " \u6863\u6848\u72b6\u6001(" )
						.append( archiveStatusName( archive.archiveStatus ) ).append( ")" );
				if ( archive.subjectName != null && archive.subjectName.length() > 0 )
					stoken.append( " \u539f\u56e0:" ).append( archive.subjectName );
			}
		}
		else
		{
			stoken.append( new StringBuffer().append( "\u65e0\u6548\u7684\u72b6\u6001(" ).append( archive.status )
				.append( ")\uff01" ).toString() );
		}
		return stoken.toString();
	}

	/**
	 * The acknowledgement is always queued first, so readPacket hands it out before the reply.
	 * Command 3 is acknowledged with a SubmitResponse and answered with a DeliverPacket; command 4
	 * gets a DeliverResponse and a SubmitPacket. Any other command throws SQLException before
	 * anything is queued.
	 */
	private void processRequest( Request request )
			throws SQLException
	{
		Response response = null;
		boolean exceptional = false;

		switch( request.commandId )
		{
			case 3:
				response = new SubmitResponse( request.sequence );
				break;
			case 4:
				response = new DeliverResponse( request.sequence );
				break;
			default:
				throw new SQLException(
					"invalid request command(0x"
						+ Hex.toHex(request.commandId) + ")" );
		}
	
		response.tid = Hex.toHex( sequencer.nextId() );
		packets.addElement( response );
		
		// deliveries with flag bit 0 set get no reply
		if ( request.commandId == 4
				&& (request.registers & 1) != 0 ) return;

		Request sequent = null;
		switch( request.commandId )
		{
			case 3:
				sequent = new DeliverPacket( request.sequence );
				break;
			case 4:
				sequent = new SubmitPacket( request.sequence );
				break;
			default:
				throw new SQLException(
					"invalid request command(0x"
						+ Hex.toHex(request.commandId) + ")" );
		}
	
		// The reply goes back the way the request came: its source is the request's first
		// destination (null when there is no destination array), and its only destination is the
		// request's sender.
		sequent.cid = request.cid;
		sequent.sourcePeer = 
			request.destinationPeers != null ? request.destinationPeers[0] : null;
		sequent.destinationPeers = new String[1];
		sequent.destinationPeers[0] = request.sourcePeer;
		sequent.registers = 4353;
		
		sequent.lid = request.lid;
		
		try
		{
			// Decodes the body with the charset named for the request's coding byte, then
			// upper-cases and trims it and passes it through WideCharDecoder and both
			// ChineseNumeralConverter steps. For example, " gkda87654321 " becomes "GKDA87654321"
			// and matches the second branch.
			String charset = new String( request.content,
					SmsCharsetType.nameOf((byte)request.coding) );
			charset = charset.toUpperCase().trim();
			charset = WideCharDecoder.decode( charset );
			charset = ChineseNumeralConverter.numeralsToDigits( charset );
			charset = ChineseNumeralConverter.financialNumeralsToDigits( charset );

			// The command needs exactly 12 characters: a 4-character prefix and an 8-character
			// number, e.g. "GKFS12345678" gives kaohao "12345678". Text matching neither command,
			// or a number the Validator rejects, leaves the reply's content unset here; such a
			// reply gets the HELP text below.
			if ( charset.startsWith("GKFS") && charset.length() == 12 )
			{
				String kaohao = charset.substring( 4 );

				if ( Validator.isValid(kaohao) )
				{
					// Clearing first means a query that finds no row reports the reset values, not
					// those of an earlier command.
					grade.examNumber = null;
					grade.queryType = null;
					grade.status = null;
					grade.chinese = 0;
					grade.math = 0;
					grade.english = 0;
					grade.comprehensive = 0;
					grade.totalScore = 0;
					grade.ancientScore = 0;

					grade.examNumber = kaohao;
					// Both commands send query type "4".
					grade.queryType = "4";
					queryGrade();

					// A name that is found replaces the number, so the report shows the name.
					String tmpName = queryName( grade.examNumber );
					if ( tmpName != null && tmpName.length() > 0 )
						grade.examNumber = tmpName;
					// Score replies use action type 1 and code 0, archive replies below use type 2
					// and code 150, and both carry UCS-2 content with coding 8.
					sequent.serviceId = request.serviceId;
					sequent.actType = 1;
					sequent.actCode = 0;
					sequent.coding = 8;
					sequent.content = 
								Unicoder.toUcs2Bytes( 
										describeGrade() );
				}
			}
			else if ( charset.startsWith("GKDA") && charset.length() == 12 )
			{
				String kaohao = charset.substring( 4 );

				if ( Validator.isValid(kaohao) )
				{
					archive.examNo = null;
					archive.queryType = null;
					archive.status = null;
					archive.archiveStatus = null;
					archive.date = null;
					archive.collegeCode = null;
					archive.collegeName = null;
					archive.majorCode = null;
					archive.majorName = null;
					archive.subjectCode = null;
					archive.subjectName = null;

					archive.examNo = kaohao;
					archive.queryType = "4";
					queryArchive();

					String tmpName = queryName( archive.examNo );
					if ( tmpName != null && tmpName.length() > 0 )
						archive.examNo = tmpName;
					sequent.serviceId = request.serviceId;
					sequent.actType = 2;
					sequent.actCode = 150;
					sequent.coding = 8;
					sequent.content = 
								Unicoder.toUcs2Bytes( 
										describeArchive() );
				}
			}
		}
		catch( Exception e )
		{
			exceptional = true;
			
			Logger.log(
				"JDJConnection.processRequest : "
					+ e.getMessage(),
				36029071896870912L );
			Logger.log(
				"JDJConnection.processRequest : unexpected exit !",
				36029071896870912L );
		}
		
		// Both a caught failure and an unmatched or rejected command reach here. The help reply
		// keeps the addressing set above but uses service id "HELP".
		if ( exceptional || sequent.content == null )
		{
			sequent.serviceId = "HELP";
			sequent.actType = 1;
			sequent.actCode = 0;
			sequent.coding = 8;
			sequent.content = 
					Unicoder.toUcs2Bytes(
					"\u53d1\u9001GKFS\u67e5\u8be2\u8003\u8bd5\u5206\u6570\uff1b"
					 + "\u53d1\u9001GKDA\u67e5\u8be2\u6863\u6848\u60c5\u3002"
					 + "\u6307\u4ee4\u540e\u8f93\u5165\u51c6\u8003\u8bc1\u53f7"
					 + "\u540e\u56db\u4f4d\u548c\u8eab\u4efd\u8bc1\u53f7\u540e\u56db\u4f4d\u3002"
					 + "\u514d\u8d39\u67e5\u8be2\u5206\u6570\uff1b"
					 + "\u6863\u6848\u67e5\u8be2\u6bcf\u6b211.5\u5143\u3002" );
		}
		// Queued behind its acknowledgement.
		packets.addElement( sequent );
	}

	/**
	 * Logs the sequence and tid of a response received from the peer. Nothing is matched against
	 * it and no other action follows.
	 */
	private static void logDiscardedResponse( 
			Response response )
	{
		StringBuffer stoken = new StringBuffer();
		stoken.append( "JDJConnection.processResponse : response(0x" )
			.append( Hex.toHex(response.sequence) ).append(",0x")
				.append( response.tid ).append(") was discarded !" );
		Logger.log(
			stoken.toString(),
			4503874505277440L );
	}
		
	/**
	 * Marks each non-null packet, then dispatches by type. Submits and deliveries are answered
	 * through processRequest, and its SQLException for an unknown command propagates before the
	 * processed line is logged. Responses are only logged, and other types and null are ignored.
	 */
	public void writePacket( Packet packet )
			throws SQLException
	{
		if ( packet != null )
			Packet.mark( packet,
				16L * 0x40000000 );
			
		if ( packet instanceof SubmitPacket )
		{
			SubmitPacket submit = (SubmitPacket)packet;

			processRequest( submit );
	
			StringBuffer stoken = new StringBuffer();
			stoken.append( "JDJConnection.processSubmit : submit(0x" )
				.append( Hex.toHex(submit.sequence) ).append(",0x")
					.append( submit.tid ).append(") was processed !" );
			Logger.log( stoken.toString(),
				4503874505277440L );
		}
		else if ( packet instanceof DeliverPacket )
		{
			DeliverPacket deliver = (DeliverPacket)packet;

			processRequest( deliver );

			StringBuffer stoken = new StringBuffer();
			stoken.append( "JDJConnection.processDeliver : deliver(0x" )
				.append( Hex.toHex(deliver.sequence) ).append(",0x")
					.append( deliver.tid ).append(") was processed !" );
			Logger.log( stoken.toString(),
				4503874505277440L );
		}
		else if ( packet instanceof SubmitResponse )
		{
			SubmitResponse ack = (SubmitResponse)packet;

			logDiscardedResponse( ack );

			StringBuffer stoken = new StringBuffer();
			stoken.append( "JDJConnection.processSubmitResponse : submit response(0x" )
				.append( Hex.toHex(ack.sequence) ).append(",0x")
					.append( ack.tid ).append(") was processed !" );
			Logger.log( stoken.toString(),
				4503874505277440L );
		}
		else if ( packet instanceof DeliverResponse )
		{
			DeliverResponse ack = 
				(DeliverResponse)packet;

			logDiscardedResponse( ack );

			StringBuffer stoken = new StringBuffer();
			stoken.append( "JDJConnection.processDeliverResponse : deliver response(0x" )
				.append( Hex.toHex(ack.sequence) ).append(",0x")
					.append( ack.tid ).append(") was processed !" );
			Logger.log( stoken.toString(),
				4503874505277440L );
		}
	}
	
	/**
	 * Reports the queue's capacity, not how many packets it currently holds.
	 */
	public void fillProperties( Properties props )
	{
		super.fillProperties( props );
		props.put( "packet capacity", 
			Integer.toString( packets.capacity() ) );
	}
	
}
