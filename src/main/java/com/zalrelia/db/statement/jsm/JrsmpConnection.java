/*
 * Acts as a packet session that stores incoming submit and deliver requests as table rows and
 * answers each with a locally built response held in memory. writePacket flags the packet, and
 * persistRequest binds its fields to the prepared insert, executes it and appends a SubmitResponse
 * or DeliverResponse. Each response's tid comes from a sequencer seeded with a random
 * three-character string. isReady and readPacket then drain that queue oldest first, while
 * responses written to this connection are only logged as discarded. prepareInsert must run before
 * any request is written, since persistRequest uses the statement it builds.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.RandomStrings;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.db.statement.PacketSession;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.DeliverResponse;
import com.zalrelia.packet.ssmp.Request;
import com.zalrelia.packet.ssmp.Response;
import com.zalrelia.packet.ssmp.SubmitPacket;
import com.zalrelia.packet.ssmp.SubmitResponse;
import com.zalrelia.packet.IdGenerator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public final class JrsmpConnection extends PacketSession
{

	/**
	 * Queue of responses built by persistRequest; readPacket removes from the front, so order is
	 * first in, first out.
	 */
	private Vector pendingResponses; // Vector&lt;Response&gt;

	private IdGenerator sequencer;

	private PreparedStatement insertStatement;

	/**
	 * construction
	 */
	public JrsmpConnection()
	{
		super();

		pendingResponses = new Vector();

		// Seeds the generator whose successive values, in hex, become response tid values.
		String seed = RandomStrings.generate(3);
		sequencer = new IdGenerator(seed);
	}

	/**
	 * clear all resources
	 */
	public void finalize()
	{
		super.finalize();

		if (pendingResponses != null)
		{
			pendingResponses.removeAllElements();
			pendingResponses = null;
		}
		sequencer = null;
		insertStatement = null;
	}

	/**
	 * If closing the statement fails, the error is rethrown as a ConnectionException after
	 * super.close() has run.
	 */
	public void close() throws ConnectionException
	{
		try
		{
			if (insertStatement != null)
				insertStatement.close();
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
	 * prepare the insert statement for requests
	 */
	public void prepareInsert(String tableName) throws SQLException
	{
		StringBuffer command = new StringBuffer();
		// Seventeen columns are matched by seventeen placeholders, grouped 5, 5, 5 and 2.
		// persistRequest binds them by these positions, so column order here and parameter indexes
		// there must change together.
		command.append("INSERT INTO ").append(tableName).append(" (")
				.append("tid,").append("cid,").append("lid,").append(
						"registers,").append("serviceID,").append("otherPeer,")
				.append("actType,").append("actCode,").append("sourcePeer,")
				.append("destinationPeers,").append("coding,").append(
						"content,").append("result,").append("status,").append(
						"options,").append("source,").append("destination")
				.append(" )").append(" VALUES").append("(").append(
						"?,?,?,?,?,").append(" ").append("?,?,?,?,?,").append(
						" ").append("?,?,?,?,?,").append(" ").append("?,?)");

		String command2 = command.toString();

		insertStatement = prepareStatement(command2);
	}

	public boolean isReady()
	{
		if (pendingResponses.size() > 0)
			return true;

		return false;
	}

	/**
	 * @return the oldest pending response, or null if there is none
	 */
	public Packet readPacket()
	{
		// Returns null on an empty queue rather than waiting; isReady reports whether this call
		// will return a packet.
		if (pendingResponses.size() <= 0)
			return null;

		Packet packet = (Packet) pendingResponses.elementAt(0);

		// Marks outgoing responses with the same flag value that writePacket sets on incoming
		// packets.
		if (packet != null)
			Packet.setFlag(packet, 17179869184L);

		pendingResponses.removeElementAt(0);

		return packet;
	}

	/**
	 * write request to DB and queue its response
	 * 
	 * @param request
	 * @throws SQLException
	 */
	private void persistRequest(Request request) throws SQLException
	{
		insertStatement.setString(1, request.tid);
		insertStatement.setString(2, request.cid);
		insertStatement.setString(3, request.lid);
		insertStatement.setInt(4, request.registers);
		insertStatement.setString(5, request.serviceId);
		insertStatement.setString(6, request.otherPeer);
		insertStatement.setInt(7, request.actType);
		insertStatement.setInt(8, request.actCode);
		insertStatement.setString(9, request.sourcePeer);

		// Joins peers with commas and no trailing separator, so {"a","b","c"} becomes "a,b,c"; a
		// null array binds an empty string.
		StringBuffer peersText = new StringBuffer();

		if (request.destinationPeers != null)
			for (int i = 0; i < request.destinationPeers.length; i++)
			{
				peersText.append(request.destinationPeers[i]);
				if (i < request.destinationPeers.length - 1)
					peersText.append(',');
			}
		insertStatement.setString(10, peersText.toString());
		insertStatement.setInt(11, request.coding);

		insertStatement.setBytes(12, request.content);

		// New rows start with result -1, which matches the result < 0 filter used by
		// AbstractQueryStore's select.
		insertStatement.setInt(13, -1);
		insertStatement.setString(14, request.state);

		insertStatement.setString(15, request.options);

		// A request with no address binds SQL null to both source and destination.
		Address address = request.getAddress();

		insertStatement.setString(16, ((address != null) ? address.getSource()
				: null));
		insertStatement
				.setString(17, ((address != null) ? address.getDestination()
						: null));

		insertStatement.execute();

		Response response = null;

		// Only command ids 3 and 4 get a response, and the response carries the request's sequence
		// number.
		switch (request.commandId)
		{
		case 3:
			response = new SubmitResponse(request.sequence);

			break;

		case 4:
			response = new DeliverResponse(request.sequence);

			break;

		default:
			throw new SQLException("invalid request command(0x"
					+ Hex.toHex(request.commandId) + ")");
		}

		// Each response takes the next sequencer value, in hex, as its tid, independent of the
		// request's own tid.
		response.tid = Hex.toHex(sequencer.next());

		pendingResponses.addElement(response);
	}

	private static void logDiscarded(Response response)
	{
		String message = "JRSMPConnection.processResponse : response(0x"
				+ Hex.toHex(response.sequence) + "," + "0x" + response.tid
				+ ") was discarded !";
		Logger.log(message, 4503874505277440L);
	}

	/**
	 * process a packet written to this connection
	 */
	public void writePacket(Packet packet) throws SQLException
	{
		// Flags every non-null packet before dispatch, whatever its type.
		if (packet != null)
			Packet.setFlag(packet, 17179869184L);

		String message = null;

		// Submit and deliver requests are persisted and answered. Their responses are logged as
		// discarded, and nothing is queued for them. Any other packet type, including null, is
		// ignored without error.
		if (packet instanceof SubmitPacket)
		{
			SubmitPacket submit = (SubmitPacket) packet;

			persistRequest(submit);

			message = "JRSMPConnection.processSubmit : submit(0x"
					+ Hex.toHex(submit.sequence) + "," + "0x" + submit.tid
					+ ") was processed !";
			Logger.log(message, 4503874505277440L);
		}
		else if (packet instanceof DeliverPacket)
		{
			DeliverPacket deliver = (DeliverPacket) packet;

			persistRequest(deliver);

			message = "JRSMPConnection.processDeliver : deliver(0x"
					+ Hex.toHex(deliver.sequence) + "," + "0x" + deliver.tid
					+ ") was processed !";
			Logger.log(message, 4503874505277440L);
		}
		else if (packet instanceof SubmitResponse)
		{
			SubmitResponse response = (SubmitResponse) packet;

			logDiscarded(response);

			message = "JRSMPConnection.processSubmitResponse : submit response(0x"
					+ Hex.toHex(response.sequence)
					+ ","
					+ "0x"
					+ response.tid + ") was processed !";
			Logger.log(message, 4503874505277440L);
		}
		else if (packet instanceof DeliverResponse)
		{
			DeliverResponse response = (DeliverResponse) packet;

			logDiscarded(response);

			message = "JRSMPConnection.processDeliverResponse : deliver response(0x"
					+ Hex.toHex(response.sequence)
					+ ","
					+ "0x"
					+ response.tid + ") was processed !";
			Logger.log(message, 4503874505277440L);
		}
	}

	public void fillProperties(Properties p)
	{
		super.fillProperties(p);

		// Reports the queue's allocated capacity, not the number of pending responses.
		p.put("packet capacity", Integer.toString(pendingResponses.capacity()));
	}
}
