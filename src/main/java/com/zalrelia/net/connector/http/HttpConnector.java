package com.zalrelia.net.connector.http;

import com.zalrelia.Deserializer;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil2;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.net.Connection;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.net.http.RequestMessage;
import com.zalrelia.net.http.ResponseMessage;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.http.HttpPacketTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection of the HTTP sessions: reads and writes HTTP/1.x messages on the stream. A message
 * is read as a frame (start line, headers, body by Content-Length, chunked, or up to the end of
 * the stream for a response without either, except 1xx, 204 and 304, which have no body); the
 * start line tells request from response, and the
 * subclass gives the packet class (createRequest/createResponse), whose decodeBody reads the
 * body; a request whose body cannot be read is answered with the subclass's error response
 * (createFault). Bodies longer than the packet limit are refused. "Expect: 100-continue" is
 * answered before the body is read.
 */
public class HttpConnector extends Connection
{
	private int maxPacketLength = 0x100000;

	public HttpConnector()
	{
	}

	/** longest body read (bytes) */
	public final void setMaxPacketLength(int length)
	{
		this.maxPacketLength = length;
	}

	public Packet read() throws ConnectionException, PacketException, IOException
	{
		Channel channel = getConnection();
		if (!(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of HTTP connection");
		}
		ResponseMeta frame = new ResponseMeta();
		boolean response;
		try
		{
			DataInputStream input = ((StreamConnection) channel).input();
			String line;
			do
			{
				line = Deserializer.readLine(input);
			}
			while (line != null && line.length() <= 0);
			if (line == null)
			{
				throw new IOException("connection was closed by peer");
			}
			frame.startLine = line;
			while ((line = Deserializer.readLine(input)) != null && line.length() > 0)
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					frame.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			response = frame.startLine.startsWith("HTTP/");
			// a client waiting for leave to send the body is told to go on
			String expect = frame.getHeader("Expect");
			if (!response && expect != null && expect.trim().equalsIgnoreCase("100-continue")
					&& frame.startLine.trim().endsWith("HTTP/1.1"))
			{
				DataOutputStream output = ((StreamConnection) channel).output();
				output.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
				output.flush();
			}
			readBody(frame, input, response);
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		frame.flip();
		int space = frame.startLine.indexOf(' ');
		frame.commandId = response ? HttpPacketTypes.RESPONSE
				: HttpPacketTypes.methodOf((space > 0) ? frame.startLine.substring(0, space) : frame.startLine);

		ResponseMeta packet = response ? createResponse(frame) : createRequest(frame);
		try
		{
			packet.decodeBody();
		}
		catch (PacketException ex)
		{
			// a request that cannot be read gets the subclass's error response, if it has one;
			// the connection is closed after it
			ResponseMeta fault = response ? null : createFault(packet, ex);
			if (fault != null)
			{
				Logger.log("HttpConnector.read : request(" + frame.startLine + ") refused with "
						+ fault.getCommand() + " (" + ex.getMessage() + ") !", 9007199523176448L);
				fault.setHeader("Connection", "close");
				fault.setHeader("Date", TimeUtil2.formatHttpDate(System.currentTimeMillis()));
				try
				{
					write(fault);
				}
				catch (Exception e)
				{
					// the connection is ended below anyway
				}
			}
			throw ex;
		}
		onReceived();
		return packet;
	}

	/**
	 * The error response to a request whose body cannot be read; the base sends none.
	 *
	 * @param request the request as read, its start line and headers parsed
	 */
	protected ResponseMeta createFault(ResponseMeta request, PacketException cause)
	{
		return null;
	}

	/**
	 * Encodes the message and writes it in one piece.
	 */
	public synchronized void write(Packet packet) throws ConnectionException, PacketException, IOException
	{
		Channel channel = getConnection();
		if (!(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of HTTP connection");
		}
		ResponseMeta message = (ResponseMeta) packet;
		message.clear();
		message.encodeBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		message.writeTo(new DataOutputStream(bytes));
		try
		{
			DataOutputStream output = ((StreamConnection) channel).output();
			output.write(bytes.toByteArray());
			output.flush();
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		onSent();
	}

	/**
	 * The packet of a request as read; the base makes a plain request.
	 */
	protected ResponseMeta createRequest(ResponseMeta frame)
	{
		return new RequestMessage(frame);
	}

	/**
	 * The packet of a response as read; the base makes a plain response.
	 */
	protected ResponseMeta createResponse(ResponseMeta frame)
	{
		return new ResponseMessage(frame);
	}

	private void readBody(ResponseMeta frame, DataInputStream input, boolean response) throws IOException, PacketException
	{
		String length = frame.getHeader("Content-Length");
		String encoding = frame.getHeader("Transfer-Encoding");
		if (length != null)
		{
			int count;
			try
			{
				count = Integer.parseInt(length.trim());
			}
			catch (NumberFormatException e)
			{
				throw new PacketException("invalid Content-Length(" + length + ")");
			}
			readBytes(frame, input, count);
		}
		else if (encoding != null && encoding.trim().equalsIgnoreCase("chunked"))
		{
			String line;
			while ((line = Deserializer.readLine(input)) != null)
			{
				int end = line.indexOf(';');
				int count;
				try
				{
					count = Integer.parseInt(((end >= 0) ? line.substring(0, end) : line).trim(), 16);
				}
				catch (NumberFormatException e)
				{
					throw new PacketException("invalid chunk size(" + line + ")");
				}
				if (count == 0)
				{
					// trailer fields up to the empty line
					while ((line = Deserializer.readLine(input)) != null && line.length() > 0)
						;
					break;
				}
				readBytes(frame, input, count);
				Deserializer.readLine(input);
			}
		}
		else if (response && !hasNoBody(frame.startLine))
		{
			int c;
			while ((c = input.read()) >= 0)
			{
				if (frame.size() >= maxPacketLength)
					throw new PacketException(frame.size() + 1, maxPacketLength);
				frame.writeByte(c);
			}
		}
	}

	private void readBytes(ResponseMeta frame, DataInputStream input, int count) throws IOException, PacketException
	{
		if (count < 0 || count > maxPacketLength - frame.size())
		{
			throw new PacketException(frame.size() + count, maxPacketLength);
		}
		byte[] bytes = new byte[count];
		input.readFully(bytes);
		frame.writeBytes(bytes);
	}

	/** a status line of 1xx, 204 or 304 carries no body */
	private static boolean hasNoBody(String startLine)
	{
		String[] parts = startLine.trim().split(" +");
		if (parts.length < 2)
		{
			return false;
		}
		String code = parts[1];
		return code.startsWith("1") || code.equals("204") || code.equals("304");
	}
}
