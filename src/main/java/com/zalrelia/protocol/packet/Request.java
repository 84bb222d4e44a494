package com.zalrelia.protocol.packet;

import com.zalrelia.net.http.RequestMessage;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;

import java.nio.charset.StandardCharsets;

/**
 * An HCMPP request (CMPPSubmit, CMPPDeliver): CMPP fields as name/value pairs posted as an HTML
 * form; command_id names the command. Read pairs come from the query of the target and from the
 * body.
 */
public class Request extends RequestMessage
{
	/** msg_level of the request */
	public int msgLevel;

	private final Parameters parameters = new Parameters();

	/**
	 * @param method command id of the HTTP method (HttpPacketTypes)
	 */
	public Request(int method)
	{
		super();
		this.commandId = method;
	}

	/**
	 * A request as read.
	 */
	public Request(ResponseMeta meta)
	{
		super(meta);
	}

	/** sets a field; null removes it */
	public final void put(String name, String value)
	{
		parameters.put(name, value);
	}

	/** a field, null when absent */
	public final String get(String name)
	{
		return parameters.get(name);
	}

	public final int getInt(String name, int def)
	{
		return (int) parameters.getLong(name, def);
	}

	public final byte getByte(String name, byte def)
	{
		return (byte) parameters.getLong(name, def);
	}

	public final long getLong(String name, long def)
	{
		return parameters.getLong(name, def);
	}

	public void encodeBody() throws PacketException
	{
		startLine = ResponseMeta.formatRequestLine(this, getUri());
		setHeader("Content-Type", Parameters.CONTENT_TYPE);
		writeBytes(parameters.encode());
		setHeader("Content-Length", Integer.toString(size()));
	}

	public void decodeBody() throws PacketException
	{
		String uri = ResponseMeta.parseRequestLine(this);
		setUri(uri);
		int query = uri.indexOf('?');
		if (query >= 0)
			parameters.decode(uri.substring(query + 1));
		byte[] buf = readRemaining();
		if (buf != null && buf.length > 0)
			parameters.decode(new String(buf, StandardCharsets.ISO_8859_1));
		msgLevel = getInt("msg_level", 0);
	}
}
