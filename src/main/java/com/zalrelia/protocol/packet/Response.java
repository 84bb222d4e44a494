package com.zalrelia.protocol.packet;

import com.zalrelia.net.http.ResponseMessage;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;

import java.nio.charset.StandardCharsets;

/**
 * The response to an HCMPP request (CMPPSubmitResponse, CMPPDeliverResponse): CMPP fields as
 * name/value pairs in an HTML form body; command_id names the command.
 */
public class Response extends ResponseMessage
{
	/** msg_level of the request answered */
	public int msgLevel;

	private final Parameters parameters = new Parameters();

	/**
	 * @param status HTTP status code
	 */
	public Response(int status)
	{
		super(status);
	}

	/**
	 * A response as read.
	 */
	public Response(ResponseMeta meta)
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

	public void encodeBody() throws PacketException
	{
		startLine = ResponseMeta.formatStatusLine(this, getStatus());
		setHeader("Content-Type", Parameters.CONTENT_TYPE);
		writeBytes(parameters.encode());
		setHeader("Content-Length", Integer.toString(size()));
	}

	public void decodeBody() throws PacketException
	{
		setStatus(ResponseMeta.parseStatusLine(this));
		byte[] buf = readRemaining();
		if (buf != null && buf.length > 0)
			parameters.decode(new String(buf, StandardCharsets.ISO_8859_1));
	}
}
