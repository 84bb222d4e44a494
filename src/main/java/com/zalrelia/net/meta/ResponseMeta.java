package com.zalrelia.net.meta;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.model.Message;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.command.CommandPacket;
import com.zalrelia.packet.http.HttpPacketTypes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Vector;

/**
 * An HTTP/1.x message as a packet: the start line, the header fields in order (names matched in
 * any case) and the body in the packet's buffer. The body may hold the XML of an envelope, whose
 * class the subclass picks (createEnvelope). The meta is the protocol version of the exchange: a
 * request sets it, its response copies it and answers in it. The static methods format and parse
 * the start lines.
 */
public class ResponseMeta extends Packet implements CommandPacket
{
	/** first line of the message, without its line end */
	public String startLine;

	private final Vector names = new Vector();

	private final Vector values = new Vector();

	private String meta = "HTTP/1.1";

	private Envelope envelope;

	public ResponseMeta()
	{
		super();
	}

	/**
	 * A message as read: copies the start line, the headers and the meta, and shares the body.
	 */
	public ResponseMeta(ResponseMeta message)
	{
		super(message);
		this.startLine = message.startLine;
		this.names.addAll(message.names);
		this.values.addAll(message.values);
		this.meta = message.meta;
	}

	/** value of a header, null when absent */
	public final String getHeader(String name)
	{
		for (int i = 0; i < names.size(); i++)
		{
			if (((String) names.elementAt(i)).equalsIgnoreCase(name))
				return (String) values.elementAt(i);
		}
		return null;
	}

	/** sets a header, replacing the value of one with the same name */
	public final void setHeader(String name, String value)
	{
		for (int i = 0; i < names.size(); i++)
		{
			if (((String) names.elementAt(i)).equalsIgnoreCase(name))
			{
				values.setElementAt(value, i);
				return;
			}
		}
		names.addElement(name);
		values.addElement(value);
	}

	public final void removeHeader(String name)
	{
		for (int i = names.size() - 1; i >= 0; i--)
		{
			if (((String) names.elementAt(i)).equalsIgnoreCase(name))
			{
				names.removeElementAt(i);
				values.removeElementAt(i);
			}
		}
	}

	/** protocol version of the exchange ("HTTP/1.1") */
	public final String getMeta()
	{
		return meta;
	}

	public final void setMeta(String meta)
	{
		this.meta = meta;
	}

	/**
	 * The envelope the body holds; the base holds none.
	 */
	protected Envelope createEnvelope()
	{
		return null;
	}

	/** the envelope of the body, made on first use; null for a message without one */
	public final Envelope getMessageEnvelope()
	{
		if (envelope == null)
			envelope = createEnvelope();
		return envelope;
	}

	/** the body element of the envelope */
	public final Message getBody()
	{
		Envelope env = getMessageEnvelope();
		return (env != null) ? env.getBody() : null;
	}

	public final void setBody(Message body)
	{
		Envelope env = getMessageEnvelope();
		if (env != null)
			env.setBody(body);
	}

	/**
	 * The command is the name of the body element, null without a body.
	 */
	public String getCommand()
	{
		Message body = getBody();
		return (body != null) ? body.getName() : null;
	}

	/**
	 * Writes the body as the XML of the envelope (text/plain in its charset) and sets
	 * Content-Length; without an envelope the body is empty.
	 */
	protected final void writeEnvelope() throws PacketException
	{
		Envelope env = getMessageEnvelope();
		if (env != null)
		{
			byte[] xml = env.getXml();
			if (xml == null || xml.length <= 0)
			{
				throw new PacketException("fail to get xml of envelope");
			}
			setHeader("Content-Type", "text/plain; charset=" + env.getCharset());
			writeBytes(xml);
		}
		setHeader("Content-Length", Integer.toString(size()));
	}

	/**
	 * Reads the body into the envelope; an empty body leaves it as it is. A body that is no text
	 * or no XML of the envelope is refused.
	 */
	protected final void readEnvelope() throws PacketException
	{
		byte[] buf = readRemaining();
		if (buf == null || buf.length <= 0)
		{
			return;
		}
		if (!MimeTypes.isTextType(getHeader("Content-Type")))
		{
			throw new PacketException("only support text with xml format");
		}
		Envelope env = getMessageEnvelope();
		if (env == null)
		{
			throw new PacketException("envelope is null");
		}
		if (!env.setXml(buf))
		{
			throw new PacketException("fail to set xml of envelope");
		}
	}

	/**
	 * Writes the message as it goes on the wire: start line, headers, empty line, body.
	 */
	public void writeTo(DataOutputStream output) throws IOException
	{
		StringBuffer head = new StringBuffer();
		head.append(startLine).append("\r\n");
		for (int i = 0; i < names.size(); i++)
		{
			head.append(names.elementAt(i)).append(": ").append(values.elementAt(i)).append("\r\n");
		}
		head.append("\r\n");
		output.write(head.toString().getBytes("ISO-8859-1"));
		output.write(getBuffer(), 0, limit());
	}

	/**
	 * Writes the message in its wire form (start line, headers, body as encodeBody gives them), so
	 * a message kept by a queue comes back whole.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		clear();
		try
		{
			encodeBody();
		}
		catch (PacketException e)
		{
			throw new IOException(e.getMessage());
		}
		ObjectSerializer.write(out, startLine);
		ObjectSerializer.write(out, meta);
		out.writeInt(names.size());
		for (int i = 0; i < names.size(); i++)
		{
			ObjectSerializer.write(out, (String) names.elementAt(i));
			ObjectSerializer.write(out, (String) values.elementAt(i));
		}
		out.writeInt(limit());
		out.write(getBuffer(), 0, limit());
	}

	/**
	 * Reads the wire form writeExternal wrote and decodes the body again.
	 */
	public void readExternal(ObjectInput in) throws IOException
	{
		super.readExternal(in);
		startLine = (String) Deserializer.read(in);
		meta = (String) Deserializer.read(in);
		names.clear();
		values.clear();
		for (int i = in.readInt(); i > 0; i--)
		{
			names.addElement(Deserializer.read(in));
			values.addElement(Deserializer.read(in));
		}
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		clear();
		writeBytes(body);
		flip();
		envelope = null;
		try
		{
			decodeBody();
		}
		catch (PacketException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public void dump(PrintWriter writer)
	{
		writer.println("HTTP(" + getClass().getName() + ") : " + startLine + ", length = " + limit());
		for (int i = 0; i < names.size(); i++)
		{
			writer.println("\t" + names.elementAt(i) + ": " + values.elementAt(i));
		}
	}

	/**
	 * "METHOD target version" of a request: the method of its command id; an absolute http URL
	 * gives its path as the target and its host as the Host header.
	 */
	public static String formatRequestLine(ResponseMeta message, String uri)
	{
		String target = (uri != null && uri.length() > 0) ? uri : "/";
		if (target.startsWith("http://") || target.startsWith("https://"))
		{
			try
			{
				URI url = new URI(target);
				if (url.getRawAuthority() != null)
					message.setHeader("Host", url.getRawAuthority());
				String path = url.getRawPath();
				target = ((path != null && path.length() > 0) ? path : "/")
						+ ((url.getRawQuery() != null) ? "?" + url.getRawQuery() : "");
			}
			catch (Exception e)
			{
				// not a URL: sent as it is
			}
		}
		return HttpPacketTypes.nameOf(message.commandId) + " " + target + " " + message.getMeta();
	}

	/**
	 * Reads the request line: sets the meta from its version.
	 *
	 * @return the target (URI)
	 */
	public static String parseRequestLine(ResponseMeta message) throws PacketException
	{
		String[] items = (message.startLine != null) ? message.startLine.trim().split("\\s+") : new String[0];
		if (items.length < 2)
		{
			throw new PacketException("invalid request line(" + message.startLine + ")");
		}
		if (items.length > 2 && items[2].startsWith("HTTP/"))
			message.setMeta(items[2]);
		return items[1];
	}

	/**
	 * "version code reason" of a response, in the version of the meta.
	 */
	public static String formatStatusLine(ResponseMeta message, int status)
	{
		return message.getMeta() + " " + status + " " + reasonOf(status);
	}

	/**
	 * Reads the status line: sets the meta from its version.
	 *
	 * @return the status code
	 */
	public static int parseStatusLine(ResponseMeta message) throws PacketException
	{
		String[] items = (message.startLine != null) ? message.startLine.trim().split("\\s+") : new String[0];
		try
		{
			if (items.length >= 2 && items[0].startsWith("HTTP/"))
			{
				message.setMeta(items[0]);
				return Integer.parseInt(items[1]);
			}
		}
		catch (NumberFormatException e)
		{
			// fall through
		}
		throw new PacketException("invalid status line(" + message.startLine + ")");
	}

	private static String reasonOf(int status)
	{
		switch (status)
		{
		case 200:
			return "OK";
		case 202:
			return "Accepted";
		case 400:
			return "Bad Request";
		case 500:
			return "Internal Server Error";
		}
		return (status < 400) ? "OK" : "Error";
	}
}
